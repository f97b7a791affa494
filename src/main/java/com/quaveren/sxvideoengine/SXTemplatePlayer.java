/*
 * Plays a template preview on its own handler thread, with optional looping background music, and
 * can record the output to a file. A fixed-rate Timer posts step messages every 1000/frameRate ms,
 * and PlayerHandler turns these and the init, seek, record and release messages into calls on the
 * native player. The native player reports progress and completion through a PlayStateListener
 * that updates mCurrentFrame, mFinished and mPause. A MediaPlayer plays the audio and is kept in
 * step by start, pause and seek. Stopping a recording hands the file work to a separate thread,
 * which posts the result back to the main thread.
 */
package com.quaveren.sxvideoengine;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import timber.log.Timber;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SXTemplatePlayer {
    private static final String TAG = "SXTemplatePlayer";
    /**
     * Message codes for PlayerHandler. After stop, MSG_RELEASE is still handled, while the other
     * codes are dropped.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_STEP = 1;
    private static final int MSG_SEEK = 2;
    private static final int MSG_RELEASE = 3;
    private static final int MSG_START_RECORD = 4;
    private static final int MSG_STOP_RECORD = 5;
    private SXTemplate mTemplate;
    private int mDuration;
    private int mMusicDuration;
    private int mDurationMs;
    private long mRenderContext;
    private Timer mTimer;
    /**
     * Starts as true, so timer ticks do not advance frames until start() is called.
     */
    private boolean mPause = true;
    private boolean mFinished;
    private boolean mInitSucceed;
    private boolean mStopped;
    private boolean mIsRecording;
    /**
     * Milliseconds between timer ticks, using integer division: 30 fps gives 1000/30 = 33.
     */
    private int mInterval;
    private final long mNativePlayer;
    private Handler mHandler;
    private int mFrameRate;
    private int mCurrentFrame;

    private SurfaceHolder mSurfaceHolder;
    private PlayStateListener mListener;
    private MediaPlayer mMediaPlayer;
    private OnRecordFinishListener mOnRecordFinishListener;
    private long mRecordStartTime;

    private String mOutputPath;
    private String mTempFile;
    private String mTempFileAES;

    /**
     * Delivers record results on the main looper by unpacking the Bundle that sendResult builds.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mOnRecordFinishListener != null) {
                Bundle bundle=msg.getData();
                mOnRecordFinishListener.onRecordResult(bundle.getBoolean("success"),bundle.getInt("errCode"),bundle.getString("errMsg"));
            }
            return false;
        }
    });

    public interface PlayStateListener {
        void onProgressChanged(int frame);
        void onFinish();
    }

    public interface OnRecordFinishListener {
        /**
         * 录制结果回调
         *
         */
        void onRecordResult(boolean success, int errCode, String errMsg);
    }

    /**
     * The handler thread is started before setTemplate because the timer it schedules fires with
     * zero delay and posts to mHandler at once. setTemplate also fills mRenderContext, which
     * nInitPlayer needs.
     */
    SXTemplatePlayer(final SXTemplate template, String audio) {
        startThread();
        setTemplate(template);
        mNativePlayer = SXVideo.nInitPlayer(mRenderContext, template.shouldDeleteConfig());
        SXVideo.nSetPlayListener(mNativePlayer, new PlayStateListener() {
            @Override
            public void onProgressChanged(final int frame) {
                // Stored even when no listener is set, because replaceAudio reads it to decide
                // whether to rewind.
                mCurrentFrame = frame;
                if (mListener != null) {
                    if (mStopped) {
                        return;
                    }
                    mListener.onProgressChanged(frame);
                }
            }

            @Override
            public void onFinish() {
                // Marking the player both finished and paused stops step messages from advancing,
                // and makes the next start() rewind to frame 0.
                mFinished = true;
                mPause = true;
                try {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    }
                } catch (IllegalStateException e) {
                    Timber.w(e, "onFinish");
                    e.printStackTrace();
                }
                if (mListener != null) {
                    mListener.onFinish();
                }
            }
        });
    }

    private void startThread() {
        HandlerThread thread = new HandlerThread("SXPlayer", Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        mHandler = new PlayerHandler(thread.getLooper());
    }

    void setTemplate(SXTemplate template) {
        mTemplate = template;
        mRenderContext = mTemplate.getRenderContext();
        mDuration = mTemplate.realDuration();
        mFrameRate = mTemplate.frameRate();
        mDurationMs = frameToMs(mDuration);
        // Example: 90 frames at 30 fps gives mDurationMs = 3000.
        mInterval = 1000 / mFrameRate;
        mTimer = new Timer();
        // Each tick only posts MSG_STEP. Whether a frame is actually rendered is decided on the
        // handler thread from mPause.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_STEP);
            }
        }, 0, mInterval);
        String audio = mTemplate.getDefaultAudio();
        if (!TextUtils.isEmpty(audio)) {
            replaceAudio(audio);
        }
    }

    private int frameToMs(int frame) {
        // Float division keeps the fraction: frame 45 at 30 fps gives 1.5 × 1000 = 1500 ms.
        return (int) (frame / (float)mFrameRate * 1000);
    }

    /**
     * A finished player rewinds to 0 and plays, and a paused player resumes. Calling it while
     * already playing does nothing.
     */
    public void start() {
        if (mFinished) {
            mFinished = false;
            mPause = false;
            seek(0);
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        } else if (mPause) {
            mPause = false;
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        }
    }

    public void seek(int frame) {
        mFinished = false;
        // Pending steps and older seeks are dropped so that a stale step cannot run before this
        // seek and only the newest seek survives. The seek is then put at the front of the queue.
        mHandler.removeMessages(MSG_STEP);
        mHandler.removeMessages(MSG_SEEK);
        Message msg = mHandler.obtainMessage(MSG_SEEK, frame);
        mHandler.sendMessageAtFrontOfQueue(msg);
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(calculateMusicProgress(frame));
        }
    }

    /**
     * Looping music shorter than the video wraps around. With 2000 ms of music, frame 75 at 30 fps
     * gives 2500 ms, and 2500 % 2000 = 500.
     */
    private int calculateMusicProgress(int frame) {
        if (mMusicDuration >= mDurationMs) {
            return frameToMs(frame);
        }
        return frameToMs(frame) % mMusicDuration;
    }

    public void pause() {
        mPause = true;
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
    }

    /**
     * A second call returns early. Clearing the listener stops further progress callbacks.
     * MSG_RELEASE is still processed after mStopped is set, so it frees the native player and ends
     * the handler thread.
     */
    public void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        mListener = null;
        mTimer.cancel();
        mHandler.sendEmptyMessage(MSG_RELEASE);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * One MediaPlayer is reused, and reset() returns it to the idle state so a new source can be
     * set. prepare() runs synchronously on the calling thread.
     */
    public void replaceAudio(String path) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setLooping(true);
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMusicDuration = mMediaPlayer.getDuration();
            // When playback has moved past frame 1, both video and audio go back to frame 1. Audio
            // resumes only if the video is currently playing.
            if (mCurrentFrame > 1) {
                seek(1);
                if (!mFinished && !mPause) {
                    mMediaPlayer.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure the player is released and the field is null, so every later audio
            // call is skipped.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    void setPlayCallback(PlayStateListener listener) {
        mListener = listener;
    }

    public int getDuration() {
        return mDuration;
    }

    void setDisplay(SurfaceHolder surfaceHolder) {
        mSurfaceHolder = surfaceHolder;
        mHandler.sendEmptyMessage(MSG_INIT);
    }

    public boolean isPlaying() {
        return !mPause && !mFinished;
    }

    /**
     * Repeated calls while recording are ignored. The temp files sit in the output's directory:
     * "/x/out/a.mp4" gives "/x/out/temp_video.mp4". The path must contain '/', otherwise
     * substring(0, -1) throws.
     */
    public void startRecord(String filePath, boolean isUsedAudio) {
        if (mIsRecording) {
            return;
        }
        mIsRecording = true;
        mOutputPath = filePath;
        mRecordStartTime = System.currentTimeMillis();

        String fileDir = filePath.substring(0, filePath.lastIndexOf('/'));
        mTempFile = fileDir + "/temp_video.mp4";
        mTempFileAES = fileDir + "/temp_video_aes.mp4";

        // arg1 carries the audio flag as 1 or 0, and obj carries the temp file path.
        Message message = mHandler.obtainMessage(MSG_START_RECORD, isUsedAudio ? 1 : 0, 0, mTempFile);
        mHandler.sendMessage(message);
    }

    /**
     * Ignored when not recording. The listener is called later on the main thread through
     * mMainHandler.
     */
    public void stopRecord(OnRecordFinishListener listener) {
        if (!mIsRecording) {
            return;
        }
        mOnRecordFinishListener = listener;
        mHandler.sendEmptyMessage(MSG_STOP_RECORD);
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * Counts from the last startRecord and keeps growing after recording stops.
     */
    public long recordDuration() {
        return System.currentTimeMillis() - mRecordStartTime;
    }

    public Handler getHandler() {
        return mHandler;
    }

    private class PlayerHandler extends Handler {
        public PlayerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Release is checked before mStopped because stop() sets mStopped before it sends
         * MSG_RELEASE.
         */
        public void handleMessage(Message msg) {
            if (msg.what == MSG_RELEASE) {
                SXVideo.nPlayerRelease(mNativePlayer);
                getLooper().quit();
                return;
            }
            if (mStopped) {
                return;
            }
            switch (msg.what) {
                case MSG_INIT: {
                    SXVideo.nPlayerSetSurface(mNativePlayer, mSurfaceHolder.getSurface(), mTemplate.mainCompWidth(),
                            mTemplate.mainCompHeight());
                    SXVideo.nPlayerStep(mNativePlayer);
                    break;
                }
                case MSG_STEP: {
                    if (!mPause) {
                        // Dropping queued ticks means a slow native step does not leave a backlog
                        // that would render a burst of frames.
                        removeMessages(MSG_STEP);
                        SXVideo.nPlayerStep(mNativePlayer);
                    }
                    break;
                }
                case MSG_SEEK: {
                    int frame = (int) msg.obj;
                    SXVideo.nPlayerSeek(mNativePlayer, frame);
                    // When paused, one step is rendered so the frame that was seeked to appears.
                    if (mPause) {
                        SXVideo.nPlayerStep(mNativePlayer);
                    }
                    break;
                }
                case MSG_START_RECORD: {
                    String file = (String) msg.obj;
                    SXVideo.nPlayerRecord(mNativePlayer, file, msg.arg1 != 0);
                    break;
                }
                case MSG_STOP_RECORD: {
                    SXVideo.nPlayerStopRecord(mNativePlayer);
                    // mIsRecording is only cleared when this message runs, so isRecording() stays
                    // true until then.
                    mIsRecording = false;
                    // The file and network work runs off the player thread so that playback is not
                    // blocked.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            onRecordFinish();
                        }
                    }).start();
                    break;
                }
            }
        }
    }

    /**
     * Error codes reported: 3 when the features are invalid (with info.info as the message), 5
     * when the server replies with a nonzero errno or the JSON fails, and 0 otherwise. errorMsg
     * stays empty on all paths except code 3.
     */
    private void onRecordFinish() {
        String errorMsg = "";
        int errCode = 0;
        boolean renderSuccess = true;
        SXTemplate.FeatureInfo info = mTemplate.getFeatureInfo();
        if (!info.valid) {
            //特征无效
            new File(mTempFile).delete();
            sendResult(3, false, info.info);
            return;
        }
        if (info.needReqServer) {
            //上报服务器
            long currentTime=System.currentTimeMillis();
            // The request id is the millisecond time followed by a zero-padded four-digit random
            // number: a random value of 42 appends "0042".
            String reqId=String.format(Locale.US,"%d%04d",currentTime,new SecureRandom().nextInt(10000));
            String featuresJson="{\"random\": "+reqId+", "+ info.info+"}";
            String featuresJsonMD5 = md5Encode(featuresJson);
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMdd",Locale.US);
            // The key is the date as yyyyMMdd followed by the 32 hex characters of the MD5. It is
            // used both as the pack key and as order_sn.
            String filenameMD5 = simpleDateFormat.format(new Date())+ featuresJsonMD5;
            SXVideo.createPack(mTempFile, mTempFileAES, filenameMD5);
            try {
                JSONObject requestJson=new JSONObject();
                requestJson.put("order_sn",filenameMD5);
                requestJson.put("status",1);
                requestJson.put("features",(new JSONObject(info.info)).getJSONArray("features"));
                String responseStr=SXTemplateRender.request("render/charge/cpt/report",requestJson.toString());
                JSONObject responseJson=new JSONObject(responseStr);
                int errno = responseJson.getInt("errno");
                // The final output file is written only when the server returns errno 0.
                if (errno==0) {
                        Log.e(TAG,"onRecordFinish: true");
                        SXVideo.decodePack(mTempFileAES,mOutputPath,filenameMD5);
                }else{
                    errCode=5;
                    renderSuccess=false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errCode=5;
                renderSuccess=false;
            }
        } else {
            //未使用了收费服务
            File tempFile = new File(mTempFile);
            File file = new File(mOutputPath);
            // Any existing output file is removed before the temp file is renamed onto it.
            if (file.exists()) {
                file.delete();
            }
            tempFile.renameTo(file);
        }
        // The temp files are deleted on every path that reaches this point. In the non-server
        // branch the temp file was already renamed, so deleting it has no effect.
        new File(mTempFile).delete();
        new File(mTempFileAES).delete();
        sendResult(errCode, renderSuccess, errorMsg);
    }

    private void sendResult(int errCode, boolean success, String errMsg) {
        // The message targets mMainHandler, so the result listener runs on the main looper.
        Message message = mMainHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", success);
        bundle.putInt("errCode", errCode);
        bundle.putString("errMsg", errMsg);
        message.setData(bundle);
        message.sendToTarget();
    }


    /**
     * 对字符串进行MD5加密
     *
     * @param stringToEncrypt 需要加密的字符串
     * @return 加密后的字符串
     */
    private String md5Encode(String stringToEncrypt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset.
            digest.update(stringToEncrypt.getBytes());
            byte[] bytes = digest.digest();
            char[] chars = encodeHex(bytes);
            String str=new String(chars);
            return str;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns "" if MD5 is unavailable.
        return "";
    }

    /**
     * Uppercase hex digits, indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] DIGITS_UPPER={
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B',
            'C', 'D', 'E', 'F' };

    /**
     * byte转16进制（大写字母，ABCDEF）
     * @param data byte 数组
     * @return 转换后的字符
     */
    private static char[] encodeHex(byte[] data) {
        int dataLen=data.length;
        // Two characters per byte: a 16-byte MD5 becomes 32 characters.
        char[] out=new char[dataLen<<1];
        int i=0;
        int j=0;
        while(i<dataLen) {
            // Masking after the byte is promoted to int drops the sign bits before the shift. For
            // example, byte 0xA7 yields 'A' here and '7' on the next line.
            out[j++] = DIGITS_UPPER[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS_UPPER[0x0F & data[i]];
            i++;
        }
        return out;
    }
}
