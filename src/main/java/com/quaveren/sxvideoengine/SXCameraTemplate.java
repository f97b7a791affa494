/*
 * Holds a native camera template config created from a path and freed by release or the finalizer;
 * isValid is true while the handle is non-zero.
 */
package com.quaveren.sxvideoengine;

public class SXCameraTemplate {
  private long mNativeConfig;

  public SXCameraTemplate(String path) {
    mNativeConfig = SXVideo.createCameraTemplate(path);
  }

  long config() {
    return mNativeConfig;
  }

  public boolean isValid() {
    return mNativeConfig != 0;
  }

  public void release() {
    SXVideo.releaseConfig(mNativeConfig);
    mNativeConfig = 0;
  }

  @Override protected void finalize() {
    release();
  }
}
