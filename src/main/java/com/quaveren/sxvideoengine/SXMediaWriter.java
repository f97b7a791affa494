/*
 * Front end that ties one muxer to at most one video encoder and one audio encoder. setOutputPath
 * must come first, because the add*Input methods hand the current muxer to the encoders they
 * build. prepare, which runs prepare on the encoders the muxer holds, must come before
 * getInputSurface, since the Surface is created there.
 */
package com.quaveren.sxvideoengine;

import android.view.Surface;

import java.io.IOException;

public class SXMediaWriter {
    private SXMediaMuxer mMuxer;
    private SXMediaVideoEncoder mVideoEncoder;
    private SXMediaAudioEncoder mAudioEncoder;

    public void setOutputPath(String outputFilePath) {
        try {
            // If construction fails, the exception is only logged and mMuxer keeps its previous
            // value.
            mMuxer = new SXMediaMuxer(outputFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addVideoInput(int frameRate, int width, int height) {
        if (mVideoEncoder == null) {
            mVideoEncoder = new SXMediaVideoEncoder(mMuxer, null, width, height, frameRate);
            // Repeated calls keep the first encoder and its settings.
            mVideoEncoder.setUseRealTime(true);
        }
    }

    public void addAudioInput(int bitRate, int sampleRate, int samplePerFrame) {
        if (mAudioEncoder == null) {
            mAudioEncoder = new SXMediaAudioEncoder(mMuxer, null, bitRate, sampleRate, samplePerFrame);
        }
    }

    public void prepare() {
        if (mMuxer != null) {
            try {
                mMuxer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Surface getInputSurface() {
        return mVideoEncoder == null ? null : mVideoEncoder.getSurface();
    }

    public void addVideoFrame() {
        if (mVideoEncoder != null) {
            // In callback mode drain does nothing, so frames drawn to the Surface reach the muxer
            // through the codec callback.
            mVideoEncoder.drain();
        }
    }

    public void stopVideo() {
        if (mVideoEncoder != null) {
            mVideoEncoder.signalEndOfInputStream();
            mVideoEncoder.drain();
        }
    }

    public void addAudioFrame(byte[] buf, boolean isEOS) {
        if (mAudioEncoder != null) {
            mAudioEncoder.writeNewAudioFrame(buf,isEOS);
        }
    }

    public void stopAudio() {
        if (mAudioEncoder != null) {
            // A null buffer flagged as end of stream ends the audio input.
            addAudioFrame(null,true);
        }
    }

    private void awaitEncode(){
        // Blocks until the encoders are done, then releases each one and clears it, so the
        // add*Input methods can build new ones.
        mMuxer.awaitEncode();
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
    }
}
