package com.quaveren.sxvideoengine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native engine's audio tracks: a track per handle holding what was set. Deleting
 * a track that is not there throws, where the engine would free it twice.
 */
@Implements(AudioTrack.class)
public class ShadowSXAudioTrack {

  static class Track {
    String filePath;
    float inPoint, duration, startTime, endTime, volume;
    boolean loop;
  }

  private static void set(long handle, String field, Object value) {
    Track track = ShadowSXVideo.get(handle, Track.class);
    if (track != null) {
      ReflectionHelpers.setField(track, field, value);
    }
  }

  @Implementation
  protected static long nCreateAudioTrack(String filePath) {
    Track track = new Track();
    track.filePath = filePath;
    return ShadowSXVideo.put(track);
  }

  @Implementation
  protected static void nDeleteAudioTrack(long track) {
    if (ShadowSXVideo.get(track, Track.class) == null) {
      throw new IllegalStateException("audio track " + track + " is not there");
    }
    ShadowSXVideo.remove(track);
  }

  @Implementation
  protected static void nSetAudioTrackFilePath(long track, String filePath) {
    set(track, "filePath", filePath);
  }

  @Implementation
  protected static void nSetAudioTrackInPoint(long track, float inPoint) {
    set(track, "inPoint", inPoint);
  }

  @Implementation
  protected static void nSetAudioTrackDuration(long track, float duration) {
    set(track, "duration", duration);
  }

  @Implementation
  protected static void nSetAudioTrackStartTime(long track, float startTime) {
    set(track, "startTime", startTime);
  }

  @Implementation
  protected static void nSetAudioTrackEndTime(long track, float endTime) {
    set(track, "endTime", endTime);
  }

  @Implementation
  protected static void nSetAudioTrackLoop(long track, boolean loop) {
    set(track, "loop", loop);
  }

  @Implementation
  protected static void nSetAudioTrackVolume(long track, float volume) {
    set(track, "volume", volume);
  }
}
