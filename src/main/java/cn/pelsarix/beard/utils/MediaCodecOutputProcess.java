/*
 * Runs as a thread that drains a started MediaCodec encoder and passes each encoded frame to the
 * native FLV/RTMP sender. For video it keeps the first codec-config buffer as an SPS/PPS block
 * with start codes rewritten as lengths. It turns each frame's 4-byte start code into a length and
 * puts the block ahead of IDR frames. Audio output goes out unchanged, and no config buffer is
 * sent alone.
 */
package cn.pelsarix.beard.utils;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import cn.pelsarix.beard.jni.FlvRtmpSenderNative;

import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressLint("NewApi")
public class MediaCodecOutputProcess extends Thread {
	public final String TAG 									= "MediaCodecOutputProcess";

	public static final int PELSARIX_MEDIA_TYPE_VIDEO				= 0;
	public static final int PELSARIX_MEDIA_TYPE_AUDIO				= 1;

	private MediaCodec mMediaCodec 								= null;
	private MediaCodec.BufferInfo mBufferInfo 					= new MediaCodec.BufferInfo();
	private ByteBuffer[] mBuffers								= null;
	private ByteBuffer mBuffer									= null;
	public MediaFormat mMediaFormat;

	private int mIndex = -1;

	private int mtype											= PELSARIX_MEDIA_TYPE_VIDEO;

	/**
	 * Null until the first video codec-config buffer arrives; after that it is never replaced.
	 */
	private byte[] sps_pps_buf 									= null;
	/**
	 * One video frame plus the SPS/PPS prefix; 262144 bytes, grown when a frame needs more.
	 */
	private byte[] tmp_buf 										= new byte[256 * 1024];

	
    public MediaCodecOutputProcess(MediaCodec mediaCodec, int mediaType) 
    {
        mMediaCodec 					= mediaCodec;
        mtype 							= mediaType;
        mBuffers 						= mMediaCodec.getOutputBuffers();
    }
    
    public void run() 
    {
    	try  
    	{
			while (true) 
			{
				if(Thread.currentThread().isInterrupted())
				{
					break;
				}
				
				// Waits up to 500000 microseconds, half a second, so an interrupt is noticed
				// within about that long when the encoder is idle.
				mIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, 500000);
				
				if (mIndex == MediaCodec.INFO_TRY_AGAIN_LATER) 
				{
					// no output available yet
					Log.e(TAG, "no output available, spinning to await EOS");
				} 
				else if (mIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
				{
					mBuffers = mMediaCodec.getOutputBuffers();
				} 
				else if (mIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) 
				{
					mMediaFormat = mMediaCodec.getOutputFormat();
					Log.e(TAG, "encoder output format changed: " + mMediaFormat);
				}
				else if (mIndex < 0) 
				{
					Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + mIndex);
				}
				else 
				{
					mBuffer = mBuffers[mIndex];
					if (mBuffer == null) 
					{
						Log.e(TAG, "encoderOutputBuffer " + mIndex + " was null");
					} 
					else
					{
						mBuffer.position(mBufferInfo.offset);
						mBuffer.limit(mBufferInfo.offset + mBufferInfo.size);

						if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) 
						{
							if (sps_pps_buf == null && mtype == PELSARIX_MEDIA_TYPE_VIDEO)
							{
								sps_pps_buf = new byte[mBufferInfo.size];
								mBuffer.get(sps_pps_buf);

								// Find the start code that separates SPS from PPS
								int sps_length = 0;
								// Scans from index 4 for the next 0 0 0 1 start code; e.g. a start
								// code, 20 SPS bytes, then a start code and 4 PPS bytes give 32
								// bytes, sps_length 24 and pps_length 8.
								for(int i = 4; i < sps_pps_buf.length; i++) 
								{
									if(sps_pps_buf[i] == 0 && sps_pps_buf[i + 1] == 0 && sps_pps_buf[i + 2] == 0 && sps_pps_buf[i + 3] == 1) 
									{
										sps_length = i;
										break;
									}
								}

								int pps_length = sps_pps_buf.length - sps_length;

								Log.e(TAG, "Got sps_pps_buf.length:" + sps_pps_buf.length + " - sps_length:" + sps_length + " - pps_length:" + pps_length);

								// Only the low byte of each start code is rewritten, so in that
								// example bytes 3 and 27 become 20 and 4, forming 4-byte
								// big-endian lengths while each length stays below 256.
								sps_pps_buf[3] = (byte)((sps_length - 4) & 0xFF); 
								sps_pps_buf[sps_length + 3] = (byte)((pps_length - 4) & 0xFF); 

							}
							
							Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG.");
							// Zero size sends the buffer to the release branch below, so config
							// data for audio or video is not sent as a frame.
							mBufferInfo.size = 0;
						}

						if (mBufferInfo.size != 0) 
						{

							byte[] data = new byte[mBufferInfo.size]; 
							mBuffer.get(data); 
							
							Log.e(TAG, "sent " + mBufferInfo.size + " bytes(" + ((mtype == PELSARIX_MEDIA_TYPE_VIDEO) ? "Video" : "Audio") + ") to muxer.");

							if (mtype == PELSARIX_MEDIA_TYPE_VIDEO)
							{   
								int offset = 0;

								// Prepend SPS/PPS to IDR frames
								if ((data[4] & 0x1F) == 5 && sps_pps_buf != null)
								{
									// Runs only for IDR slices, NAL type 5 in the header byte
									// after the start code, copying the stored block to the front
									// of tmp_buf.
									System.arraycopy(sps_pps_buf, 0, tmp_buf, 0, sps_pps_buf.length);
									offset += sps_pps_buf.length;
								}

								// Replace the start code with the NAL length
								int tmp_len = data.length - 4;
								// Treats the buffer as one NAL unit; e.g. a 1000-byte frame gets
								// length 996, written as bytes 0, 0, 3, 228.
								data[0] = (byte) (tmp_len >> 24);
								data[1] = (byte) ((tmp_len >> 16) & 0xFF);
								data[2] = (byte) ((tmp_len >> 8) & 0xFF);
								data[3] = (byte) ((tmp_len) & 0xFF);
								
								// Copying keeps the SPS/PPS prefix already in place.
								if (offset + mBufferInfo.size > tmp_buf.length)
								{
									tmp_buf = Arrays.copyOf(tmp_buf, offset + mBufferInfo.size);
								}
								System.arraycopy(data, 0, tmp_buf, offset, mBufferInfo.size); 
								// For a non-IDR frame offset is 0, so any old SPS/PPS bytes at the
								// front of tmp_buf are overwritten and not sent.
								FlvRtmpSenderNative.sendFrame(tmp_buf, mBufferInfo.size + offset, mtype);

							}
							else 
							{
								FlvRtmpSenderNative.sendFrame(data, mBufferInfo.size, mtype);
							}

							mMediaCodec.releaseOutputBuffer(mIndex, false);

							if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) 
							{
								Log.e(TAG, "reached end of stream unexpectedly");
								return;
							}
						}
						else
						{
							// Config and empty buffers go back to the encoder too.
							mMediaCodec.releaseOutputBuffer(mIndex, false);
						}
					}
				}
			}

			mMediaCodec.stop();

    	} 
    	catch (RuntimeException e)
    	{
    		e.printStackTrace();
    	}
        return;
    }
    
    /**
     * Returns the number of bytes available.
     * @return the number of bytes available
     */
    public int available() {
        // Subtracts the current buffer position from the last dequeued size; 0 before any output
        // buffer has been taken.
        return mBuffer!=null ? mBufferInfo.size - mBuffer.position() : 0;
    }

    /**
     * Returns the info of the last dequeued output buffer.
     * @return the last buffer info
     */
    public MediaCodec.BufferInfo getLastBufferInfo() {
        // Returns the single object the loop reuses, so its fields change with the next dequeue.
        return mBufferInfo;
    }	

}
