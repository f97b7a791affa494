package com.quaveren.sxvideoengine;

import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native engine's compositor behind SXMediaCompositor. Start reports a render
 * context over the output's size, frame rate and background colour, then renders the frames as the
 * engine stand-in's formatter does; a duration below 0 runs to the end of the input.
 */
@Implements(SXMediaCompositor.class)
public class ShadowSXMediaCompositor
{
	@RealObject
	private SXMediaCompositor mCompositor;
	private int mWidth;
	private int mHeight;

	@Implementation
	protected long createNativeCompositor(String input, int width, int height, float fps)
	{
		if (ShadowSXVideo.mediaType(input) == null)
		{
			ShadowSXVideo.log(Log.ERROR, "compositor input not supported: " + input);
			return 0;
		}
		mWidth = width;
		mHeight = height;
		return ShadowSXVideo.put(new ShadowSXVideo.Render(input, fps));
	}

	@Implementation
	protected void nStart(long compositor, Surface surface, float startTime, float duration, int backgroundColor,
			float[] matrix, SXVideoRenderUpdater updater, SXMediaAudioEncoder audioEncoder)
	{
		ShadowSXVideo.Render render = ShadowSXVideo.get(compositor, ShadowSXVideo.Render.class);
		if (render == null)
		{
			return;
		}
		render.surface = surface;
		render.audio = audioEncoder;
		render.updater = updater;
		render.duration = duration < 0 ? ShadowSXVideo.remainingSeconds(render.input, startTime) : duration;
		ShadowSXVideo.Config config = new ShadowSXVideo.Config();
		config.width = mWidth;
		config.height = mHeight;
		config.fps = Math.round(render.fps);
		config.duration = Math.round(render.duration * render.fps);
		config.background = backgroundColor;
		ShadowSXVideo.Context context = new ShadowSXVideo.Context(ShadowSXVideo.put(config));
		context.matrix = matrix.clone();
		ReflectionHelpers.callInstanceMethod(mCompositor, "onRenderContextPrepared",
				ClassParameter.from(long.class, ShadowSXVideo.put(context)));
		ShadowSXVideo.render(render);
	}

	@Implementation
	protected void nCancel(long compositor)
	{
		ShadowSXVideo.compositorCancel(compositor);
	}
}
