/*
 * Writes a template folder holding only config.json, opens it for preview, and plays it in an
 * SXPlayerSurfaceView inside a Robolectric activity until the player reports its end. No real
 * window creates the surface, so the surface-created callbacks on the view's fake holder are fired
 * by hand before start. The player's progress and finish callbacks print to the console. A latch
 * turns the finish callback into the end of the run.
 */
package com.quaveren.sxvideoengine.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;

import com.quaveren.sxvideoengine.SXPlayerSurfaceView;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplatePlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: plays a template to its end in SXPlayerSurfaceView. Robolectric hosts it; this class does
 * the rest of the host's part: it writes the template folder and fires the surface callbacks as
 * the window system would. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTemplateExample {

  @Test
  public void play() throws Exception {
    // The template folder is a new temporary directory, and config.json is its only file.
    File folder = Files.createTempDirectory("template").toFile();
    Files.write(new File(folder, "config.json").toPath(),
        "{\"width\": 720, \"height\": 1280, \"fps\": 25, \"duration\": 25}".getBytes("UTF-8"));
    SXTemplate template = new SXTemplate(folder.getPath(), SXTemplate.TemplateUsage.kForPreview);
    System.out.println("template " + template.mainCompWidth() + "x" + template.mainCompHeight()
        + ", " + template.configDuration() + " frames at " + template.frameRate() + " fps");

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SXPlayerSurfaceView view = new SXPlayerSurfaceView(activity);
    activity.setContentView(view);
    // onFinish counts this down once, and the main thread blocks on it below.
    final CountDownLatch finished = new CountDownLatch(1);
    view.setPlayCallback(new SXTemplatePlayer.PlayStateListener() {
      @Override public void onProgressChanged(int frame) {
        System.out.println("progress: frame " + frame);
      }

      @Override public void onFinish() {
        System.out.println("finished");
        finished.countDown();
      }
    });
    SXTemplatePlayer player = view.setTemplate(template);
    SurfaceHolder holder = view.getHolder();
    // Robolectric's shadow keeps the callbacks the view added to its holder; calling
    // surfaceCreated on each does the window system's part.
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    // start comes after surfaceCreated, the same order a real window gives.
    player.start();
    // Waits at most ten seconds, so a player that never finishes fails the run instead of hanging
    // it.
    if (!finished.await(10, TimeUnit.SECONDS)) {
      throw new AssertionError("the template did not play to its end");
    }
    player.stop();
  }
}
