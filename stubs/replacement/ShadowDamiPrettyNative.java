package replacement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.pelsarix.beard.jni.DamiPrettyNative;

/**
 * Stand-in for the native image library libDamiPretty.so, which the repository doesn't hold: a
 * Robolectric shadow (robolectric.properties names it and instruments cn.pelsarix.beard.jni).
 */
@Implements(DamiPrettyNative.class)
public class ShadowDamiPrettyNative {

    /** A box blur of an RGBA8888 picture, in two passes (rows, then columns); threads is unused. */
    @Implementation
    protected static byte[] damiBlurFast(byte[] rgb, int width, int height, int type, int radius, int threads) {
        byte[] rows = new byte[width * height * 4];
        byte[] out = new byte[width * height * 4];
        blurPass(rgb, rows, width, height, radius, 4, width * 4);
        blurPass(rows, out, height, width, radius, width * 4, 4);
        return out;
    }

    /** Averages each pixel with its neighbours within radius along lines of length pixels. */
    private static void blurPass(byte[] in, byte[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            for (int c = 0; c < 4; c++) {
                int base = line * lineStep + c;
                int sum = 0;
                int count = 0;
                for (int i = 0; i <= Math.min(radius, length - 1); i++) {
                    sum += in[base + i * step] & 0xff;
                    count++;
                }
                for (int i = 0; i < length; i++) {
                    out[base + i * step] = (byte) (sum / count);
                    if (i + radius + 1 < length) {
                        sum += in[base + (i + radius + 1) * step] & 0xff;
                        count++;
                    }
                    if (i - radius >= 0) {
                        sum -= in[base + (i - radius) * step] & 0xff;
                        count--;
                    }
                }
            }
        }
    }
}
