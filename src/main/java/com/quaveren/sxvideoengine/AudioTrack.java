/*
 * Wraps a native audio track handle and keeps a Java copy of each property. The constructor
 * creates the native track from a file path. Each setter adjusts its argument, stores it and
 * forwards it to the native track through the handle, and each getter returns only the Java copy.
 * The handle is freed by release, or by the finalizer if release was not called.
 */
package com.quaveren.sxvideoengine;

public class AudioTrack {
  /**
   * Zero means there is no native track, and release then skips the delete.
   */
  long mNativeAudioTrack; //native audio track pointer
  private String mTrackId;
  private String mFilePath; // audio local file path
  private float mInPoint;
  private float mDuration;
  private float mStartTime; // audio track start time
  private float mEndTime;  // audio track end time
  private boolean mLoop; // audio track is loop
  private float mVolume; // audio track volume [0,1]
  private float mFadeinDuration;
  private float mFadeoutDuration;

  public AudioTrack(String filePath) {
    // A null path throws before any native track is created.
    if (filePath == null) {
      throw new IllegalArgumentException("audio file path is null");
    }
    mFilePath = filePath;
    mNativeAudioTrack = nCreateAudioTrack(filePath);
  }

  public String getFilePath() {
    return mFilePath;
  }

  public void setFilePath(String filePath) {
    // A null path is ignored, so both the Java field and the native track keep the previous path.
    if (filePath == null) {
      return;
    }
    mFilePath = filePath;
    nSetAudioTrackFilePath(mNativeAudioTrack, filePath);
  }

  /**
   * Until a setter runs, getters return the field defaults of zero or false, not values read from
   * the native track.
   */
  public float getInPoint() {
    return mInPoint;
  }

  public void setInPoint(float inPoint) {
    // Negative values are clamped to zero before they are stored and forwarded, so -1.5 becomes
    // 0.0.
    if (inPoint < 0) {
      inPoint = 0.0f;
    }
    mInPoint = inPoint;
    nSetAudioTrackInPoint(mNativeAudioTrack, inPoint);
  }

  public float getDuration() {
    return mDuration;
  }

  public void setDuration(float duration) {
    if (duration < 0) {
      duration = 0.0f;
    }
    mDuration = duration;
    nSetAudioTrackDuration(mNativeAudioTrack, duration);
  }

  public float getStartTime() {
    return mStartTime;
  }

  public void setStartTime(float startTime) {
    if (startTime < 0) {
      startTime = 0.0f;
    }
    mStartTime = startTime;
    nSetAudioTrackStartTime(mNativeAudioTrack, mStartTime);
  }

  public float getEndTime() {
    return mEndTime;
  }

  public void setEndTime(float endTime) {
    mEndTime = endTime;
    nSetAudioTrackEndTime(mNativeAudioTrack, mEndTime);
  }

  public boolean isLoop() {
    return mLoop;
  }

  public void setLoop(boolean loop) {
    mLoop = loop;
    nSetAudioTrackLoop(mNativeAudioTrack, mLoop);
  }

  public float getVolume() {
    return mVolume;
  }

  public void setVolume(float volume) {
    // Clamps the volume into [0,1] before storing it, so the field and the native track get the
    // same value: 1.5 becomes 1.0 and -0.2 becomes 0.0.
    if (volume > 1.0f) {
      volume = 1.0f;
    }
    if (volume < 0) {
      volume = 0.0f;
    }
    mVolume = volume;
    nSetAudioTrackVolume(mNativeAudioTrack, mVolume);
  }

  /**
   * The finalizer frees the native track through release, unless release already freed it.
   */
  @Override protected void finalize() {
    release();
  }

  void release() {
    // Zeroing the handle after the delete means a second call, such as the finalizer running after
    // an explicit release, does nothing.
    if (mNativeAudioTrack != 0) {
      nDeleteAudioTrack(mNativeAudioTrack);
      mNativeAudioTrack = 0;
    }
  }

  private static native long nCreateAudioTrack(String filePath);

  private static native void nDeleteAudioTrack(long nativeTrack);

  private static native void nSetAudioTrackFilePath(long nativeTrack, String filePath);

  private static native void nSetAudioTrackInPoint(long nativeTrack, float inPoint);

  private static native void nSetAudioTrackDuration(long nativeTrack, float duration);

  private static native void nSetAudioTrackStartTime(long nativeTrack, float startTime);

  private static native void nSetAudioTrackEndTime(long nativeTrack, float endTime);

  private static native void nSetAudioTrackLoop(long nativeTrack, boolean loop);

  private static native void nSetAudioTrackVolume(long nativeTrack, float volume);
}
