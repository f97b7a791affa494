package com.quaveren.sxvideoengine;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for the device's media hardware: one AVC and one AAC encoder. It is Robolectric's
 * MediaCodec shadow, completed where a device encoder does more: getCodecInfo() answers for the
 * codec's own type, a video encoder gives an input Surface, the codec-config buffer comes first,
 * each frame the engine stand-in renders into that surface becomes one encoded output buffer, and
 * signalEndOfInputStream() ends the stream. No pixels are drawn or encoded: a video frame is an
 * Annex-B start code (four bytes at each key frame, three otherwise, as devices write both), a NAL
 * header (IDR at each key frame, else a reference slice) and the frame's number.
 */
@Implements(MediaCodec.class)
public class ShadowDeviceMediaCodec extends ShadowMediaCodec {
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final Map<Surface, ShadowDeviceMediaCodec> sSurfaces = Collections.synchronizedMap(new WeakHashMap<Surface, ShadowDeviceMediaCodec>());

    @RealObject
    private MediaCodec mCodec;
    private String mType;
    private Handler mHandler;
    private int mFrames;
    private long mLastPtsUs;
    private final LinkedList<Output> mPending = new LinkedList<>();
    private final Set<Integer> mOwnBuffers = new HashSet<>();

    private static class Output {
        final byte[] data;
        final long ptsUs;
        final int flags;

        Output(byte[] data, long ptsUs, int flags) {
            this.data = data;
            this.ptsUs = ptsUs;
            this.flags = flags;
        }
    }

    /** Offers the device's encoders; call before the first use of MediaCodecList in a test. */
    public static void registerEncoders() {
        for (String type : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, type);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
            if (type.startsWith("video/")) {
                caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.encoder." + type)
                    .setIsEncoder(true).setCapabilities(caps.build()).build());
            ShadowMediaCodec.addEncoder(type, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, new CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    out.put(in);
                }
            }));
        }
    }

    /** One frame that the engine rendered into an encoder's input surface. */
    static void renderFrame(Surface surface, long presentationTimeUs) {
        ShadowDeviceMediaCodec codec = surface == null ? null : sSurfaces.get(surface);
        if (codec != null) {
            codec.encodeFrame(presentationTimeUs);
        }
    }

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        mType = name;
        mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    @Implementation
    protected MediaCodecInfo getCodecInfo() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.getName().equals(mType) || Arrays.asList(info.getSupportedTypes()).contains(mType)) {
                return info;
            }
        }
        return null;
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        sSurfaces.put(surface, this);
        return surface;
    }

    /** After the format change, the codec-config buffer: SPS and PPS for video, the AAC config for audio. */
    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        MediaFormat format = getInputFormat();
        byte[] config;
        if (mType.startsWith("video/")) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            config = new byte[] {0, 0, 0, 1, 0x67, (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height, 0, 0, 0, 1, 0x68};
        } else {
            // AudioSpecificConfig: object type 2 (AAC LC), sampling frequency index, channel count.
            int rateIndex = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000)
                    .indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            int bits = 2 << 11 | (rateIndex & 0xF) << 7 | format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) << 3;
            config = new byte[] {(byte) (bits >> 8), (byte) bits};
        }
        emit(new Output(config, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
    }

    private void encodeFrame(long ptsUs) {
        MediaFormat format = getInputFormat();
        int keyInterval = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        boolean key = mFrames % keyInterval == 0;
        byte[] frame = key ? new byte[] {0, 0, 0, 1, 0x65, (byte) (mFrames >> 8), (byte) mFrames}
                : new byte[] {0, 0, 1, 0x41, (byte) (mFrames >> 8), (byte) mFrames};
        mFrames++;
        mLastPtsUs = ptsUs;
        emit(new Output(frame, ptsUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        emit(new Output(new byte[0], mLastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM));
    }

    /**
     * The stand-in's own buffers go back to it and are filled again later on the codec's looper, as
     * a device does, so the caller still reads the released buffer's info; the caller's buffers go
     * back to the caller.
     */
    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        synchronized (this) {
            if (mOwnBuffers.remove(index)) {
                freeBuffers().add(index);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        feed();
                    }
                });
                return;
            }
        }
        super.releaseOutputBuffer(index, render);
    }

    private BlockingQueue<Integer> freeBuffers() {
        return ReflectionHelpers.getField(this, "inputBuffersPendingDequeue");
    }

    private synchronized void emit(Output output) {
        mPending.add(output);
        feed();
    }

    /** Queues pending outputs through free input buffers that the caller never sees. */
    private synchronized void feed() {
        List<Integer> queueable = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
        Integer index;
        while (!mPending.isEmpty() && (index = freeBuffers().poll()) != null) {
            Output output = mPending.poll();
            queueable.add(index);
            mOwnBuffers.add(index);
            ((ByteBuffer) mCodec.getInputBuffer(index).clear()).put(output.data);
            mCodec.queueInputBuffer(index, 0, output.data.length, output.ptsUs, output.flags);
        }
    }
}
