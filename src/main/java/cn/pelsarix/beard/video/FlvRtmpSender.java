/*
 * Takes NV21 camera frames, rotates them into encoder layout, and passes them with audio to a
 * native sender. A caller runs initLiveStream, which ends any previous session, initialises the
 * native sender and starts SendToEncodeThread. sendVideoFrame then throttles frames to about the
 * target rate, rotates them and queues copies on videoFrameList. The worker thread drains that
 * queue, can run the pretty filter on the luma plane, and feeds either the H.264 MediaCodec (whose
 * output a MediaCodecOutputProcess thread drains) or, with no encoder, the native sender directly.
 * The encoder and audio device are created on the first accepted frame of a session, guarded by
 * sending_stream_start_flag, and exitLiveStream undoes all of it.
 */
package cn.pelsarix.beard.video;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import cn.pelsarix.beard.audio.AudioDevice;
import cn.pelsarix.beard.jni.DamiPrettyNative;
import cn.pelsarix.beard.jni.FlvRtmpSenderNative;
import cn.pelsarix.beard.utils.MediaCodecOutputProcess;
import cn.pelsarix.beard.utils.NV21Convertor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingDeque;

public class FlvRtmpSender {
    private static final String TAG = "FlvRtmpSender";

    /**
     * Single shared instance created lazily by getInstance, so all callers share one set of
     * session state.
     */
    private static FlvRtmpSender flv_rtmp_sender = null;

    private String live_stream_addr = "";
    private int width  = 640;
    private int height = 480;
    private int frame_rate = 15;
    private int video_bitrate = 768000;
    /**
     * Minimum gap between accepted frames: 1000000000 / 15 = 66666666 ns minus 10000000 gives
     * 56666666 ns, so frames that arrive a little early still pass. With a 30 fps camera (33.3 ms
     * apart), the frame at 33 ms is dropped and the one at 66 ms passes, which keeps the rate at
     * about 15 fps. The value is computed once, so a later change to frame_rate does not update
     * it.
     */
    private int FRAME_INTERVAL_NS = 1000000000 / frame_rate - 10000000;

    private MediaCodec videoMediaCodec = null;
    private MediaCodecOutputProcess videoSenderThread = null;

    private final int USED_MEDIACODEC_MIN_SDK_INT = 16;
    private boolean hw_aac_h264_codec_used = true;

    private int sample_rate = 44100;
    private int channels_num = 1;
    private int audio_bitrate = 32000;// 32 kbps
    private AudioDevice mAudioDevice = null;

    private int videoNeededRotationAngle = 90;
    /**
     * Result of the last native init. Frames are accepted only when it is 0, and it stays -1 until
     * initLiveStream is given an address.
     */
    private volatile int error_code = -1;
    /**
     * Stays 0 until avMediaCodecInit runs in the current session. exitLiveStream resets it, so the
     * next session builds a fresh audio device and encoder.
     */
    private volatile int sending_stream_start_flag = 0;
    private NV21Convertor mNV21 = null;
    /**
     * Output frame of 640 * 480 * 3 / 2 = 460800 bytes (Y plus half-size chroma). It is reused for
     * every frame and cloned before queueing, so the worker never sees it being overwritten.
     */
    private byte[] yuv_buf = new byte[width * height * 3 / 2];
    private long lastFrameTs = System.nanoTime();
    private long curFrameTs = 0;
    private SendToEncodeThread sendToEncodeThread = null;

    /**
     * Hand-off from the caller's thread to SendToEncodeThread. LinkedBlockingDeque lets offer and
     * poll run from different threads.
     */
    private Queue<byte[]> videoFrameList = new LinkedBlockingDeque<byte[]>();
    /**
     * Optional caller-supplied queue that receives a copy of each filtered frame. It is null when
     * no list was passed.
     */
    private Queue<byte[]> videoPrettyedFrameList = null;

    private final int DEFAULT_DAMI_PRETTY_LEVEL = 6;
    private boolean enabledPrettyModule = true;
    private int prettyLevel = DEFAULT_DAMI_PRETTY_LEVEL;

    /**
     * getInstance passes a null address, so the native init is skipped and error_code stays -1.
     * The converter is set up for 640x480, with the stride equal to the width and no padding.
     */
    private FlvRtmpSender(String stream_addr) {
        if ( stream_addr != null )
            live_stream_addr = stream_addr.trim();

        if ( live_stream_addr.length() > 0 )
            error_code = FlvRtmpSenderNative.init(live_stream_addr);

        if ( mNV21 == null ) {
            mNV21 =  new NV21Convertor();
            mNV21.setSize(width, height);
            mNV21.setSliceHeight(height);
            mNV21.setStride(width);
            mNV21.setYPadding(0);
            mNV21.setEncoderColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        }
    }

    public static FlvRtmpSender getInstance() {
        if ( flv_rtmp_sender == null )
            flv_rtmp_sender = new FlvRtmpSender(null);

        return flv_rtmp_sender;
    }

    /**
     * The order matters. Audio stops first. Then the worker is interrupted and joined, because it
     * is the one that releases the encoder. Only after that are the start flag cleared and the
     * native sender shut down. Each step checks for null, so this also runs with no session
     * active, which initLiveStream relies on. Returns the native exit result.
     */
    public int exitLiveStream() {
        if ( mAudioDevice != null ) {
            mAudioDevice.stop();
            mAudioDevice = null;
        }

        if ( sendToEncodeThread != null ) {
            sendToEncodeThread.interrupt();
            // The old thread releases the encoder and clears the queue; a new session must not
            // start before that, or it would lose both.
            try {
                sendToEncodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendToEncodeThread = null;
        }

        if ( videoPrettyedFrameList != null ) {
            videoPrettyedFrameList = null;
        }

        sending_stream_start_flag = 0;

        return FlvRtmpSenderNative.exit();
    }

    /**
     * Levels outside 1..10 fall back to 6, so 0 or 11 both become 6. When the filter is disabled,
     * the stored level is left unchanged.
     */
    public void setPrettyParam(boolean enabledPretty, int prettyLevel) {
        this.enabledPrettyModule = enabledPretty;
        if ( this.enabledPrettyModule ) {
            if (prettyLevel <= 0 || prettyLevel > 10)
                prettyLevel = DEFAULT_DAMI_PRETTY_LEVEL;
            this.prettyLevel = prettyLevel;
        }
    }

    public void setFrontCameraUsed(boolean isFrontCamera) {
        // The angle goes to the native rotate calls in the first sendVideoFrame overload: 270 for
        // the front camera, 90 otherwise.
        this.videoNeededRotationAngle = isFrontCamera ? 270 : 90;
    }

    public void setEnabledAudioModule(boolean enabled) {
        // Has an effect only after the session's first frame has created the audio device.
        if ( mAudioDevice != null )
            mAudioDevice.setEnabled(enabled);
    }

    public int initLiveStream(String streamAddr) {
        return initLiveStream(streamAddr, null);
    }

    /**
     * Always ends the previous session first. A blank or null address returns -1 without starting
     * anything. A given videoList is cleared before use; without one, the pretty filter is turned
     * off. Otherwise returns the native init code.
     */
    public int initLiveStream(String streamAddr, Queue<byte[]> videoList) {
        exitLiveStream();

        if ( streamAddr != null && streamAddr.trim().length() > 0 ) {
            this.live_stream_addr = streamAddr.trim();
            this.error_code = FlvRtmpSenderNative.init(this.live_stream_addr);

            // exitLiveStream has just set the thread to null, so a new worker is always started
            // here.
            if ( sendToEncodeThread == null ) {
                sendToEncodeThread = new SendToEncodeThread();
                sendToEncodeThread.start();
            }

            // Below API 16 the software path is used, and the converter is switched to planar
            // output to match it.
            hw_aac_h264_codec_used = android.os.Build.VERSION.SDK_INT >= USED_MEDIACODEC_MIN_SDK_INT;
            if ( !hw_aac_h264_codec_used && mNV21 != null )
                mNV21.setEncoderColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

            if ( videoList != null ) {
                videoList.clear();
            } else {
                setPrettyParam(false, 0);
            }
            videoPrettyedFrameList = videoList;

            return error_code;
        } else {
            return error_code = -1;
        }
    }

    /**
     * Drops the frame while error_code is nonzero, or when it arrives less than FRAME_INTERVAL_NS
     * after the last accepted frame. The input must be 640x480 NV21: y_size bytes of Y followed by
     * uv_size bytes of interleaved chroma.
     */
    public void sendVideoFrame(byte[] data) {
        if ( error_code != 0 ) {
            Log.e(TAG, "== Some errors found during calling the library, ERROR_CODE: " + error_code);
            return;
        }

        curFrameTs = System.nanoTime();
        if ( (curFrameTs - lastFrameTs) >= FRAME_INTERVAL_NS ) {
            lastFrameTs = curFrameTs;
            // The first accepted frame creates the encoder, so the branch below depends on whether
            // that worked.
            avMediaCodecInit();

            // With an encoder, Y and the interleaved chroma are rotated separately and packed back
            // in semi-planar order. tmp_uv_buf holds the chroma half on its own because the native
            // UV rotate takes only that plane.
            if ( videoMediaCodec != null ) {
                byte[] y_buf = DamiPrettyNative.RotatePlane(data, this.width, this.height, this.videoNeededRotationAngle);
                System.arraycopy(y_buf, 0, this.yuv_buf, 0, y_buf.length);
                System.arraycopy(data, y_size, this.tmp_uv_buf, 0, this.uv_size);
                byte[] uv_buf = DamiPrettyNative.NV21RotateUV(this.tmp_uv_buf, this.width, this.height, this.videoNeededRotationAngle);
                System.arraycopy(uv_buf, 0, this.yuv_buf, y_size, this.uv_size);
            } else {
                // With no encoder, one native call converts to planar I420 and rotates. Its
                // returned array replaces yuv_buf.
                this.yuv_buf = DamiPrettyNative.NV21ToI420Rotate(data, this.width, this.height, this.videoNeededRotationAngle);
            }
            videoFrameList.offer(this.yuv_buf.clone());
        }
    }

    /**
     * Java-only variant. The version argument is not read, and the rotation comes from the loop
     * order rather than from videoNeededRotationAngle.
     */
    public void sendVideoFrame(byte[] data, int version) {
        if ( error_code != 0 ) {
            Log.e(TAG, "== Some errors found during calling the library, ERROR_CODE: " + error_code);
            return;
        }

        curFrameTs = System.nanoTime();
        if ( (curFrameTs - lastFrameTs) >= FRAME_INTERVAL_NS ) {
            lastFrameTs = curFrameTs;
            if ( mNV21 != null )
                mNV21.convert(data);

            int x, y, i, j, y_index = 0;
            int size = width * height;
            int u = size;

            // Rotate the Y plane column by column
            for (x = 0; x < width; x++) {
                // Output row x is input column x read bottom to top. This gives a quarter turn
                // clockwise into a frame 480 wide and 640 high; y_index ends at size.
                for (y = height - 1; y >= 0; y--) {
                    yuv_buf[y_index++] = data[width * y + x];
                }
            }

            avMediaCodecInit();
            // The chroma stays interleaved: the bytes at columns i and i+1 are copied as a pair,
            // rows read bottom to top, so no pair is split.
            if ( videoMediaCodec != null ) {
                for (i  = 0; i < width; i += 2) {
                    for (j = height / 2 - 1; j >= 0; j--) {
                        yuv_buf[y_index    ] = data[width * j + size + i];
                        yuv_buf[y_index + 1] = data[width * j + size + i + 1];
                        y_index += 2;
                    }
                }
            } else {
                // Planar path: U and V are each a quarter of size (76800 bytes for 640x480), and V
                // starts at size + 76800 in both input and output. Each U byte written at y_index
                // therefore has its V partner written up_half_size further on.
                u = size;
                int u_width = width >> 1;
                int up_half_size = (size >> 1) >> 1;
                int vstart_pos = u + up_half_size;
                for (i  = 0; i < u_width; i++) {
                    for (j = height / 2 - 1; j >= 0; j--) {
                        yuv_buf[y_index] = data[u_width * j + u + i];
                        yuv_buf[up_half_size + y_index] = data[u_width * j + vstart_pos + i];
                        y_index++;
                    }
                }
            }

            videoFrameList.offer(this.yuv_buf.clone());
        }
    }

    /**
     * The body runs once per session. The AVC encoder is sized height x width (480x640) because
     * frames are rotated before encoding, and uses 768 kbps, 15 fps, semi-planar input and a key
     * frame every second. If createEncoderByType throws, videoMediaCodec stays null and frames
     * take the unencoded path.
     */
    private void avMediaCodecInit() {
        if ( sending_stream_start_flag == 0 ) {
            sending_stream_start_flag = 1;

            if ( hw_aac_h264_codec_used ) {
                if ( videoMediaCodec == null ) {
                    // Without an encoder the frames go to the native sender unencoded.
                    try {
                        videoMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

                        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, height, width);
                        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, video_bitrate);
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frame_rate);
                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

                        videoMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                        videoMediaCodec.start();
                        videoSenderThread = new MediaCodecOutputProcess(videoMediaCodec, MediaCodecOutputProcess.PELSARIX_MEDIA_TYPE_VIDEO);
                        videoSenderThread.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The audio device is rebuilt each session and uses MediaCodec only when the hardware
            // flag is set. exitLiveStream stops it and drops it.
            mAudioDevice = new AudioDevice();
            mAudioDevice.setAudioQuality(sample_rate, audio_bitrate, channels_num);
            try {
                mAudioDevice.encodeWithMediaCodec(hw_aac_h264_codec_used);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The only consumer of videoFrameList and the owner of encoder shutdown. Its fields are taken
     * from frame_rate, width and height when the thread is constructed.
     */
    class SendToEncodeThread extends Thread {
        private int FRAME_INTERVAL_NS_TRUE = 1000000000 / frame_rate;

        private long lastFrameTs = System.nanoTime();
        private long intervalFromLastFrame = 0;

        private int size = width * height;

        @Override
        public void run() {
            while (true) {
                // isInterrupted does not clear the flag. After interrupting the output thread, the
                // loop comes back here until that thread has ended, and only then stops the
                // encoder, releases it and clears the queue.
                if ( Thread.currentThread().isInterrupted() ) {
                    if ( videoSenderThread != null && videoSenderThread.isAlive() ) {
                        videoSenderThread.interrupt();
                    } else {
                        videoSenderThread = null;
                        if ( videoMediaCodec != null ) {
                            videoMediaCodec.stop();
                            videoMediaCodec.release();
                            videoMediaCodec = null;
                        }
                        videoFrameList.clear();
                        return;
                    }
                } else {
                    if (!videoFrameList.isEmpty()) {
                        byte[] yuv_buf = videoFrameList.poll();

                        // poll can return null if the queue emptied between the isEmpty check and
                        // the poll.
                        if ( yuv_buf == null ) {
                            try {
                                SystemClock.sleep(5);
                            } catch (Exception e) { e.printStackTrace(); }

                            continue;
                        }

                        // Frames are piling up: drop the backlog and disable the pretty filter
                        if ( enabledPrettyModule && videoFrameList.size() >= 2 ) {
                            enabledPrettyModule = false;
                            videoFrameList.clear();
                        }

                        if ( hw_aac_h264_codec_used && enabledPrettyModule ) {
                            long t1 = System.nanoTime();
                            // Height and width are passed swapped because the frame is already
                            // rotated. Only the first size bytes (the Y plane) are copied back, so
                            // the chroma is left as it was.
                            byte[] arr = DamiPrettyNative.prettyAdvanced(yuv_buf, height, width, prettyLevel);
                            System.arraycopy(arr, 0, yuv_buf, 0, size);

                            if ( videoPrettyedFrameList != null )
                                videoPrettyedFrameList.offer(yuv_buf.clone());

                            Log.e("FLV_RTMP_SENDER", "FlvRtmpSenderNative.pretty called costed time: " + (System.nanoTime() - t1) + "ns");
                        }

                        int sendToEncodeSucc = -1;
                        if (videoMediaCodec != null) {
                            ByteBuffer[] inputBuffers = videoMediaCodec.getInputBuffers();
                            // Waits up to 40000 µs (40 ms) for a free input buffer. If none comes,
                            // the frame is skipped and logged below.
                            int inputBufferIndex = videoMediaCodec.dequeueInputBuffer(40000);
                            if (inputBufferIndex >= 0) {
                                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                                inputBuffer.clear();
                                inputBuffer.put(yuv_buf, 0, yuv_buf.length);
                                // Nanoseconds divided by 1000 give microseconds: the time this
                                // frame enters the encoder, read on this thread, so each frame
                                // gets its own.
                                videoMediaCodec.queueInputBuffer(inputBufferIndex, 0, yuv_buf.length, System.nanoTime() / 1000, 0);
                                sendToEncodeSucc = 0;
                            }
                        } else {
                            // With no encoder, the raw rotated frame goes straight to the native
                            // sender, tagged as video.
                            FlvRtmpSenderNative.sendFrame(yuv_buf, yuv_buf.length, MediaCodecOutputProcess.PELSARIX_MEDIA_TYPE_VIDEO);
                            sendToEncodeSucc = 0;
                        }

                        if (sendToEncodeSucc == 0) {
                            // Compares the gap since the last successful send with 66666666 ns. A
                            // shorter gap is only logged with the time left over, and lastFrameTs
                            // is reset either way.
                            intervalFromLastFrame = System.nanoTime() - lastFrameTs;
                            if (intervalFromLastFrame < FRAME_INTERVAL_NS_TRUE) {
                                try {
                                    Log.e(TAG, "Needed to sleep ====================================================== " + (FRAME_INTERVAL_NS_TRUE - intervalFromLastFrame) + " ns");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                lastFrameTs = System.nanoTime();
                            } else {
                                lastFrameTs = System.nanoTime();
                            }
                        } else {
                            Log.e(TAG, "== Current frame send to encoded failed and will skip it.");
                        }
                    } else {
                        try {
                            // Waits 10 ms while the queue is empty, so the loop does not spin.
                            SystemClock.sleep(10);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }
            }
        }
    }

    /**
     * These run with the other field initialisers before the constructor body. For 640x480 they
     * hold 307200 and 153600 by the time sendVideoFrame uses them.
     */
    private int y_size = width * height;
    private int uv_size = y_size >> 1;
    private byte[] tmp_uv_buf = new byte[uv_size];

    /**
     * Copies the pixels into a byte array of rowBytes * height and passes it to the native blur.
     * The result is copied into a new ARGB_8888 bitmap of the same size, which needs at least
     * width * height * 4 bytes. A null bitmap or a null native result returns null, and a radius
     * of 0 or less becomes 13.
     */
    public static Drawable Blur(Bitmap originRGBBitmap, int blurRadius, int range) {
        if ( originRGBBitmap == null ) return null;

        if ( blurRadius <= 0 ) {
            blurRadius = 13;// default blur level
        }

        byte[] blurred = null;
        int width  = originRGBBitmap.getWidth();
        int height = originRGBBitmap.getHeight();
        int src_rawData_size = originRGBBitmap.getRowBytes() * height;
        ByteBuffer bitmapBuf = ByteBuffer.allocate(src_rawData_size);
        originRGBBitmap.copyPixelsToBuffer(bitmapBuf);
        byte[] rawRgba8888 = bitmapBuf.array();

        blurred = DamiPrettyNative.damiBlurFast(rawRgba8888, width, height, 0, blurRadius, range);

        if ( blurred == null ) return null;

        Bitmap blurBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(blurred));

        return new BitmapDrawable(blurBitmap);
    }
}
