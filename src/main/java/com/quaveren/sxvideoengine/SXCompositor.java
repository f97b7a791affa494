package com.quaveren.sxvideoengine;

import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

/**
 * Re-encodes the input video into outputFile on its own thread. The native formatter renders into
 * the video encoder's surface, and results reach the UI through SXRender's notify methods.
 */
public class SXCompositor extends SXRender implements Runnable, SXVideoRenderUpdater {
  private int width = 0;
  private int height = 0;

  /**
   * A duration of 0 means "to the end of the file, minus the start time". Zero width or height
   * means "take it from the source".
   */
  private int mFrameRate = 15;
  private float mStartTime = 0;
  private float mDuration = 0;

  private SXMediaMuxer mMuxer;
  private SXMediaVideoEncoder mVideoEncoder;
  private SXMediaAudioEncoder mAudioEncoder;

  private String mInputFile;
  private String mOutputFile;
  private boolean mKeepAudio;
  private Matrix mTransform;
  private volatile long mFormatter;
  private float mBitsPerPixel = 0.25f;
  private int mBitRate;

  /**
   * Controls the quality,The higher the quality, the larger the size
   *
   * @param bitrateFactor bits per pixel
   */
  public void setBitrateFactor(float bitrateFactor) {
    mBitsPerPixel = bitrateFactor;
  }

  public void setBitrate(int bitrate) {
    mBitRate = bitrate;
  }

  /**
   * @param inputFile input video path
   * @param outputFile output video path
   * @param transform transform applied to the video, identity if null
   * @param keepAudio keep audio
   */
  public SXCompositor(String inputFile, String outputFile, Matrix transform, boolean keepAudio) {
    mInputFile = inputFile;
    mOutputFile = outputFile;
    mKeepAudio = keepAudio;
    mTransform = transform == null ? new Matrix() : transform;
  }

  /**
   * Set the frame rate of the resulting video, If the frame rate of the source file is low,
   * set the frame rate to a low value
   *
   * @param frameRate video frame rate
   */
  public void setFrameRate(int frameRate) {
    mFrameRate = frameRate;
  }

  /**
   * set the width of the resulting video,If not set, the width of the source file is taken
   *
   * @param width resulting video width
   */

  public void setWidth(int width) {
    this.width = width;
  }

  /**
   * set height of the resulting video,If not set, take the height of the source file
   *
   * @param height resulting video height
   */
  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * set the start time
   *
   * @param startTime set the StartTime
   */
  public void setStartTime(float startTime) {
    this.mStartTime = startTime;
  }

  /**
   * set the duration, must not be less than 0.5
   *
   * @param mDuration set the mDuration
   */
  public void setDuration(float mDuration) {
    // Durations below 0.5 are rejected with an exception.
    if (mDuration < 0.5) {
      throw new RuntimeException("The mDuration time must be greater than zero");
    }
    this.mDuration = mDuration;
  }

  /**
   * start processing on a new thread
   */
  public void start() {
    new Thread(this, "SXCompositor").start();
  }

  /**
   * Cancel the running process,Can be called from within any thread
   */
  public void cancel() {
    // mFormatter stays 0 until run has prepared the formatter, so an earlier cancel does nothing.
    if (mFormatter != 0) SXVideo.compositorCancel(mFormatter);
  }

  @Override public void run() {
    Exception throwable = null;
    try {
      mMuxer = new SXMediaMuxer(mOutputFile);
      MediaMetadataRetriever mediaInfo = new MediaMetadataRetriever();
      mediaInfo.setDataSource(mInputFile);
      // An audio encoder is created only when audio is kept and the metadata reports audio.
      // Otherwise the formatter receives null.
      if (mKeepAudio) {
        String hasAudio = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        if (hasAudio != null && hasAudio.contains("yes")) {
          mAudioEncoder = new SXMediaAudioEncoder(mMuxer, null);
        }
      }
      if (width == 0) {
        String w = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        // Missing metadata makes valueOf throw. The catch below then reports failure.
        width = Integer.valueOf(w);
      }
      if (height == 0) {
        String h = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        height = Integer.valueOf(h);
      }
      if (mDuration == 0) {
        String dt = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Metadata is in milliseconds. For example, 12500 ms with a start of 2 gives 10.5 s.
        mDuration = Float.valueOf(dt) / 1000;
        mDuration -= mStartTime;
      }

      // round width and height down to even numbers
      if ((width & 1) == 1) width--;
      if ((height & 1) == 1) height--;

      float degrees = 0;
      String degreesStr = mediaInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      // A video without a rotation entry is not rotated.
      if (degreesStr != null) degrees  = Float.valueOf(degreesStr);
      int outputWidth = width;
      int outputHeight = height;
      // A 90 or 270 rotation swaps the output size, e.g. a 1920x1080 source becomes 1080x1920.
      if (degrees == 90 || degrees == 270) {
        outputWidth = height;
        outputHeight = width;
      }

      mediaInfo.release();

      mVideoEncoder = new SXMediaVideoEncoder(mMuxer, null, outputWidth, outputHeight, mFrameRate);
      mVideoEncoder.setBitsPerPixel(mBitsPerPixel);
      mVideoEncoder.setBitrate(mBitRate);

      // Both encoders exist before the muxer is prepared, and the muxer is prepared before the
      // formatter starts.
      mMuxer.prepare();
      mFormatter = SXVideo.shared()
          .prepareVideoFormatter(mVideoEncoder.getSurface(), mAudioEncoder, mInputFile, outputWidth,
              outputHeight, mTransform, mStartTime, mDuration, this, mFrameRate
          );
      SXVideo.shared().nativeStartVideoFormatter(mFormatter);
      // Blocks until the muxer finishes. The encoders are released in finally either way.
      mMuxer.awaitEncode();
    }
    catch (Exception e) {
      e.printStackTrace();
      throwable = e;
    }
    finally {
      if (mVideoEncoder != null) {
        mVideoEncoder.release();
      }
      if (mAudioEncoder != null) {
        mAudioEncoder.release();
      }
    }
    // Reported once, after cleanup. An empty message means success.
    notifyUiResult(throwable == null, throwable == null ? "" : throwable.getMessage());
  }

  public static int getVideoSupportType(String uri) {
    // A null or empty uri returns 0 without calling native code.
    if (TextUtils.isEmpty(uri)) {
      return 0;
    }
    return nGetVideoSupportType(uri);
  }

  private static native int nGetVideoSupportType(String uri);

  @Override public void renderStart() {
    notifyUiStart();
  }

  @Override public void newFrameWillBeAvailable() {
    // Pulls pending encoder output before the next frame is rendered into its surface.
    if (mVideoEncoder != null) {
      mVideoEncoder.drain();
    }
  }

  @Override public void renderUpdate(float progress) {
    notifyUiProgress(progress);
  }

  @Override public void renderFinish(boolean success) {
    // Signals end of stream, then drains the encoder's remaining output.
    mVideoEncoder.signalEndOfInputStream();
    mVideoEncoder.drain();
  }

  @Override public void renderCancel() {
    mVideoEncoder.signalEndOfInputStream();
    mVideoEncoder.drain();
    // A cancel also ends the stream and drains before the UI is notified.
    notifyUiCancel();
  }

  static {
    System.loadLibrary("SXVideoEngine");
  }
}
