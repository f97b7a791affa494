/*
 * Drives an Android camera whose preview frames feed a native texture provider for a template
 * player. Native code reports a provider handle and a texture id, and the texture id is posted to
 * a handler on the thread that built this object. That handler wraps the texture in a
 * SurfaceTexture, and preview starts once both that texture and an open camera exist, whichever
 * comes last. Each new frame is handed to the player's handler, which latches the image and sends
 * the transform matrix to the provider. setPlayer must be called before frames arrive.
 */
package com.quaveren.sxvideoengine;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SXCamera implements SurfaceTexture.OnFrameAvailableListener {

  private static final String TAG = "SXCamera";

  /**
   * Sizes are given as portrait width by height, and start passes the height as the desired
   * preview width, so k720x1280 asks the camera for 1280x720.
   */
  public enum SXCameraSize {
    k480x640(480, 640), k720x1280(720, 1280), k1080x1920(1080, 1920);
    final int width;
    final int height;

    SXCameraSize(int width, int height) {
      this.width = width;
      this.height = height;
    }
  }

  public enum SXCameraFrameRate {
    k15(15), k20(20), k25(25), k30(30);

    final int frameRate;

    SXCameraFrameRate(int frameRate) {
      this.frameRate = frameRate;
    }
  }

  public enum SXCameraPosition {
    kFrontCamera, kBackCamera
  }

  public enum SXCameraSourceType {
    kVideoOnly, kAudioAndVideo
  }

  private Context mContext;
  private Camera mCamera;
  private SurfaceTexture mSurfaceTexture;
  /**
   * The SurfaceTexture's 4x4 transform in column-major order, reused for every frame.
   */
  private final float[] mSTMatrix = new float[16];
  /**
   * Native provider handle, zero until native code calls onProviderCreated. While it is zero,
   * frames are latched but the matrix and provider update are skipped.
   */
  private long mProvider;
  private boolean hasInitMatrix;
  /**
   * The preview size read back from the parameters object that openCamera applied.
   */
  private int mCameraPreviewWidth, mCameraPreviewHeight;

  private SXCameraSize mSize;
  private SXCameraFrameRate mFrameRate;
  private SXCameraPosition mPosition;
  private SXCameraSourceType mSourceType;
  private boolean mIsTorchEnable;
  private SXTemplatePlayer mPlayer;

  public void setPlayer(SXTemplatePlayer player) {
    mPlayer = player;
  }

  public SXCamera(Context context, SXCameraSize size, SXCameraFrameRate frameRate,
      SXCameraPosition position, SXCameraSourceType sourceType) {
    // Keeps the application context so a long-lived camera does not hold an Activity; it is only
    // used to look up the window manager.
    mContext = context.getApplicationContext();
    mSize = size;
    mFrameRate = frameRate;
    mPosition = position;
    mSourceType = sourceType;
    // The no-argument Handler binds to the constructing thread's Looper, so this object must be
    // built on a thread that has one, and texture setup later runs there.
    mMainHandler = new MainHandler(this);
  }

  private final MainHandler mMainHandler;

  /**
   * Holds the camera weakly so queued messages do not keep an unused SXCamera alive; messages that
   * arrive after it is collected are dropped.
   */
  private static class MainHandler extends Handler {
    private static final int MSG_CREATE_TEXTURE = 0;
    private static final int MSG_START_PREVIEW = 1;
    private static final int MSG_SET_FRAME_LISTENER = 2;

    private WeakReference<SXCamera> mWeakCameraRef;

    public MainHandler(SXCamera sxCamera) {
      mWeakCameraRef = new WeakReference<>(sxCamera);
    }

    @Override public void handleMessage(Message msg) {
      SXCamera sxCamera = mWeakCameraRef.get();
      if (sxCamera == null) {
        return;
      }
      switch (msg.what) {
        case MSG_CREATE_TEXTURE:
          sxCamera.setTexture(msg.arg1);
          break;
      }
    }

    void sendStartPreview() {
      obtainMessage(MSG_START_PREVIEW).sendToTarget();
    }

    void sendSetFrameListener() {
      obtainMessage(MSG_SET_FRAME_LISTENER).sendToTarget();
    }

    void sendCreateTexture(int texture) {
      obtainMessage(MSG_CREATE_TEXTURE, texture, 0).sendToTarget();
    }
  }

  public void start() {
    // openCamera throws a RuntimeException if the camera is already open, so stop must run before
    // start is called again.
    openCamera(mSize.height, mSize.width, mFrameRate.frameRate,
        mPosition == SXCameraPosition.kFrontCamera
    );
    // Preview starts here only if the texture already exists; otherwise setTexture starts it when
    // the texture arrives.
    if (mSurfaceTexture != null) {
      startPreview(mSurfaceTexture);
    }
  }

  public void stop() {
    releaseCamera();
  }

  public SXCameraPosition getPosition() {
    return mPosition;
  }

  public void setPosition(SXCameraPosition position) {
    if (mPosition == position) {
      return;
    }
    mPosition = position;
    // A stopped camera only takes the new side; start opens it.
    boolean wasOpen = mCamera != null;
    releaseCamera();
    // Resetting the flag lets the next frames send the transform matrix again for the newly opened
    // camera.
    hasInitMatrix = false;
    mIsTorchEnable = false;
    if (!wasOpen) {
      return;
    }
    openCamera(mSize.height, mSize.width, mFrameRate.frameRate,
        mPosition == SXCameraPosition.kFrontCamera
    );
    startPreview(mSurfaceTexture);
  }

  public int getWidth() {
    return mSize.width;
  }

  public int getHeight() {
    return mSize.height;
  }

  public int getFrameRate() {
    return mFrameRate.frameRate;
  }

  public void focusAt(int x, int y) {
    if (mCamera == null) {
      return;
    }
    mCamera.cancelAutoFocus();
    // Maps view coordinates into the camera's -1000..1000 area with the axes swapped. For example,
    // x=360, y=640 on k720x1280 gives (0, 0).
    PointF p = toCameraArea(x, y);
    // Focus and metering use the same 300-unit square, which for the point (0,0) is
    // (-150,-150)-(150,150).
    Rect focusRect = calculateTapArea(p.x, p.y, 1.f);
    Rect meteringRect = calculateTapArea(p.x, p.y, 1.f);
    Camera.Parameters parameters = mCamera.getParameters();
    // Focus areas are set only on the back camera; the front camera gets metering areas only.
    if (mPosition == SXCameraPosition.kBackCamera) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      ArrayList<Camera.Area> focusAreas = new ArrayList<>();
      focusAreas.add(new Camera.Area(focusRect, 1000));
      parameters.setFocusAreas(focusAreas);
    }
    ArrayList<Camera.Area> meteringAreas = new ArrayList<>();
    meteringAreas.add(new Camera.Area(meteringRect, 1000));
    parameters.setMeteringAreas(meteringAreas);
    mCamera.setParameters(parameters);
    mCamera.autoFocus(new Camera.AutoFocusCallback() {
      @Override public void onAutoFocus(boolean success, Camera camera) {
        Log.d(TAG, "onAutoFocus: " + success);
      }
    });
  }

  private void clearCameraFocus() {
    if (mCamera == null) {
      return;
    }
    mCamera.cancelAutoFocus();
    Camera.Parameters params = mCamera.getParameters();
    params.setFocusAreas(null);
    params.setMeteringAreas(null);
    mCamera.setParameters(params);
  }

  /**
   * Rotates a portrait point into the camera's landscape area. The result's x comes from y divided
   * by the height and runs from -1000 to 1000; the result's y comes from x divided by the width
   * and runs from 1000 down to -1000. Both use the configured size, not the actual preview size.
   */
  private PointF toCameraArea(int x, int y) {
    return new PointF(((float) y) / getHeight() * 2000 - 1000,
        1000 - ((float) x) / getWidth() * 2000);
  }

  /**
   * Convert touch focus to metering area
   */
  private Rect calculateTapArea(float x, float y, final float coefficient) {
    int focusAreaSize = 300;
    int areaSize = Float.valueOf(focusAreaSize * coefficient).intValue();
    // Keeps the whole square inside -1000..1000. A centre at 1000 would start the square at 850,
    // but the clamp moves it to 700, giving 700..1000.
    int left = clamp((int) x - areaSize / 2, -1000, 1000 - areaSize);
    int top = clamp((int) y - areaSize / 2, -1000, 1000 - areaSize);
    RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
    return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
        Math.round(rectF.bottom)
    );
  }

  private int clamp(int x, int min, int max) {
    if (x > max) {
      return max;
    }
    if (x < min) {
      return min;
    }
    return x;
  }

  public void enableTorch(boolean enable) {
    if (enable == mIsTorchEnable) {
      return;
    }
    // The torch is only switched on the back camera while it is open. Other requests leave the
    // flag unchanged.
    if (mPosition != SXCameraPosition.kBackCamera || mCamera == null) {
      return;
    }
    mIsTorchEnable = enable;
    Camera.Parameters parameters = mCamera.getParameters();
    parameters.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    mCamera.setParameters(parameters);
  }

  public boolean isTorchEnable() {
    return mIsTorchEnable;
  }

  // called from native code
  @Keep private void onProviderCreated(long providerId) {
    // Stored for the frame callback, which reads it on the player's thread.
    mProvider = providerId;
  }

  // called from native code
  @Keep private void onTextureCreated(int texId) {
    // Hands the texture id to the main handler, so the SurfaceTexture is created on that handler's
    // thread.
    mMainHandler.sendCreateTexture(texId);
  }

  private void setTexture(int texId) {
    // If start already opened the camera, preview begins here instead of in start.
    mSurfaceTexture = new SurfaceTexture(texId);
    if (mCamera != null) {
      startPreview(mSurfaceTexture);
    }
    mSurfaceTexture.setOnFrameAvailableListener(this);
  }

  @Override public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    // The work is posted to the front of the player's handler queue because updateTexImage must
    // run on the thread where the texture's GL context is current.
    mPlayer.getHandler().postAtFrontOfQueue(new Runnable() {
      @Override public void run() {
        mSurfaceTexture.updateTexImage();
        // The matrix and the provider are updated only once a provider exists and only while
        // hasInitMatrix is false.
        if (mProvider != 0 && !hasInitMatrix) {
          mSurfaceTexture.getTransformMatrix(mSTMatrix);
          SXVideo.setProviderMatrix(mProvider, mSTMatrix);
          SXVideo.updateTexImage(mProvider);
        }
      }
    });
  }

  private void openCamera(int desiredWidth, int desiredHeight, int desiredFps, boolean isFront) {
    // A second open is refused. releaseCamera clears the field so that start or setPosition can
    // open the camera again.
    if (mCamera != null) {
      throw new RuntimeException("camera already initialized");
    }

    Camera.CameraInfo info = new Camera.CameraInfo();

    // Try to find a camera facing the requested direction.
    int numCameras = Camera.getNumberOfCameras();
    Log.d(TAG, "openCamera: numCameras: " + numCameras);
    // Opens the first camera whose facing matches the request.
    for (int i = 0; i < numCameras; i++) {
      Camera.getCameraInfo(i, info);
      if (isFront && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        mCamera = Camera.open(i);
        break;
      }
      if (!isFront && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        mCamera = Camera.open(i);
        break;
      }
    }
    // Camera.open() returns null when the device has no back camera, which is why the result is
    // checked again below.
    if (mCamera == null) {
      Log.d(TAG, "No camera found; opening default");
      mCamera = Camera.open(); // opens first back-facing camera
    }
    if (mCamera == null) {
      throw new RuntimeException("Unable to open camera");
    }

    Camera.Parameters parms = mCamera.getParameters();
    int maxNumMeteringAreas = parms.getMaxNumMeteringAreas();
    int maxNumFocusAreas = parms.getMaxNumFocusAreas();
    Log.d(TAG, "maxNumMeteringAreas: " + maxNumMeteringAreas
        + ", maxNumFocusAreas: "
        + maxNumFocusAreas
    );

    CameraUtils.choosePreviewSize(parms, desiredWidth, desiredHeight);
    // Converts to the camera API's thousandths-of-fps units, so 30 becomes 30000.
    CameraUtils.chooseFixedPreviewFps(parms, desiredFps * 1000);

    // Give the camera a hint that we're recording video.  This can have a big
    // impact on frame rate.
    parms.setRecordingHint(true);
    // The size and fps below are read from the same parameters object that was just applied.
    mCamera.setParameters(parms);

    Camera.Size cameraPreviewSize = parms.getPreviewSize();
    int[] previewFpsRange = new int[2];
    parms.getPreviewFpsRange(previewFpsRange);
    String previewFacts = cameraPreviewSize.width + "x" + cameraPreviewSize.height;
    // A fixed range logs one rate, otherwise both ends are logged; each value is converted from
    // thousandths.
    if (previewFpsRange[0] == previewFpsRange[1]) {
      previewFacts += " @" + (previewFpsRange[0] / 1000.0) + "fps";
    } else {
      previewFacts +=
          " @[" + (previewFpsRange[0] / 1000.0) + " - " + (previewFpsRange[1] / 1000.0) + "] fps";
    }
    Log.i(TAG, "Camera config: " + previewFacts);
    mCameraPreviewWidth = cameraPreviewSize.width;
    mCameraPreviewHeight = cameraPreviewSize.height;
  }

  private void releaseCamera() {
    // Preview stops before release. Clearing the field lets openCamera run again and makes focus
    // and torch calls return early.
    if (mCamera != null) {
      mCamera.stopPreview();
      mCamera.release();
      mCamera = null;
    }
  }

  private void startPreview(SurfaceTexture texture) {
    try {
      // An IOException is only printed, and the code goes on to set orientation and start preview.
      mCamera.setPreviewTexture(texture);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    // Display orientation follows the screen rotation: 90 degrees for ROTATION_0, 180 for
    // ROTATION_270, and unchanged for other rotations.
    final Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display.getRotation() == Surface.ROTATION_0) {
      mCamera.setDisplayOrientation(90);
      Log.d(TAG, "setDisplayOrientation: " + 90);
    } else if (display.getRotation() == Surface.ROTATION_270) {
      mCamera.setDisplayOrientation(180);
      Log.d(TAG, "setDisplayOrientation: " + 270);
    }
    mCamera.startPreview();
  }
}
