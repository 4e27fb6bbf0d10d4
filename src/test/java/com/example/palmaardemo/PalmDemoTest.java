/*
 * Runs the demo app from its start under Robolectric, with PalmScanner supplying the palm images.
 * SplashActivity must open MainActivity, and RegisterActivity enrolls a palm through a name
 * dialog. MainActivity then identifies that palm and plays a sound, and Clear empties the users
 * and relaunches the app. setUp gives ShadowMediaPlayer the sound durations and records each
 * player it creates, so played() can list what was played. tearDown detaches the SDK singleton's
 * listeners, uninitializes the device and unplugs the scanner, so no capture carries into the next
 * test. Capture results reach the activities from other threads, so every wait goes through await,
 * which idles the main looper until a condition holds.
 */
package com.example.palmaardemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.example.palmaardemo.db.DbManage;
import com.example.palmaardemo.db.UserSvc;
import com.lorbelor.Standalone.JXPalmStandaloneTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.PalmScanner;
import support.PalmImages;

/** The SDK demo run from its start: enroll on RegisterActivity, identify on MainActivity, Clear. */
@RunWith(RobolectricTestRunner.class)
public class PalmDemoTest {
    /**
     * Two different palms: PALM_A is the one enrolled, and PALM_B is used to produce misses in
     * identifyInChinese.
     */
    private static final byte[] PALM_A = PalmImages.leftPalm(1);
    private static final byte[] PALM_B = PalmImages.leftPalm(2);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The default locale is read when the test is constructed, so tearDown can restore it after
     * identifyInChinese switches to Chinese.
     */
    private final Locale locale = Locale.getDefault();

    /** MainActivity.onDestroy and utilcodex's relaunch end the process: the run's JVM stays. */
    private static final class NoExit extends SecurityManager {
        /**
         * An empty checkPermission allows every other check, so the test can still put the
         * previous manager back while this one is installed.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // Turns System.exit into an exception that the Clear click catches, so the test JVM
            // keeps running.
            throw new SecurityException("exit " + status);
        }
    }

    @Before
    public void setUp() {
        // Each of the four raw sounds gets a 200 ms duration and no preparation delay, so the
        // shadow players can prepare and play them.
        for (int raw : new int[] {R.raw.success, R.raw.success_en, R.raw.failed, R.raw.failed_en}) {
            ShadowMediaPlayer.addMediaInfo(sound(raw), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
        // Shadows are recorded in creation order, and played() reports that order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The scanner is plugged in before any activity is built, so the SDK finds it when the
        // demo initializes.
        PalmScanner.plugIn(app, true);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // The listeners and the device belong to the process-wide SDK instance, so a listener left
        // set here would receive the next test's frames.
        JXPalmStandaloneTool.getPalmInstance().setMatchListener(null);
        JXPalmStandaloneTool.getPalmInstance().setEnrollListener(null);
        JXPalmStandaloneTool.getPalmInstance().unInitializeDevice();
        PalmScanner.takeAway();
    }

    /** The sounds played, in order. */
    private List<DataSource> played() {
        List<DataSource> sounds = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            sounds.add(player.getDataSource());
        }
        return sounds;
    }

    private static DataSource sound(int raw) {
        return DataSource.toDataSource(uri(raw));
    }

    private static String uri(int raw) {
        return "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw;
    }

    private static void await(BooleanSupplier condition) {
        // The 20 s deadline makes a stuck condition fail with "timed out" instead of hanging the
        // run.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the main-thread work that capture threads have posted, and the 10 ms
            // sleep lets those threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the demo's start until it opens MainActivity; returns that intent. */
    private Intent startDemo() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent for the return. The loop polls
        // because the splash does not start MainActivity during setup itself.
        await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The splash closes itself once it has opened MainActivity.
        assertTrue(splash.get().isFinishing());
        return next[0];
    }

    private static AlertDialog awaitDialog() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void enrollThenIdentifyThenClear() {
        // MainActivity is built from the exact intent the splash sent, as on a real start.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, startDemo()).setup();
        main.get().binding.btEntry.performClick();
        Intent entry = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), entry.getComponent().getClassName());
        // MainActivity is paused before RegisterActivity is set up, as in a real switch between
        // activities.
        main.pause();
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class, entry).setup();
        RegisterActivity registerActivity = register.get();
        // The tip0 text shows that the register screen is up before a palm is placed.
        await(() -> registerActivity.getString(R.string.activity_tip0).contentEquals(registerActivity.binding.tvTip.getText()));
        // Away and back (home button): the capture goes on.
        register.pause().resume();

        // A distance of 200 is within the range enrollment accepts; JXPalmApiTest shows 40 as too
        // near and 500 as too far.
        PalmScanner.place(PALM_A, 200);
        AlertDialog dialog = awaitDialog();
        dialog.findViewById(R.id.tvCancel).performClick();
        // Resetting makes awaitDialog wait for the dialog raised by the continued capture, not
        // return the cancelled one.
        ShadowAlertDialog.reset();
        dialog = awaitDialog();
        dialog.findViewById(R.id.tvConfirm).performClick();
        // Confirming with an empty name only shows a toast and leaves the dialog open for input.
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edtUser)).setText("alice");
        dialog.findViewById(R.id.tvConfirm).performClick();
        // A successful save finishes RegisterActivity, so this wait ends only after the user is
        // stored.
        await(registerActivity::isFinishing);
        assertEquals("录入成功", ShadowToast.getTextOfLatestToast());
        // The palm of the cancelled dialog is saved once, not twice.
        assertEquals(1, UserSvc.INSTANCE.getAll().size());
        assertEquals("alice", UserSvc.INSTANCE.getAll().get(0).getName());
        // The snapshot is stored as <name>_<digits>.jpg in palmReg under external storage, one
        // file per saved user.
        File[] snapshots = new File(Environment.getExternalStorageDirectory(), "palmReg").listFiles();
        assertEquals(1, snapshots.length);
        assertTrue(snapshots[0].getName().matches("alice_\\d+\\.jpg"));
        // The order mirrors returning to MainActivity: pause register, resume main, then destroy
        // register.
        register.pause();
        main.resume();
        register.stop().destroy();

        MainActivity mainActivity = main.get();
        // MainActivity identifies the palm still lying on the scanner against the user just saved.
        await(() -> mainActivity.binding.rlDetectResultSuccess.getVisibility() == View.VISIBLE);
        // The same image gives a score of 100.
        assertEquals("name:alice  score:100", mainActivity.binding.tvUserName.getText().toString());
        assertEquals(View.GONE, mainActivity.binding.rlDetectResultFailure.getVisibility());
        // Robolectric's default English locale selects success_en; identifyInChinese expects
        // success instead.
        assertEquals(List.of(sound(R.raw.success_en)), played());

        mainActivity.binding.btClear.performClick();
        AlertDialog clear = awaitDialog();
        // The exit-blocking manager is installed only for this click, and the finally block
        // restores the previous one even when the exception is thrown.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new NoExit());
        try {
            clear.findViewById(R.id.tvConfirm).performClick();
        } catch (SecurityException relaunchEndsTheProcess) {
            // what is left of the process is the relaunch
        } finally {
            System.setSecurityManager(previous);
        }
        // The users are deleted before the exit call, so the database is already empty here.
        assertTrue(UserSvc.INSTANCE.getAll().isEmpty());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        main.pause();
        // Running the start again shows that the relaunch path works with an empty database.
        startDemo();
    }

    @Test
    public void identifyInChinese() {
        // The China locale makes MainActivity choose the Chinese sounds (success, failed).
        Locale.setDefault(Locale.CHINA);
        DbManage.INSTANCE.init(app);
        // alice is saved straight from PALM_A's feature, skipping enrollment; DbManage must be
        // initialized first.
        UserSvc.INSTANCE.save("alice", PalmImages.feature(PALM_A));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, startDemo()).setup();
        MainActivity mainActivity = main.get();
        PalmScanner.place(PALM_A, 200);
        await(() -> mainActivity.binding.rlDetectResultSuccess.getVisibility() == View.VISIBLE);
        assertEquals(List.of(sound(R.raw.success)), played());
        main.pause();

        // Another palm: after 11 misses in a row the failure panel and its sound.
        PalmScanner.place(PALM_B, 200);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity second = main.get();
        await(() -> second.binding.rlDetectResultFailure.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, second.binding.rlDetectResultSuccess.getVisibility());
        assertEquals(List.of(sound(R.raw.success), sound(R.raw.failed)), played());
        // The failure panel appears after 11 consecutive misses, and getNum reports that count.
        assertEquals(11, second.getNum());
        main.pause();
    }

    @Test
    public void backArrowClosesRegister() {
        // RegisterActivity is built with no intent, so the back arrow works on a bare start.
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class).setup();
        register.get().binding.ivBack.performClick();
        assertTrue(register.get().isFinishing());
        register.pause();
    }
}
