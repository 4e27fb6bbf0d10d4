/*
 * Each test launches the Capacitor app, listens for the plugin's events, and drives a simulated
 * PalmScanner by plugging it in, unplugging it and placing a palm. It calls plugin methods through
 * the bridge and checks both call results and emitted events. Palm images come from seeded
 * generators, so one seed always yields the same palm and feature. The process-wide JXPalmApi and
 * the simulated scanner outlive the app, so tearDown resets their listeners, device, placement and
 * permission answer.
 */
package com.example.palmaardemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.example.palmaardemo.db.DbManage;
import com.example.palmaardemo.db.UserSvc;
import com.lorbelor.Standalone.JXPalmStandaloneTool;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import standin.FolderDocumentsProvider;
import standin.PalmScanner;
import support.CapacitorApp;
import support.PalmImages;

/** The PalmAar960 plugin's jobs, called through the Capacitor app's bridge as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class PalmAar960PluginTest {
    private static final String PLUGIN = "PalmAar960";
    /**
     * Seeds 1 and 2 give two different left palms. PALM_B is never enrolled in
     * enrollSaveAndIdentify, so it drives the no-match case there.
     */
    private static final byte[] PALM_A = PalmImages.leftPalm(1);
    private static final byte[] PALM_B = PalmImages.leftPalm(2);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private CapacitorApp capacitor;

    /**
     * JXPalmStandaloneTool hands out one JXPalmApi for the whole process, so its listeners and
     * open device survive closing the app. Without this reset, the next test would start with
     * them. The scanner is also removed and set back to granting permission.
     */
    @After
    public void tearDown() {
        if (capacitor != null) {
            capacitor.close();
        }
        JXPalmStandaloneTool.getPalmInstance().setMatchListener(null);
        JXPalmStandaloneTool.getPalmInstance().setEnrollListener(null);
        JXPalmStandaloneTool.getPalmInstance().unInitializeDevice();
        PalmScanner.takeAway();
        PalmScanner.grantOnRequest(true);
    }

    /**
     * Tests wait on events by name through capacitor.event, and these are the events recorded for
     * this plugin.
     */
    private void start() {
        capacitor = CapacitorApp.launch();
        capacitor.listen(PLUGIN, "sdkReady", "sdkError", "palmFrame", "palmMatchResult", "palmEnrollProgress",
                "importFolderProgress", "importFolderItem");
    }

    /**
     * The scanner is plugged in before launch, so initCamera finds it in the device list.
     * initCamera reports readiness through the sdkReady event rather than in its call result.
     */
    private void startReady() {
        PalmScanner.plugIn(app, false);
        start();
        capacitor.callAndWait(PLUGIN, "initCamera", new JSONObject());
        assertTrue(capacitor.event("sdkReady").optBoolean("ready"));
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * forgetEvents drops the results that came before this placement, so the returned
     * palmMatchResult belongs to this palm.
     */
    private JSONObject matchOf(byte[] palm) {
        PalmScanner.place(palm, 200);
        capacitor.forgetEvents();
        return capacitor.event("palmMatchResult");
    }

    /**
     * Saves one enrolled user, then stands in for a process restart: it closes the app and
     * releases the device on the singleton by hand. It then checks that the new app instance loads
     * the stored user and identifies it.
     */
    @Test
    public void initCameraLoadsStoredUsersAfterARestart() throws Exception {
        startReady();
        PalmScanner.place(PALM_A, 200);
        capacitor.callAndWait(PLUGIN, "startEnroll", new JSONObject());
        // saveEnroll is only called once enrollment has reached the "ready" status.
        capacitor.event("palmEnrollProgress", e -> "ready".equals(e.optString("status")));
        capacitor.callAndWait(PLUGIN, "saveEnroll", json("{\"name\":\"stored\"}"));
        PalmScanner.takeAway();
        // The app is closed and its process ends; the scanner stays plugged in, the app data stays.
        capacitor.close();
        capacitor = null;
        // The singleton would otherwise keep the device open into the "new process".
        JXPalmStandaloneTool.getPalmInstance().unInitializeDevice();

        start();
        capacitor.callAndWait(PLUGIN, "initCamera", new JSONObject());
        assertTrue(capacitor.event("sdkReady").optBoolean("ready"));
        assertTrue(capacitor.callAndWait(PLUGIN, "isSdkReady", new JSONObject())
                .getJSONObject("data").getBoolean("ready"));
        capacitor.callAndWait(PLUGIN, "startIdentify", new JSONObject());
        PalmScanner.place(PALM_A, 200);
        // Frames without a hand are skipped. A frame with a hand carries a JPEG data URL, and
        // "/9j/" is the Base64 form of the JPEG start bytes.
        JSONObject frame = capacitor.event("palmFrame", f -> f.optBoolean("hasHand"));
        assertTrue(frame.getString("image").startsWith("data:image/jpeg;base64,/9j/"));
        JSONObject match = capacitor.event("palmMatchResult");
        assertTrue(match.getBoolean("success"));
        assertEquals("stored", match.getString("userId"));
        assertEquals("Match", match.getString("message"));
        assertTrue(match.getInt("score") >= 60);
        capacitor.callAndWait(PLUGIN, "stopIdentify", new JSONObject());
    }

    @Test
    public void refusedPermissionIsReported() throws Exception {
        // With grantOnRequest(false) the permission request is refused. initCamera then reports an
        // sdkError with action usbPermission, and readiness stays false both in the event and in
        // isSdkReady.
        PalmScanner.plugIn(app, false);
        PalmScanner.grantOnRequest(false);
        start();
        capacitor.callAndWait(PLUGIN, "initCamera", new JSONObject());
        assertEquals("usbPermission", capacitor.event("sdkError").getString("action"));
        assertFalse(capacitor.event("sdkReady").getBoolean("ready"));
        assertFalse(capacitor.callAndWait(PLUGIN, "isSdkReady", new JSONObject())
                .getJSONObject("data").getBoolean("ready"));
    }

    @Test
    public void enrollSaveAndIdentify() throws Exception {
        startReady();
        PalmScanner.place(PALM_A, 200);
        capacitor.callAndWait(PLUGIN, "startEnroll", new JSONObject());
        // With the palm already in place, one capture yields progress 1 and then the ready status.
        assertEquals(1, capacitor.event("palmEnrollProgress", e -> "progress".equals(e.optString("status")))
                .getInt("progress"));
        capacitor.event("palmEnrollProgress", e -> "ready".equals(e.optString("status")));

        // A save without a name returns an error and keeps the enrollment, so the named save that
        // follows still succeeds.
        JSONObject noName = capacitor.callAndWait(PLUGIN, "saveEnroll", new JSONObject());
        assertEquals("Name is required", noName.getJSONObject("error").getString("message"));
        JSONObject saved = capacitor.callAndWait(PLUGIN, "saveEnroll", json("{\"name\":\"alice\"}"))
                .getJSONObject("data");
        assertEquals("success", saved.getString("status"));
        assertEquals("alice", saved.getString("name"));
        // The feature returned as Base64 equals the bytes stored for the first user.
        assertArrayEquals(UserSvc.INSTANCE.getAll().get(0).getFeature(), Base64.decode(saved.getString("feature"), 0));
        // Once the enrollment has been saved, another save does not succeed.
        assertFalse(capacitor.callAndWait(PLUGIN, "saveEnroll", json("{\"name\":\"again\"}")).getBoolean("success"));

        capacitor.callAndWait(PLUGIN, "startIdentify", new JSONObject());
        JSONObject match = matchOf(PALM_A);
        assertTrue(match.getBoolean("success"));
        assertEquals("alice", match.getString("userId"));
        match = matchOf(PALM_B);
        assertFalse(match.getBoolean("success"));
        assertEquals("Please register in advance!", match.getString("message"));
        // A mirrored left palm reads as a right hand and gets the left-hand prompt instead of a
        // match result.
        assertEquals("Please use left hand", matchOf(PalmImages.mirrored(PALM_A)).getString("message"));
        capacitor.callAndWait(PLUGIN, "stopIdentify", new JSONObject());

        PalmScanner.place(PALM_A, 200);
        capacitor.callAndWait(PLUGIN, "startEnroll", new JSONObject());
        // Enrolling a palm that is already stored reports duplicate_palm with the stored user's
        // name, and the enrollment is then cancelled.
        assertEquals("alice", capacitor.event("palmEnrollProgress",
                e -> "duplicate_palm".equals(e.optString("status"))).getString("userId"));
        capacitor.callAndWait(PLUGIN, "cancelEnroll", new JSONObject());
    }

    @Test
    public void usersAddedDeletedAndCleared() throws Exception {
        startReady();
        JSONArray users = new JSONArray()
                .put(new JSONObject().put("name", "alice").put("feature", base64(PalmImages.feature(PALM_A))))
                .put(new JSONObject().put("name", "nofeature"));
        // Of two entries, only the one with a feature is stored: total counts both, synced counts
        // one.
        JSONObject synced = capacitor.callAndWait(PLUGIN, "addUsersFromApi", new JSONObject().put("users", users))
                .getJSONObject("data");
        assertEquals(1, synced.getInt("synced"));
        assertEquals(2, synced.getInt("total"));
        assertEquals(1, synced.getInt("status"));
        assertEquals("users required", capacitor.callAndWait(PLUGIN, "addUsersFromApi", new JSONObject())
                .getJSONObject("error").getString("message"));

        capacitor.callAndWait(PLUGIN, "startIdentify", new JSONObject());
        assertEquals("alice", matchOf(PALM_A).getString("userId"));
        // deletePalmUser takes the user's name as regId. The deleted palm stops matching at once,
        // without restarting identify.
        assertTrue(capacitor.callAndWait(PLUGIN, "deletePalmUser", json("{\"regId\":\"alice\"}")).getBoolean("success"));
        assertFalse(UserSvc.INSTANCE.existsByName("alice"));
        assertFalse(matchOf(PALM_A).getBoolean("success"));

        // Syncing the same list again brings the match back. clearAllUsers then empties the store,
        // and identify is started again before the final no-match check.
        capacitor.callAndWait(PLUGIN, "addUsersFromApi", new JSONObject().put("users", users));
        assertTrue(matchOf(PALM_A).getBoolean("success"));
        assertTrue(capacitor.callAndWait(PLUGIN, "clearAllUsers", new JSONObject()).getBoolean("success"));
        assertTrue(UserSvc.INSTANCE.getAll().isEmpty());
        capacitor.callAndWait(PLUGIN, "startIdentify", new JSONObject());
        assertFalse(matchOf(PALM_A).getBoolean("success"));
    }

    /** Answers the document picker that the plugin started. */
    private void pick(String action, Uri picked) {
        ShadowActivity activity = shadowOf(capacitor.activity());
        Intent started = activity.getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        if (picked == null) {
            activity.receiveResult(started, Activity.RESULT_CANCELED, null);
        } else {
            activity.receiveResult(started, Activity.RESULT_OK, new Intent().setData(picked));
        }
    }

    /**
     * The call is made without waiting, so its id can be used later to read the result. The loop
     * runs the main looper until the picker activity has started, giving up after 200 rounds of 10
     * ms, about two seconds.
     */
    private String callWhenStarted(String method) {
        String id = capacitor.call(PLUGIN, method, new JSONObject());
        for (int i = 0; i < 200 && shadowOf(capacitor.activity()).peekNextStartedActivityForResult() == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return id;
    }

    @Test
    public void featuresImportedFromAFileAndAFolder() throws Exception {
        startReady();
        File alice = temp.newFile("alice.bin");
        Files.write(alice.toPath(), PalmImages.feature(PALM_A));
        // The file name without its extension becomes the regId.
        String id = callWhenStarted("importFeature");
        pick(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(alice));
        JSONObject imported = capacitor.result(id).getJSONObject("data");
        assertEquals("alice", imported.getString("regId"));
        assertEquals(base64(PalmImages.feature(PALM_A)), imported.getString("feature"));
        assertTrue(UserSvc.INSTANCE.existsByName("alice"));

        id = callWhenStarted("importFeature");
        pick(Intent.ACTION_OPEN_DOCUMENT, null);
        assertEquals("File selection cancelled", capacitor.result(id).getJSONObject("error").getString("message"));

        // The folder holds bob.bin, sub/carol.BIN with an upper-case extension in a subfolder,
        // notes.txt, and an empty file for the user stored just before. The expected totalCount of
        // 3 means the .txt file is not counted, the subfolder is searched, and the extension check
        // ignores case.
        File folder = temp.newFolder("features");
        Files.write(new File(folder, "bob.bin").toPath(), PalmImages.feature(PALM_B));
        new File(folder, "sub").mkdir();
        Files.write(new File(folder, "sub/carol.BIN").toPath(), PalmImages.feature(PalmImages.leftPalm(3)));
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {1});
        // An empty file for a stored user fails and leaves that user as it was.
        Files.write(new File(folder, "alice.bin").toPath(), new byte[0]);
        id = callWhenStarted("importFeatureFolder");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, FolderDocumentsProvider.serve(folder));
        JSONObject result = capacitor.result(id).getJSONObject("data");
        // Two features import and the empty file is the one failure. That user stays stored from
        // the single-file import.
        assertEquals(3, result.getInt("totalCount"));
        assertEquals(2, result.getInt("successCount"));
        assertEquals(1, result.getInt("failedCount"));
        assertEquals(3, capacitor.event("importFolderProgress", e -> "start".equals(e.optString("status")))
                .getInt("totalCount"));
        capacitor.event("importFolderItem", e -> "bob".equals(e.optString("regId")));
        capacitor.event("importFolderItem", e -> "carol".equals(e.optString("regId")));
        capacitor.event("importFolderProgress", e -> "completed".equals(e.optString("status")));
        assertTrue(UserSvc.INSTANCE.existsByName("carol"));
        assertTrue(UserSvc.INSTANCE.existsByName("alice"));

        id = callWhenStarted("importFeatureFolder");
        pick(Intent.ACTION_OPEN_DOCUMENT_TREE, null);
        assertEquals("Folder selection cancelled", capacitor.result(id).getJSONObject("error").getString("message"));

        capacitor.callAndWait(PLUGIN, "startIdentify", new JSONObject());
        // Both the folder import and the single-file import identify afterwards.
        assertEquals("bob", matchOf(PALM_B).getString("userId"));
        assertEquals("alice", matchOf(PALM_A).getString("userId"));
    }

    /**
     * Unplugging reports usbRemoved and drops readiness. startEnroll is still accepted while
     * unplugged. After plugging in again, readiness returns and the pending enrollment runs on to
     * the ready status with the palm already in place.
     */
    @Test
    public void unplugAndPlugAgainResumesEnroll() throws Exception {
        startReady();
        PalmScanner.unplug(app);
        assertEquals("usbRemoved", capacitor.event("sdkError").getString("action"));
        assertFalse(capacitor.event("sdkReady").getBoolean("ready"));

        capacitor.callAndWait(PLUGIN, "startEnroll", new JSONObject());
        PalmScanner.place(PALM_A, 200);
        PalmScanner.plugIn(app, false);
        assertTrue(capacitor.event("sdkReady").getBoolean("ready"));
        capacitor.event("palmEnrollProgress", e -> "ready".equals(e.optString("status")));
    }
}
