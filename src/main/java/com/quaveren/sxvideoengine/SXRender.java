/*
 * Gives render subclasses four notify methods, each of which posts one listener call to the main
 * looper, so the render thread never calls the listener itself. The listener field is read when
 * the posted Runnable runs, not when it is posted. A listener set or cleared in between therefore
 * decides who hears the event, and with none set the event is dropped.
 */
package com.quaveren.sxvideoengine;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the renders that run on their own thread. Their start, progress, result and cancel reach
 * the listener set with setRenderListener on the main thread.
 */
public class SXRender
{
	public interface RenderListener
	{
		void onStart();

		void onUpdate(float progress);

		void onFinish(boolean success, String msg);

		void onCancel();
	}

	/**
	 * Bound to the main looper, so posts from any thread run there in the order they were posted.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private RenderListener mRenderListener;

	public void setRenderListener(RenderListener listener)
	{
		mRenderListener = listener;
	}

	void notifyUiStart()
	{
		mUiHandler.post(new Runnable() {
			@Override
			public void run()
			{
				if (mRenderListener != null)
					mRenderListener.onStart();
			}
		});
	}

	void notifyUiProgress(final float progress)
	{
		mUiHandler.post(new Runnable() {
			@Override
			public void run()
			{
				if (mRenderListener != null)
					mRenderListener.onUpdate(progress);
			}
		});
	}

	void notifyUiResult(final boolean success, final String msg)
	{
		mUiHandler.post(new Runnable() {
			@Override
			public void run()
			{
				if (mRenderListener != null)
					mRenderListener.onFinish(success, msg);
			}
		});
	}

	void notifyUiCancel()
	{
		mUiHandler.post(new Runnable() {
			@Override
			public void run()
			{
				if (mRenderListener != null)
					mRenderListener.onCancel();
			}
		});
	}
}
