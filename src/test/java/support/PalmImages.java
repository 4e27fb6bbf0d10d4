package support;

import com.lorbelor.palm.JXPalmNative;

import java.util.Random;

/** Palm images made for the runs: upright 480x640 gray frames, as the SDK hands them on. */
public final class PalmImages {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 640;

    private PalmImages() {
    }

    /** A left palm (thumb on the right of the frame) whose vein lines come from seed. */
    public static byte[] leftPalm(long seed) {
        byte[] image = new byte[WIDTH * HEIGHT];
        fill(image, 120, 180, 340, 500, 160);
        fill(image, 340, 300, 410, 420, 160);
        Random random = new Random(seed);
        for (int line = 0; line < 12; line++) {
            double x = 140 + random.nextInt(180), y = 200 + random.nextInt(280);
            double angle = random.nextDouble() * Math.PI * 2;
            for (int step = 0; step < 160; step++) {
                fill(image, (int) x - 3, (int) y - 3, (int) x + 3, (int) y + 3, 90);
                angle += (random.nextDouble() - 0.5) * 0.3;
                x = Math.max(125, Math.min(335, x + Math.cos(angle) * 2));
                y = Math.max(185, Math.min(495, y + Math.sin(angle) * 2));
            }
        }
        return image;
    }

    /** The feature that the palm SDK computes for image, as a stored user's feature. */
    public static byte[] feature(byte[] image) {
        return JXPalmNative.extract(image, WIDTH, HEIGHT, JXPalmNative.detect(image, WIDTH, HEIGHT, 200, 40));
    }

    /** The same palm seen mirrored, as a right hand. */
    public static byte[] mirrored(byte[] image) {
        byte[] out = new byte[image.length];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                out[y * WIDTH + x] = image[y * WIDTH + (WIDTH - 1 - x)];
            }
        }
        return out;
    }

    private static void fill(byte[] image, int left, int top, int right, int bottom, int gray) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                image[y * WIDTH + x] = (byte) gray;
            }
        }
    }
}
