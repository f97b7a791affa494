/*
 * Declares the Java bindings to the SXVideoEngine native library, which the class loads once when
 * it initializes, and exposes one shared instance for the non-static natives. Most calls work on
 * long handles: an init or create call returns one, and later size, render, watermark, player and
 * filter calls pass it back, so the call that produces a handle has to run first. Only two methods
 * have Java bodies. prepareVideoFormatter flattens an android Matrix into nine floats before the
 * native formatter setup, and decodeFile loads bitmaps whose color is not premultiplied by alpha
 * where the platform allows it.
 */
package com.quaveren.sxvideoengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.view.Surface;

public class SXVideo {
    static {
        // Runs before anything else in the class, so the library is bound before any native method
        // or the instance below is used; if it cannot be loaded, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("SXVideoEngine");
    }

    /**
     * Static initializers run in text order, so this instance is built after the library load and
     * shared() never returns null. It is the receiver for the non-static natives in this class.
     */
    static private final SXVideo instance = new SXVideo();

    static SXVideo shared() {
        return instance;
    }

    // native for VideoTemplate
    native long nativeInitVideoTemplate(String templateFolder);

    /**
     * These queries take the handle returned by nativeInitVideoTemplate.
     */
    native int nativeMainCompWidth(long nativePtr);

    native int nativeMainCompHeight(long nativePtr);

    native int nativeFrameRate(long nativePtr);

    /**
     * Takes the replaceable paths as an array, while nativeInitRender below receives them as a
     * single String.
     */
    native void nativeSetReplaceableFilePaths(long nativePtr, String[] filePaths, boolean enablePlaceholders);

    // native for SXVideoRender
    native long nativeInitRender(long nativePtr,
                                 Surface surface,
                                 SXVideoRenderUpdater updater,
                                 SXMediaAudioEncoder audioEnc,
                                 String replaceableFilePaths,
                                 float pixelDensity,
                                 int maxWidth,
                                 int maxHeight,
                                 int frameRate,
                                 boolean enableAudio,
                                 String destFilePath,
                                 boolean externalTexture);

    native void nativeStartRender(long nativePtr);

    native void nativeCancelRender(long nativePtr);

    native void nativeDeleteTemplate(long nativePtr);

    native void nativeSetRenderUpdater(SXVideoRenderUpdater updater);

    // native for VideoFormatter
    native long nativeInitVideoFormatter(Surface surface,
                                         SXMediaAudioEncoder audioEnc,
                                         String filePath,
                                         int maxWidth,
                                         int maxHeight,
                                         float[] matrix,
                                         float startTime,
                                         float duration,
                                         SXVideoRenderUpdater updater,
                                         int frameRate);

    native void nativeStartVideoFormatter(long nativePtr);

    native void nativeInitLicense(String privateStr);

    native boolean nativeIsLicenseValid();

    // native for interactive UI
    native String nativeGetAssetJsonForUIKey(long nativePtr, String uiKey);

    native void nativeSetFileForAsset(long nativePtr, String uiKey, String filePath);

    /**
     * Matrix.getValues writes the nine entries in row-major order: scale X, skew X, translate X,
     * skew Y, scale Y, translate Y, then the three perspective values. An identity matrix
     * therefore reaches nativeInitVideoFormatter as {1,0,0, 0,1,0, 0,0,1}. Every other argument is
     * forwarded unchanged, and the native handle is returned as is. A null matrix throws
     * NullPointerException here, before any native call.
     */
    long prepareVideoFormatter(Surface surface,
                               SXMediaAudioEncoder audioEnc,
                               String filePath,
                               int maxWidth,
                               int maxHeight,
                               Matrix matrix,
                               float startTime,
                               float duration,
                               SXVideoRenderUpdater updater,
                               int frameRate) {
        // getValues requires an array of at least nine elements.
        float[] values = new float[9];
        matrix.getValues(values);
        return nativeInitVideoFormatter(surface, audioEnc, filePath, maxWidth, maxHeight, values, startTime, duration, updater, frameRate);
    }

    native long nativeCommitConfig(long nativePtr, boolean enableSourcePrepare, long cacheSize);

    native int nativeConfigDuration(long nativePtr);

    native int nativeRealDuration(long nativePtr);

    native void nativeSetBackgroundColor(long nativePtr, float red, float green, float blue, float alpha);

    native int nativeGetBackgroundColor(long nativePtr);

    native String nativeGetExtraDataForUIKey(long nativePtr, String uiKey);

    native long[] nativeGetCompsForUIKey(long nativePtr, String uiKey);

    native long nativeSegmentThatUsesFile(long nativePtr, String filePath);

    native boolean nativeReplaceFileForSegment(long comp, String oldPath, String newPath);

    native long nativeGetLayerForUIKey(long nativePtr, String uiKey);

    native String nativeGetLayerExtraData(long layer);

    native boolean nativeIsLayerEnable(long layer);

    native void nativeSetLayerEnabled(long layer, boolean isEnable);

    native int[] nativeGetLayerSize(long layer);

    native String nativeGetLayerAssetJson(long layer);

    native boolean nativeSetLayerAVSource(long nativePtr, long layer, String filePath);

    /**
     * The two nativeAddWatermark overloads differ only in taking one path or an array of paths;
     * both return a String.
     */
    native String nativeAddWatermark(long nativePtr,  String filePath, int x, int y, float scaleX, float scaleY, float startTime, float duration);

    native String nativeAddWatermark(long nativePtr,  String[] filePaths, int x, int y, float scaleX, float scaleY, float startTime, float duration);
    
    native  void nativeRemoveWatermark(long nativePtr,  String filePath);

    /**
     * From here on most declarations are static and are called on the class itself; the instance
     * natives are reached through shared().
     */
    static native int nativeGetFeatureType(long ptr);

    //camera
    static native void compositorCancel(long formatter);

    /**
     * One of the few non-static natives in this block, so it needs the shared instance as
     * receiver.
     */
    native long createCameraRenderContext(int width, int height, int frameRate, int duration, Object listener);

    static native long createCameraTemplateRenderContext(int width, int height, int frameRate, SXCamera camera);

    static native void setCameraTemplate(long glCompositor, long template);

    static native long initFilter(String json);

    static native String getFilterName(long filter);

    native String nativeAddFilter(long glCompositor, long filter, String uiKey);

    static native void setProviderMatrix(long provider,float[] matrix);

    static native String preloadFilter(long glCompositor, long filter);

    static native void transitToFilter(long glCompositor, String name, float progress, int orientation);

    static native void removeFilter(long glCompositor, String name);

    static native void updateTexImage(long glCompositor);

    static native void releaseTemplate(long glCompositor, long template);

    static native int compareTemplateVersion(long config);

    static native String getConfigVersion(long config);

    static native long createVideoRenderContext(String videoPath, int maxWidth, int maxHeight, int outputFrameRate, long frameCount);

    static native void releaseConfig(long config);


    //获取引擎的版本号
    static native String getVECurrentVersion();

    //配置动态贴纸的资源
    static native void setDynamicSubFiles(long glCompositor, String json);

    //配置动态贴纸的字幕
    static native void setDynamicSubTexts(long glCompositor, String json, String cacheDir);

    //通过模板的指针获取Config
    static native long getConfig(long nativePtr);

    static native void getFeatureInfo(int type, com.quaveren.sxvideoengine.SXTemplate.FeatureInfo info);

    //播放成片的native声明
    static native long nInitPlayer(long config, boolean isCircle);

    static native void nSetPlayListener(long nativePtr, com.quaveren.sxvideoengine.SXTemplatePlayer.PlayStateListener listener);

    static native void nPlayerSetSurface(long nativePtr, Surface surface, int screenWidth, int screenHeight);

    static native void nPlayerStep(long nativePtr);

    static native boolean nPlayerSeek(long nativePtr, int seekPos);

    static native void nPlayerRelease(long nativePtr);

    static native void nPlayerRecord(long nativePtr, String destPath, boolean hasAudio);

    static native void nPlayerStopRecord(long nativePtr);

    //加密后的文件，使用这个函数加密文件。
    static native boolean createPack(String configPath, String templateId, String text);

    //解密后的文件，使用这个函数解密文件。
    static native boolean decodePack(String text, String licenseKey, String md5);

    static native boolean SetDynamicReplaceableFiles(long config, String fileList, boolean isUsePlaceholders);

    static native boolean checkAudioSupport(String path);

    static native boolean checkFileSupport(String path);

    static native void nSetAudioTracks(long nativePtr, long[] audiotracks);

    /**
     * Returns a bitmap whose color channels are not multiplied by alpha when possible. On API 19
     * and later it first decodes with inPremultiplied off. If that yields null, or on older
     * versions, it decodes again with default options, which give premultiplied pixels. For a
     * pixel with alpha 128 and red 255, the first path keeps red at 255, while the fallback stores
     * about 128.
     */
    static Bitmap decodeFile(String pathName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // The inPremultiplied option only exists from KITKAT, hence the version check around
            // it.
            bfo.inPremultiplied = false;
            Bitmap bmp = BitmapFactory.decodeFile(pathName, bfo);
            if (bmp != null)
                return bmp;
        }
        // Can still return null when the file is missing or is not a decodable image, so callers
        // must check the result.
        return BitmapFactory.decodeFile(pathName);
    }

    static native long createCameraTemplate(String path);
}
