/*
 * Drives the palm SDK singleton JXPalmApi with images placed on PalmScanner. setUp plugs in the
 * scanner, expects initializeDevice to return 0, and creates group G. tearDown clears both
 * listeners and uninitializes the device. enroll sets an enroll listener, calls startEnroll and
 * then starts capture. identify sets a match listener, captures, and passes the resulting feature
 * to palmMatch against G. Callbacks arrive on capture threads, so their results are handed over
 * through blocking queues that the test polls with timeouts.
 */
package com.lorbelor.Standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorbelor.Multimodal.JXPalmMatchResult;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.JXPalmFeature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.PalmScanner;
import support.PalmImages;

@RunWith(RobolectricTestRunner.class)
public class JXPalmApiTest {
    private static final String GROUP = "G";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same process-wide instance the demo app uses, which is why tearDown must detach its
     * listeners.
     */
    private final JXPalmApi palm = JXPalmStandaloneTool.getPalmInstance();
    /**
     * Shared by enroll and identify; identify clears it first so an old feature is not taken as
     * the new one.
     */
    private final BlockingQueue<JXPalmFeature> features = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> frames = new LinkedBlockingQueue<>();
    /**
     * Each captured frame must convert to bitmaps for both the vein and the print image; its code
     * goes into frames for captureStopsAndStartsAgainCleanly.
     */
    private final JXPalmCaptureThread.PalmCaptureListener capture = new JXPalmCaptureThread.PalmCaptureListener() {
        @Override
        public void onDistance(int distance) {
        }

        @Override
        public void onCapture(int code, JXImage vein, JXImage print) {
            assertNotNull(vein.toBitmap());
            assertNotNull(print.toBitmap());
            frames.add(code);
        }
    };

    @Before
    public void setUp() {
        PalmScanner.plugIn(app, true);
        // Initialization returns 0 on success for the named device type.
        assertEquals(0, palm.initializeDevice(app, PalmScanner.device(), "ANDROID_960_OTG_DEVICE"));
        palm.initGroup(GROUP);
    }

    @After
    public void tearDown() {
        palm.setMatchListener(null);
        palm.setEnrollListener(null);
        palm.unInitializeDevice();
        PalmScanner.takeAway();
    }

    private JXPalmFeature enroll(byte[] image) throws InterruptedException {
        PalmScanner.place(image, 200);
        palm.setEnrollListener((code, tip, feature, frame) -> {
            // Only code 0 carries a finished feature, and its tip is then 100.
            if (code == 0) {
                assertEquals(100, tip);
                features.add(feature);
            }
        });
        // Enrollment is started before capture, so the first frames already count toward it.
        palm.startEnroll();
        palm.startCapture(capture);
        JXPalmFeature feature = features.poll(10, TimeUnit.SECONDS);
        assertNotNull(feature);
        // Removing the listener stops later captures from adding more features to the shared
        // queue.
        palm.setEnrollListener(null);
        return feature;
    }

    /** The feature the match listener gets for image, and its best match in the group. */
    private JXPalmMatchResult identify(byte[] image, int[] handType) throws InterruptedException {
        PalmScanner.place(image, 200);
        features.clear();
        palm.setMatchListener(new JXPalmMatchListener() {
            @Override
            public void onDetected(int code, int[] rect, JXImage frame) {
            }

            @Override
            public void onLiveness(int code, float score) {
            }

            @Override
            public void onMatch(int code, JXPalmFeature feature, JXImage frame) {
                features.add(feature);
            }
        });
        palm.startCapture(capture);
        JXPalmFeature feature = features.poll(10, TimeUnit.SECONDS);
        palm.setMatchListener(null);
        handType[0] = feature.handType;
        // palmMatch compares the feature with every palm in the group and returns the best one;
        // handType is passed back through the one-element array.
        return palm.palmMatch(GROUP, feature.feature);
    }

    @Test
    public void enrolledPalmMatchesOthersDoNot() throws Exception {
        byte[] alice = PalmImages.leftPalm(1);
        JXPalmFeature enrolled = enroll(alice);
        // The left-palm image is reported with handType 1; its mirror image gives 0 below.
        assertEquals(1, enrolled.handType);
        palm.addPalm(GROUP, "alice", 0, enrolled.feature);
        palm.addPalm(GROUP, "bob", 0, enroll(PalmImages.leftPalm(2)).feature);

        int[] hand = new int[1];
        JXPalmMatchResult match = identify(alice, hand);
        assertEquals("alice", match.userId);
        // A match counts when the better of the vein and print scores is at least 60.
        assertTrue(Math.max(match.veinScore, match.printScore) >= 60);

        // A palm never enrolled stays below 60, even though palmMatch still names its best
        // candidate.
        match = identify(PalmImages.leftPalm(3), hand);
        assertTrue(Math.max(match.veinScore, match.printScore) < 60);

        identify(PalmImages.mirrored(alice), hand);
        assertEquals(0, hand[0]);

        // After alice is deleted, her own palm's best match is bob, but below 60. A non-empty
        // group still returns a result rather than null.
        palm.delPalmByUserId(GROUP, "alice");
        match = identify(alice, hand);
        assertEquals("bob", match.userId);
        assertTrue(Math.max(match.veinScore, match.printScore) < 60);

        palm.clearPalm(GROUP);
        // palmMatch returns null once clearPalm has emptied the group.
        assertNull(palm.palmMatch(GROUP, enrolled.feature));
    }

    @Test
    public void enrollTellsWhatToChangeUntilAGoodPalmIsHeld() throws Exception {
        BlockingQueue<Integer> tips = new LinkedBlockingQueue<>();
        // Finished enrollment is stored as -tip, -100, so it cannot be mistaken for the hint codes
        // 1 to 3.
        palm.setEnrollListener((code, tip, feature, frame) -> tips.add(code == 0 ? -tip : tip));
        palm.startEnroll();
        palm.startCapture(capture);
        assertEquals(1, (int) tips.poll(10, TimeUnit.SECONDS)); // no palm: place your palm
        PalmScanner.place(PalmImages.leftPalm(1), 40);
        assertTrue(waitFor(tips, 2)); // too near: move farther away
        PalmScanner.place(PalmImages.leftPalm(1), 500);
        assertTrue(waitFor(tips, 3)); // too far: move closer
        PalmScanner.place(PalmImages.leftPalm(1), 200);
        assertTrue(waitFor(tips, -100)); // enrolled
    }

    private static boolean waitFor(BlockingQueue<Integer> tips, int wanted) throws InterruptedException {
        // Skips repeated or other tips until the wanted one arrives; it returns false only when 10
        // s pass with no tip at all.
        for (Integer tip; (tip = tips.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (tip == wanted) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void captureStopsAndStartsAgainCleanly() throws Exception {
        palm.startCapture(capture);
        // A running capture delivers frames with code 0.
        assertEquals(0, (int) frames.poll(10, TimeUnit.SECONDS));
        palm.stopCapture();
        // A second stop is accepted without error.
        palm.stopCapture();
        // Clears any frame queued before the stop, so the 300 ms check sees only frames produced
        // after it.
        frames.clear();
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS));
        palm.startCapture(capture);
        // A second start does not prevent frames from arriving.
        palm.startCapture(capture);
        assertEquals(0, (int) frames.poll(10, TimeUnit.SECONDS));
    }
}
