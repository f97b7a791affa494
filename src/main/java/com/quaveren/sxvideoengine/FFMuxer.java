/*
 * Forwards muxing calls to a native muxer whose handle is created from the output path given to
 * the constructor. Each method passes that handle and its arguments straight through. Stream setup
 * returns the native int result, and the write methods take a buffer, a byte count and a stream
 * flag. Encoded packets also carry a key flag and pts/dts timestamps.
 */
package com.quaveren.sxvideoengine;

import java.nio.ByteBuffer;

class FFMuxer {
  private long mNativeMuxer;

  FFMuxer(String outputPath) {
    mNativeMuxer = nInitMuxer(outputPath);
  }

  int addVideoStream(int width, int height) {
    return nAddVideoStream(mNativeMuxer, width, height);
  }

  int addAudioStream() {
    return nAddAudioStream(mNativeMuxer);
  }

  void writeExtraData(boolean isVideo, ByteBuffer buffer, int size) {
    nWriteExtraData(mNativeMuxer, isVideo, buffer, size);
  }

  void writeEncodedData(ByteBuffer buffer, int size, boolean isVideo, boolean key, long pts,
      long dts) {
    nWriteEncodedData(mNativeMuxer, buffer, size, isVideo, key, pts, dts);
  }

  void release() {
    nRelease(mNativeMuxer);
  }

  private native long nInitMuxer(String outputPath);

  private native int nAddVideoStream(long muxer, int width, int height);

  private native int nAddAudioStream(long muxer);

  private native void nWriteExtraData(long muxer, boolean isVideo, ByteBuffer buffer, int size);

  private native void nWriteEncodedData(long muxer, ByteBuffer buffer, int size, boolean isVideo,
      boolean key, long pts, long dts);

  private native void nRelease(long muxer);
}
