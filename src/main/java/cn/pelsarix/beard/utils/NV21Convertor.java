package cn.pelsarix.beard.utils;

import android.media.MediaCodecInfo;

/**
 * Converts a camera NV21 frame into the encoder's colour format: semi-planar (NV12, U before V)
 * or planar (I420), with the encoder's stride, slice height and Y padding.
 */
public class NV21Convertor {
	private int mWidth, mHeight;
	private int mSliceHeight, mStride, mYPadding;
	private boolean mPlanar;
	private byte[] mBuffer;

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void setSliceHeight(int sliceHeight) {
		mSliceHeight = sliceHeight;
	}

	public void setStride(int stride) {
		mStride = stride;
	}

	public void setYPadding(int padding) {
		mYPadding = padding;
	}

	public void setEncoderColorFormat(int colorFormat) {
		mPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
	}

	/** The converted frame; the returned buffer is reused by the next call. */
	public byte[] convert(byte[] nv21) {
		int ySize = mStride * mSliceHeight + mYPadding;
		int uvSize = mStride * mSliceHeight / 2;
		if (mBuffer == null || mBuffer.length != ySize + uvSize) {
			mBuffer = new byte[ySize + uvSize];
		}
		for (int row = 0; row < mHeight; row++) {
			System.arraycopy(nv21, row * mWidth, mBuffer, row * mStride, mWidth);
		}
		int vu = mWidth * mHeight;
		for (int row = 0; row < mHeight / 2; row++) {
			for (int col = 0; col < mWidth / 2; col++) {
				byte v = nv21[vu + row * mWidth + 2 * col];
				byte u = nv21[vu + row * mWidth + 2 * col + 1];
				if (mPlanar) {
					mBuffer[ySize + row * mStride / 2 + col] = u;
					mBuffer[ySize + uvSize / 2 + row * mStride / 2 + col] = v;
				} else {
					mBuffer[ySize + row * mStride + 2 * col] = u;
					mBuffer[ySize + row * mStride + 2 * col + 1] = v;
				}
			}
		}
		return mBuffer;
	}
}
