/*
 * Routes logging through Timber by planting either a logcat tree or a tree that writes under a
 * given directory.
 */
package com.quaveren.sxvideoengine;

import com.quaveren.sxvideoengine.log.DebugTree;
import com.quaveren.sxvideoengine.log.DiskTree;
import timber.log.Timber;

public class SXLog {

  public static void showInLogcat() {
    Timber.plant(new DebugTree());
  }

  public static void saveToLocal(String fileDir) {
    Timber.plant(new DiskTree(fileDir));
  }

}
