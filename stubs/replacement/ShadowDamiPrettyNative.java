package replacement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.pelsarix.beard.jni.DamiPrettyNative;

/**
 * Stand-in for the native image library libDamiPretty.so, which the repository doesn't hold: a
 * Robolectric shadow (robolectric.properties names it and instruments cn.pelsarix.beard.jni). The
 * frames are camera NV21 pictures; rotations turn them by 90 or 270 degrees clockwise.
 */
@Implements(DamiPrettyNative.class)
public class ShadowDamiPrettyNative {

    /** A box blur of an RGBA8888 picture, in two passes (rows, then columns); threads is unused. */
    @Implementation
    protected static byte[] damiBlurFast(byte[] rgb, int width, int height, int type, int radius, int threads) {
        byte[] rows = new byte[width * height * 4];
        byte[] out = new byte[width * height * 4];
        blurPass(rgb, rows, width, height, radius, 4, 4, width * 4);
        blurPass(rows, out, height, width, radius, 4, width * 4, 4);
        return out;
    }

    /** The luma plane (the first w*h bytes) turned by the degrees. */
    @Implementation
    protected static byte[] RotatePlane(byte[] yuv, int w, int h, int degree) {
        return rotate(yuv, 0, w, h, degree, 1, false);
    }

    /** The interleaved V/U plane of a w*h picture turned, and given back as U/V (NV12) pairs. */
    @Implementation
    protected static byte[] NV21RotateUV(byte[] inData, int w, int h, int degree) {
        return rotate(inData, 0, w / 2, h / 2, degree, 2, true);
    }

    /** The picture turned and laid out as I420: the luma, then the U plane, then the V plane. */
    @Implementation
    protected static byte[] NV21ToI420Rotate(byte[] nv21, int w, int h, int degree) {
        byte[] out = new byte[w * h * 3 / 2];
        System.arraycopy(rotate(nv21, 0, w, h, degree, 1, false), 0, out, 0, w * h);
        byte[] uv = rotate(nv21, w * h, w / 2, h / 2, degree, 2, true);
        for (int i = 0; i < w * h / 4; i++) {
            out[w * h + i] = uv[2 * i];
            out[w * h * 5 / 4 + i] = uv[2 * i + 1];
        }
        return out;
    }

    /** Smooths the luma plane of a width*height NV12 picture, by blurRadius pixels. */
    @Implementation
    protected static byte[] prettyAdvanced(byte[] src, int width, int height, int blurRadius) {
        byte[] rows = new byte[width * height];
        byte[] out = new byte[width * height];
        blurPass(src, rows, width, height, blurRadius, 1, 1, width);
        blurPass(rows, out, height, width, blurRadius, 1, width, 1);
        return out;
    }

    /** An NV12 picture of cropW*cropH as RGBA8888 bytes (w and h are unused). */
    @Implementation
    protected static byte[] NV12ToARGBV2(byte[] nv12, int w, int h, int degree, int cropW, int cropH) {
        byte[] rgba = new byte[cropW * cropH * 4];
        for (int y = 0; y < cropH; y++) {
            for (int x = 0; x < cropW; x++) {
                int luma = (nv12[y * cropW + x] & 0xff) - 16;
                int uv = cropW * cropH + (y / 2) * cropW + (x / 2) * 2;
                int u = (nv12[uv] & 0xff) - 128;
                int v = (nv12[uv + 1] & 0xff) - 128;
                int i = (y * cropW + x) * 4;
                rgba[i] = clamp(1.164 * luma + 1.596 * v);
                rgba[i + 1] = clamp(1.164 * luma - 0.392 * u - 0.813 * v);
                rgba[i + 2] = clamp(1.164 * luma + 2.017 * u);
                rgba[i + 3] = (byte) 0xff;
            }
        }
        return rgba;
    }

    /** An RGBA8888 picture mirrored left to right. */
    @Implementation
    protected static byte[] argbMirror(byte[] in, int w, int h) {
        byte[] out = new byte[w * h * 4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                System.arraycopy(in, (y * w + x) * 4, out, (y * w + w - 1 - x) * 4, 4);
            }
        }
        return out;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, (int) value));
    }

    /**
     * A w*h plane of elements of size bytes, from offset, turned by 90 or 270 degrees clockwise
     * (other degrees leave it as it is); swap exchanges the two bytes of each element.
     */
    private static byte[] rotate(byte[] in, int offset, int w, int h, int degree, int size, boolean swap) {
        byte[] out = new byte[w * h * size];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int to = degree == 90 ? x * h + h - 1 - y : degree == 270 ? (w - 1 - x) * h + y : y * w + x;
                for (int b = 0; b < size; b++) {
                    out[to * size + b] = in[offset + (y * w + x) * size + (swap ? size - 1 - b : b)];
                }
            }
        }
        return out;
    }

    /** Averages each pixel with its neighbours within radius along lines of length pixels. */
    private static void blurPass(byte[] in, byte[] out, int length, int lines, int radius, int channels, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            for (int c = 0; c < channels; c++) {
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
