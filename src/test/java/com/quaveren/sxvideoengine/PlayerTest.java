/*
 * Exercises SXPlayerSurfaceView and the SXTemplatePlayer it returns under Robolectric, with the
 * engine replaced by ShadowSXVideo. A listener installed before each test appends every reported
 * frame to frames and counts down finished, so tests wait on that shared state rather than on the
 * player itself. Because the window system never creates a surface here, each test calls
 * surfaceCreated itself before frames flow. Phases within one test clear frames and swap in a
 * fresh latch between them, since a counted-down latch cannot be reused. Private player fields are
 * read by reflection to check audio, recording and release.
 */
package com.quaveren.sxvideoengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  static final String SHORT = "{\"width\": 720, \"height\": 1280, \"fps\": 25, \"duration\": 10}";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private SXPlayerSurfaceView view;
  /**
   * Copy-on-write list and volatile latch, because the listener writes them while the test thread
   * polls and sleeps.
   */
  private final List<Integer> frames = new CopyOnWriteArrayList<>();
  private volatile CountDownLatch finished = new CountDownLatch(1);

  @Before public void host() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    view = new SXPlayerSurfaceView(activity);
    activity.setContentView(view);
    view.setPlayCallback(new SXTemplatePlayer.PlayStateListener() {
      @Override public void onProgressChanged(int frame) {
        frames.add(frame);
      }

      @Override public void onFinish() {
        finished.countDown();
      }
    });
  }

  /** Fires the surface callbacks, as the window system would. */
  static void surfaceCreated(SXPlayerSurfaceView view) {
    SurfaceHolder holder = view.getHolder();
    // Calls surfaceCreated on every callback registered on the shadow's fake holder; without this
    // the player never gets a surface and reports no frames.
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
    }
  }

  static ShadowSXVideo.Player standIn(SXTemplatePlayer player) {
    // Reads the private native handle and looks up the record ShadowSXVideo keeps for it, which
    // exposes counters such as releases and recordedFrames.
    return ShadowSXVideo.get((Long) ReflectionHelpers.getField(player, "mNativePlayer"), ShadowSXVideo.Player.class);
  }

  private SXTemplate template(String config, String... files) throws Exception {
    return new SXTemplate(SXTemplateTest.template(tmp.newFolder(), config, files), SXTemplate.TemplateUsage.kForPreview);
  }

  static void await(CountDownLatch latch) throws InterruptedException {
    assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
  }

  private void awaitFrames(int count) throws InterruptedException {
    // Polls every 5 ms for up to 10 seconds, failing with the frames seen so far.
    for (long end = System.nanoTime() + 10_000_000_000L; frames.size() < count; Thread.sleep(5)) {
      assertTrue("timed out at " + frames, System.nanoTime() < end);
    }
  }

  @Test public void playerPlaysPausesSeeksAndPlaysAgain() throws Exception {
    SXTemplatePlayer player = view.setTemplate(template(SHORT));
    ShadowSXVideo.Player standIn = standIn(player);
    assertEquals(10, player.getDuration());
    assertFalse(player.isPlaying());
    surfaceCreated(view);
    // Creating the surface alone reports frame 0, before start is called.
    awaitFrames(1);
    assertEquals(0, (int) frames.get(0));

    player.start();
    assertTrue(player.isPlaying());
    await(finished);
    assertFalse(player.isPlaying());
    // A duration of 10 at 25 fps gives exactly frames 0 through 9, then one finish.
    assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), frames);

    frames.clear();
    player.seek(5);
    awaitFrames(1);
    // Waits so that any extra frame after the seek would show up; a seek after the end must report
    // frame 5 only.
    Thread.sleep(200);
    assertEquals(java.util.Arrays.asList(5), frames);

    frames.clear();
    // The previous latch is already at zero and cannot be reset.
    finished = new CountDownLatch(1);
    player.start();
    awaitFrames(3);
    player.pause();
    // Lets frames already in flight land before taking the count that must then stay fixed for 200
    // ms.
    Thread.sleep(100);
    int held = frames.size();
    Thread.sleep(200);
    assertEquals(held, frames.size());
    player.start();
    await(finished);
    assertEquals(9, (int) frames.get(frames.size() - 1));

    player.stop();
    // The second stop must not release again, so releases stays at 1.
    player.stop();
    Thread.sleep(100);
    assertEquals(1, standIn.releases);
  }

  @Test public void startAfterTheEndPlaysFromZero() throws Exception {
    SXTemplatePlayer player = view.setTemplate(template(SHORT));
    surfaceCreated(view);
    player.start();
    await(finished);
    frames.clear();
    finished = new CountDownLatch(1);
    player.start();
    await(finished);
    // Starting after the end restarts from frame 0 and plays all ten frames.
    assertEquals(0, (int) frames.get(0));
    assertEquals(10, frames.size());
    player.stop();
  }

  @Test public void templateMusicPlaysAlongAndCanBeReplaced() throws Exception {
    SXTemplate template = template(SHORT, "music.mp3");
    String music = new File(template.getDefaultAudio()).getPath();
    // ShadowMediaPlayer only prepares sources with registered media info; the durations given are
    // 3000 and 500 ms.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(3000, 0));
    String other = SXTemplateTest.write(new File(tmp.getRoot(), "other.mp3"), "other").getPath();
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other), new ShadowMediaPlayer.MediaInfo(500, 0));

    SXTemplatePlayer player = view.setTemplate(template);
    MediaPlayer media = ReflectionHelpers.getField(player, "mMediaPlayer");
    assertEquals(DataSource.toDataSource(music), shadowOf(media).getDataSource());
    surfaceCreated(view);
    player.start();
    assertTrue(media.isPlaying());
    awaitFrames(3);
    player.replaceAudio(other);
    assertEquals(DataSource.toDataSource(other), shadowOf(media).getDataSource());
    assertTrue(media.isPlaying());
    player.pause();
    assertFalse(media.isPlaying());

    // An empty file with no media info registered: the player drops its MediaPlayer, leaving the
    // field null, and the video still plays to the finish.
    player.replaceAudio(tmp.newFile("broken.mp3").getPath());
    assertNull(ReflectionHelpers.getField(player, "mMediaPlayer"));
    player.start();
    await(finished);
    player.stop();
  }

  @Test public void aSecondTemplateReplacesThePlayerAndKeepsTheListener() throws Exception {
    SXTemplatePlayer first = view.setTemplate(template(SHORT));
    ShadowSXVideo.Player firstStandIn = standIn(first);
    // fps 50 and duration 4 give frames 0 to 3, reported to the listener that was set on the view
    // before the first template.
    SXTemplatePlayer second = view.setTemplate(template("{\"width\": 100, \"height\": 100, \"fps\": 50, \"duration\": 4}"));
    assertNotSame(first, second);
    assertSame(second, view.getPlayer());
    Thread.sleep(100);
    assertEquals(1, firstStandIn.releases);
    surfaceCreated(view);
    second.start();
    await(finished);
    assertEquals(java.util.Arrays.asList(0, 1, 2, 3), frames);
    second.stop();
  }

  @Test public void measureKeepsTheTemplateAspect() throws Exception {
    view.setTemplate(template(SHORT)).stop();
    int spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
    view.measure(spec, spec);
    assertEquals(607, view.getMeasuredWidth());
    assertEquals(1080, view.getMeasuredHeight());
  }

  @Test public void recordingMeetsTheLicenceCheck() throws Exception {
    // Encoders must be registered before MediaCodecList is first used.
    ShadowDeviceMediaCodec.registerEncoders();
    // A duration of 200 frames keeps playback running long enough to record at least eight frames.
    SXTemplatePlayer player = view.setTemplate(template(SHORT.replace("10}", "200}")));
    final Object[] result = new Object[3];
    SXTemplatePlayer.OnRecordFinishListener listener = new SXTemplatePlayer.OnRecordFinishListener() {
      @Override public void onRecordResult(boolean success, int errCode, String errMsg) {
        // Results must arrive on the main looper, which the test idles by hand.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        result[0] = success;
        result[1] = errCode;
        result[2] = errMsg;
      }
    };
    // stopRecord with no recording running must not call the listener, even after the main looper
    // is idled.
    player.stopRecord(listener);
    Thread.sleep(100);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(result[0]);
    surfaceCreated(view);
    player.start();
    File dir = tmp.newFolder("out");
    player.startRecord(dir + "/out.mp4", true);
    assertTrue(player.isRecording());
    // A second startRecord while recording is ignored: the temp file stays in the first folder.
    player.startRecord(tmp.getRoot() + "/elsewhere/out.mp4", false);
    assertEquals(dir + "/temp_video.mp4", ReflectionHelpers.getField(player, "mTempFile"));
    awaitFrames(8);
    assertTrue(new File(dir, "temp_video.mp4").exists());
    player.stopRecord(listener);

    // Idles the main looper on each pass so the posted result can run, for up to 10 seconds.
    for (long end = System.nanoTime() + 10_000_000_000L; result[0] == null; Thread.sleep(5)) {
      assertTrue(System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The licence check fails with code 3 and this message, and every file the recording made is
    // deleted.
    assertEquals(false, result[0]);
    assertEquals(3, result[1]);
    assertEquals("license无效", result[2]);
    assertFalse(player.isRecording());
    assertTrue(standIn(player).recordedFrames > 0);
    assertFalse(new File(dir, "temp_video.mp4").exists());
    assertFalse(new File(dir, "temp_video_aes.mp4").exists());
    assertFalse(new File(dir, "out.mp4").exists());
    // Each encoder thread named SXMediaWriter must end within 5 seconds of the failed recording.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("SXMediaWriter")) {
        thread.join(5000);
        assertFalse("the encoders did not end", thread.isAlive());
      }
    }
    player.stop();
  }
}
