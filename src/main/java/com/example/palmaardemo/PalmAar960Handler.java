/*
 * Drives a USB palm-vein scanner for a web-facing plugin. It requests USB permission, brings the
 * device up on a background thread, and loads the stored users from SQLite into the SDK's
 * in-memory group. It then runs either an identify session (a 1:N match) or a single-capture
 * enroll session, and reports results, camera frames and errors to the web layer as named events.
 * Every capture start or stop is queued on one single-thread executor so those calls never
 * overlap, while volatile flags tell queued tasks and SDK callbacks whether they still apply. Each
 * save, import and delete updates both the UserSvc SQLite table and the SDK group GROUP;
 * initCamera must be called before any session can start.
 */
package com.example.palmaardemo;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import com.example.palmaardemo.db.DbManage;
import com.example.palmaardemo.db.User;
import com.example.palmaardemo.db.UserSvc;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.lorbelor.Multimodal.JXPalmMatchResult;
import com.lorbelor.Standalone.JXPalmApi;
import com.lorbelor.Standalone.JXPalmCaptureThread;
import com.lorbelor.Standalone.JXPalmEnrollListener;
import com.lorbelor.Standalone.JXPalmMatchListener;
import com.lorbelor.Standalone.JXPalmStandaloneTool;
import com.lorbelor.device.JXPalmUSBManager;
import com.lorbelor.device.JXPalmUSBManagerListener;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmConfig;
import com.lorbelor.palm.JXPalmFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PalmAar960Handler {
    private static final String TAG = "PalmAar960";
    /**
     * Name of the one SDK group that holds every registered palm; initGroup, addPalm, palmMatch
     * and delPalmByUserId all use it, so identify and duplicate checks always search this single
     * set.
     */
    static final String GROUP = "PALM_VEIN";

    private final PalmAar960Plugin plugin;
    private final Activity activity;

    /**
     * Created once in initCamera; a non-null value makes later initCamera calls only re-emit
     * readiness instead of registering the USB receiver again.
     */
    private JXPalmUSBManager palmUSBManager;

    /**
     * Set true only after initializeDevice succeeds and users are loaded in openDevice, and
     * cleared on USB removal; both start methods check it before queueing work.
     */
    private volatile boolean isSdkInitialized = false;
    /**
     * This flag and isEnrolling are written from the executor, the calling thread and SDK callback
     * threads, hence volatile; listeners and onCapture drop callbacks whenever the matching flag
     * is false.
     */
    private volatile boolean isIdentifying = false;
    private volatile boolean isEnrolling = false;
    /**
     * The two auto-resume flags record the most recently requested mode: a start call sets one and
     * clears the other, while stop, cancel, save and clear reset them, and a queued start task
     * returns early if its flag was cleared meanwhile, so the latest request wins.
     */
    private volatile boolean shouldAutoResumeIdentify = false;
    private volatile boolean shouldAutoResumeEnroll = false;
    /**
     * Keeps the last USB-removed teardown thread so openDevice can wait for it before initializing
     * the device again.
     */
    private Thread cleanupThread = null;
    private long identifyStartTime = 0; // Mốc thời gian bắt đầu Identify

    // Mốc thời gian cho Enroll
    private long enrollStartTime = 0;

    // Enroll timing state
    private long firstEnrollDetectTime = 0;
    private long lastEnrollCallbackTime = 0;
    /**
     * Rate-limits automatic enroll restarts in onEnroll to one per 1200 ms; a wrong-hand reset
     * also moves it forward, which holds off a non-zero-code restart for the same window.
     */
    private long lastEnrollResetTime = 0;
    private JXPalmFeature lastCapturedEnrollFeature = null;

    // Pending features — normal enroll, single feature per user
    private final List<byte[]> pendingFeatures = Collections.synchronizedList(new ArrayList<>());

    /**
     * Delayed enroll restarts are posted on the main looper so they run outside the SDK callback
     * and recheck isEnrolling at the moment they fire.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Single-thread executor cho tất cả JXPalm API calls — serialize, không bao giờ song song
    private final ExecutorService captureExecutor =
        Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "palm-capture-960");
            // Daemon so the worker thread does not keep the process alive on its own.
            t.setDaemon(true);
            return t;
        });

    /**
     * The SQLite layer is initialized here so UserSvc calls in openDevice, saveEnroll and the
     * import methods have a database to use.
     */
    public PalmAar960Handler(PalmAar960Plugin plugin, Activity activity) {
        this.plugin = plugin;
        this.activity = activity;
        // Init SQLite database
        DbManage.INSTANCE.init(activity);
    }

    /**
     * Looks up the shared JXPalmApi from JXPalmStandaloneTool on every call, so all methods,
     * listeners and threads act on the same device object.
     */
    private JXPalmApi palm() {
        return JXPalmStandaloneTool.getPalmInstance();
    }

    // ── initCamera — gọi JXPalmUSBManager, chờ callback ──
    public void initCamera() {
        // Second and later calls do not reinitialize; they only report the current state, for
        // example true after a successful openDevice and false after a USB removal.
        if (palmUSBManager != null) {
            emitSdkReady(isSdkInitialized);
            return;
        }
        try {
            // The manager reports the permission outcome through usbListener.onCheckPermission,
            // which carries the flow on to openDevice.
            palmUSBManager = new JXPalmUSBManager(
                activity.getApplicationContext(), usbListener
            );
            palmUSBManager.registerUSBPermissionReceiver();
            palmUSBManager.initUSBPermission();
        } catch (Exception e) {
            Log.e(TAG, "initCamera error", e);
            emitError("initCamera", e.getMessage());
            emitSdkReady(false);
        }
    }

    /**
     * Receives USB events: permission results start device bring-up, a re-plugged device repeats
     * the permission request, and removal tears the session down.
     */
    private final JXPalmUSBManagerListener usbListener = new JXPalmUSBManagerListener() {
        @Override
        public void onCheckPermission(int result, UsbDevice device) {
            Log.d(TAG, "onCheckPermission result=" + result);
            // Only 0 counts as granted; any other value is reported as a usbPermission error
            // followed by sdkReady false.
            if (result == 0) {
                openDevice(device);
            } else {
                Log.e(TAG, "USB permission denied");
                emitError("usbPermission", "USB permission denied (result=" + result + ")");
                emitSdkReady(false);
            }
        }

        @Override
        public void onUSBArrived(UsbDevice device) {
            Log.d(TAG, "USB arrived");
            // A re-plugged device repeats the permission request, which leads back to openDevice
            // through onCheckPermission.
            if (palmUSBManager != null) {
                palmUSBManager.initUSBPermission();
            }
        }

        @Override
        public void onUSBRemoved(UsbDevice device) {
            Log.d(TAG, "USB removed");
            // Set flags immediately so captureExecutor task exits if not yet started
            isSdkInitialized = false;
            isIdentifying = false;
            isEnrolling = false;
            // Gọi stopCapture/unInit ở background thread — tránh block Main Thread
            cleanupThread = new Thread(() -> {
                try {
                    // Listeners are cleared right after stopping so that no late match or enroll
                    // callback reaches this handler once the device is gone.
                    palm().stopCapture();
                    palm().setMatchListener(null);
                    palm().setEnrollListener(null);
                    palm().unInitializeDevice();
                    Log.d(TAG, "unInitializeDevice success on USB removed");
                } catch (Exception e) {
                    Log.e(TAG, "unInitializeDevice error on USB removed", e);
                }
            }, "palm-usb-removed-cleanup");
            cleanupThread.start();
            // The error and readiness events go out at once, without waiting for the teardown
            // thread to finish.
            emitError("usbRemoved", "USB device removed or disconnected");
            emitSdkReady(false);
        }
    };

    /**
     * Brings the device up on its own thread: it waits for any pending removal cleanup, tears down
     * a possible previous session, then initializes the device, applies configuration, rebuilds
     * the group from SQLite, sets the ready flag and emits sdkReady. This work runs outside
     * captureExecutor.
     */
    private void openDevice(UsbDevice device) {
        new Thread(() -> {
            // Chờ cleanupThread (USB removed previous session) hoàn thành trước
            if (cleanupThread != null && cleanupThread.isAlive()) {
                try {
                    Log.d(TAG, "Waiting for cleanupThread to finish...");
                    // If cleanup is still running after 2 s, initialization goes ahead anyway, and
                    // an interrupt is swallowed the same way.
                    cleanupThread.join(2000); // Timeout 2s
                } catch (InterruptedException ignored) {}
            }

            // Ensure any previous session is completely closed before initializing again
            try {
                Log.d(TAG, "Ensuring previous SDK/device session is cleanly closed...");
                // One catch covers the whole block, so if there is no previous session and
                // stopCapture throws, the later calls and the 300 ms pause are skipped and only a
                // warning is logged.
                palm().stopCapture();
                palm().setMatchListener(null);
                palm().setEnrollListener(null);
                palm().unInitializeDevice();
                // Short pause after closing the previous session
                Thread.sleep(300);
            } catch (Exception e) {
                Log.w(TAG, "Pre-initialize cleanup warning", e);
            }

            // Only a return value of 0 counts as success; anything else emits an initializeDevice
            // error and sdkReady false, and isSdkInitialized stays false.
            int ret = palm().initializeDevice(activity, device, "ANDROID_960_OTG_DEVICE");
            if (ret == 0) {
                Log.d(TAG, "initializeDevice success");
                // Cấu hình ngay sau initialize
                JXPalmConfig.setMinVerifyBrightness(40);
                JXPalmConfig.setShowPrint(true);
                // Init group + load users
                palm().initGroup(GROUP);
                try {
                    List<User> users = UserSvc.INSTANCE.getAll();
                    for (User u : users) {
                        // Each stored user's name becomes the SDK user id, which is why palmMatch
                        // reports names as userId and why the delete paths pass names.
                        palm().addPalm(GROUP, u.getName(), 0, u.getFeature());
                    }
                    Log.d(TAG, "Loaded " + users.size() + " users");
                } catch (Exception e) {
                    Log.e(TAG, "loadUsers error", e);
                }

                // The flag is set only after the group is filled, so a session started from now on
                // never matches against a half-loaded group.
                isSdkInitialized = true;
                Log.d(TAG, "USB device initialized successfully, emitting sdkReady=true");
                emitSdkReady(true);

                // Resume a pending enroll session, if any
                if (shouldAutoResumeEnroll) {
                    // Only enroll is replayed here; startEnroll now passes its readiness check
                    // because the flag was set just above.
                    Log.d(TAG, "Auto-resuming enroll after SDK init");
                    startEnroll();
                }
            } else {
                Log.e(TAG, "initializeDevice failed ret=" + ret);
                emitError("initializeDevice", "initializeDevice failed ret=" + ret);
                emitSdkReady(false);
            }
        }, "palm-init-960").start();
    }

    // ── Emit sdkReady ──
    private void emitSdkReady(boolean ready) {
        JSObject data = new JSObject();
        data.put("ready", ready);
        plugin.emitEvent("sdkReady", data);
    }

    /**
     * Payload is {action, error} under "sdkError"; any exception raised while building or emitting
     * it is swallowed, so reporting an error never throws back into the caller.
     */
    public void emitError(String action, String error) {
        try {
            JSObject data = new JSObject();
            data.put("action", action);
            data.put("error", error);
            plugin.emitEvent("sdkError", data);
        } catch (Exception ignored) {}
    }

    public boolean isSdkReady() { return isSdkInitialized; }

    // ── Identify — giải 1:N trên background thread ──
    public void startIdentify() {
        // The intent flags are set before the readiness check, so a call made while the device is
        // not ready still records identify as the requested mode and cancels a pending enroll
        // resume.
        shouldAutoResumeIdentify = true;
        shouldAutoResumeEnroll = false;
        if (!isSdkInitialized) {
            Log.w(TAG, "startIdentify: SDK not ready, skip (will auto-resume when USB initializes)");
            return;
        }
        // Queued on captureExecutor so it runs after any earlier start or stop; the first check
        // drops the task if stopIdentify, startEnroll or clearAllUsers ran in between.
        captureExecutor.execute(() -> {
            if (!shouldAutoResumeIdentify) {
                Log.d(TAG, "startIdentify skipped (superseded by stop/enroll)");
                return;
            }
            try {
                // Both flags are cleared before stopping so onCapture and the listeners ignore
                // leftover frames from the previous session during the switch.
                isIdentifying = false;
                isEnrolling = false;
                palm().stopCapture();
                palm().setEnrollListener(null);

                // Allow native SDK to fully release resources
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {}

                // The start time and the hand window are reset here, so both one-second guards in
                // onMatch count from this session.
                isIdentifying = true;
                identifyStartTime = System.currentTimeMillis(); // Ghi nhận mốc thời gian
                handDetectStartTime = 0;
                // onLiveness and onDetected only feed the hand-presence timestamps; onMatch
                // applies the timing guards, does the 1:N lookup and emits "palmMatchResult".
                palm().setMatchListener(new JXPalmMatchListener() {
                    @Override
                    public void onLiveness(int code, float score) {
                        // A liveness callback counts as hand presence when code is 0 or the score
                        // is positive; the first such time opens the hand window, and the latest
                        // keeps lastHandDetectedTime fresh for onCapture's 500 ms timeout.
                        if (code == 0 || score > 0) {
                            long now = System.currentTimeMillis();
                            if (handDetectStartTime == 0) handDetectStartTime = now;
                            lastHandDetectedTime = now;
                        }
                    }

                    @Override
                    public void onDetected(int code, int[] rect, JXImage image) {
                        // A detection counts as hand presence when code is 0 or a non-empty rect
                        // came back, feeding the same timestamps as onLiveness.
                        if (code == 0 || (rect != null && rect.length > 0)) {
                            long now = System.currentTimeMillis();
                            if (handDetectStartTime == 0) handDetectStartTime = now;
                            lastHandDetectedTime = now;
                        }
                    }

                    @Override
                    public void onMatch(int code, JXPalmFeature feature, JXImage image) {
                        long now = System.currentTimeMillis();
                        // A non-null feature also marks hand presence, and this is recorded before
                        // the isIdentifying check, so it happens even when the result is then
                        // ignored.
                        if (feature != null) {
                            if (handDetectStartTime == 0) handDetectStartTime = now;
                            lastHandDetectedTime = now;
                        }

                        if (!isIdentifying) return;
                        // 1. Bỏ qua 1 giây đầu tiên sau khi Scan khởi động
                        if (now - identifyStartTime < 1000) {
                            Log.d(TAG, "Skip match in first 1 second");
                            return;
                        }

                        // 2. Bỏ qua 1 giây đầu tiên sau khi tay vừa đặt vào camera
                        if (handDetectStartTime > 0 && now - handDetectStartTime < 1000) {
                            Log.d(TAG, "Skip match: hand present for less than 1 second (" +
                                    (now - handDetectStartTime) + "ms)");
                            return;
                        }

                        // A non-zero code or a null feature produces no event at all.
                        if (code == 0 && feature != null) {
                            // ── 1:N Search trực tiếp qua SDK ──
                            JXPalmMatchResult matchResult = palm().palmMatch(GROUP, feature.feature);
                            String matchedUserId = (matchResult != null && matchResult.userId != null)
                                    ? matchResult.userId : "";
                            int printScore = matchResult != null ? matchResult.printScore : 0;
                            int veinScore = matchResult != null ? matchResult.veinScore : 0;
                            // The better of the two scores decides: printScore 45 with veinScore
                            // 72 gives 72, a match, while 45 with 55 gives 55, reported as not
                            // registered.
                            int score = Math.max(printScore, veinScore);

                            Log.d(TAG, "palmMatch printScore=" + printScore + " veinScore=" + veinScore + " score=" + score + " id=" + matchedUserId + " handType=" + feature.handType);

                            // Only handType 1 is accepted
                            if (feature.handType != 1) {
                                JSObject event = new JSObject();
                                event.put("message", "Please use left hand");
                                event.put("success", false);
                                plugin.emitEvent("palmMatchResult", event);
                                return;
                            }

                            // Matches and misses share one event name; userId is whatever
                            // palmMatch returned, even below the threshold, so the web layer must
                            // use success to tell them apart.
                            JSObject result = new JSObject();
                            boolean isSuccess = score >= 60;
                            String message = isSuccess ? "Match" : "Please register in advance!";

                            result.put("success", isSuccess);
                            result.put("userId", matchedUserId);
                            result.put("score", score);
                            result.put("message", message);
                            plugin.emitEvent("palmMatchResult", result);
                        }
                    }
                });
                // captureListener supplies frames and distance readings, while the match listener
                // set above receives the features found during capture.
                palm().startCapture(captureListener);
                Log.d(TAG, "startIdentify done");
            } catch (Exception e) {
                Log.e(TAG, "startIdentify error", e);
                emitError("startIdentify", e.getMessage());
            }
        });
    }

    /**
     * The flags are cleared at once on the calling thread, so pending onMatch callbacks return
     * immediately and an already queued startIdentify task is skipped; the SDK calls follow on the
     * executor.
     */
    public void stopIdentify() {
        shouldAutoResumeIdentify = false;
        isIdentifying = false;
        handDetectStartTime = 0; // Reset mốc thời gian cho lần Scan sau
        captureExecutor.execute(() -> {
            try {
                // Nếu đang trong trạng thái Ghi danh (Enroll), không gọi stopCapture
                if (!isEnrolling) {
                    // isEnrolling is read when the task runs, after any earlier queued startEnroll
                    // has already set it.
                    palm().stopCapture();
                }
                palm().setMatchListener(null);
                Log.d(TAG, "stopIdentify done");
            } catch (Exception e) {
                Log.e(TAG, "stopIdentify error", e);
            }
        });
    }

    // ── Enroll — single capture ──
    public void startEnroll() {
        // As in startIdentify, intent is recorded before the readiness check, so a call made while
        // the device is unplugged is replayed by openDevice after initialization.
        shouldAutoResumeEnroll = true;
        shouldAutoResumeIdentify = false;
        if (!isSdkInitialized) {
            Log.w(TAG, "startEnroll: SDK not ready, skip (will auto-resume when USB initializes)");
            return;
        }
        captureExecutor.execute(() -> {
            if (!shouldAutoResumeEnroll) {
                Log.d(TAG, "startEnroll skipped (superseded by cancel/identify)");
                return;
            }
            // Checked again when the task runs, because the device may have been removed after the
            // task was queued; the resume flag stays set, so openDevice restarts enroll later.
            if (!isSdkInitialized) {
                Log.w(TAG, "startEnroll: SDK not ready at execution, will auto-resume");
                return;
            }
            try {
                isIdentifying = false;
                palm().stopCapture();

                // CRITICAL: Clear match listener from previous Identify session
                // so it doesn't interfere with Enroll callbacks
                palm().setMatchListener(null);

                // Allow native SDK to fully release match resources before starting enroll
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {}

                // All per-session enroll state is reset before the listener is attached, so
                // callbacks from the new session never see the timers or features of a previous
                // one.
                isEnrolling = true;
                enrollStartTime = System.currentTimeMillis();
                firstEnrollDetectTime = 0;
                lastEnrollCallbackTime = 0;
                lastCapturedEnrollFeature = null;
                lastEnrollResetTime = System.currentTimeMillis(); // Mốc cho việc giới hạn tần suất restart enroll (1.2s)
                pendingFeatures.clear();
                // The listener is set before startEnroll and startCapture, so enroll callbacks
                // have a receiver before any frame arrives.
                palm().setEnrollListener(enrollListener);
                palm().startEnroll();
                palm().startCapture(captureListener);
                Log.d(TAG, "startEnroll done");
            } catch (Exception e) {
                Log.e(TAG, "startEnroll error", e);
                emitError("startEnroll", e.getMessage());
            }
        });
    }

    /**
     * The resume intent is cleared at once, but isEnrolling is cleared only on the executor;
     * capture keeps running when identify is active so that session is not interrupted.
     */
    public void cancelEnroll() {
        shouldAutoResumeEnroll = false;
        captureExecutor.execute(() -> {
            try {
                if (isEnrolling) {
                    palm().cancelEnroll();
                    isEnrolling = false;
                }
                palm().setEnrollListener(null);
                if (!isIdentifying) palm().stopCapture();
                pendingFeatures.clear();
                Log.d(TAG, "cancelEnroll done");
            } catch (Exception e) {
                Log.e(TAG, "cancelEnroll error", e);
            }
        });
    }

    /**
     * Runs on its own thread rather than the executor; each pending feature is saved to SQLite and
     * added to GROUP under the same name, and the first feature is returned Base64-encoded. An
     * empty list rejects the call, and onEnroll adds only one feature per session.
     */
    public void saveEnroll(String name, PluginCall call) {
        shouldAutoResumeEnroll = false;
        new Thread(() -> {
            try {
                String fb64 = null;
                synchronized (pendingFeatures) {
                    if (pendingFeatures.isEmpty()) {
                        call.reject("No pending features to save");
                        return;
                    }
                    for (byte[] fb : pendingFeatures) {
                        if (fb64 == null) fb64 = Base64.encodeToString(fb, Base64.NO_WRAP); // Lưu lại feature cho kết quả JSON
                        // Lưu vào DB + thêm vào SDK cùng lúc
                        UserSvc.INSTANCE.save(name, fb);
                        palm().addPalm(GROUP, name, 0, fb);
                    }
                    // Cleared after saving, so a second save without a new capture is rejected.
                    pendingFeatures.clear();
                }

                // Trả về JSON có cả name + feature base64
                JSObject resObj = new JSObject();
                resObj.put("status", "success");
                resObj.put("name", name);
                resObj.put("feature", fb64);
                call.resolve(resObj);
                Log.d(TAG, "saveEnroll done name=" + name);
            } catch (Exception e) {
                Log.e(TAG, "saveEnroll error", e);
                emitError("saveEnroll", e.getMessage());
                call.reject("Failed: " + e.getMessage());
            }
        }, "palm-save-960").start();
    }

    /**
     * regId is the stored name that also serves as the SDK user id; the SDK entry is removed
     * first, so if that call throws, the SQLite row stays and the call is rejected.
     */
    public void deletePalmUser(String regId, PluginCall call) {
        new Thread(() -> {
            try {
                palm().delPalmByUserId(GROUP, regId);
                UserSvc.INSTANCE.deleteByName(regId);
                call.resolve();
                Log.d(TAG, "deletePalmUser done regId=" + regId);
            } catch (Exception e) {
                Log.e(TAG, "deletePalmUser error", e);
                call.reject("Failed: " + e.getMessage());
            }
        }, "palm-del-960").start();
    }

    /**
     * Runs on the executor so it cannot interleave with a start or stop, and clears both intent
     * flags so queued start tasks are dropped. Each stored user is removed from the SDK one by
     * one, skipping per-user failures; the database is then deleted, capture stopped, and the
     * group re-created empty after a 600 ms pause.
     */
    public void clearAllUsers(PluginCall call) {
        shouldAutoResumeIdentify = false;
        shouldAutoResumeEnroll = false;
        captureExecutor.execute(() -> {
            try {
                // Xóa từng userId đã lưu khỏi SDK
                List<User> existing = UserSvc.INSTANCE.getAll();
                for (User u : existing) {
                    try { palm().delPalmByUserId(GROUP, u.getName()); } catch (Exception ignored) {}
                }
                // Xóa SQLite
                UserSvc.INSTANCE.deleteDB();

                isIdentifying = false;
                isEnrolling = false;
                palm().stopCapture();
                palm().setMatchListener(null);
                palm().setEnrollListener(null);
                Thread.sleep(600);
                palm().initGroup(GROUP);
                call.resolve();
                Log.d(TAG, "clearAllUsers done");
            } catch (Exception e) {
                Log.e(TAG, "clearAllUsers error", e);
                call.reject("Failed: " + e.getMessage());
            }
        });
    }

    /**
     * Each entry needs "name" and a Base64 "feature"; entries missing either are skipped but still
     * counted in total, so 5 entries with one missing a feature give synced 4 and total 5. A bad
     * entry throws and rejects the whole call, while entries processed before it stay saved.
     */
    public void addUsersFromApi(JSArray users, PluginCall call) {
        new Thread(() -> {
            try {
                int success = 0;
                for (int i = 0; i < users.length(); i++) {
                    JSObject user = JSObject.fromJSONObject(users.getJSONObject(i));
                    String name = user.getString("name");
                    String feature = user.getString("feature");
                    if (name != null && feature != null) {
                        // Giải mã tính năng lòng bàn tay và lưu trữ
                        byte[] featureBytes = Base64.decode(feature.trim(), Base64.DEFAULT);
                        UserSvc.INSTANCE.save(name, featureBytes);
                        palm().addPalm(GROUP, name, 0, featureBytes);
                        success++;
                    }
                }
                JSObject res = new JSObject();
                res.put("synced", success);
                res.put("status", 1);
                res.put("total", users.length());
                call.resolve(res);
                Log.d(TAG, "addUsersFromApi synced=" + success);
            } catch (Exception e) {
                Log.e(TAG, "addUsersFromApi error", e);
                call.reject("Failed: " + e.getMessage());
            }
        }, "palm-add-users-960").start();
    }


    /**
     * JPEG at quality 65, Base64 with NO_WRAP so the text can go straight into the data URL built
     * in onCapture.
     */
    private String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 65, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The user id comes from the "regId" parameter, then "name", then the file's base name, and
     * the name defaults to that id: a file "A12.bin" with no parameters gives regId and name
     * "A12", and a name "x7" alone gives regId "x7".
     */
    public void importFeatureFile(Uri uri, PluginCall call) {
        new Thread(() -> {
            try {
                String fileName = getSelectedFileName(uri);
                if (fileName == null) {
                    call.reject("Cannot access selected file");
                    return;
                }

                String fileBaseName = fileName;
                int dotIndex = fileBaseName.lastIndexOf('.');
                // Requiring dotIndex > 0 keeps names that start with a dot intact: ".bin" has
                // dotIndex 0, so its base name stays ".bin".
                if (dotIndex > 0) {
                    fileBaseName = fileBaseName.substring(0, dotIndex).trim();
                } else {
                    fileBaseName = fileBaseName.trim();
                }

                String inputRegId = call.getString("regId");
                String inputName = call.getString("name");

                String regId = (inputRegId != null && !inputRegId.trim().isEmpty())
                        ? inputRegId.trim()
                        : (inputName != null && !inputName.trim().isEmpty()
                                ? inputName.trim()
                                : fileBaseName);
                String name = (inputName != null && !inputName.trim().isEmpty())
                        ? inputName.trim()
                        : regId;

                // This is empty only when the chosen base name trims to nothing, for example "
                // .bin", which becomes "   " and then "".
                if (regId.isEmpty()) {
                    call.reject("Invalid regId or file name");
                    return;
                }

                // The whole file content is taken as the feature bytes; only an empty or
                // unreadable file is rejected.
                byte[] feature = readUriToByteArray(uri);
                if (feature == null || feature.length == 0) {
                    call.reject("Failed to read feature file or file is empty");
                    return;
                }

                // Replace an existing user with the same regId, then save to SQLite
                if (UserSvc.INSTANCE.existsByName(regId)) {
                    try {
                        palm().delPalmByUserId(GROUP, regId);
                    } catch (Exception ignored) {}
                    UserSvc.INSTANCE.deleteByName(regId);
                }
                UserSvc.INSTANCE.save(regId, feature);

                palm().addPalm(GROUP, regId, 0, feature);

                String fb64 = Base64.encodeToString(feature, Base64.NO_WRAP);

                JSObject resObj = new JSObject();
                resObj.put("status", "success");
                resObj.put("success", true);
                resObj.put("regId", regId);
                resObj.put("name", name);
                resObj.put("feature", fb64);
                call.resolve(resObj);

                Log.d(TAG, "importFeatureFile done regId=" + regId + " name=" + name + " size=" + feature.length);
            } catch (Exception e) {
                Log.e(TAG, "importFeatureFile error", e);
                call.reject("Failed: " + e.getMessage());
            }
        }, "palm-import-file").start();
    }

    /**
     * Collects every .bin file under the picked tree, recursively; each file name without its
     * extension becomes both regId and name, replacing any existing user. Progress goes out as
     * "start", then per-file "importFolderItem" events, "progress" updates and a final "completed"
     * before the call resolves; an empty folder resolves right away with zero counts and no
     * events.
     */
    public void importFeatureFolder(Uri treeUri, PluginCall call) {
        new Thread(() -> {
            try {
                List<ImportFile> files = getBinFilesFromFolder(treeUri);
                if (files.isEmpty()) {
                    JSObject resObj = new JSObject();
                    resObj.put("status", "success");
                    resObj.put("success", true);
                    resObj.put("totalCount", 0);
                    resObj.put("successCount", 0);
                    resObj.put("skippedCount", 0);
                    resObj.put("failedCount", 0);
                    resObj.put("items", new JSArray());
                    call.resolve(resObj);
                    return;
                }

                int totalCount = files.size();
                int currentCount = 0;
                int successCount = 0;
                int failedCount = 0;
                int skippedCount = 0;

                JSObject startResult = new JSObject();
                startResult.put("status", "start");
                startResult.put("totalCount", totalCount);
                plugin.emitEvent("importFolderProgress", startResult);

                for (ImportFile file : files) {
                    currentCount++;
                    String regId = file.name;
                    // Same base-name rule as importFeatureFile, with trimming afterwards: " u1
                    // .bin" becomes "u1", while a name that trims to nothing counts as failed.
                    int dotIdx = regId.lastIndexOf('.');
                    if (dotIdx > 0) {
                        regId = regId.substring(0, dotIdx);
                    }
                    regId = regId.trim();
                    if (regId.isEmpty()) {
                        failedCount++;
                        continue;
                    }

                    try {
                        byte[] feature = readUriToByteArray(file.uri);
                        if (feature == null || feature.length == 0) {
                            failedCount++;
                        } else {
                            // Delete existing user if exists, once its replacement was read
                            if (UserSvc.INSTANCE.existsByName(regId)) {
                                try {
                                    palm().delPalmByUserId(GROUP, regId);
                                } catch (Exception ignored) {}
                                UserSvc.INSTANCE.deleteByName(regId);
                            }
                            // Store under given regId and name = regId
                            UserSvc.INSTANCE.save(regId, feature);
                            palm().addPalm(GROUP, regId, 0, feature);

                            String fb64 = Base64.encodeToString(feature, Base64.NO_WRAP);
                            JSObject itemObj = new JSObject();
                            itemObj.put("regId", regId);
                            itemObj.put("name", regId);
                            itemObj.put("feature", fb64);
                            itemObj.put("current", currentCount);
                            itemObj.put("total", totalCount);
                            plugin.emitEvent("importFolderItem", itemObj);

                            successCount++;
                        }
                    } catch (Exception e) {
                        failedCount++;
                        Log.e(TAG, "import file failed: " + file.uri, e);
                    }

                    // Emit progress every 10 files or if it's the last file
                    if (currentCount % 10 == 0 || currentCount == totalCount) {
                        JSObject progressObj = new JSObject();
                        progressObj.put("status", "progress");
                        progressObj.put("totalCount", totalCount);
                        progressObj.put("currentCount", currentCount);
                        progressObj.put("successCount", successCount);
                        progressObj.put("failedCount", failedCount);
                        plugin.emitEvent("importFolderProgress", progressObj);
                    }
                }

                JSObject completedResult = new JSObject();
                completedResult.put("status", "completed");
                completedResult.put("totalCount", totalCount);
                completedResult.put("successCount", successCount);
                completedResult.put("failedCount", failedCount);
                plugin.emitEvent("importFolderProgress", completedResult);

                JSObject resObj = new JSObject();
                resObj.put("status", "success");
                resObj.put("success", true);
                resObj.put("totalCount", totalCount);
                resObj.put("successCount", successCount);
                resObj.put("skippedCount", skippedCount);
                resObj.put("failedCount", failedCount);
                // Per-file details reach the web layer only through the importFolderItem events,
                // so this array stays empty.
                resObj.put("items", new JSArray());
                call.resolve(resObj);

                Log.d(TAG, "importFeatureFolder done total=" + totalCount + " success=" + successCount + " skipped=" + skippedCount + " failed=" + failedCount);
            } catch (Exception e) {
                Log.e(TAG, "importFeatureFolder error", e);
                call.reject("Failed: " + e.getMessage());
            }
        }, "palm-import-folder").start();
    }

    /**
     * Reads the stream in 4096-byte chunks; a null stream or any error returns null, which callers
     * treat as a failed read just like an empty file.
     */
    private byte[] readUriToByteArray(Uri uri) {
        try (InputStream is = activity.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            if (is == null) return null;
            byte[] data = new byte[4096];
            int nRead;
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return buffer.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "readUriToByteArray error", e);
            return null;
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME; otherwise it falls back to the last path segment cut
     * after its final '/', so "primary:feat/u1.bin" gives "u1.bin". A Uri without a path segment
     * returns null, which importFeatureFile rejects.
     */
    private String getSelectedFileName(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    return cursor.getString(nameIndex);
                }
            }
        } catch (Exception ignored) {}
        String path = uri.getLastPathSegment();
        if (path != null && path.contains("/")) {
            return path.substring(path.lastIndexOf('/') + 1);
        }
        return path;
    }

    /**
     * One .bin file found in the tree: its display name, used to derive regId, and the document
     * Uri used to read it.
     */
    private static class ImportFile {
        final String name;
        final Uri uri;
        ImportFile(String name, Uri uri) {
            this.name = name;
            this.uri = uri;
        }
    }

    /**
     * One row of a children query, buffered so the cursor is closed before recursing into
     * subfolders.
     */
    private static class FolderDocument {
        final String documentId;
        final String name;
        final String mimeType;
        FolderDocument(String documentId, String name, String mimeType) {
            this.documentId = documentId;
            this.name = name;
            this.mimeType = mimeType;
        }
    }

    /**
     * The walk starts from the tree's root document id and fills the list depth-first.
     */
    private List<ImportFile> getBinFilesFromFolder(Uri treeUri) {
        List<ImportFile> files = new ArrayList<>();
        String rootId = DocumentsContract.getTreeDocumentId(treeUri);
        collectBinFiles(treeUri, rootId, files);
        return files;
    }

    /**
     * A failed query is logged and the folder is treated as empty, so one unreadable subfolder
     * does not abort the import; the .bin match ignores case, so "A.BIN" also counts.
     */
    private void collectBinFiles(Uri treeUri, String parentId, List<ImportFile> files) {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId);
        List<FolderDocument> documents = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(
                childrenUri,
                new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                },
                null, null, null)) {
            if (cursor != null) {
                int docIdCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                int nameCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                int mimeCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE);

                while (cursor.moveToNext()) {
                    documents.add(new FolderDocument(
                            cursor.getString(docIdCol),
                            cursor.getString(nameCol),
                            cursor.getString(mimeCol)
                    ));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "collectBinFiles query error", e);
        }

        for (FolderDocument doc : documents) {
            // Directories are recognized by MIME_TYPE_DIR and searched recursively; other non-.bin
            // documents are ignored.
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(doc.mimeType)) {
                collectBinFiles(treeUri, doc.documentId, files);
            } else if (doc.name != null && doc.name.toLowerCase().endsWith(".bin")) {
                Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, doc.documentId);
                files.add(new ImportFile(doc.name, fileUri));
            }
        }
    }

    // ── Thời điểm emit frame gần nhất — dùng để giới hạn tần suất gửi ảnh ──
    private long lastEmittedFrameTime = 0;

    // Hand-visible tracking — đánh dấu thời điểm cuối cùng phát hiện tay trong vùng đo
    private volatile long lastHandDetectedTime = 0;
    // Phát hiện thời điểm tay đầu tiên hiện diện (dùng để lọc match quá sớm)
    private volatile long handDetectStartTime = 0;
    // Reset khi tay rút ra
    private volatile boolean handMustBeRemoved = false;

    /**
     * Used only to log hasHand transitions, so the log shows one line per change instead of one
     * per frame.
     */
    private boolean lastLogHasHand = false;

    // ── CaptureListener — onCapture chỉ dùng để update ảnh UI ──
    private final JXPalmCaptureThread.PalmCaptureListener captureListener =
            new JXPalmCaptureThread.PalmCaptureListener() {

                // A reading of 200 marks the hand present; readings such as 50 or 450 leave the
                // timestamps unchanged, so after 500 ms onCapture treats the hand as gone.
                @Override
                public void onDistance(int distance) {
                    // Tay được coi là hiện diện khi distance nằm trong khoảng 70 – 380
                    if (distance >= 70 && distance <= 380) {
                        long now = System.currentTimeMillis();
                        if (handDetectStartTime == 0) handDetectStartTime = now;
                        lastHandDetectedTime = now;
                    }
                }

                @Override
                public void onCapture(int frameNum, JXImage vein, JXImage print) {
                    // Emit ảnh khi đang Identify hoặc Enroll
                    if (vein == null) return;
                    // No frames are emitted outside an identify or enroll session.
                    if (!isIdentifying && !isEnrolling) return;

                    long now = System.currentTimeMillis();
                    // Tự reset hand-detected state nếu tay đã rút ra > 500ms
                    if (now - lastHandDetectedTime > 500) {
                        handDetectStartTime = 0;
                        firstEnrollDetectTime = 0;
                        handMustBeRemoved = false;
                    }

                    // Throttle: tối đa 10 FPS
                    if (now - lastEmittedFrameTime < 100) return;
                    lastEmittedFrameTime = now;

                    Bitmap bm = vein.toBitmap();
                    if (bm == null) return;
                    try {
                        // hasHand = true nếu vừa phát hiện tay trong 500ms gần đây
                        boolean hasHand = (System.currentTimeMillis() - lastHandDetectedTime) < 500;
                        if (hasHand != lastLogHasHand) {
                            lastLogHasHand = hasHand;
                            Log.d(TAG, "palmFrame hasHand changed to: " + hasHand);
                        }
                        JSObject frame = new JSObject();
                        frame.put("image", "data:image/jpeg;base64," + bitmapToBase64(bm));
                        frame.put("hasHand", hasHand);
                        plugin.emitEvent("palmFrame", frame);
                    } finally {
                        bm.recycle(); // Luôn recycle kể cả khi exception
                    }
                }
            };

    /**
     * Handles enroll results: code 0 with a feature goes through the hand-type check and a
     * duplicate search of GROUP, and is then kept as the pending feature with progress and "ready"
     * events; any other code triggers a rate-limited enroll restart and, for tip 5, a "keep_still"
     * event.
     */
    private final JXPalmEnrollListener enrollListener = new JXPalmEnrollListener() {
        @Override
        public void onEnroll(int code, int tip, JXPalmFeature feature, JXImage image) {
            // Guard: tránh callback cũ của phiên trước lọt vào phiên mới
            if (!isEnrolling) return;

            Log.d(TAG, "onEnroll code=" + code + " tip=" + tip);

            if (code == 0 && feature != null) {
                // Only handType 1 is accepted
                if (feature.handType != 1) {
                    // Wrong hand — reset and notify UI
                    firstEnrollDetectTime = 0;
                    // Moving lastEnrollResetTime forward also keeps the non-zero-code branch from
                    // scheduling a second restart within 1.2 s.
                    lastEnrollResetTime = System.currentTimeMillis();
                    JSObject event = new JSObject();
                    event.put("status", "wrong_hand");
                    event.put("progress", 0);
                    event.put("total", 1);
                    plugin.emitEvent("palmEnrollProgress", event);
                    // Restart enroll after 1s
                    mainHandler.postDelayed(() -> {
                        // Restarts only if the session is still active when the second has passed,
                        // so a cancel in between stops it.
                        if (isEnrolling) palm().startEnroll();
                    }, 1000);
                    return;
                }

                // Kiểm tra trùng lòng bàn tay: tạm dừng Enroll để match
                isEnrolling = false;

                JXPalmMatchResult matchResult = palm().palmMatch(GROUP, feature.feature);
                String matchedUserId = (matchResult != null && matchResult.userId != null)
                        ? matchResult.userId : "";
                int printScore = matchResult != null ? matchResult.printScore : 0;
                int veinScore = matchResult != null ? matchResult.veinScore : 0;

                // Same threshold of 60 as identify: a veinScore of 65 reports duplicate_palm with
                // the matched userId and leaves nothing pending to save.
                if (Math.max(printScore, veinScore) >= 60) {
                    // Lòng bàn tay đã tồn tại! Dừng Enroll và báo cho UI.
                    firstEnrollDetectTime = 0;
                    pendingFeatures.clear();
                    JSObject event = new JSObject();
                    event.put("status", "duplicate_palm");
                    event.put("userId", matchedUserId);
                    plugin.emitEvent("palmEnrollProgress", event);
                    return;
                }

                // Thêm feature
                pendingFeatures.add(feature.feature);
                firstEnrollDetectTime = 0; // Đã ghi nhận xong, reset timer

                // Dừng capture trên captureExecutor (single-thread) để tránh race condition
                // với các lần enroll/identify tiếp theo.
                captureExecutor.execute(() -> {
                    // Chỉ stop nếu không đang enroll/identify tiếp theo
                    if (!isEnrolling && !isIdentifying) {
                        // The flags are read when the task runs, so if a later startEnroll or
                        // startIdentify has already set its flag, capture keeps running.
                        palm().stopCapture();
                    }
                });

                // Emit tiến độ
                JSObject event = new JSObject();
                // "progress" 1 of 1 is followed by "ready", after which saveEnroll has a pending
                // feature to store.
                event.put("status", "progress");
                event.put("progress", 1);
                event.put("total", 1);
                plugin.emitEvent("palmEnrollProgress", event);

                JSObject readyEvent = new JSObject();
                readyEvent.put("status", "ready");
                plugin.emitEvent("palmEnrollProgress", readyEvent);

            } else {
                // Thuật toán yêu cầu làm lại — restart enroll, tối đa một lần mỗi 1.2s
                long now = System.currentTimeMillis();
                // With the last restart at 10000, a failure at 10800 (800 ≤ 1200) schedules
                // nothing, while one at 11300 schedules a restart 300 ms later that runs only if
                // enrolling is still active.
                if (now - lastEnrollResetTime > 1200) {
                    lastEnrollResetTime = now;
                    mainHandler.postDelayed(() -> {
                        if (isEnrolling) {
                            Log.d(TAG, "onEnroll non-zero code=" + code + ", auto-restarting enroll...");
                            palm().startEnroll();
                        }
                    }, 300);
                }

                if (tip == 5) { // tip 5 = KEEP_STILL
                    JSObject event = new JSObject();
                    event.put("status", "keep_still");
                    event.put("progress", 0);
                    event.put("total", 1);
                    plugin.emitEvent("palmEnrollProgress", event);
                }
            }
        }
    };
}
