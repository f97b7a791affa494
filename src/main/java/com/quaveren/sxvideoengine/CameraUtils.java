package com.quaveren.sxvideoengine;

import android.hardware.Camera;

/**
 * Chooses the preview size and fps range among those the camera supports.
 */
class CameraUtils {

  /**
   * Sets width x height when the camera supports it, else the camera's preferred size for video.
   */
  static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
    for (Camera.Size size : parms.getSupportedPreviewSizes()) {
      if (size.width == width && size.height == height) {
        parms.setPreviewSize(width, height);
        return;
      }
    }
    Camera.Size preferred = parms.getPreferredPreviewSizeForVideo();
    if (preferred != null) {
      parms.setPreviewSize(preferred.width, preferred.height);
    }
  }

  /**
   * Sets the fixed range [fps, fps] when the camera supports it, else the supported range closest
   * to fps (one that contains it is at distance 0). Rates are in thousandths, e.g. 30000.
   */
  static void chooseFixedPreviewFps(Camera.Parameters parms, int desiredThousandFps) {
    int[] closest = null;
    int closestDistance = Integer.MAX_VALUE;
    for (int[] range : parms.getSupportedPreviewFpsRange()) {
      if (range[0] == desiredThousandFps && range[1] == desiredThousandFps) {
        closest = range;
        break;
      }
      int distance = Math.max(0, Math.max(range[0] - desiredThousandFps, desiredThousandFps - range[1]));
      if (distance < closestDistance) {
        closest = range;
        closestDistance = distance;
      }
    }
    if (closest != null) {
      parms.setPreviewFpsRange(closest[0], closest[1]);
    }
  }
}
