package replacement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.pelsarix.beard.jni.FlvRtmpSenderNative;

/**
 * Stand-in for the native RTMP sender libFlvRtmpSender.so, which the repository doesn't hold: a
 * Robolectric shadow (robolectric.properties names it). It connects nowhere; it keeps the address
 * of the stream and counts the frames it is handed, by type (0 video, 1 audio).
 */
@Implements(FlvRtmpSenderNative.class)
public class ShadowFlvRtmpSenderNative {
    private static String url;
    private static final int[] frames = new int[2];

    @Implementation
    protected static synchronized int init(String streamUrl) {
        url = streamUrl;
        frames[0] = 0;
        frames[1] = 0;
        return 0;
    }

    @Implementation
    protected static synchronized int sendFrame(byte[] data, int length, int type) {
        frames[type]++;
        return 0;
    }

    @Implementation
    protected static int exit() {
        return 0;
    }

    /** The address of the stream being sent. */
    public static synchronized String url() {
        return url;
    }

    /** How many frames of the type were sent to the stream. */
    public static synchronized int frames(int type) {
        return frames[type];
    }
}
