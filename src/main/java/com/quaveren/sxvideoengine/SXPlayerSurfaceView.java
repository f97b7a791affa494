/*
 * A SurfaceView that hosts an SXTemplatePlayer and sizes itself to the template's aspect ratio.
 * setTemplate records the composition size, fixes the surface buffer to it, replaces any existing
 * player and toggles visibility so the surface can be recreated. The surface callback then hands
 * the holder to the player through openVideo. It also resumes playback if the player was playing
 * when the surface was destroyed. A listener given to setPlayCallback is kept and attached to
 * every player that setTemplate creates later.
 */
package com.quaveren.sxvideoengine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class SXPlayerSurfaceView extends SurfaceView {
    private static final String  TAG                   = "SXSurfaceView";

    private       SXTemplatePlayer mTemplatePlayer;
    private SurfaceHolder mSurfaceHolder;
    private boolean mPlaying;

    private int mTemplateWidth;
    private int mTemplateHeight;

    public SXPlayerSurfaceView(Context context) {
        this(context, null);
    }

    public SXPlayerSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SXPlayerSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(mSHCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Until a template with a positive width and height has been set, the view measures like a
        // plain SurfaceView.
        if (mTemplateWidth <= 0 || mTemplateHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Compares aspect ratios by cross-multiplying, then fits the template inside the given
            // box using integer division. For template 720x1280 in a 1080x1080 box:
            // 720*1080=777600 < 1080*1280=1382400, so height stays 1080 and width becomes
            // 1080*720/1280 = 607.
            if (mTemplateWidth * height < width * mTemplateHeight) {
                width = height * mTemplateWidth / mTemplateHeight;
            } else {
                height = width * mTemplateHeight / mTemplateWidth;
            }
            setMeasuredDimension(width, height);
        }
    }

    /**
     * This callback is registered in the constructor, so it receives surface events for the view's
     * whole life.
     */
    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            // openVideo attaches the new surface only if a player already exists; mPlaying is the
            // value saved by surfaceDestroyed.
            openVideo();
            if (mPlaying) {
                mTemplatePlayer.start();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mTemplatePlayer != null) {
                // The playing state is saved before pausing, so the next surfaceCreated can
                // restart playback.
                mPlaying = mTemplatePlayer.isPlaying();
                mTemplatePlayer.pause();
            }
        }
    };

    public SXTemplatePlayer setTemplate(SXTemplate template) {
        // The fixed buffer size changes only when the composition size changes, and never for a
        // zero dimension.
        if (template.mainCompWidth() != mTemplateWidth || template.mainCompHeight() != mTemplateHeight) {
            // template size changed
            mTemplateWidth = template.mainCompWidth();
            mTemplateHeight = template.mainCompHeight();
            if (mTemplateWidth != 0 && mTemplateHeight != 0) {
                getHolder().setFixedSize(mTemplateWidth, mTemplateHeight);
            }
        }

        if (mTemplatePlayer != null) {
            // The old player is stopped before its reference is dropped.
            mTemplatePlayer.stop();
            mTemplatePlayer = new SXTemplatePlayer(template, null);
        } else {
            mTemplatePlayer = new SXTemplatePlayer(template, null);
        }
        // The stored listener may still be null if setPlayCallback has not been called.
        mTemplatePlayer.setPlayCallback(mListener);

        setVisibility(INVISIBLE);
        setVisibility(VISIBLE);

        if (template.getType() == SXTemplate.TemplateType.CAMERA_TEMPLATE || template.getType() == SXTemplate.TemplateType.CAMERA) {
            SXCamera camera = template.getCamera();
            camera.setPlayer(mTemplatePlayer);
        }

        return mTemplatePlayer;
    }

    public SXTemplatePlayer getPlayer() {
        return mTemplatePlayer;
    }

    /**
     * This runs only from surfaceCreated, so both the player and the holder must exist for the
     * display to be attached.
     */
    private void openVideo() {
        if (mTemplatePlayer == null || mSurfaceHolder == null) {
            return;
        }
        mTemplatePlayer.setDisplay(mSurfaceHolder);
    }

    private SXTemplatePlayer.PlayStateListener mListener;
    public void setPlayCallback(SXTemplatePlayer.PlayStateListener listener) {
        mListener = listener;
        if (mTemplatePlayer != null) {
            mTemplatePlayer.setPlayCallback(listener);
        }
    }
}
