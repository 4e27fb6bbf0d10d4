package start;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PalmScanner;
import support.CapacitorApp;

/**
 * The README's start command for the Capacitor app: launches its MainActivity under Robolectric
 * with the scanner stand-in plugged in, starts the camera as the web layer does, and says what
 * loaded. Run on its own: mvn -B test -Dtest=StartCapacitorApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartCapacitorApp {
    @Test
    public void start() {
        PalmScanner.plugIn(RuntimeEnvironment.getApplication(), false);
        try (CapacitorApp app = CapacitorApp.launch()) {
            Bridge bridge = app.activity().getBridge();
            System.out.println("started: " + app.activity().getClass().getName());
            for (String plugin : new String[] {"PalmAar960", "IminPrinter"}) {
                System.out.println("plugin " + plugin + ": "
                        + (bridge.getPlugin(plugin) != null ? bridge.getPlugin(plugin).getInstance().getClass().getName() : "missing"));
            }
            app.listen("PalmAar960", "sdkReady");
            app.callAndWait("PalmAar960", "initCamera", new JSONObject());
            System.out.println("scanner: sdkReady " + app.event("sdkReady"));
        }
    }
}
