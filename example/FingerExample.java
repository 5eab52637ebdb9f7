/*
 * Runs the SDK end to end as an app would. It scales a picture file into gray samples for the
 * chosen reader, plugs StandInReader in, opens the device and puts the finger on. It then waits
 * for the listener, which runs on the scan thread and opens a one-count latch when a frame is
 * taken. The test thread reads the score and bitmap, prints both versions and writes the bitmap as
 * a PNG; settings come from system properties.
 */
import android.content.Context;
import android.graphics.Bitmap;

import com.zc.fingerutil_zc.ModuleListener;
import com.zc.fingerutil_zc.ZCFingerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import standin.StandInReader;

/**
 * Uses the SDK as an app does, on the stand-in reader of stubs/ and a picture the user gives:
 * mvn -q test -Dtest=FingerExample -Dimage=finger.png -Dreader=505 -Dout=print.png
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInReader.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerExample {

    @Test
    public void run() throws Exception {
        // Any value other than "505" or "none" selects the 506 reader; "none" plugs nothing in, so
        // initDevice below returns false.
        String reader = System.getProperty("reader", "506");
        String[] preview = System.getProperty("preview", "416x576").split("x");
        Context context = RuntimeEnvironment.getApplication();
        // The listener counts this down on the scan thread, so the test thread can wait with a
        // timeout instead of polling.
        CountDownLatch frame = new CountDownLatch(1);

        ZCFingerUtil util = ZCFingerUtil.getInstance(new ModuleListener() {
            @Override
            public void success(int code) {
                System.out.println("success(" + code + ")");
                // Code 2010 arrives once a frame is taken; lifting the finger here makes the
                // following polls report no finger.
                if (code == 2010) {
                    // The user lifts the finger once the print is taken.
                    StandInReader.liftFinger();
                    frame.countDown();
                }
            }

            @Override
            public void error(int code) {
                System.out.println("error(" + code + ")");
            }
        });

        boolean l505 = reader.equals("505");
        int[] finger = null;
        if (!reader.equals("none")) {
            // The picture must match the reader's sample grid: 208x288 for the 505, 256x360 for
            // the 506.
            finger = grayOf(System.getProperty("image"), l505 ? 208 : 256, l505 ? 288 : 360);
            StandInReader.plugIn(l505 ? StandInReader.L505 : StandInReader.L506, true, new byte[]{1, 0, 0, 0, 1});
        }

        // Integer.getInteger falls back to 0 when the property is absent or not a number; both
        // settings are made before the device opens.
        util.setFingerMode(Integer.getInteger("mode", 0));
        util.setFingerColor(Integer.getInteger("color", 0));
        if (!util.initDevice(context, Integer.parseInt(preview[0]), Integer.parseInt(preview[1]))) {
            System.out.println("initDevice failed: no reader to open");
        } else {
            util.setFingerScore(Integer.getInteger("minScore", 50));
            // The finger goes on once the minimum is set, as the scan thread reads it at once.
            StandInReader.putFinger(finger, Integer.getInteger("score", 80));

            if (frame.await(5, TimeUnit.SECONDS)) {
                Object[] data = util.getFingerData();
                // Element 0 is the frame's score and element 1 its bitmap, sized to fit the
                // preview.
                Bitmap bitmap = (Bitmap) data[1];
                System.out.println("score " + data[0] + ", bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
                System.out.println("device version " + util.getDeviceVersion() + ", SDK version " + util.getSDKVersion());
                String out = System.getProperty("out", "fingerprint.png");
                try (OutputStream file = new FileOutputStream(out)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                System.out.println("wrote " + new File(out).getAbsolutePath());
            } else {
                System.out.println("no fingerprint in time: is the score below the minimum?");
            }
        }
        // Called on every path, a failed init included, so an opened device and its scan thread do
        // not outlive the run.
        util.releaseDevice();
    }

    /** The picture drawn to the sensor's size, as gray samples row by row. */
    private static int[] grayOf(String image, int width, int height) throws IOException {
        if (image == null) {
            throw new IllegalArgumentException("name the finger's picture with -Dimage=finger.png");
        }
        // Drawing into a TYPE_BYTE_GRAY image both scales the picture to the sensor grid and turns
        // it into one 0..255 sample per pixel, which getPixels returns row by row.
        BufferedImage gray = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = gray.createGraphics();
        graphics.drawImage(ImageIO.read(new File(image)), 0, 0, width, height, null);
        graphics.dispose();
        return gray.getRaster().getPixels(0, 0, width, height, (int[]) null);
    }
}
