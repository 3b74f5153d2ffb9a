package cn.pelsarix.beard.jni;

/**
 * JNI bindings for the FlvRtmpSender library. A failed load is swallowed, so a later native call
 * throws UnsatisfiedLinkError.
 */
public class FlvRtmpSenderNative {

	static {
		try {
			System.loadLibrary("FlvRtmpSender");
		}
		catch (UnsatisfiedLinkError e) {
			// library not available; native calls will fail
		}
	}

	public static native int init(String url);

	public static native int setMediaConfig(int inOutRotate, int outVideoWidth, int outVideoHeight, int fps, int h264bps, int audioSamplingRate, int audioChannelsNum, int audiobps, int gopInterval, int profile);
	
	/**
	 * The callers shown pass PELSARIX_MEDIA_TYPE_VIDEO or PELSARIX_MEDIA_TYPE_AUDIO as type.
	 */
	public static native int sendFrame(byte[] data, int length, int type);
	
	public static native int exit();
}
