package com.quaveren.sxvideoengine;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's licence check: it always refuses. The licence is never valid,
 * no feature is covered and no licence details are reported (the other queries stay unshadowed and
 * answer null or 0). No key, setting or test passes it.
 */
@Implements(License.class)
public class ShadowLicense {

  @Implementation
  protected static void _initLicense(String filepath) {
    ShadowSXVideo.log(Log.WARN, "licence refused: " + filepath);
  }

  @Implementation
  protected boolean _isLicenseValid() {
    return false;
  }

  @Implementation
  protected boolean _checkFeature(int i) {
    return false;
  }
}
