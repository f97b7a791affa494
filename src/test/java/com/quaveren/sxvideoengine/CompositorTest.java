/*
 * Drives SXCompositor and SXMediaCompositor over input files whose video metadata is registered
 * with Robolectric's MediaMetadataRetriever shadow, then reads the output back with
 * MediaWriterTest's reader. The Events listener records what reaches the main thread. Posted
 * listener calls only run when the main looper is idled, so every wait loop idles it repeatedly.
 * The tests cover size, rotation and duration taken from the input, inputs without audio, cancel,
 * failing and refused inputs, and the media compositor's settings and watermark.
 */
package com.quaveren.sxvideoengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompositorTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** What reaches the render listener, in order: "start", progress values, "finish ok msg", "cancel". */
  static class Events implements SXRender.RenderListener {
    final List<Object> seen = new CopyOnWriteArrayList<>();

    @Override public void onStart() {
      // Listener calls must arrive on the main looper, where SXRender posts them.
      assertSame(Looper.getMainLooper(), Looper.myLooper());
      seen.add("start");
    }

    @Override public void onUpdate(float progress) {
      seen.add(progress);
    }

    @Override public void onFinish(boolean success, String msg) {
      seen.add("finish " + success + " " + msg);
    }

    @Override public void onCancel() {
      seen.add("cancel");
    }

    Object last() {
      return seen.get(seen.size() - 1);
    }

    /** Runs the main looper until the listener hears "finish" or "cancel" (or the thread ends). */
    Events await(Thread thread) throws InterruptedException {
      // Gives up after 20 seconds, and the failure message lists the events seen so far.
      for (long end = System.nanoTime() + 20_000_000_000L; ; Thread.sleep(5)) {
        assertTrue("timed out at " + seen, System.nanoTime() < end);
        shadowOf(Looper.getMainLooper()).idle();
        // With a thread, the wait stops once that thread has ended; without one, it stops once the
        // recorded text shows finish or cancel. The final idle delivers anything posted last.
        if (thread != null ? !thread.isAlive() : seen.toString().matches(".*(finish|cancel).*")) {
          shadowOf(Looper.getMainLooper()).idle();
          return this;
        }
      }
    }
  }

  @Before public void device() {
    ShadowDeviceMediaCodec.registerEncoders();
  }

  /** A video file the host knows: width, height, duration (ms), rotation and whether it has audio. */
  private String input(String name, String width, String height, String durationMs, String rotation, String hasAudio)
      throws Exception {
    // The file holds only the text "video"; the compositor learns the video's properties from the
    // metadata registered below.
    String path = SXTemplateTest.write(new File(tmp.getRoot(), name), "video").getPath();
    String[] values = {width, height, durationMs, rotation, hasAudio};
    int[] keys = {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
        MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
        MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO};
    for (int i = 0; i < keys.length; i++) {
      // A null value leaves that key unregistered, as for an input with no audio or no size.
      if (values[i] != null) {
        ShadowMediaMetadataRetriever.addMetadata(path, keys[i], values[i]);
      }
    }
    return path;
  }

  @Test public void compositorReencodesWithSizeAndDurationFromTheInput() throws Exception {
    File out = new File(tmp.getRoot(), "out.mp4");
    SXCompositor compositor = new SXCompositor(input("in.mp4", "640", "360", "2500", "90", "yes"), out.getPath(), null, true);
    // Starting at 1.5 s of the 2.5 s input leaves 1 s, which gives the 15 video packets counted
    // below.
    compositor.setStartTime(1.5f);
    Events events = new Events();
    compositor.setRenderListener(events);
    compositor.start();
    events.await(null);

    assertEquals("start", events.seen.get(0));
    // The update just before finish is 1, full progress, and the finish carries an empty message.
    assertEquals(1f, (Float) events.seen.get(events.seen.size() - 2), 0);
    assertEquals("finish true ", events.last());
    List<MediaWriterTest.Record> records = MediaWriterTest.read(out);
    // Both stream headers and then both codec configs come before any packet.
    assertTrue(MediaWriterTest.layout(records), MediaWriterTest.layout(records).startsWith("S0 S1 E0 E1 P"));
    // Rotation 90 turns the 640x360 input into a 360x640 output.
    assertEquals(360, records.get(0).width);
    assertEquals(640, records.get(0).height);
    int video = 0;
    for (MediaWriterTest.Record r : records) {
      video += r.kind == 'P' && r.stream == 0 ? 1 : 0;
    }
    assertEquals(15, video);
  }

  @Test public void compositorWithoutAudioCancelAndFailure() throws Exception {
    File out = new File(tmp.getRoot(), "silent.mp4");
    // With no has-audio key, only stream 0 is written, and the 321x241 input comes out as 320x240.
    SXCompositor silent = new SXCompositor(input("silent.mp4", "321", "241", "400", "0", null), out.getPath(), null, true);
    Events events = new Events();
    silent.setRenderListener(events);
    silent.start();
    assertEquals("finish true ", events.await(null).last());
    List<MediaWriterTest.Record> records = MediaWriterTest.read(out);
    assertEquals("S0 E0 P0 P0 P0 P0 P0 P0", MediaWriterTest.layout(records));
    assertEquals(320, records.get(0).width);
    assertEquals(240, records.get(0).height);

    SXCompositor longer = new SXCompositor(input("long.mp4", "320", "240", "20000", "0", "yes"),
        tmp.getRoot() + "/long-out.mp4", null, true);
    final Events cancelled = new Events();
    longer.setRenderListener(cancelled);
    longer.start();
    // Waits for start and at least one progress value before cancelling, so the cancel lands
    // mid-render.
    while (cancelled.seen.size() < 2) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    longer.cancel();
    cancelled.await(null);
    assertTrue(cancelled.seen.toString(), cancelled.seen.contains("cancel"));
    // The 20-second input must stop well before it posts all its progress updates.
    assertTrue(cancelled.seen.size() < 50);

    try {
      // Once started, the compositor's setDuration throws.
      longer.setDuration(0.4f);
      fail();
    } catch (RuntimeException expected) {
    }

    // Without width and height metadata the render fails, and its message is not empty.
    SXCompositor unsized = new SXCompositor(input("nosize.mp4", null, null, "1000", "0", null),
        tmp.getRoot() + "/nosize-out.mp4", null, false);
    Events failed = new Events();
    unsized.setRenderListener(failed);
    unsized.start();
    assertTrue(failed.await(null).last().toString(), failed.last().toString().matches("finish false .+"));

    // Empty or missing paths give 0, and the output without audio written above gives 1.
    assertEquals(0, SXCompositor.getVideoSupportType(""));
    assertEquals(0, SXCompositor.getVideoSupportType(tmp.getRoot() + "/none.mp4"));
    assertEquals(1, SXCompositor.getVideoSupportType(tmp.getRoot() + "/silent.mp4"));
  }

  @Test public void mediaCompositorRendersWithItsSettingsAndWatermark() throws Exception {
    final SXMediaCompositor compositor = new SXMediaCompositor(input("m.mp4", "320", "240", "1000", "0", "yes"),
        tmp.getRoot() + "/m-out.mp4");
    compositor.setWidth(320);
    compositor.setHeight(240);
    compositor.setFrameRate(20);
    compositor.setDuration(0.5f);
    compositor.setBackgroundColor(0xFF00FF00);
    Matrix matrix = new Matrix();
    matrix.setScale(2, 2);
    compositor.setMatrix(matrix);
    final String logo = SXTemplateTest.write(new File(tmp.getRoot(), "logo.png"), "png").getPath();
    final List<String> watermarks = new CopyOnWriteArrayList<>();
    // Called once the render context exists: the watermarks are read before and after
    // addWatermark, so the logo must be the only key ever seen.
    compositor.setRenderContextPreparedListener(new SXMediaCompositor.RenderContextPreparedListener() {
      @Override public void onRenderContextPrepared() {
        long context = ReflectionHelpers.getField(compositor, "mRenderContext");
        watermarks.addAll(ShadowSXVideo.get(context, ShadowSXVideo.Context.class).watermarks.keySet());
        compositor.addWatermark(logo, new Point(1, 2), new PointF(0.5f, 0.5f), 0, 1);
        watermarks.addAll(ShadowSXVideo.get(context, ShadowSXVideo.Context.class).watermarks.keySet());
      }
    });
    Events events = new Events();
    compositor.setRenderListener(events);
    // SXMediaCompositor is a Runnable; it runs on its own thread, and the test waits for that
    // thread to end.
    Thread thread = new Thread(compositor);
    thread.start();
    events.await(thread);

    assertEquals(1, watermarks.size());
    ShadowSXVideo.Context context = ShadowSXVideo.get((Long) ReflectionHelpers.getField(compositor, "mRenderContext"),
        ShadowSXVideo.Context.class);
    // Config duration 10 is in frames: 0.5 s at 20 fps.
    assertEquals(0xFF00FF00, context.config.background);
    assertEquals(10, context.config.duration);
    // matrix[0] holds the x scale of 2 set above.
    assertEquals(2f, context.matrix[0], 0);
    assertEquals("start", events.seen.get(0));
    assertEquals(1f, (Float) events.seen.get(events.seen.size() - 2), 0);
    assertEquals("finish true ", events.last());
  }

  @Test public void mediaCompositorCancelAndBadInputs() throws Exception {
    SXMediaCompositor compositor = new SXMediaCompositor(input("c.mp4", "320", "240", "20000", "0", "yes"),
        tmp.getRoot() + "/c-out.mp4");
    compositor.setFrameRate(20);
    Events events = new Events();
    compositor.setRenderListener(events);
    Thread thread = new Thread(compositor);
    thread.start();
    while (events.seen.size() < 2) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    compositor.cancel();
    events.await(thread);
    assertEquals("cancel", events.last());
    // A cancelled media compositor reports cancel and never finish.
    assertFalse(events.seen.toString(), events.seen.toString().contains("finish"));

    SXMediaCompositor missing = new SXMediaCompositor(tmp.getRoot() + "/none.mp4", tmp.getRoot() + "/x.mp4");
    Events failed = new Events();
    missing.setRenderListener(failed);
    Thread run = new Thread(missing);
    run.start();
    // A missing input ends in a failed finish with this message, not in an exception.
    assertEquals("finish false input file is not support", failed.await(run).last());

    // Empty input, empty output and a .mov output are each refused at construction.
    String[][] refused = {{"", "a.mp4"}, {"a.mp4", ""}, {"a.mp4", "a.mov"}};
    for (String[] args : refused) {
      try {
        new SXMediaCompositor(args[0], args[1]);
        fail(args[1]);
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
