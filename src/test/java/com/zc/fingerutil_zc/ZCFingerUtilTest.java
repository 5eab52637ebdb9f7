/*
 * Exercises the SDK's public calls against StandInReader and checks both the return values and the
 * listener codes that each call raises. A shared Codes listener collects codes from any thread.
 * capture puts a frame on the reader, blocks until the scan thread reports it, then reads the
 * result through getFingerData. Each test plugs a reader in afresh before initDevice, and the
 * @After release closes whatever a test opened, so a failed assertion leaves no open device
 * behind.
 */
package com.zc.fingerutil_zc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The SDK's jobs, called as an app calls them, on the stand-in reader of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZCFingerUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Codes codes = new Codes();
    private final ZCFingerUtil util = ZCFingerUtil.getInstance(codes);

    /** Records every code. A user lifts the finger once a frame is taken, before the next poll. */
    private static class Codes implements ModuleListener {
        /**
         * Copy-on-write because the scan thread adds codes while the test thread reads and clears
         * the list.
         */
        final List<Integer> got = new CopyOnWriteArrayList<>();
        /**
         * Set by the scan thread on each frame and read by the test thread to check which thread
         * reported it and whether that thread has ended.
         */
        volatile Thread frameThread;
        /**
         * When false the finger stays on after a frame, so the scan thread keeps taking frames.
         */
        volatile boolean lift = true;

        @Override
        public void success(int code) {
            // Lifting before the code is added means the finger is already off by the time await
            // sees 2010.
            if (code == 2010) {
                frameThread = Thread.currentThread();
                if (lift) {
                    StandInReader.liftFinger();
                }
            }
            got.add(code);
        }

        @Override
        public void error(int code) {
            got.add(code);
        }

        /**
         * Polls every 10 ms until the code is recorded or millis pass; the final check catches a
         * code added as time runs out. It returns false rather than failing, so tests can also
         * assert that a code never came.
         */
        boolean await(int code, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (!got.contains(code) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            return got.contains(code);
        }
    }

    @After
    public void release() {
        util.releaseDevice();
    }

    private static int[] frame(int width, int height, int dark, int light) {
        // Left half dark ridges, right half light ground.
        int[] gray = new int[width * height];
        for (int i = 0; i < gray.length; i++) {
            // For width 256, columns 0 to 127 are dark and 128 to 255 are light, so a pixel near
            // the left edge is ridge and one near the right edge is ground.
            gray[i] = i % width < width / 2 ? dark : light;
        }
        return gray;
    }

    private Bitmap capture(int[] gray, int score) throws InterruptedException {
        // Clearing first keeps a 2010 from an earlier frame from satisfying the wait.
        codes.got.clear();
        StandInReader.putFinger(gray, score);
        assertTrue(codes.await(2010, 10000));
        return (Bitmap) util.getFingerData()[1];
    }

    @Test
    public void openFindsThePluggedReaderAndRejectsBadCalls() {
        // Nothing is plugged in yet; the list checked below shows that this call already raised
        // one -2008.
        assertFalse(util.initDevice(context, 416, 576));

        StandInReader.plugIn(StandInReader.L505, false, new byte[5]);
        assertFalse(util.initDevice(context, 416, 576));
        assertEquals(List.of(-2008, -2008), codes.got);

        StandInReader.plugIn(StandInReader.L505, true, new byte[5]);
        codes.got.clear();
        assertFalse(util.initDevice(null, 416, 576));
        assertFalse(util.initDevice(context, 0, 576));
        assertFalse(util.initDevice(context, 416, 0));
        // A null context and each zero preview side are rejected with -2003.
        assertEquals(List.of(-2003, -2003, -2003), codes.got);

        codes.got.clear();
        assertTrue(util.initDevice(context, 416, 576));
        // A second init while the device is open is refused with -2003.
        assertFalse(util.initDevice(context, 416, 576));
        assertEquals(List.of(2008, -2003), codes.got);
    }

    @Test
    public void captureReportsTheFrameFromTheScanThreadUntilUnplugged() throws InterruptedException {
        StandInReader.plugIn(StandInReader.L506, true, new byte[5]);
        assertTrue(util.initDevice(context, 500, 800));

        Bitmap bitmap = capture(frame(256, 360, 30, 220), 77);
        // The frame code comes from the scan thread, not from the caller.
        assertNotEquals(Thread.currentThread(), codes.frameThread);
        assertEquals(77, util.getFingerData()[0]);
        assertEquals(500, bitmap.getWidth());
        // The 256x360 frame fits 500x800 by the smaller ratio, 500/256, about 1.95; 360 times that
        // is 703, so the bitmap is 500x703.
        assertEquals(703, bitmap.getHeight());

        StandInReader.unplug();
        // Once the reader is unplugged its transfers fail, and the scan thread reports -2010.
        assertTrue(codes.await(-2010, 5000));
    }

    @Test
    public void bitmapFitsThePreviewByTheSmallerOrCommonRatio() throws InterruptedException {
        // 512x720 is exactly twice 256x360, so both ratios agree; 500x800 takes 500/256 and gives
        // 703 rows; 500x576 on the 208x288 grid takes 576/288 = 2 and gives 416 columns.
        int[][] cases = {
                // reader, preview width and height, bitmap width and height
                {StandInReader.L506, 512, 720, 512, 720},
                {StandInReader.L506, 500, 800, 500, 703},
                {StandInReader.L505, 500, 576, 416, 576},
        };
        for (int[] c : cases) {
            StandInReader.plugIn(c[0], true, new byte[5]);
            assertTrue(util.initDevice(context, c[1], c[2]));
            boolean l505 = c[0] == StandInReader.L505;
            Bitmap bitmap = capture(frame(l505 ? 208 : 256, l505 ? 288 : 360, 30, 220), 80);
            assertEquals(c[3], bitmap.getWidth());
            assertEquals(c[4], bitmap.getHeight());
            util.releaseDevice();
        }
    }

    @Test
    public void imageModesPaintRidgesOrKeepGrayLevels() throws InterruptedException {
        StandInReader.plugIn(StandInReader.L505, true, new byte[5]);
        // The preview equals the sensor grid, so pixel (10,10) falls on a dark sample and (200,10)
        // on a light one.
        assertTrue(util.initDevice(context, 208, 288));
        int[] gray = frame(208, 288, 40, 200);

        util.setFingerMode(0);
        util.setFingerColor(0);
        Bitmap red = capture(gray, 80);
        // Mode 0 with color 0 paints dark samples red and leaves light ones fully transparent.
        assertEquals(Color.RED, red.getPixel(10, 10));
        assertEquals(0, Color.alpha(red.getPixel(200, 10)));

        util.setFingerColor(1);
        assertEquals(Color.BLACK, capture(gray, 80).getPixel(10, 10));

        util.setFingerMode(1);
        Bitmap grayMap = capture(gray, 80);
        // Mode 1 keeps each sample as an equal-channel gray, so 40 stays 40 and 200 stays 200.
        assertEquals(Color.rgb(40, 40, 40), grayMap.getPixel(10, 10));
        assertEquals(Color.rgb(200, 200, 200), grayMap.getPixel(200, 10));
        util.setFingerMode(0);
    }

    @Test
    public void minimumScoreHoldsBackWeakerFingers() throws InterruptedException {
        assertFalse(util.setFingerScore(50));
        // Before any init the call fails with -2001.
        assertEquals(List.of(-2001), codes.got);

        StandInReader.plugIn(StandInReader.L506, true, new byte[5]);
        assertTrue(util.initDevice(context, 256, 360));
        codes.got.clear();
        assertFalse(util.setFingerScore(0));
        assertFalse(util.setFingerScore(101));
        assertEquals(List.of(-2003, -2003), codes.got);
        assertTrue(util.setFingerScore(50));

        int[] gray = frame(256, 360, 30, 220);
        StandInReader.putFinger(gray, 49);
        // A finger scoring 49 under a minimum of 50 brings no frame within half a second; the same
        // finger at 50 is taken, so a score equal to the minimum passes.
        assertFalse(codes.await(2010, 500));
        capture(gray, 50);
        assertEquals(50, util.getFingerData()[0]);
    }

    @Test
    public void versionIsTheReadersFirmwareUntilRelease() {
        StandInReader.plugIn(StandInReader.L505, true, new byte[]{1, 2, 3, 4, 5});
        assertTrue(util.initDevice(context, 416, 576));
        // Firmware bytes 1 to 5 render as the first four in two-digit hex, a dash, then the fifth.
        assertEquals("01020304-05", util.getDeviceVersion());

        util.releaseDevice();
        // After release the version reads as the text "null".
        assertEquals("null", util.getDeviceVersion());
    }

    @Test
    public void releaseEndsTheScanThreadAndAllowsANewInit() throws InterruptedException {
        StandInReader.plugIn(StandInReader.L506, true, new byte[5]);
        assertTrue(util.initDevice(context, 256, 360));
        capture(frame(256, 360, 30, 220), 80);

        codes.got.clear();
        assertTrue(util.releaseDevice());
        assertTrue(codes.got.contains(2009));
        // The scan thread that reported the last frame has already ended by the time release
        // returns.
        assertFalse(codes.frameThread.isAlive());

        assertTrue(util.initDevice(context, 256, 360));
        assertTrue(codes.got.contains(2008));
    }

    @Test
    public void releaseWhileAFrameIsBuiltLetsTheScanThreadFinishIt() throws InterruptedException {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on other threads, such as the scan thread, so a crash during
        // release fails the test instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        codes.lift = false;
        try {
            StandInReader.plugIn(StandInReader.L506, true, new byte[5]);
            // The finger stays on and a large preview makes the building of each bitmap take most
            // of the scan thread's time, so release comes while one is built.
            for (int i = 0; i < 5; i++) {
                // 2560x3600 is ten times the 256x360 grid on each side, so each bitmap is large
                // and slow to build.
                assertTrue(util.initDevice(context, 2560, 3600));
                capture(frame(256, 360, 30, 220), 80);
                assertTrue(util.releaseDevice());
                assertFalse(codes.frameThread.isAlive());
            }
            assertEquals(List.of(), crashes);
            // A release in the middle of a frame must not be reported as the reader going away.
            assertFalse(codes.got.contains(-2010));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
