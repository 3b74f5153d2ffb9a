package cn.pelsarix.beard.audio;

/**
 * The audio stream's settings: sampling rate (Hz), bit rate (bps) and number of channels.
 */
public class AudioQuality {
	public final static AudioQuality DEFAULT_AUDIO_QUALITY = new AudioQuality(44100, 32000, 1);

	public int samplingRate;
	public int bitRate;
	public int channelsNum;

	public AudioQuality(int samplingRate, int bitRate, int channelsNum) {
		this.samplingRate = samplingRate;
		this.bitRate = bitRate;
		this.channelsNum = channelsNum;
	}

	public AudioQuality clone() {
		return new AudioQuality(samplingRate, bitRate, channelsNum);
	}
}
