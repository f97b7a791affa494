/*
 * Tests SXMediaWriter, SXMediaMuxer and the video and audio encoders against the device codec
 * shadow, then parses the muxer's output file into records to check layout and timing. Each record
 * holds a kind byte and a stream byte. An 'S' record then holds a video flag and a size, while 'E'
 * and 'P' records hold a length-prefixed payload, with 'P' also carrying a key flag, pts and dts.
 * The tests check the order in which headers, configs and packets are written, that audio output
 * waits for the video config, and that a codec error ends the encoders so that waits return.
 */
package com.quaveren.sxvideoengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaFormat;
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
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MediaWriterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A record of the stand-in muxer's file: kind ('S', 'E' or 'P') and stream, then its fields. */
  static class Record {
    char kind;
    int stream;
    boolean video, key;
    int width, height;
    long pts, dts;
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
          // End of file is accepted only at a record boundary; an EOF inside a record propagates
          // to the caller.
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
          // Only packets carry a key flag, pts and dts; codec config records go straight to the
          // payload.
          if (r.kind == 'P') {
            r.key = in.readBoolean();
            r.pts = in.readLong();
            r.dts = in.readLong();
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
    // trim drops the trailing space that the loop leaves.
    return sb.toString().trim();
  }

  @Before public void device() {
    ShadowDeviceMediaCodec.registerEncoders();
  }

  @Test public void writerMuxesBothStreamsInOrder() throws Exception {
    final File out = new File(tmp.getRoot(), "w.mp4");
    final SXMediaWriter writer = new SXMediaWriter();
    // All writer calls run on a separate HandlerThread, and the test thread only waits.
    HandlerThread engine = new HandlerThread("engine");
    engine.start();
    final CountDownLatch fed = new CountDownLatch(1);
    new Handler(engine.getLooper()).post(new Runnable() {
      @Override public void run() {
        writer.setOutputPath(out.getPath());
        writer.addVideoInput(10, 320, 240);
        // The first two arguments become bit rate 96000 and sample rate 48000, as the format
        // asserts below confirm.
        writer.addAudioInput(96000, 48000, 2048);
        writer.prepare();
        for (int i = 0; i < 25; i++) {
          // Frame i is stamped i*100000, so frames are evenly spaced.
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
    // awaitEncode is private, so it is called through reflection; afterwards both encoders report
    // done and the writer's video encoder field is null.
    ReflectionHelpers.callInstanceMethod(writer, "awaitEncode");
    assertTrue(video.encoderDone());
    assertTrue(audio.encoderDone());
    assertNull(ReflectionHelpers.getField(writer, "mVideoEncoder"));
    engine.quit();
    assertEquals(48000, audio.mMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
    assertEquals(96000, audio.mMediaFormat.getInteger(MediaFormat.KEY_BIT_RATE));

    List<Record> records = read(out);
    assertTrue(layout(records), layout(records).startsWith("S0 S1 E0 E1 P"));
    assertEquals(0x67, records.get(2).data[4]);
    long lastPts = -1;
    int videoPackets = 0, keys = 0;
    List<Long> audioPts = new ArrayList<>();
    for (Record r : records.subList(4, records.size())) {
      if (r.stream == 0) {
        // Video pts must strictly increase.
        assertTrue(r.pts > lastPts);
        // A reference slice (three-byte start code here) is decoded just after the previous frame.
        assertEquals(r.key ? r.pts : lastPts + 100, r.dts);
        lastPts = r.pts;
        videoPackets++;
        keys += r.key ? 1 : 0;
      } else {
        audioPts.add(r.pts);
      }
    }
    assertEquals(25, videoPackets);
    assertEquals(25, audioPts.size());
    // Audio pts advance by one frame's duration, so the second packet is at 2048*1000000/48000,
    // which integer division makes 42666.
    assertEquals(2048 * 1_000_000L / 48000, (long) audioPts.get(1));
    // Two of the 25 video packets are key frames.
    assertEquals(2, keys);
  }

  /** Audio that is ready first still waits for the video's codec config to reach the muxer. */
  @Test public void audioWaitsForTheVideoCodecConfig() throws Exception {
    File out = new File(tmp.getRoot(), "m.mp4");
    SXMediaMuxer muxer = new SXMediaMuxer(out.getPath());
    // Both encoders write through the same muxer.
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
    // Audio produces a frame and its end of stream before any video config exists; the loop waits
    // until two outputs are held, and the file still shows a single stream header.
    audio.writeNewAudioFrame(new byte[2048], false);
    audio.writeNewAudioFrame(null, true);
    List<?> held = ReflectionHelpers.getField(audio, "mPendingAudioEncoderOutputBufferInfos");
    for (long end = System.nanoTime() + 5_000_000_000L; held.size() < 2; Thread.sleep(5)) {
      assertTrue(System.nanoTime() < end);
    }
    assertEquals("S0", layout(read(out)));

    video.prepare();   // callbacks on this (main) looper
    ShadowDeviceMediaCodec.renderFrame(video.getSurface(), 0);
    Thread waiter = new Thread(new Runnable() {
      @Override public void run() {
        video.awaitEncode();
      }
    });
    waiter.start();
    // Waits until the waiter is blocked in awaitEncode or has ended, so that the end-of-stream
    // signal arrives while it waits.
    while (waiter.getState() != Thread.State.WAITING && waiter.isAlive()) {
      Thread.sleep(1);
    }
    video.signalEndOfInputStream();
    // Idling the main looper delivers the video codec's callbacks; once the video config is
    // written, the held audio outputs can follow.
    for (long end = System.nanoTime() + 5_000_000_000L; !video.encoderDone() || !audio.encoderDone(); Thread.sleep(5)) {
      assertTrue(System.nanoTime() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
    waiter.join(5000);
    assertFalse("the video encoder's awaitEncode missed the end of stream", waiter.isAlive());
    video.release();
    audio.release();
    audioThread.quit();
    // In the end the file holds both headers, both configs and one packet per stream.
    assertEquals("S0 S1 E1 E0 P0 P1", layout(read(out)));
  }

  /** A codec error ends the encode, so the wait for the encoders returns. */
  @Test public void aCodecErrorEndsTheWaitForTheEncoders() throws Exception {
    SXMediaMuxer muxer = new SXMediaMuxer(new File(tmp.getRoot(), "e.mp4").getPath());
    SXMediaVideoEncoder video = new SXMediaVideoEncoder(muxer, null, 320, 240, 10);
    SXMediaAudioEncoder audio = new SXMediaAudioEncoder(muxer, null);
    muxer.prepare();
    // CodecException's constructor is not public, so reflection builds one with code 0 and the
    // message "lost".
    MediaCodec.CodecException error = ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "lost"));
    for (SXMediaEncoder encoder : new SXMediaEncoder[] {video, audio}) {
      // As the device's codec reports it: an error event (EVENT_CALLBACK, CB_ERROR).
      ReflectionHelpers.callInstanceMethod(encoder.mMediaCodec, "postEventFromNative", ClassParameter.from(int.class, 1),
          ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, error));
    }
    // Idling delivers the error events; each encoder then reports done, and muxer.awaitEncode
    // returns instead of blocking.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(video.encoderDone());
    assertTrue(audio.encoderDone());
    muxer.awaitEncode();
  }
}
