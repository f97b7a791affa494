/*
 * Exercises SXCamera against Robolectric's camera shadow, with one back and one front camera
 * registered before each test. It covers opening, preview size and fps, focus and metering areas,
 * the torch, switching sides and stopping. It also checks CameraUtils' size and fps choices, that
 * camera templates feed camera frames into the engine's render context, and that camera template
 * files add their features to the template's feature type. SXCamera's private mCamera, mPlayer and
 * mProvider are read through reflection.
 */
package com.quaveren.sxvideoengine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each camera id equals its facing constant, which lets the test compare getLastOpenedCameraId
   * with the facing.
   */
  @Before public void cameras() {
    for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = facing;
      ShadowCamera.addCameraInfo(facing, info);
    }
  }

  /**
   * Every camera here runs at k15 with video only; only size and position vary.
   */
  private SXCamera camera(SXCamera.SXCameraSize size, SXCamera.SXCameraPosition position) {
    return new SXCamera(RuntimeEnvironment.getApplication(), size, SXCamera.SXCameraFrameRate.k15, position,
        SXCamera.SXCameraSourceType.kVideoOnly);
  }

  /**
   * This is null once the camera has been stopped.
   */
  private static Camera device(SXCamera camera) {
    return ReflectionHelpers.getField(camera, "mCamera");
  }

  @Test public void cameraOpensFocusesTorchesAndSwitchesSides() {
    SXCamera camera = camera(SXCamera.SXCameraSize.k480x640, SXCamera.SXCameraPosition.kBackCamera);
    camera.start();
    assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
    Camera.Parameters parms = device(camera).getParameters();
    // k480x640 gives a 640x480 preview, with width and height swapped, and k15 gives the fixed
    // range 15000..15000.
    assertEquals(640, parms.getPreviewSize().width);
    assertEquals(480, parms.getPreviewSize().height);
    int[] fps = new int[2];
    parms.getPreviewFpsRange(fps);
    assertArrayEquals(new int[] {15000, 15000}, fps);

    // A tap at (0,0) gives a 300-wide area pinned to the -1000 edge of the camera's -1000..1000
    // area space, and both focus and metering use it.
    camera.focusAt(0, 0);
    parms = device(camera).getParameters();
    assertEquals(new Rect(-1000, 700, -700, 1000), parms.getFocusAreas().get(0).rect);
    assertEquals(new Rect(-1000, 700, -700, 1000), parms.getMeteringAreas().get(0).rect);
    camera.enableTorch(true);
    assertTrue(camera.isTorchEnable());
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device(camera).getParameters().getFlashMode());

    // The back device is kept so that the test can check it is released when the side switches.
    Camera back = device(camera);
    camera.setPosition(SXCamera.SXCameraPosition.kFrontCamera);
    assertTrue(shadowOf(back).isReleased());
    assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    // On the front camera the torch stays off: it is cleared by the switch, and enableTorch(true)
    // does not turn it on.
    assertFalse(camera.isTorchEnable());
    camera.enableTorch(true);
    assertFalse(camera.isTorchEnable());
    // Here there are no focus areas, only metering; (240,320) is the centre of the 480x640 frame,
    // so the area is centred at -150..150.
    camera.focusAt(240, 320);
    parms = device(camera).getParameters();
    assertNull(parms.getFocusAreas());
    assertEquals(new Rect(-150, -150, 150, 150), parms.getMeteringAreas().get(0).rect);

    Camera front = device(camera);
    camera.stop();
    assertTrue(shadowOf(front).isReleased());
    // A second stop does not throw and leaves mCamera null.
    camera.stop();
    assertNull(device(camera));

    // setPosition on a stopped camera opens nothing, and the torch stays off; start then opens the
    // chosen back camera.
    camera.setPosition(SXCamera.SXCameraPosition.kBackCamera);
    assertNull(device(camera));
    camera.enableTorch(true);
    assertFalse(camera.isTorchEnable());
    camera.start();
    assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
  }

  @Test public void cameraUtilsChooseSizeAndFps() {
    // 1280x720 is not supported here, so the preferred video size is used: first the shadow's
    // default, which is 640 wide, then 320x240 once it is set. 640x480 is supported, so it is set
    // as asked.
    Camera.Parameters parms = Camera.open(0).getParameters();
    CameraUtils.choosePreviewSize(parms, 1280, 720);
    assertEquals(640, parms.getPreviewSize().width);
    parms.set("preferred-preview-size-for-video", "320x240");
    CameraUtils.choosePreviewSize(parms, 1280, 720);
    assertEquals(320, parms.getPreviewSize().width);
    CameraUtils.choosePreviewSize(parms, 640, 480);
    assertEquals(640, parms.getPreviewSize().width);

    // Each row is the desired rate, then the expected low and high. 15000 finds an exact fixed
    // range; 30000 and 12000 lie inside 10000..30000 at distance 0; 40000 lies 10000 above it and
    // still wins as the closest.
    int[][] cases = {{15000, 15000, 15000}, {30000, 10000, 30000}, {12000, 10000, 30000}, {40000, 10000, 30000}};
    for (int[] c : cases) {
      CameraUtils.chooseFixedPreviewFps(parms, c[0]);
      int[] range = new int[2];
      parms.getPreviewFpsRange(range);
      assertArrayEquals("for " + c[0], new int[] {c[1], c[2]}, range);
    }
  }

  @Test public void cameraTemplatesPlayCameraFramesThroughTheEngine() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    SXPlayerSurfaceView view = new SXPlayerSurfaceView(activity);
    activity.setContentView(view);
    // Runs once with a plain camera template and once with one from createCameraTemplate at
    // 360x640, whose width reaches the engine config instead of the camera's 720.
    for (boolean withTemplate : new boolean[] {false, true}) {
      SXCamera camera = camera(SXCamera.SXCameraSize.k720x1280, SXCamera.SXCameraPosition.kBackCamera);
      SXTemplate template = withTemplate ? SXTemplate.createCameraTemplate(360, 640, 20, camera) : new SXTemplate(camera);
      SXTemplatePlayer player = view.setTemplate(template);
      // setTemplate wires both the player and the template's render context into the camera.
      assertSame(player, ReflectionHelpers.getField(camera, "mPlayer"));
      long context = template.getRenderContext();
      assertEquals(context, (long) (Long) ReflectionHelpers.getField(camera, "mProvider"));
      assertEquals(withTemplate ? 360 : 720, ShadowSXVideo.get(SXVideo.getConfig(context), ShadowSXVideo.Config.class).width);

      camera.start();
      // Runs whatever start queued on the main looper before preview is checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(shadowOf(device(camera)).isPreviewing());
      // One frame is handed in by hand, and the engine side picks it up on another thread, so the
      // loop polls for up to five seconds until the context counts a texture update.
      camera.onFrameAvailable(null);
      ShadowSXVideo.Context ctx = ShadowSXVideo.get(context, ShadowSXVideo.Context.class);
      for (long end = System.nanoTime() + 5_000_000_000L; ctx.texImageUpdates == 0; Thread.sleep(5)) {
        assertTrue(System.nanoTime() < end);
      }
      // The provider's transform arrives as a 4x4 matrix of 16 floats.
      assertEquals(16, ctx.providerMatrix.length);
      player.stop();
      camera.stop();
    }
  }

  @Test public void cameraTemplateFilesCountInTheFeatures() throws Exception {
    SXCameraTemplate missing = new SXCameraTemplate(tmp.getRoot() + "/none");
    assertFalse(missing.isValid());
    SXCameraTemplate beauty = new SXCameraTemplate(SXTemplateTest.template(tmp.newFolder(), "{\"features\": 2}"));
    assertTrue(beauty.isValid());

    SXCamera camera = camera(SXCamera.SXCameraSize.k480x640, SXCamera.SXCameraPosition.kFrontCamera);
    SXTemplate template = SXTemplate.createCameraTemplate(480, 640, 15, camera);
    template.commit();
    ShadowSXVideo.Context ctx = ShadowSXVideo.get(template.getRenderContext(), ShadowSXVideo.Context.class);
    // The camera template's config handle reaches the context, and its feature 2 is ORed with the
    // filter's 8; clearing it zeroes the handle and leaves 8.
    template.setCameraTemplate(beauty);
    assertEquals(beauty.config(), ctx.cameraTemplate);
    template.setFilter(new SXFilter("{\"features\": 8}"));
    assertEquals(2 | 8, template.getFeatureType());
    template.setCameraTemplate(null);
    assertEquals(0, ctx.cameraTemplate);
    assertEquals(8, template.getFeatureType());

    // After release the camera template reports itself invalid.
    beauty.release();
    assertFalse(beauty.isValid());
  }
}
