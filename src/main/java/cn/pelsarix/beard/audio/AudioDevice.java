/*
 * Captures microphone audio as 16-bit mono PCM and streams it to the native FLV/RTMP sender,
 * either as raw PCM or AAC-encoded by MediaCodec. encodeWithMediaCodec opens the recorder and
 * starts a capture thread. In the encoder path, a MediaCodecOutputProcess thread also drains the
 * encoder and sends its output. The rate and bit rate are read from mQuality at that call, so
 * setAudioQuality must come first to take effect. stop interrupts the capture thread, which then
 * releases the recorder and encoder itself.
 */
package cn.pelsarix.beard.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import cn.pelsarix.beard.jni.FlvRtmpSenderNative;
import cn.pelsarix.beard.utils.MediaCodecOutputProcess;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDevice {
	private final static String TAG = "AudioDevice";

	/**
	 * Read size per pass in the raw PCM path only; the encoder path reads up to bufferSize into
	 * each codec input buffer instead.
	 */
	private final int BYTES_NUM_PER_AUDIO_FRAME					= 2048;		//Byte number of each audio frame.

	private MediaCodec mMediaCodec								= null;		//MediaCodec object.
	private AudioRecord mAudioRecord							= null;		//AudioRecord object.
	private AudioQuality mQuality								= null; 	//Quality of the stream.
	private Thread mThread										= null;		//Recording in this Thread.
	/**
	 * Set only in the encoder path; on stop the capture thread interrupts it and keeps looping
	 * until it has died before releasing the codec.
	 */
	private Thread audioSenderThread							= null;

	/**
	 * Volatile because setEnabled runs on the caller's thread while the capture thread reads it on
	 * every pass.
	 */
	private volatile boolean enabledAudioModule					= true;

	public AudioDevice()
	{
		if(mQuality == null)
		{
			mQuality = AudioQuality.DEFAULT_AUDIO_QUALITY.clone();
		}
	}

	public void setAudioQuality(int samplingRate, int bitRate, int channelsNum)
	{
		mQuality.samplingRate	= samplingRate;
		mQuality.bitRate 		= bitRate;
		mQuality.channelsNum 	= channelsNum;
	}

	public void setEnabled(boolean enabled)
	{
		if(enabledAudioModule != enabled)
		{
			enabledAudioModule = enabled;
		}
	}

	public void encodeWithMediaCodec(boolean hwcodecUsed) throws IOException 
	{
		// Twice the platform minimum for mono 16-bit PCM at the chosen rate, e.g. a minimum of
		// 1280 bytes gives 2560; it is the recorder buffer, the encoder's maximum input size and
		// the most read per input buffer.
		int bufferSize = 2 * AudioRecord.getMinBufferSize(mQuality.samplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		if (mAudioRecord == null) 
		{
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mQuality.samplingRate, AudioFormat.CHANNEL_IN_MONO,  AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			mAudioRecord.startRecording();
		}

		if (!hwcodecUsed) 
		{
			// Raw PCM is handed to the native sender
			mThread = new Thread(new Runnable()
			{
				public void run() 
				{
					byte[] buffer = new byte[BYTES_NUM_PER_AUDIO_FRAME];
					// SystemClock.sleep keeps the interrupt flag set, so a stop() during the pause
					// is still seen here.
					while (!Thread.currentThread().isInterrupted())
					{
						try {
							SystemClock.sleep(10);
						} catch (Exception e) {
							e.printStackTrace();
						}	
						// In the default blocking mode this waits for up to 2048 bytes; only the
						// returned count is passed on to the sender.
						int read = mAudioRecord.read(buffer, 0, buffer.length);
						if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) 
						{
							Log.e(TAG, "An error occured with the AudioRecord API !");
						}
						else  
						{
							if (enabledAudioModule == true)
							{
								FlvRtmpSenderNative.sendFrame(buffer, read, MediaCodecOutputProcess.PELSARIX_MEDIA_TYPE_AUDIO);
							}
						}
					}

					if (mAudioRecord != null)
					{
						mAudioRecord.stop();
						mAudioRecord.release();
						mAudioRecord  = null;						
					}
				}
			});
			mThread.start();
		} 
		else 
		{
			if (mMediaCodec == null)
			{
				// audio/mp4a-latm is the AAC MIME type; the encoder is configured once, for mono
				// AAC-LC at the quality's rate and bit rate.
				mMediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
				MediaFormat format = new MediaFormat();
				format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
				format.setInteger(MediaFormat.KEY_BIT_RATE, mQuality.bitRate);
				format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
				format.setInteger(MediaFormat.KEY_SAMPLE_RATE, mQuality.samplingRate);
				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
				format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
				mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				mMediaCodec.start(); 
			}

			final ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
			final byte[] mutedBuffer = new byte[bufferSize];

			mThread = new Thread(new Runnable() 
			{	
				public void run() 
				{
					try
					{
						while (true) 
						{
							// isInterrupted does not clear the flag, so after interrupting the
							// sender this branch runs again on each pass until that thread is
							// dead.
							if (Thread.currentThread().isInterrupted())
							{
							    // Wait for the sender thread to finish before releasing the encoder
							    if (audioSenderThread != null && audioSenderThread.isAlive())
							    {
							    	audioSenderThread.interrupt();
							    	continue;
							    }
							    else
							    {
							    	if (mMediaCodec != null)
							    	{
							   			mMediaCodec.stop();
							   			mMediaCodec.release();
							   			mMediaCodec = null;	
							    	}
					    			if (mAudioRecord != null)
					    			{
					    		        mAudioRecord.stop();
					    		        mAudioRecord.release();
					    		        mAudioRecord = null;					    				
					    			}
								    break;
								}

							}

							// While muted the microphone is read into this array and no encoder
							// buffer is taken, so all of them are free when the mic is on again.
							if (enabledAudioModule == false)
							{
								mAudioRecord.read(mutedBuffer, 0, bufferSize);
								SystemClock.sleep(10);
								continue;
							}

							// Waits up to 1000 microseconds; a negative index means no buffer is
							// free and the loop simply retries.
							int bufferIndex = mMediaCodec.dequeueInputBuffer(1000);

							if (bufferIndex >= 0) 
							{
								inputBuffers[bufferIndex].clear();
								int read = mAudioRecord.read(inputBuffers[bufferIndex], bufferSize);

								if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) 
								{
									Log.e(TAG, "An error occured with the AudioRecord API !");
								} 
								else  
								{
									// Presentation time in microseconds
									mMediaCodec.queueInputBuffer(bufferIndex, 0, read, System.nanoTime() / 1000, 0);
								}
							}
						}
			   		} 					
					catch (RuntimeException e) 
					{
						e.printStackTrace();
					}
				}
			});
			
			mThread.start();

			audioSenderThread = new MediaCodecOutputProcess(mMediaCodec, MediaCodecOutputProcess.PELSARIX_MEDIA_TYPE_AUDIO);
			audioSenderThread.start(); 
		}
	}

	/**
	 * Only signals the capture thread; the recorder and encoder are released later on that thread,
	 * so they may still be open when this returns.
	 */
	public synchronized void stop() 
	{
		Log.d(TAG,"Interrupting threads...");
		if (mThread != null)
		{
			mThread.interrupt();			
		}
	}

	// Do not change those indexes
	public static final int[] AUDIO_SAMPLING_RATES = {96000,88200,64000,48000,44100,32000,24000,22050,16000,12000,11025,8000,7350,-1,-1,-1};
}
