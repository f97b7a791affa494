/*
 * Runs one transcode job: a native compositor renders the input file into the video encoder's
 * input Surface, and receives an audio encoder too. Both encoders feed one SXMediaMuxer that
 * writes an mp4. Call the setters before run. run blocks until the muxer reports encoding done,
 * releases both encoders, then reports success or a stack trace through the SXRender notify
 * methods. The native side calls back through mUpdater to drain video, report progress and signal
 * end of stream. cancel reaches the native compositor only while rendering.
 */
package com.quaveren.sxvideoengine;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

public class SXMediaCompositor extends SXRender implements Runnable
{
	private String mInputFile;
	private String mOutputFile;

	private native long createNativeCompositor(String input, int width,
			int height, float fps);

	private native void nStart(long nCompositor, Surface surface,
			float startTime, float duration, int backgroundColor,
			float[] matrix, SXVideoRenderUpdater updater, SXMediaAudioEncoder audioEncoder);

	private native void nCancel(long nCompositor);

	private int mWidth;
	private int mHeight;
	/**
	 * -1 marks the frame rate as unset. run casts it to int for the video encoder, so 29.97
	 * becomes 29.
	 */
	private float mFrameRate = -1;
	/**
	 * -1 marks start time and duration as unset; nStart receives them unchanged.
	 */
	private float mStartTime = -1;
	private float mDuration = -1;

	private Matrix mMatrix = new Matrix();
	private SXMediaVideoEncoder mVideoEncoder;
	private int mBackgroundColor;
	private long mRenderContext;
	private boolean mRendering;
	private boolean mCancelled;

	private RenderContextPreparedListener mRenderContextPreparedListener;
	private long nCompositor;

	/**
	 * Rejects empty paths and any output that does not end in .mp4. The check is case-sensitive,
	 * so out.MP4 is rejected.
	 */
	public SXMediaCompositor(String input, String output)
	{
		if (TextUtils.isEmpty(input) || TextUtils.isEmpty(output))
		{
			throw new IllegalArgumentException(
					"input and output cant not be empty");
		}
		mInputFile = input;
		mOutputFile = output;
		if (!mOutputFile.endsWith(".mp4"))
		{
			throw new IllegalArgumentException(
					"output file must end with .mp4");
		}
	}

	public void setWidth(int width)
	{
		mWidth = width;
	}

	public void setHeight(int height)
	{
		mHeight = height;
	}

	public void setFrameRate(float frameRate)
	{
		mFrameRate = frameRate;
	}

	public void setStartTime(float startTime)
	{
		mStartTime = startTime;
	}

	public void setDuration(float duration)
	{
		mDuration = duration;
	}

	public void setMatrix(Matrix matrix)
	{
		mMatrix = matrix;
	}

	public void setBackgroundColor(int backgroundColor)
	{
		mBackgroundColor = backgroundColor;
	}

	/**
	 * 质量因子，默认0.25
	 * 
	 * @param bpp
	 *            像素点的公因子
	 */
	public void setBitrateFactor(float bpp)
	{
		mBitsPerPixel = bpp;
	}

	/**
	 * 直接设置码率
	 * 
	 * @param bitrate 码率
	 */
	public void setBitrate(int bitrate)
	{
		mBitrate = bitrate;
	}

	/**
	 * Default quality factor. It and mBitrate are both passed to the video encoder; mBitrate stays
	 * 0 unless setBitrate is called.
	 */
	private float mBitsPerPixel = 0.25f;
	private int mBitrate;

	/**
	 * key frame interval
	 * 
	 * @param interval
	 *            key frame interval passed to the video encoder
	 */
	public void setIFrameInterval(int interval)
	{
		mInterval = interval;
	}

	/**
	 * Default key frame interval, unless setIFrameInterval changes it.
	 */
	private int mInterval = 8;

	private void onRenderContextPrepared(long renderContext)
	{
		mRenderContext = renderContext;
		if (mRenderContextPreparedListener != null)
		{
			mRenderContextPreparedListener.onRenderContextPrepared();
		}
	}

	/**
	 * Uses mRenderContext, which stays 0 until onRenderContextPrepared runs, so call this after
	 * RenderContextPreparedListener fires.
	 */
	public void addWatermark(String watermark, Point pos, PointF anchor,
			float startTime, float duration)
	{
		SXVideo.shared().nativeAddWatermark(mRenderContext, watermark, pos.x,
				pos.y, anchor.x, anchor.y, startTime, duration);
	}

	public void addWatermark(String[] watermark, Point pos, PointF anchor,
			float startTime, float duration)
	{
		SXVideo.shared().nativeAddWatermark(mRenderContext, watermark, pos.x,
				pos.y, anchor.x, anchor.y, startTime, duration);
	}

	/**
	 * Calls into native code only while run is between its start and its finally block.
	 */
	public void cancel()
	{
		if (mRendering)
		{
			nCancel(nCompositor);
		}
	}

	@Override
	public void run()
	{
		Exception e = null;
		mRendering = true;
		notifyUiStart();
		SXMediaAudioEncoder audioEncoder = null;
		try
		{
			nCompositor = createNativeCompositor(mInputFile, mWidth, mHeight,
					mFrameRate);
			// A zero handle means the native side rejected the input. run returns before any
			// encoder exists, and finally still clears mRendering.
			if (nCompositor == 0)
			{
				notifyUiResult(false, "input file is not support");
				return;
			}

			final SXMediaMuxer muxer = new SXMediaMuxer(mOutputFile);
			mVideoEncoder = new SXMediaVideoEncoder(muxer, null, mWidth,
					mHeight, (int) mFrameRate);
			mVideoEncoder.setBitsPerPixel(mBitsPerPixel);
			mVideoEncoder.setBitrate(mBitrate);
			mVideoEncoder.setIFrameInterval(mInterval);
			// The constructors register each encoder with the muxer ahead of muxer.prepare.
			audioEncoder = new SXMediaAudioEncoder(muxer, null);
			muxer.prepare();

			float[] matrix = new float[9];

			// The 3x3 Matrix is flattened row-major into nine floats for the native call.
			mMatrix.getValues(matrix);
			nStart(nCompositor, mVideoEncoder.getSurface(),
					mStartTime, mDuration, mBackgroundColor, matrix, mUpdater, audioEncoder);
			// Blocks until the muxer reports encoding finished. The audio encoder's end of stream
			// or error wakes waiters on the muxer monitor.
			muxer.awaitEncode();

		} catch (Exception exception)
		{
			exception.printStackTrace();
			e = exception;
		} finally
		{
			// Runs on success, on an exception and on the early return alike, releasing whichever
			// encoders were created.
			mRendering = false;
			if (mVideoEncoder != null)
				mVideoEncoder.release();
			if (audioEncoder != null)
				audioEncoder.release();
		}
		// A cancelled job has already reported through renderCancel, so no result is sent.
		if (!mCancelled)
		{
			notifyUiResult(e == null, Log.getStackTraceString(e));
		}
	}

	/**
	 * Callbacks passed to nStart. Before each new frame the video encoder is drained so its output
	 * keeps moving; finish and cancel send end of stream and drain what remains.
	 */
	private SXVideoRenderUpdater mUpdater = new SXVideoRenderUpdater()
	{
		@Override
		public void renderStart()
		{
		}

		@Override
		public void newFrameWillBeAvailable()
		{
			if (mVideoEncoder != null)
			{
				mVideoEncoder.drain();
			}
		}

		@Override
		public void renderUpdate(float progress)
		{
			notifyUiProgress(progress);
		}

		@Override
		public void renderFinish(boolean success)
		{
			mVideoEncoder.signalEndOfInputStream();
			mVideoEncoder.drain();
		}

		@Override
		public void renderCancel()
		{
			mCancelled = true;
			mVideoEncoder.signalEndOfInputStream();
			mVideoEncoder.drain();

			notifyUiCancel();
		}
	};

	/**
	 * Loads the library that backs the native methods when the class is first initialized.
	 */
	static
	{
		System.loadLibrary("SXVideoEngine");
	}

	public void setRenderContextPreparedListener(RenderContextPreparedListener renderContextPreparedListener)
	{
		mRenderContextPreparedListener = renderContextPreparedListener;
	}

	public interface RenderContextPreparedListener
	{
		public void onRenderContextPrepared();
	}
}
