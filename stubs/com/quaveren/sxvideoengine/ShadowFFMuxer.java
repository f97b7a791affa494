package com.quaveren.sxvideoengine;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the native engine's muxer (FFMuxer). No real MP4 is written: the output file holds,
 * in the order they come, plain records of
 * <ul>
 * <li>a stream: 'S', index, isVideo, width, height (ints; 0 for audio);</li>
 * <li>extra data: 'E', stream index, size (int), bytes;</li>
 * <li>a packet: 'P', stream index, key frame, pts, dts (longs, us), size (int), bytes.</li>
 * </ul>
 * The stream index is one byte, the flags are booleans.
 */
@Implements(className = "com.quaveren.sxvideoengine.FFMuxer")
public class ShadowFFMuxer {

  static class Output {
    final DataOutputStream out;
    int streams, videoStream = -1, audioStream = -1;

    Output(DataOutputStream out) {
      this.out = out;
    }
  }

  private static Output output(long muxer) {
    Output output = ShadowSXVideo.get(muxer, Output.class);
    if (output == null) {
      throw new IllegalStateException("muxer " + muxer + " is not open");
    }
    return output;
  }

  private static byte[] bytes(ByteBuffer buffer, int size) {
    byte[] bytes = new byte[size];
    buffer.duplicate().get(bytes);
    return bytes;
  }

  @Implementation
  protected long nInitMuxer(String path) {
    try {
      return ShadowSXVideo.put(new Output(new DataOutputStream(new FileOutputStream(path))));
    } catch (IOException e) {
      ShadowSXVideo.log(Log.ERROR, "cannot open " + path + ": " + e);
      return 0;
    }
  }

  private static int addStream(long muxer, boolean isVideo, int width, int height) {
    Output output = output(muxer);
    synchronized (output) {
      int index = output.streams++;
      try {
        output.out.writeByte('S');
        output.out.writeByte(index);
        output.out.writeBoolean(isVideo);
        output.out.writeInt(width);
        output.out.writeInt(height);
      } catch (IOException e) {
        ShadowSXVideo.log(Log.ERROR, "write failed: " + e);
      }
      return index;
    }
  }

  @Implementation
  protected int nAddVideoStream(long muxer, int width, int height) {
    return output(muxer).videoStream = addStream(muxer, true, width, height);
  }

  @Implementation
  protected int nAddAudioStream(long muxer) {
    return output(muxer).audioStream = addStream(muxer, false, 0, 0);
  }

  @Implementation
  protected void nWriteExtraData(long muxer, boolean isVideo, ByteBuffer buffer, int size) {
    Output output = output(muxer);
    synchronized (output) {
      try {
        output.out.writeByte('E');
        output.out.writeByte(isVideo ? output.videoStream : output.audioStream);
        output.out.writeInt(size);
        output.out.write(bytes(buffer, size));
      } catch (IOException e) {
        ShadowSXVideo.log(Log.ERROR, "write failed: " + e);
      }
    }
  }

  @Implementation
  protected void nWriteEncodedData(long muxer, ByteBuffer buffer, int size, boolean isVideo, boolean key, long pts, long dts) {
    Output output = output(muxer);
    synchronized (output) {
      try {
        output.out.writeByte('P');
        output.out.writeByte(isVideo ? output.videoStream : output.audioStream);
        output.out.writeBoolean(key);
        output.out.writeLong(pts);
        output.out.writeLong(dts);
        output.out.writeInt(size);
        output.out.write(bytes(buffer, size));
      } catch (IOException e) {
        ShadowSXVideo.log(Log.ERROR, "write failed: " + e);
      }
    }
  }

  @Implementation
  protected void nRelease(long muxer) {
    Output output = ShadowSXVideo.get(muxer, Output.class);
    if (output == null) {
      return;
    }
    ShadowSXVideo.remove(muxer);
    synchronized (output) {
      try {
        output.out.close();
      } catch (IOException e) {
        ShadowSXVideo.log(Log.ERROR, "close failed: " + e);
      }
    }
  }
}
