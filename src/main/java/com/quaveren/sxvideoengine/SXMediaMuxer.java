/*
 * Combines the output of at most one video encoder and one audio encoder into one file. Below
 * Lollipop it uses the platform MediaMuxer, and from Lollipop on it uses FFMuxer. Encoders
 * register with addEncoder, add their tracks with addTrack, and then call start. Only when every
 * registered encoder has called start does the muxer mark itself started and flush the video
 * encoder's queued buffers. In FFMuxer mode the video codec config buffer is written as extra data
 * and then releases the audio encoder's queued buffers, so audio samples follow the video headers.
 * stop counts the starts back down, and awaitEncode blocks on this object's monitor until the
 * encoders report done.
 */
package com.quaveren.sxvideoengine;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Media Muxer
 */
public class SXMediaMuxer {

    private static final boolean DEBUG = true;

    private static final String TAG = "SXMediaMuxer";

    private static final String DIR_NAME = "DemonVideo";
    private static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

    private String mOutputPath;
    private MediaMuxer mMediaMuxer;    // API >= 18
    private FFMuxer mFFMuxer;
    /**
     * Number of registered encoders, 0 to 2; start compares mStartedCount against it, so every
     * encoder must be added before any encoder calls start.
     */
    private int mEncoderCount;
    private int mStartedCount;

    private boolean mIsStarted;
    private SXMediaEncoder mVideoEncoder, mAudioEncoder;

    /**
     * Indices handed out by FFMuxer; in FFMuxer mode writeSample treats a sample as video only
     * when its index equals mVideoTrack and treats every other index as audio.
     */
    private int mAudioTrack;
    private int mVideoTrack;


    /*
     * NAL types
     */
    public static final int NAL_SLICE           = 1;
    public static final int NAL_SLICE_IDR       = 5;
    public static final int NAL_SPS             = 7;

    private DataOutputStream mOutput;

    /**
     * Last SPS buffer seen by onEncodedAvcFrame; it is written again in front of each IDR frame.
     */
    private byte[] sps_pps_buf;


    /**
     * Constructor
     * @param outputPath
     * @throws IOException
     */
    SXMediaMuxer(String outputPath) throws IOException {
        mOutputPath = outputPath;
            final File outFile = new File(mOutputPath);
            // A file already at the path is removed so the output starts empty; the result of
            // delete is ignored.
            if (outFile.exists())
                outFile.delete();
        // Only one backend is created, chosen by useMediaMuxer; every later branch on
        // useMediaMuxer relies on that same choice.
        if (useMediaMuxer())
            mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        else
            mFFMuxer = new FFMuxer(outputPath);

        mEncoderCount = 0;
        mStartedCount = 0;
        mIsStarted = false;

    }

    public String getOutputFilePath() {
        return mOutputPath;
    }

    /**
     * Prepares the video encoder first, then the audio encoder; either may be absent.
     */
    public void prepare() throws IOException {
        if (mVideoEncoder != null)
            mVideoEncoder.prepare();
        if (mAudioEncoder != null)
            mAudioEncoder.prepare();
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * assign encoder to this calss. this is called from encoder.
     * @param encoder instance of MediaVideoEncoder or MediaAudioEncoder
     */
    /*package*/
    void addEncoder(final SXMediaEncoder encoder) {
        if (encoder instanceof SXMediaVideoEncoder) {
            if (mVideoEncoder != null)
                throw new IllegalArgumentException("Video encoder already added.");
            mVideoEncoder = encoder;
        } else if (encoder instanceof SXMediaAudioEncoder) {
            if (mAudioEncoder != null)
                throw new IllegalArgumentException("Audio encoder already added.");
            mAudioEncoder = encoder;
        } else
            throw new IllegalArgumentException("unsupported encoder");
        // Recounted from both slots rather than incremented, so the value is right whichever
        // encoder registers first.
        mEncoderCount = (mVideoEncoder != null ? 1 : 0) + (mAudioEncoder != null ? 1 : 0);
    }

    /**
     * request start recording from encoder
     * @return true when muxer is ready to write
     */
    synchronized boolean start() {
        if (DEBUG) Log.e(TAG, "start:");
        // Each call counts one encoder. With two encoders, the first call leaves the count at 1
        // and returns false; the second reaches 2, starts the muxer and returns true.
        mStartedCount++;
        if ((mEncoderCount > 0) && (mStartedCount == mEncoderCount)) {
            if (useMediaMuxer()) {
                mMediaMuxer.start();
                }
            mIsStarted = true;
            if (DEBUG) Log.e(TAG, "MediaMuxer started:");
            // Queued video buffers exist only on Lollipop and later; flushing them here lets the
            // video config buffer reach writeSample, which then releases the queued audio buffers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mVideoEncoder != null) {
                    mVideoEncoder.muxPendingBuffers();
                }
            }
        }
        return mIsStarted;
    }

    /**
     * request stop recording from encoder when encoder received EOS
    */
    void stop() {
        if (DEBUG) Log.e(TAG, "stop:mStartedCount=" + mStartedCount);
        // With two encoders, the first stop leaves the count at 1 and does nothing; the second
        // reaches 0 and stops and releases the backend.
        mStartedCount--;
        if ((mEncoderCount > 0) && (mStartedCount <= 0)) {
            if (useMediaMuxer()) {
                mMediaMuxer.stop();
                mMediaMuxer.release();
            } else {
                mFFMuxer.release();
            }
            mIsStarted = false;
            if (DEBUG) Log.e(TAG, "MediaMuxer stopped:");
            if (mOutput != null) {
                try {
                    mOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * assign encoder to muxer
     * @param format
     * @return minus value indicate error
     */
    /*package*/
    int addTrack(final MediaFormat format) {
        int trackIndex = -1;
        // Tracks must all be added before start, since MediaMuxer takes no tracks once started.
        if (mIsStarted)
            throw new IllegalStateException("muxer already started");
        if (useMediaMuxer()) {
            trackIndex = mMediaMuxer.addTrack(format);
        } else {
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Only the mime "video/avc" is treated as video, with its width and height passed on;
            // every other mime is added as an audio stream.
            if (mime.compareTo("video/avc")==0) {
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                trackIndex = mFFMuxer.addVideoStream(width, height);
                mVideoTrack = trackIndex;
            } else {
                trackIndex = mFFMuxer.addAudioStream();
                mAudioTrack = trackIndex;
            }

        }
        if (DEBUG) Log.e(TAG, "addTrack:trackNum=" + mEncoderCount + ",trackIndex=" + trackIndex + ",format=" + format);
        return trackIndex;
    }

    /**
     * write encoded data to muxer
     * @param trackIndex
     * @param byteBuf
     * @param bufferInfo
     */
    /*package*/
    void writeSample(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        writeSample(trackIndex,byteBuf,bufferInfo,-1);
    }
    void writeSample(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo, long dts) {
        if (useMediaMuxer()) {
            // Samples arriving before any encoder has called start are dropped in the MediaMuxer
            // path.
            if (mStartedCount > 0)
                mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        } else {
            // In FFMuxer mode, config buffers are stored as stream extra data rather than as
            // frames; the return below keeps them out of writeEncodedData.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)!=0) {
                if (trackIndex == mVideoTrack) {
                    mFFMuxer.writeExtraData(true, byteBuf, bufferInfo.size);
                    // muxer is ready for video data when received sps/pps
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Audio buffers were held back until the video SPS/PPS was written, so
                        // audio reaches the file only after the video headers.
                        if (mAudioEncoder != null) {
                            mAudioEncoder.muxPendingBuffers();
                        }
                    }
                } else {
                    mFFMuxer.writeExtraData(false, byteBuf, bufferInfo.size);
                }
                return;
            }
            boolean isVideo = trackIndex == mVideoTrack;
            boolean isKey = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

            // dts is -1 when the three-argument overload was used.
            mFFMuxer.writeEncodedData(byteBuf, bufferInfo.size, isVideo, isKey, bufferInfo.presentationTimeUs,dts);
        }
    }

    private void onEncodedAvcFrame(ByteBuffer bb, MediaCodec.BufferInfo vBufferInfo) {

        int type;
        // Byte 2 equal to 1 means a 3-byte start code (00 00 01), so the NAL header is at index 3;
        // otherwise a 4-byte start code puts it at index 4. The low 5 bits give the type, for
        // example header 0x67 gives 7 (SPS), 0x65 gives 5 (IDR) and 0x41 gives 1.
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

    /**
     * Each byte becomes two lowercase hex digits. For example, byte -1 masks to 255 and gives
     * "ff", and byte 10 gives "a", which is padded to "0a".
     */
    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        String tmp = null;
        for (byte b : bytes) {
            // 将每个字节与0xFF进行与运算，然后转化为10进制，然后借助于Integer再转化为16进制
            tmp = Integer.toHexString(0xFF & b);
            if (tmp.length() == 1) {// 每个字节8为，转为16进制标志，2个16进制位
                tmp = "0" + tmp;
            }
            sb.append(tmp);
        }
        return sb.toString();
    }

    void awaitEncode() {
        // Below Lollipop there is no wait, because that path has no encoder done flags to wait on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        synchronized (this){
            // Encoders call notifyAll on this object when they finish, so the loop re-checks both
            // encoders after each wakeup. An interrupt is only logged, and the wait continues.
            while ((mVideoEncoder != null && !mVideoEncoder.encoderDone())
            || (mAudioEncoder != null && !mAudioEncoder.encoderDone()))
            {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "awaitEncode: exit");
        }
    }

    /**
     * The threshold here has to match the LOLLIPOP checks that decide when pending buffers are
     * flushed.
     */
    boolean useMediaMuxer(){
        // Returns true below Lollipop, so old devices get MediaMuxer and newer ones get FFMuxer.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

}
