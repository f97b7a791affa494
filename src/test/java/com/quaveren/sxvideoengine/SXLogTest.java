/*
 * Checks the two SXLog outputs by way of Timber: saveToLocal sends each log line, tagged with the
 * calling class, to one file in a folder it creates, and showInLogcat sends SDK lines to logcat
 * under a prefixed tag.
 */
package com.quaveren.sxvideoengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class SXLogTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Removes every planted tree so one test's logging does not reach the next.
   */
  @After public void uproot() {
    Timber.uprootAll();
  }

  @Test public void saveToLocalWritesEachLineToAFileInTheFolder() throws Exception {
    File dir = new File(tmp.getRoot(), "logs");
    SXLog.saveToLocal(dir.getPath());
    Timber.i("rendered %d frames", 42);
    Timber.e(new IllegalStateException("boom"), "render failed");

    // The folder did not exist before saveToLocal, and both lines go to its single file.
    File[] files = dir.listFiles();
    assertEquals(1, files.length);
    String log = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    assertTrue(log, log.contains(" I/SXLogTest: rendered 42 frames\n"));
    // An error line is followed by the throwable's stack trace.
    assertTrue(log, log.contains(" E/SXLogTest: render failed\njava.lang.IllegalStateException: boom"));
  }

  @Test public void showInLogcatTagsSdkLinesWithThePrefix() throws Exception {
    SXLog.showInLogcat();
    SXTemplate template = new SXTemplate(new SXCamera(RuntimeEnvironment.getApplication(),
        SXCamera.SXCameraSize.k480x640, SXCamera.SXCameraFrameRate.k15,
        SXCamera.SXCameraPosition.kBackCamera, SXCamera.SXCameraSourceType.kVideoOnly));
    // Passing a plain file as the cache folder makes SXTemplate log an error.
    template.setDrawTextCacheDir(tmp.newFile("not-a-dir").getPath());

    ShadowLog.LogItem item = ShadowLog.getLogsForTag("[VESdk] SXTemplate").get(0);
    assertEquals(Log.ERROR, item.type);
    assertTrue(item.msg, item.msg.endsWith("not-a-dir is not directory"));
  }
}
