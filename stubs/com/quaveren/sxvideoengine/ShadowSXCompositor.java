package com.quaveren.sxvideoengine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's answer to SXCompositor.getVideoSupportType: 1 for an existing
 * video file of a type the engine takes, else 0.
 */
@Implements(SXCompositor.class)
public class ShadowSXCompositor {

  @Implementation
  protected static int nGetVideoSupportType(String uri) {
    return "video".equals(ShadowSXVideo.mediaType(uri)) ? 1 : 0;
  }
}
