package support;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.lanvivia.checkinpalm960.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The Capacitor app launched from its start, driven as the web layer drives it: plugin calls
 * posted to the bridge's "androidBridge" interface, answers and events read from the
 * window.Capacitor.fromNative(...) scripts that the bridge evaluates.
 */
public final class CapacitorApp implements AutoCloseable {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<MainActivity> controller;
    private final WebView webView;
    private final MessageHandler bridge;
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, String> listenerIds = new HashMap<>();
    private String lastScript;
    private int nextId = 1;

    private CapacitorApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        assertNotNull(bridge);
    }

    public static CapacitorApp launch() {
        return new CapacitorApp();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Posts a plugin call; returns its callback id. */
    public String call(String pluginId, String method, JSONObject options) {
        String callbackId = String.valueOf(nextId++);
        try {
            bridge.postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                    .put("methodName", method).put("options", options).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return callbackId;
    }

    /** The answer to a call: {success, data} or {success:false, error:{message}}. */
    public JSONObject result(String callbackId) {
        return await(m -> callbackId.equals(m.optString("callbackId")));
    }

    public JSONObject callAndWait(String pluginId, String method, JSONObject options) {
        return result(call(pluginId, method, options));
    }

    /** Adds a listener the way the web layer does. */
    public void listen(String pluginId, String... eventNames) {
        for (String eventName : eventNames) {
            try {
                listenerIds.put(call(pluginId, "addListener", new JSONObject().put("eventName", eventName)), eventName);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next event of that name whose data passes the test (events are kept until read). */
    public JSONObject event(String eventName, Predicate<JSONObject> test) {
        JSONObject message = await(m -> eventName.equals(listenerIds.get(m.optString("callbackId")))
                && test.test(m.optJSONObject("data")));
        return message.optJSONObject("data");
    }

    public JSONObject event(String eventName) {
        return event(eventName, d -> true);
    }

    /** Whether such an event came, after waiting ms. */
    public boolean hasEvent(String eventName, Predicate<JSONObject> test, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
        for (JSONObject m : messages) {
            if (eventName.equals(listenerIds.get(m.optString("callbackId"))) && test.test(m.optJSONObject("data"))) {
                return true;
            }
        }
        return false;
    }

    /** Drops the events read so far and those still queued. */
    public void forgetEvents() {
        messages.clear();
    }

    private JSONObject await(Predicate<JSONObject> test) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < messages.size(); i++) {
                if (test.test(messages.get(i))) {
                    return messages.remove(i);
                }
            }
            step();
        }
        throw new AssertionError("no such answer; seen: " + messages);
    }

    /** Runs one main-looper task (or waits a little) and keeps a script it evaluated. */
    private void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (!looper.isIdle()) {
            looper.runOneTask();
        } else {
            // The main looper's clock follows the real one, without running two tasks at once.
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        }
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        if (script != null && script != lastScript && script.startsWith(FROM_NATIVE)) {
            lastScript = script;
            try {
                messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
    }
}
