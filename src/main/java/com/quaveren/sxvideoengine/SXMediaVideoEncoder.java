/*
 * Encodes H.264 from an input Surface and hands its output to the shared SXMediaMuxer. prepare
 * builds the MediaFormat from size, frame rate, bitrate and optional profile, configures the codec
 * and creates the Surface. In callback mode, output arrives in onOutputBufferAvailable. Buffers
 * that arrive before the muxer starts are queued together with their indices, and
 * muxPendingBuffers flushes them in order once the muxer calls it after every encoder has started.
 * Each data buffer gets a decode time stamp before it is written. End of stream or a codec error
 * marks the encoder done and wakes threads waiting on the muxer's monitor.
 */
package com.quaveren.sxvideoengine;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Surface;

import timber.log.Timber;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class SXMediaVideoEncoder extends SXMediaEncoder {

    private static final boolean DEBUG = true;
    private static final String TAG = "MediaVideoEncoder";

    /** VideoEncoder configuration */
    private static final String MIME_TYPE = "video/avc";

    /**
     * Used by calcBitRate only when no explicit bitrate was set.
     */
    private float mBitsPerPixel = 0.25f;
    private int mFrameRate = 15;
    private final int mWidth;
    private final int mHeight;
    /**
     * Counts data frames written; getPTSUs derives presentation time from it.
     */
    private int frameIndex;
    private Surface mSurface;
    /**
     * Set while holding the muxer's monitor, so awaitEncode on either class sees it after
     * notifyAll.
     */
    private boolean mVideoEncoderDone;
    /**
     * Zero means the bitrate is derived from bits per pixel.
     */
    private int mBitrate;
    private int mIFrameInterval = 2;
    /**
     * Guards the two pending queues and the flush, so a callback cannot write a buffer ahead of
     * older queued ones.
     */
    private final Object mMuxLock = new Object();
    /**
     * Once true, callbacks skip mMuxLock, because nothing is queued any more.
     */
    private boolean mMuxPendingBuffersFinished = false;
    public enum Profile{
        BASELINE,MAIN,HIGH
    }
    /**
     * Null keeps the codec's default profile.
     */
    private Profile mProfile = null;

    public SXMediaVideoEncoder(final SXMediaMuxer muxer, final DVMediaEncoderListener listener, final int width, final int height, final int frameRate) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
        frameIndex = 0;
        mFrameRate = frameRate;
    }

    public Surface getSurface() {
        return mSurface;
    }

    @Override
    void prepare() throws IOException {
        Timber.i("prepare: ");
        // Per-prepare state is reset, so a second prepare starts with no track and no end of
        // stream.
        mTrackIndex = -1;
        mIsEOS = false;
        mMuxerStarted = false;

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // Surface input means frames are drawn onto the Surface rather than copied into input
        // buffers.
        mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);
        mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);

        MediaCodecInfo.CodecCapabilities caps = mMediaCodec.getCodecInfo().getCapabilitiesForType(MIME_TYPE);
        // A profile is applied only on Marshmallow or later, always with level 4, and only when
        // the codec lists that profile at level 4 or higher; otherwise the codec picks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (mProfile != null){
                int profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                int level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
                if (mProfile == Profile.MAIN) profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
                else if (mProfile == Profile.HIGH) profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                if (supportsProfileLevel(caps.profileLevels, profile, level)){
                    mMediaFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
                    mMediaFormat.setInteger(MediaFormat.KEY_LEVEL, level);
                }
            }
        }
        // Example: the default 0.25 bits per pixel at 15 fps and 1280x720 gives 0.25*15*921600 =
        // 3456000 bps.
        int bitrate = mBitrate == 0 ? calcBitRate() : mBitrate;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            try {
                // The codec's supported range is applied, so an out-of-range value is raised or
                // lowered to the nearest limit; if the query throws, the unclamped value is kept.
                bitrate = caps.getVideoCapabilities().getBitrateRange().clamp(bitrate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

        // The callback must be set before configure for the codec to run asynchronously.
        if (newApi()) {
            setEncoderCallback();
        }
        Timber.i( "video codec format: " + mMediaFormat);
        mMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // get Surface for encoder input
        // this method only can call between #configure and #start
        mSurface = mMediaCodec.createInputSurface();    // API >= 18
        mMediaCodec.start();
        Timber.i("prepare finishing");
        // Listener exceptions are caught so that mIsPrepared is still set.
        if (mListener != null) {
            try {
                mListener.onPrepared(this);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        mIsPrepared = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setEncoderCallback() {
        mMediaCodec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {

            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                // A partial frame is only logged and is then muxed like any other buffer.
                if ((info.flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0){
                    Timber.e("BUFFER_FLAG_PARTIAL_FRAME");
                }
                // The lock is needed only while a flush may still be running on another thread.
                if (mMuxPendingBuffersFinished) {
                    muxVideo(index, info);
                } else {
                    synchronized (mMuxLock) {
                        muxVideo(index,  info);
                    }
                }
            }
            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                e.printStackTrace();
                // No end of stream follows an error, so the encode ends here for those who wait.
                synchronized (mWeakMuxer.get()){
                    mVideoEncoderDone = true;
                    mWeakMuxer.get().notifyAll();
                }
            }
            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                // A second format change after the muxer has started ends with an exception.
                if (mMuxerStarted)
                    throw new RuntimeException("format changed twice");
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mMediaCodec.getOutputFormat();
                SXMediaMuxer muxer = mWeakMuxer.get();
                // addTrack followed by start counts this encoder in the muxer. mMuxerStarted stays
                // false here, so buffers keep queueing until the muxer calls muxPendingBuffers.
                mTrackIndex = muxer.addTrack(newFormat);
                muxer.start();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean supportsProfileLevel(MediaCodecInfo.CodecProfileLevel[] codecProfileLevels, int profile, Integer level) {
        // Returns true when any entry has the same profile and a level at or above the requested
        // one, or any level when level is null. Example: asking for level 4 matches an entry at
        // level 5.
        for(MediaCodecInfo.CodecProfileLevel pl: codecProfileLevels){
            if (pl.profile == profile){
                if (level == null) return true;
                if (pl.level >= level) return true;
            }
        }
        return false;
    }

    /**
     * Parallel queues filled in pairs by muxVideo, so the nth index belongs to the nth BufferInfo.
     */
    private LinkedList<Integer> mPendingVideoEncoderOutputBufferIndices = new LinkedList<>();
    private LinkedList<MediaCodec.BufferInfo> mPendingVideoEncoderOutputBufferInfos = new LinkedList<>();

    public static final int NAL_SLICE           = 1;
    public static final int NAL_SLICE_IDR       = 5;
    public static final int NAL_SPS             = 7;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void muxPendingBuffers(){
        synchronized (mMuxLock) {
            // Set before draining, so each muxVideo call below writes its buffer instead of
            // queueing it again.
            mMuxerStarted = true;
            MediaCodec.BufferInfo info;
            while ((info = mPendingVideoEncoderOutputBufferInfos.poll()) != null) {
                // The index queue always has an entry whenever the info queue did, since both are
                // added together.
                int index = mPendingVideoEncoderOutputBufferIndices.poll();
                muxVideo(index,  info);
            }
            mMuxPendingBuffersFinished = true;
        }
    }

    @Override
    public boolean encoderDone(){
        return mVideoEncoderDone;
    }

    /**
     * Presentation time of the previous data buffer, used to derive the next reference slice's
     * decode time.
     */
    private long mLastDecodeTime;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void muxVideo(int outputBufferIndex, MediaCodec.BufferInfo bufferInfo) {
        // Buffers after end of stream are not written.
        if (mIsEOS){
            Timber.e("muxVideo after EOS");
            return;
        }
        // The codec keeps an output buffer until it is released, so the queued index still points
        // at valid data when the queue is flushed.
        if (!mMuxerStarted) {
            Timber.w("muxVideo: mMuxerStarted = false");
            mPendingVideoEncoderOutputBufferIndices.add(outputBufferIndex);
            mPendingVideoEncoderOutputBufferInfos.add(bufferInfo);
            return;
        }
        final ByteBuffer outputBuffer = mMediaCodec.getOutputBuffer(outputBufferIndex);
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            if (DEBUG)
                Log.d(TAG, "video encoder: codec config buffer");
            // The config buffer goes to the muxer, which in FFMuxer mode stores it as extra data
            // and releases queued audio.
            mWeakMuxer.get().writeSample(mTrackIndex, outputBuffer, bufferInfo);
            mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            return;
        }
        // Buffers with no data skip writing and frame counting but are still released below.
        if (bufferInfo.size != 0) {
            // adjust the ByteBuffer values to match BufferInfo (not needed?)
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

            // Example: with a 4-byte start code and header 0x41, the type is 1 and 0x41 & 0x60 is
            // nonzero, so a previous PTS of 66666 gives dts 66766. Any other buffer keeps dts
            // equal to its own PTS.
            long dts = bufferInfo.presentationTimeUs;
            int offset = 4;
            if(outputBuffer.get(2) == 1){
                offset = 3;
            }
            int type = outputBuffer.get(offset) & 0x1F;
            if (type == NAL_SLICE) {
                // reference slice: decode time follows the previous frame
                if ((outputBuffer.get(offset) & 0x60) != 0) {
                    dts = mLastDecodeTime + 100;
                }
            }
            // Updated for every data buffer, whatever the NAL type, so the next reference slice
            // uses this frame's time.
            mLastDecodeTime = bufferInfo.presentationTimeUs;
            mWeakMuxer.get().writeSample(mTrackIndex, outputBuffer, bufferInfo,dts);
            newFrameEncoded();
        }
        mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
        // On end of stream the done flag is set under the muxer's monitor, and notifyAll wakes
        // both awaitEncode loops.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            mIsEOS = true;
            if (DEBUG)
                Timber.i("video encoder: EOS");
            synchronized (mWeakMuxer.get()){
                mVideoEncoderDone = true;
                mWeakMuxer.get().notifyAll();
            }
        }
    }

    private DataOutputStream mOutput;

    private byte[] sps_pps_buf;
    /**
     * Uses the same start-code and NAL-type parsing as the muxer's copy: an SPS is stored, a type
     * 1 slice is written as is, and an IDR is written after the stored SPS.
     */
    private void onEncodedAvcFrame(ByteBuffer bb, MediaCodec.BufferInfo vBufferInfo) {

        int type;
        if(bb.get(2) == 0x01){
            type = bb.get(3) & 0x1F;
        }else{
            type = bb.get(4) & 0x1F;
        }

        if(type == NAL_SPS){
            sps_pps_buf = new byte[vBufferInfo.size];
            bb.get(sps_pps_buf);
        }else if(type==NAL_SLICE){
            final byte[] bytes = new byte[vBufferInfo.size];
            bb.get(bytes);
            try {
                mOutput.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else if(type == NAL_SLICE_IDR){
            // type == 5, IDR
            final byte[] bytes = new byte[vBufferInfo.size];
            bb.get(bytes);
            try {
                mOutput.write(sps_pps_buf);
                mOutput.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void drain() {
        // In callback mode the codec pushes output to onOutputBufferAvailable, so there is nothing
        // to poll.
        if (!newApi())
            super.drain();
    }

    @Override
    protected void release() {
        Log.e(TAG, "release:");
        // The input Surface is released before the codec that created it is released in
        // super.release.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        super.release();
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    private int calcBitRate() {
        // Example: 0.25 * 30 fps * 1920 * 1080 = 15552000 bps, logged as about 14.83 Mbps after
        // dividing by 1024 twice.
        final int bitrate = (int)(mBitsPerPixel * mFrameRate * mWidth * mHeight);
        Log.e(TAG, String.format("bitrate=%5.2f[Mbps]", bitrate / 1024f / 1024f));
        return bitrate;
    }

    private static int[] recognizedFormats = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
        };

    @SuppressWarnings({"deprecated", "deprecation"})
    private static boolean isRecognizedViewFormat(int colorFormat) {
        Log.e(TAG, "isRecognizedViewoFormat:colorFormat=" + colorFormat);
        // A linear search over recognizedFormats, which lists only the surface color format.
        final int n = recognizedFormats != null ? recognizedFormats.length : 0;
        for (int i = 0; i < n; i++) {
            if (recognizedFormats[i] == colorFormat) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void signalEndOfInputStream() {
        Timber.i("sending EOS to encoder");
        // signalEndOfInputStream is only avairable for video encoding with surface
        // and equivalent sending a empty buffer with BUFFER_FLAG_END_OF_STREAM flag.
        mMediaCodec.signalEndOfInputStream();
    }

    @Override
    protected long getPTSUs() {
        // Example: frameIndex 30 at 15 fps gives 2000000 microseconds. The long constant keeps the
        // product from overflowing int.
        return frameIndex * 1000000L / mFrameRate;
    }

    public void setUseRealTime(boolean mUseRealTime) {
        this.mUseRealTime = mUseRealTime;
    }

    private boolean mUseRealTime;

    private long mStartTime;

    /**
     * The first call records the start time in nanoseconds and returns 0; later calls return the
     * elapsed microseconds, rounded to nearest, for example 1234567 ns gives 1235.
     */
    private long getRealTimeUs() {
        if (mStartTime == 0)
            mStartTime = SystemClock.elapsedRealtimeNanos();
        else {
            return (SystemClock.elapsedRealtimeNanos() - mStartTime + 500L)/1000L;
        }
        return 0L;
    }

    @Override
    protected void newFrameEncoded() {
        frameIndex++;
    }

    public void setFrameRate(int mFrameRate) {
        // These three setters are ignored once prepare has run, because the format is already
        // configured.
        if (!mIsPrepared)
            this.mFrameRate = mFrameRate;
    }

    public void setBitsPerPixel(float mBitsPerPixel) {
        if (!mIsPrepared)
            this.mBitsPerPixel = mBitsPerPixel;
    }

    public void setIFrameInterval(int mIFrameInterval) {
        if (!mIsPrepared)
            this.mIFrameInterval = mIFrameInterval;
    }

    /**
     * Bitrate and profile are read only in prepare, so they have an effect only when set before
     * it.
     */
    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public void setProfile(Profile profile) {
        mProfile = profile;
    }

    public void awaitEncode() {
        // Outside callback mode this returns at once.
        if (!newApi()) return;
        // End of stream notifies the muxer, so the wait is on the muxer's monitor.
        final SXMediaMuxer muxer = mWeakMuxer.get();
        try {
            synchronized (muxer){
                // Loops because notifyAll on the muxer may come from the audio encoder. An
                // interrupt ends the wait, since the catch is outside the loop.
                while (!mVideoEncoderDone){
                    muxer.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
