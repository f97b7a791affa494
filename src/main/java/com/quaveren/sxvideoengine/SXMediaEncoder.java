package com.quaveren.sxvideoengine;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public abstract class SXMediaEncoder
{
	private static final boolean DEBUG = true;
	private static final String TAG = "DVMediaEncoder";

	protected static final int TIMEOUT_USEC = 100;

	public interface DVMediaEncoderListener
	{

		void onPrepared(SXMediaEncoder encoder);

		void onStopped(SXMediaEncoder encoder);

	}

	protected volatile boolean mIsPrepared;

	/**
	 * previous presentationTimeUs for writing
	 */
	private long prevOutputPTSUs = 0;
	/**
	 * reference to MediaMuxerWarapper instance
	 */
	protected final WeakReference<SXMediaMuxer> mWeakMuxer;
	/**
	 * MediaCodec instance for encoding
	 */
	protected MediaCodec mMediaCodec;
	/**
	 * BufferInfo instance for dequeuing
	 */
	private MediaCodec.BufferInfo mBufferInfo;

	protected MediaFormat mMediaFormat;

	protected final DVMediaEncoderListener mListener;
	protected boolean mIsEOS;
	protected boolean mMuxerStarted;
	protected int mTrackIndex;

	public String getOutputPath()
	{
		final SXMediaMuxer muxer = mWeakMuxer.get();
		return muxer != null ? muxer.getOutputFilePath() : null;
	}

	public SXMediaEncoder(final SXMediaMuxer muxer,
			final DVMediaEncoderListener listener)
	{
		if (muxer == null)
			throw new NullPointerException("MediaMuxerWrapper is null");
		mIsPrepared = false;
		mWeakMuxer = new WeakReference<>(muxer);
		// Registration happens in the base constructor, before subclass field initializers have
		// run.
		muxer.addEncoder(this);
		mListener = listener;
		// hold own instance
		mBufferInfo = new MediaCodec.BufferInfo();
	}

	abstract void prepare() throws IOException;

	protected boolean newApi()
	{
		// From LOLLIPOP on, subclasses may use the asynchronous callback path; below it they use
		// the blocking dequeue loops.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	protected void release()
	{
		Log.e(TAG, "release:");
		if (mListener != null)
		{
			mListener.onStopped(this);
		}
		mIsPrepared = false;

		if (mMediaCodec != null)
		{
			try
			{
				// If stop or release throws, the failure is logged and mMediaCodec keeps its
				// reference.
				mMediaCodec.stop();
				mMediaCodec.release();
				mMediaCodec = null;
			} catch (final Exception e)
			{
				Log.e(TAG, "failed releasing MediaCodec", e);
			}
		}
		// Only an encoder that saw its output format, and so started the muxer, stops it.
		if (mMuxerStarted)
		{
			final SXMediaMuxer muxer = mWeakMuxer != null ? mWeakMuxer.get()
					: null;
			if (muxer != null)
			{
				try
				{
					muxer.stop();
				} catch (final Exception e)
				{
					Log.e(TAG, "failed stopping muxer", e);
				}
			}
		}
		mBufferInfo = null;
	}

	protected void signalEndOfInputStream()
	{
		Log.e(TAG, "sending EOS to encoder");
		// sends an empty buffer with the BUFFER_FLAG_END_OF_STREAM flag
		encode(null, 0, getPTSUs());
	}

	/**
	 * Method to set byte array to the MediaCodec encoder
	 * 
	 * @param buffer
	 *            data to encode, may be null
	 * @param length
	 *            length of byte array, zero means EOS.
	 * @param presentationTimeUs
	 *            presentation time of the data
	 */
	protected void encode(final ByteBuffer buffer, final int length,
			final long presentationTimeUs)
	{
		if (!mIsPrepared)
			return;
		final ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
		// Spins until an input buffer frees up or release clears mIsPrepared.
		while (mIsPrepared)
		{
			final int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);

			if (inputBufferIndex >= 0)
			{
				final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				if (buffer != null)
				{
					inputBuffer.put(buffer);
				}
				// A length of zero or less marks EOS; the buffer is queued with size 0.
				if (length <= 0)
				{
					mIsEOS = true;
					Log.e(TAG, "send BUFFER_FLAG_END_OF_STREAM");
					mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0,
							presentationTimeUs,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else
				{
					mMediaCodec.queueInputBuffer(inputBufferIndex, 0, length,
							presentationTimeUs, 0);
				}
				break;
			}
		}
	}

	/**
	 * drain encoded data and write them to muxer
	 */
	protected void drain()
	{
		if (mMediaCodec == null)
			return;
		ByteBuffer[] encoderOutputBuffers = mMediaCodec.getOutputBuffers();
		int encoderStatus;
		final SXMediaMuxer muxer = mWeakMuxer.get();
		if (muxer == null)
		{
			Log.e(TAG, "muxer is unexpectedly null");
			return;
		}
		LOOP: while (mIsPrepared)
		{
			// get encoded data with maximum timeout duration of TIMEOUT_USEC
			encoderStatus = mMediaCodec.dequeueOutputBuffer(mBufferInfo
					/* recycle instance */, TIMEOUT_USEC);
			// With no output ready, drain returns; callers drain again on their next frame.
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				Log.e(TAG, "INFO_TRY_AGAIN_LATER");
				break LOOP;
			}

			if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
			{
				Log.e(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
				encoderOutputBuffers = mMediaCodec.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				Log.e(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
				// this status indicate the output format of codec is changed
				// this should come only once before actual encoded data
				if (mMuxerStarted)
				{ // second time request is error
					throw new RuntimeException("format changed twice");
				}
				// get output format from codec and pass them to muxer
				final MediaFormat format = mMediaCodec.getOutputFormat();
				mTrackIndex = muxer.addTrack(format);
				mMuxerStarted = true;
				// If the muxer does not start now, this waits in 100 ms steps until it reports
				// started. An interrupt ends the drain.
				if (!muxer.start())
				{
					// we should wait until muxer is ready
					synchronized (muxer)
					{
						while (!muxer.isStarted())
							try
							{
								muxer.wait(100);
							} catch (final InterruptedException e)
							{
								break LOOP;
							}
					}
				}
			} else if (encoderStatus < 0)
			{
				// unexpected status
				if (DEBUG)
					Log.e(TAG,
							"drain:unexpected result from encoder#dequeueOutputBuffer: "
									+ encoderStatus);
			} else
			{
				final ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null)
				{
					// this never should come...may be a MediaCodec internal error
					throw new RuntimeException("encoderOutputBuffer "
							+ encoderStatus + " was null");
				}

				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
				{
					// codec config data is not written as a sample
					if (DEBUG)
						Log.e(TAG, "drain:BUFFER_FLAG_CODEC_CONFIG");
					// Zeroing the size keeps codec config data from being written as a sample,
					// while the buffer is still released below.
					mBufferInfo.size = 0;
				}

				if (mBufferInfo.size != 0)
				{
					if (!mMuxerStarted)
					{
						// muxer is not ready...this will prrograming failure.
						throw new RuntimeException(
								"drain:muxer hasn't started");
					}
					// write encoded data to muxer(need to adjust presentationTimeUs.
					mBufferInfo.presentationTimeUs = getPTSUs();
					encodedData.position(mBufferInfo.offset);
					encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
					muxer.writeSample(mTrackIndex, encodedData, mBufferInfo);
					newFrameEncoded();
					prevOutputPTSUs = mBufferInfo.presentationTimeUs;
				}
				// return buffer to encoder
				mMediaCodec.releaseOutputBuffer(encoderStatus, false);
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
				{
					// when EOS come.
					mIsPrepared = false;
					break LOOP; // out of while
				}
			}
		}
	}

	/**
	 * 计算帧的时间戳
	 */
	protected abstract long getPTSUs();

	protected abstract void newFrameEncoded();

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	protected abstract void muxPendingBuffers();

	public abstract boolean encoderDone();

}
