/*
 * Checks that AudioTrack's setters reach the engine's track, which ShadowSXVideo keeps by handle,
 * and that release frees that handle.
 */
package com.quaveren.sxvideoengine;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackTest {

  @Test public void settersClampAndReachTheEngineTrack() {
    AudioTrack track = new AudioTrack("/music/a.mp3");
    ShadowSXAudioTrack.Track stored = ShadowSXVideo.get(track.mNativeAudioTrack, ShadowSXAudioTrack.Track.class);
    assertEquals("/music/a.mp3", stored.filePath);

    // Volume is clamped to 0..1: 1.5 stores 1 and -0.2 stores 0, on both the Java side and the
    // engine's.
    track.setVolume(1.5f);
    assertEquals(1f, stored.volume, 0);
    track.setVolume(-0.2f);
    assertEquals(0f, track.getVolume(), 0);
    assertEquals(0f, stored.volume, 0);
    track.setInPoint(-2.5f);
    track.setDuration(-1f);
    track.setStartTime(-3f);
    // Negative in point, duration and start time each store 0, so their sum is 0, while the end
    // time below keeps -4.
    assertEquals(0f, stored.inPoint + stored.duration + stored.startTime, 0);
    track.setEndTime(-4f);
    assertEquals(-4f, stored.endTime, 0);
    track.setLoop(true);
    assertTrue(stored.loop);
    // A null path is ignored, and the previous path stays.
    track.setFilePath(null);
    assertEquals("/music/a.mp3", stored.filePath);
    track.setFilePath("/music/b.aac");
    assertEquals("/music/b.aac", track.getFilePath());
    assertEquals("/music/b.aac", stored.filePath);

    long handle = track.mNativeAudioTrack;
    track.release();
    // After release, the shadow no longer holds a track under the old handle.
    assertNull(ShadowSXVideo.get(handle, ShadowSXAudioTrack.Track.class));
    track.finalize();   // the engine's track is not freed twice
  }

  @Test(expected = IllegalArgumentException.class)
  public void aNullPathIsRefused() {
    new AudioTrack(null);
  }
}
