package com.quaveren.sxvideoengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaWriterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A record of the stand-in muxer's file: kind ('S', 'E' or 'P') and stream, then its fields. */
  static class Record {
    char kind;
    int stream;
    boolean video, key;
    int width, height;
    long pts;
    byte[] data;

    @Override public String toString() {
      return kind + "" + stream + (key ? "k" : "") + "@" + pts;
    }
  }

  static List<Record> read(File file) throws IOException {
    List<Record> records = new ArrayList<>();
    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
      while (true) {
        Record r = new Record();
        try {
          r.kind = (char) in.readByte();
        } catch (EOFException end) {
          return records;
        }
        r.stream = in.readByte();
        if (r.kind == 'S') {
          r.video = in.readBoolean();
          r.width = in.readInt();
          r.height = in.readInt();
        } else {
          if (r.kind == 'P') {
            r.key = in.readBoolean();
            r.pts = in.readLong();
            in.readLong();
          }
          r.data = new byte[in.readInt()];
          in.readFully(r.data);
        }
        records.add(r);
      }
    }
  }

  /** Kinds and streams in file order, e.g. "S0 S1 E0 E1 P0 P1". */
  static String layout(List<Record> records) {
    StringBuilder sb = new StringBuilder();
    for (Record r : records) {
      sb.append(r.kind).append(r.stream).append(' ');
    }
    return sb.toString().trim();
  }

  @Before public void device() {
    ShadowDeviceMediaCodec.registerEncoders();
  }

  @Test public void writerMuxesBothStreamsInOrder() throws Exception {
    final File out = new File(tmp.getRoot(), "w.mp4");
    final SXMediaWriter writer = new SXMediaWriter();
    HandlerThread engine = new HandlerThread("engine");
    engine.start();
    final CountDownLatch fed = new CountDownLatch(1);
    new Handler(engine.getLooper()).post(new Runnable() {
      @Override public void run() {
        writer.setOutputPath(out.getPath());
        writer.addVideoInput(10, 320, 240);
        writer.addAudioInput(128000, 44100, 1024);
        writer.prepare();
        for (int i = 0; i < 25; i++) {
          ShadowDeviceMediaCodec.renderFrame(writer.getInputSurface(), i * 100_000L);
          writer.addVideoFrame();
          writer.addAudioFrame(new byte[2048], false);
        }
        writer.stopVideo();
        writer.stopAudio();
        fed.countDown();
      }
    });
    PlayerTest.await(fed);
    SXMediaVideoEncoder video = ReflectionHelpers.getField(writer, "mVideoEncoder");
    SXMediaAudioEncoder audio = ReflectionHelpers.getField(writer, "mAudioEncoder");
    ReflectionHelpers.callInstanceMethod(writer, "awaitEncode");
    assertTrue(video.encoderDone());
    assertTrue(audio.encoderDone());
    assertNull(ReflectionHelpers.getField(writer, "mVideoEncoder"));
    engine.quit();

    List<Record> records = read(out);
    assertTrue(layout(records), layout(records).startsWith("S0 S1 E0 E1 P"));
    assertEquals(0x67, records.get(2).data[4]);
    long lastPts = -1;
    int videoPackets = 0, audioPackets = 0, keys = 0;
    for (Record r : records.subList(4, records.size())) {
      if (r.stream == 0) {
        assertTrue(r.pts > lastPts);
        lastPts = r.pts;
        videoPackets++;
        keys += r.key ? 1 : 0;
      } else {
        audioPackets++;
      }
    }
    assertEquals(25, videoPackets);
    assertEquals(25, audioPackets);
    assertEquals(2, keys);
  }

  /** Audio that is ready first still waits for the video's codec config to reach the muxer. */
  @Test public void audioWaitsForTheVideoCodecConfig() throws Exception {
    File out = new File(tmp.getRoot(), "m.mp4");
    SXMediaMuxer muxer = new SXMediaMuxer(out.getPath());
    final SXMediaVideoEncoder video = new SXMediaVideoEncoder(muxer, null, 320, 240, 10);
    final SXMediaAudioEncoder audio = new SXMediaAudioEncoder(muxer, null);
    HandlerThread audioThread = new HandlerThread("audio");
    audioThread.start();
    final CountDownLatch prepared = new CountDownLatch(1);
    new Handler(audioThread.getLooper()).post(new Runnable() {
      @Override public void run() {
        try {
          audio.prepare();
        } catch (IOException e) {
          throw new AssertionError(e);
        }
        prepared.countDown();
      }
    });
    PlayerTest.await(prepared);
    audio.writeNewAudioFrame(new byte[2048], false);
    audio.writeNewAudioFrame(null, true);
    List<?> held = ReflectionHelpers.getField(audio, "mPendingAudioEncoderOutputBufferInfos");
    for (long end = System.nanoTime() + 5_000_000_000L; held.size() < 2; Thread.sleep(5)) {
      assertTrue(System.nanoTime() < end);
    }
    assertEquals("S0", layout(read(out)));

    video.prepare();   // callbacks on this (main) looper
    ShadowDeviceMediaCodec.renderFrame(video.getSurface(), 0);
    video.signalEndOfInputStream();
    for (long end = System.nanoTime() + 5_000_000_000L; !video.encoderDone() || !audio.encoderDone(); Thread.sleep(5)) {
      assertTrue(System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
    video.release();
    audio.release();
    audioThread.quit();
    assertEquals("S0 S1 E1 E0 P0 P1", layout(read(out)));
  }
}
