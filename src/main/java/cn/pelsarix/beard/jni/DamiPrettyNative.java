/*
 * Loads the DamiPretty native library when the class is first used and declares static native
 * image routines for frames held in byte arrays. A load failure is caught here, so the failure
 * only shows when a native method is called.
 */
package cn.pelsarix.beard.jni;

public class DamiPrettyNative {
	static {
		try {
			System.loadLibrary("DamiPretty");
		}
		catch (UnsatisfiedLinkError e) {
			// library not available; native calls will fail
		}
	}

	public static native byte[] pretty(byte[] abgr8888, int w, int h);

	public static native int damiBlur(String src, String dst, int radius, int threads);

	public static native byte[] damiBlurFast(byte[] rgb, int width, int height, int type, int radius, int threads);

	public static native byte[] argbMirror(byte[] in, int w, int h);


	public static native byte[] RotatePlane(byte[] yuv, int w, int h, int degree);

	public static native byte[] NV21ToI420Rotate(byte[] nv21, int w, int h, int degree);

	public static native byte[] NV12ToARGBV2(byte[] nv12, int w, int h, int degree, int cropW, int cropH);

	/**
	 * Same parameters as NV12ToARGBV2 above, but the pixels come back as an int array rather than
	 * bytes.
	 */
	public static native int[] NV12ToARGB(byte[] nv12, int w, int h, int degree, int cropW, int cropH);

	public static native byte[] NV21RotateUV(byte[] inData, int w, int h, int degree);

	public static native byte[] prettyAdvanced(byte[] src, int width, int height, int blurRadius);
}
