/*
 * Turns raw audio frames into mono AAC-LC and hands the encoded samples to a shared SXMediaMuxer.
 * prepare builds the format and starts a MediaCodec. On LOLLIPOP and later a codec callback drives
 * the work: frames queued by writeNewAudioFrame are paired with free input buffer indices under
 * mEncodeLock, and output buffers go to muxAudio under mMuxLock. Output that arrives before the
 * muxer has started is parked and replayed by muxPendingBuffers. On older releases
 * writeNewAudioFrame drains output and then waits in a loop for an input buffer. End of stream or
 * a codec error sets mAudioEncoderDone and wakes threads waiting on the muxer.
 */
package com.quaveren.sxvideoengine;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

import timber.log.Timber;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Encodes raw audio frames to AAC. Caller should call
 * {@link #writeNewAudioFrame(byte[], boolean)} for every new input frame.
 */
public class SXMediaAudioEncoder extends SXMediaEncoder
{
	private static final boolean DEBUG = true;
	private static final String TAG = "SXMediaAudioEncoder";

	private static final String MIME_TYPE = "audio/mp4a-latm"; // The
																// non-deprecated
																// MIME type for
																// AAC audio
	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 128000;
	/**
	 * getPTSUs assumes every queued frame holds this many samples, so callers should send frames
	 * of exactly this length.
	 */
	public static final int SAMPLES_PER_FRAME = 1024; // AAC
	/**
	 * Counts frames queued to the codec, including the end-of-stream frame. getPTSUs reads it
	 * before the increment, so the first frame gets timestamp 0.
	 */
	private long mCurrentSampleIndex = 0;
	private int mBitRate = BIT_RATE;
	private int mSampleRate = SAMPLE_RATE;
	private int mSamplesPerFrame = SAMPLES_PER_FRAME;

	/**
	 * Uses the defaults of 128 kbps, 44100 Hz and 1024 samples per frame. The super constructor
	 * registers this encoder with the muxer.
	 */
	public SXMediaAudioEncoder(final SXMediaMuxer muxer,
			final DVMediaEncoderListener listener)
	{
		super(muxer, listener);
	}

	/**
	 * sampleRate feeds both the codec format and the timestamp formula in getPTSUs, and
	 * samplesPerFrame only the latter.
	 */
	public SXMediaAudioEncoder(final SXMediaMuxer muxer,
			final DVMediaEncoderListener listener, final int bitRate,
			final int sampleRate, final int samplesPerFrame)
	{
		super(muxer, listener);
		mBitRate = bitRate;
		mSampleRate = sampleRate;
		mSamplesPerFrame = samplesPerFrame;
	}

	@Override
	void prepare() throws IOException
	{
		Timber.i("prepare:");

		// Set these before codec start.
		mTrackIndex = -1;
		mIsEOS = false;
		mMuxerStarted = false;

		// With no AAC encoder, prepare returns before mMediaCodec exists and mIsPrepared stays
		// false, so writeNewAudioFrame ignores all input.
		final MediaCodecInfo audioCodecInfo = selectAudioCodec(MIME_TYPE);
		if (audioCodecInfo == null)
		{
			Log.e(TAG, "Unable to find an appropriate codec for " + MIME_TYPE);
			return;
		}

		// Mono AAC-LC, by default at 44100 Hz and 128 kbps.
		mMediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, mSampleRate, 1);
		mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
				MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		mMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK,
				AudioFormat.CHANNEL_IN_MONO);
		mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);

		if (DEBUG)
			Timber.i("format: " + mMediaFormat);
		// The codec is created by MIME type, so the platform picks the encoder; the earlier lookup
		// only confirms that one exists.
		mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
		try
		{

			if (DEBUG)
				Timber.i("selected codec: "
						+ mMediaCodec.getCodecInfo().getName());
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// The callback is installed before configure so the codec runs in asynchronous mode; older
		// releases stay synchronous and use the dequeue loops.
		if (newApi())
		{
			setEncoderCallback();
		}

		mMediaCodec.configure(mMediaFormat, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();

		if (DEBUG)
			Timber.i("prepare finishing");
		if (mListener != null)
		{
			try
			{
				mListener.onPrepared(this);
			} catch (final Exception e)
			{
				Log.e(TAG, "prepare:", e);
			}
		}
		// Set last, so writeNewAudioFrame accepts frames only once the codec has started.
		mIsPrepared = true;
	}

	/**
	 * Free input buffer indices reported by the codec, consumed in arrival order by
	 * tryEncodeAudio.
	 */
	private LinkedList<Integer> mPendingAudioEncoderInputBufferIndices = new LinkedList<>();
	/**
	 * This list and the next are parallel: the output buffers held back before mMuxerStarted,
	 * replayed in order by muxPendingBuffers.
	 */
	private LinkedList<Integer> mPendingAudioEncoderOutputBufferIndices = new LinkedList<>();
	private LinkedList<MediaCodec.BufferInfo> mPendingAudioEncoderOutputBufferInfos = new LinkedList<>();

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void setEncoderCallback()
	{
		mMediaCodec.setCallback(new MediaCodec.Callback() {
			@Override
			public void onInputBufferAvailable(@NonNull MediaCodec codec,
					int index)
			{
				synchronized (mEncodeLock)
				{
					mPendingAudioEncoderInputBufferIndices.add(index);
					tryEncodeAudio();
				}
			}

			@Override
			public void onOutputBufferAvailable(@NonNull MediaCodec codec,
					int index, @NonNull MediaCodec.BufferInfo info)
			{
				synchronized (mMuxLock)
				{
					muxAudio(index, info);
				}
			}

			@Override
			public void onError(@NonNull MediaCodec codec,
					@NonNull MediaCodec.CodecException e)
			{
				// No end of stream follows an error, so the encode ends here for those who wait.
				synchronized (mWeakMuxer.get())
				{
					mAudioEncoderDone = true;
					mWeakMuxer.get().notifyAll();
				}
			}

			// The codec's reported format becomes this encoder's muxer track, and muxAudio writes
			// to mTrackIndex.
			@Override
			public void onOutputFormatChanged(@NonNull MediaCodec codec,
					@NonNull MediaFormat format)
			{
				MediaFormat outputFormat = codec.getOutputFormat();
				final SXMediaMuxer muxer = mWeakMuxer.get();
				mTrackIndex = muxer.addTrack(outputFormat);
				muxer.start();
			}
		});
	}

	/**
	 * This list and the next grow and shrink together, so each byte array keeps its finish flag. A
	 * null array with finish true yields an empty end-of-stream buffer.
	 */
	private LinkedList<byte[]> mPendingWriteBytes = new LinkedList<>();
	private LinkedList<Boolean> mPendingWriteFinish = new LinkedList<>();

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void tryEncodeAudio()
	{
		if (mIsEOS)
		{
			Timber.w("tryEncodeAudio after EOS");
		}
		// Encodes at most one frame per call, and only when both a frame and an input buffer are
		// waiting. Whichever side arrives second triggers the encode.
		if (mPendingAudioEncoderInputBufferIndices.size() == 0
				|| mPendingWriteBytes.size() == 0)
		{
			return;
		}

		final Boolean finish = mPendingWriteFinish.poll();
		final byte[] bytes = this.mPendingWriteBytes.poll();
		if (finish == null)
		{
			Timber.e("tryEncodeAudio: finish = null");
			return;
		}

		Integer encoderIndex = mPendingAudioEncoderInputBufferIndices.poll();

		if (encoderIndex == null)
		{
			Timber.e("tryEncodeAudio: encoderIndex = null");
			return;
		}

		final ByteBuffer encoderInputBuffer = mMediaCodec.getInputBuffer(encoderIndex);

		// 将音频数据送入编码器
		if (bytes != null)
		{
			encoderInputBuffer.put(bytes);
		}
		// 最后一帧音频数据，需要添加结束符
		if (finish)
		{
			Timber.i("send BUFFER_FLAG_END_OF_STREAM");
			mMediaCodec.queueInputBuffer(encoderIndex, 0, 0, getPTSUs(),
					MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}
		// 普通音频数据
		else
		{
			// The timestamp is taken before mCurrentSampleIndex increments: by default the second
			// frame gets about 23219 us.
			mMediaCodec.queueInputBuffer(encoderIndex, 0, bytes.length,
					getPTSUs(), 0);
		}

		mCurrentSampleIndex++;
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void muxAudio(int index, final MediaCodec.BufferInfo info)
	{

		if (mIsEOS)
		{
			Timber.e("muxAudio after EOS");
			return;
		}

		// Until muxPendingBuffers sets mMuxerStarted, indices and infos are parked in matching
		// order.
		if (!mMuxerStarted)
		{
			mPendingAudioEncoderOutputBufferIndices.add(index);
			mPendingAudioEncoderOutputBufferInfos.add(info);
			return;
		}

		ByteBuffer encoderOutputBuffer = mMediaCodec.getOutputBuffer(index);
		// 处理编码数据
		if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
		{
			mWeakMuxer.get().writeSample(mTrackIndex, encoderOutputBuffer,
					info);
			mMediaCodec.releaseOutputBuffer(index, false);
			return;
		}

		// Empty buffers, such as one carrying only the end-of-stream flag, are released without a
		// write.
		if (info.size != 0)
		{
			// 写入MP4文件
			mWeakMuxer.get().writeSample(mTrackIndex, encoderOutputBuffer, info);
		}

		mMediaCodec.releaseOutputBuffer(index, false);

		// End of stream marks the encoder done and wakes waiters on the muxer monitor, the same
		// signal that onError sends.
		if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
		{
			mIsEOS = true;
			if (DEBUG)
			{
				Timber.i("audio encoder: EOS");
			}
			synchronized (mWeakMuxer.get())
			{
				mAudioEncoderDone = true;
				mWeakMuxer.get().notifyAll();
			}
		}

	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void muxPendingBuffers()
	{
		// Holding mMuxLock keeps callback output out of muxAudio between setting the flag and the
		// replay, so parked buffers are written first, in arrival order.
		synchronized (mMuxLock)
		{
			mMuxerStarted = true;
			MediaCodec.BufferInfo info;
			while ((info = mPendingAudioEncoderOutputBufferInfos.poll()) != null)
			{
				int index = mPendingAudioEncoderOutputBufferIndices.poll();
				muxAudio(index, info);
			}
		}
	}

	private boolean mAudioEncoderDone;
	private final Object mEncodeLock = new Object();
	private final Object mMuxLock = new Object();

	@Override
	public boolean encoderDone()
	{
		return mAudioEncoderDone;
	}

	/**
	 * Does nothing until prepare completes. On LOLLIPOP and later it queues the frame and returns.
	 * Older releases drain pending output first, then retry dequeueInputBuffer until a buffer
	 * frees or the encoder is released.
	 */
	public void writeNewAudioFrame(final byte[] bytes, boolean finish)
	{
		if (mIsPrepared)
		{
			if (this.newApi())
			{
				synchronized (this.mEncodeLock)
				{
					mPendingWriteBytes.add(bytes);
					mPendingWriteFinish.add(finish);
					tryEncodeAudio();
				}
			} else
			{
				drain();

				ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
				while (mIsPrepared)
				{
					int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);

					if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
					{
						continue;
					}

					final ByteBuffer encoderInputBuffer = inputBuffers[inputBufferIndex];
					encoderInputBuffer.clear();
					if (bytes != null)
					{
						encoderInputBuffer.put(bytes);
					}
					if (finish)
					{
						mIsEOS = true;
						Log.e(TAG, "send BUFFER_FLAG_END_OF_STREAM");
						mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0,
								getPTSUs(),
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					} else
					{
						mMediaCodec.queueInputBuffer(inputBufferIndex, 0,
								bytes.length, getPTSUs(), 0);
					}

					break;
				}
				mCurrentSampleIndex++;
			}

		}
	}

	@Override
	protected long getPTSUs()
	{
		// Timestamps count queued frames, not bytes, and each frame is taken as mSamplesPerFrame
		// samples at mSampleRate. By default, for index 1 this is 1024 / 44100 s, about 23219 us.
		// For index 100 it is about 2.322 s.
		return (long) ((mCurrentSampleIndex * mSamplesPerFrame / (float) mSampleRate) * 1000000.f);
	}

	/**
	 * Selects the first encoder that supports the specified MIME type.
	 * 
	 * @return null if no such codec was found.
	 */
	private static final MediaCodecInfo selectAudioCodec(final String mimeType)
	{
		if (DEBUG)
		{
			Log.v(TAG, "selectAudioCodec:");
		}
		MediaCodecInfo result = null;
		// get the list of available codecs
		final int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++)
		{
			final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder())
			{ // 编码器
				continue;
			}
			final String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++)
			{
				if (DEBUG)
				{
					Log.i(TAG, "supportedType:" + codecInfo.getName()
							+ ",MIME=" + types[j]);
				}
				// Returns on the first matching encoder in MediaCodecList order.
				if (types[j].equalsIgnoreCase(mimeType))
				{
					if (result == null)
					{
						result = codecInfo;
						return result;
					}
				}
			}
		}
		return result;
	}

    /**
     * The base drain calls this after each written sample; this encoder takes no action there.
     */
    @Override
    protected void newFrameEncoded() {

    }

}
