/*
 * Exposes a native video engine to the rest of the package through a single shared object. The
 * static initializer loads the SXVideoEngine library and then builds the one instance that
 * shared() returns. Nearly every member is a JNI binding. The long values these bindings return,
 * such as those from nativeInitVideoTemplate, nativeCommitConfig or nInitPlayer, are opaque
 * handles that callers pass back into later native calls. The few Java bodies adapt Android types
 * for those calls: a Matrix is flattened to nine floats, and image files are decoded or measured
 * with BitmapFactory.
 */
package com.quaveren.sxvideoengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.view.Surface;

public class SXVideo {
    /**
     * Assigned exactly once, in the static block, after the library has loaded. Package-private
     * access means only classes in this package can reach it, through shared().
     */
    private final static SXVideo instance;

    static {
        // Must run before any native method is invoked, so it sits in class initialization ahead
        // of building the instance. If the library cannot be found, an UnsatisfiedLinkError
        // escapes class initialization, and later uses of the class fail with
        // NoClassDefFoundError.
        System.loadLibrary("SXVideoEngine");
        instance = new SXVideo();
    }

    /**
     * Returns the eagerly built singleton. No locking is needed because the JVM makes class
     * initialization thread-safe, so every caller sees the same fully constructed object.
     */
    static SXVideo shared() {
        return instance;
    }

    /**
     * The long returned here is the handle that the width, height, frame-rate, replaceable-path
     * and delete calls below take as their handle argument.
     */
    native long nativeInitVideoTemplate(String path);
    native int nativeMainCompWidth(long handle);
    native int nativeMainCompHeight(long handle);
    native int nativeFrameRate(long handle);
    native void nativeSetReplaceableFilePaths(long handle, String[] paths, boolean closePIP);
    /**
     * Takes the template handle produced by nativeInitVideoTemplate and returns a second long,
     * which the start and cancel calls receive as renderHandle.
     */
    native long nativeInitRender(long templateHandle, Surface surface, SXVideoRenderUpdater updater, SXMediaAudioEncoder audioEncoder, String outputPath, float volume, int width, int height, int frameRate, boolean reverse, String outputKey, boolean isExport, long interProcess, Object tag, boolean needsReDecoder);
    native void nativeStartRender(long renderHandle);
    native void nativeCancelRender(long renderHandle);
    native void nativeDeleteTemplate(long handle);
    native void nativeSetRenderUpdater(SXVideoRenderUpdater updater);
    native long nativeInitVideoFormatter(Surface surface, SXMediaAudioEncoder audioEncoder, String outputPath, int width, int height, float[] matrix, float outputLength, float startTime, SXVideoRenderUpdater updater, int frameRate, long interProcess);
    native void nativeStartVideoFormatter(long formatterHandle);
    native void nativeInitLicense(String licenseStr);
    native boolean nativeIsLicenseValid();
    native String nativeGetAssetJsonForUIKey(long templateHandle, String uiKey);
    native void nativeSetFileForAsset(long templateHandle, String path, String json);

    /**
     * Flattens the Android Matrix into a float[9], because the native formatter takes a plain
     * array rather than a Matrix object. A null matrix throws NullPointerException before any
     * native call is made.
     */
    long prepareVideoFormatter(Surface surface, SXMediaAudioEncoder audioEncoder, String outputPath, int width, int height, Matrix matrix, float outputLength, float startTime, SXVideoRenderUpdater updater, int frameRate, long interProcess) {
        float[] values = new float[9];
        // getValues writes the 3x3 matrix in row-major order. An identity matrix gives {1,0,0,
        // 0,1,0, 0,0,1}, and a translation by (10, 20) puts 10 at index 2 and 20 at index 5.
        matrix.getValues(values);
        return nativeInitVideoFormatter(surface, audioEncoder, outputPath, width, height, values, outputLength, startTime, updater, frameRate, interProcess);
    }

    native long nativeCommitConfig(long templateHandle, boolean canOutputSticker, long interProcess, Object tag, String outputPath);
    native int nativeConfigDuration(long handle);
    native int nativeRealDuration(long handle);
    native void nativeSetBackgroundColor(long tHandle, float r, float g, float b, float a);
    native int nativeGetBackgroundColor(long configHandle);
    native long[] nativeGetCompsForUIKey(long handle, String path);
    native long nativeSegmentThatUsesFile(long configHandle, String path);
    native boolean nativeReplaceFileForSegment(long configHandle, String newPath, String sid);
    native long nativeGetLayerForUIKey(long configHandle, String uiKey);
    native boolean nativeIsLayerEnable(long configHandle);
    native void nativeSetLayerEnabled(long layerHandle, boolean isEnabled);
    native int[] nativeGetLayerSize(long layerHandle);
    native String nativeGetLayerAssetJson(long configHandle);
    native boolean nativeSetLayerAVSource(long configHandle, long handle, String uiKey);
    native String nativeAddWatermark(long configHandle, String path, int width, int height, float x, float y, float w, float h);
    native String nativeAddWatermark1(long configHandle, String[] paths, int width, int height, float x, float y, float w, float h);
    native void nativeRemoveWatermark(long configHandle, String markKey);
    /**
     * Static natives are bound to the class and need no instance. The non-static ones, like those
     * above, must be called on the shared instance, so calls to them go through shared().
     */
    static native int nativeGetFeatureType(long configHandle);
    static native void compositorCancel(long handle);

    native long createCameraRenderContext(int outputWidth, int outputHeight, int frameRate, int bitrate, Object hostView);
    static native long createCameraTemplateRenderContext(int outputWidth, int outputHeight, int frameRate, Object hostView);
    static native void setCameraTemplate(long renderContext, long template);
    static native long initFilter(String filterJson);
    static native String getFilterName(long filter);
    native String nativeAddFilter(long configHandle, long filter, String uiKey);
    static native String preloadFilter(long renderContext, long filters);
    static native void transitToFilter(long renderCtx, String filter, float duration, int specialType);
    static native void removeFilter(long renderCtx, String filterKey);
    static native void nSetFilterAlpha(long renderCtx, String filterKey, float alpha);
    static native float nGetFilterAlpha(long renderCtx, String filterKey);
    static native void setProviderMatrix(long handle, float[] matrix);
    static native void updateTexImage(long handle);
    static native void releaseTemplate(long renderCtx, long handle);
    static native int compareTemplateVersion(long handle);
    static native String getConfigVersion(long configHandle);
    static native long createVideoRenderContext(String outputPath, int targetWidth, int targetHeight, int frameRate, long interProcess, SXTemplate template);
    static native void releaseConfig(long handle);

    static native String getVECurrentVersion();
    static native void setDynamicSubFiles(long handle, String data);
    static native void setDynamicSubTexts(long handle, String data, String format);
    static native long getConfig(long handler);
    static native void getFeatureInfo(int type, SXTemplate.FeatureInfo featureInfo);

    /**
     * Each player binding after this one takes a long handle as its first argument.
     * nPlayerGetPixel names that argument playerHandle.
     */
    static native long nInitPlayer(long handle, boolean isLooping, boolean updateRatio);
    static native void nSetPlayListener(long handle, SXTemplatePlayer.PlayStateListener listener);
    static native void nPlayerSetSurface(long handle, Surface surface, int w, int h);
    static native void nPlayerStep(long handle, boolean foward);
    static native void nPlayerStep1(long handle, int frame);
    static native boolean nPlayerSeek(long handle, int pos);
    static native void nPlayerRelease(long handle);
    static native void nPlayerRecord(long handle, String path, boolean hardWare);
    static native void nPlayerStopRecord(long handle);
    static native void nPlayerCapture(long handle, Bitmap bitmap);
    static native int nPlayerGetPixel(long playerHandle, int x, int y);

    static native boolean SetDynamicReplaceableFiles(long handle, String itemInfo, boolean isYuv) ;
    static native boolean checkAudioSupport(String path);
    static native boolean checkFileSupport(String path);
    static native long createCameraTemplate(String path);
    static native boolean createPack(String packPath, String originPath, String aesKey);
    static native boolean decodePack(String packPath, String originPath, String aesKey);
    static native void nSetAudioTracks(long handle, long[] l);

    /**
     * Returns null only when both decode attempts fail.
     */
    static Bitmap decodeFile(String path) {
        // inPremultiplied was added in API 19 (KITKAT). On that level and above, the first attempt
        // keeps colour channels unmultiplied by alpha, while older devices skip straight to a
        // plain decode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPremultiplied = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // If the unpremultiplied decode yields nothing, the code does not return null yet. It
            // falls through and tries once more with default options.
            if (bitmap != null) {
                return bitmap;
            }
        }
        // This decode uses default options, so on this path any alpha in the image comes back
        // premultiplied.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap;
    }

    /**
     * Returns {width, height}. For a 1920x1080 JPEG the result is {1920, 1080}.
     */
    static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode, decodeFile allocates no pixels and returns null; it only fills
        // outWidth and outHeight. If the file cannot be read as an image, both fields are -1, so
        // callers should check for negative sizes.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int[] size = new int[2];
        size[0] = options.outWidth;
        size[1] = options.outHeight;
        return size;
    }

    /**
     * These font setters take file paths rather than handles, so they configure the engine
     * globally rather than per template.
     */
    static native void setFontFolder(String fontFolder);
    static native void setFontFiles(String[] fontFiles);
    static native void setDefaultFont(String fontPath);
    static native String nAddSticker(long configHandle, String path);
    static native long nGetNativeStickerManager(long configHandle);
    static native boolean nReplaceStickerSource(long configHandle, String stickerId, String sourcePath, int sourceIndex, boolean maintainAspectRatio, boolean anchorToMiddle);
    static native String nGetStickerAtPoint(long configHandle, float x, float y);
    static native void nSetStickerMatrix(long configHandle, String stickerId, float[] pts);
    static native void nSetStickerLayerMatrix(long configHandle, int layerIndex, String stickerId, float[] pts);
    static native void nSetStickerLayerTranslate(long configHandle, int layerIndex, String stickerId, float[] pts);
    static native float[] nGetStickerBoundingBox(long configHandle, String stickerId);
    static native boolean nRemoveSticker(long configHandle, String stickerId);
    static native SXStickerManager.Transform nGetStickerTransform(long configHandle, String stickerId);
    static native int nGetStickerReplaceableSourceCount(long configHandle, String stickerId);
    static native String nGetStickerSourcePath(long configHandle, String stickerId, int sourceIndex);
    static native SXStickerManager.Transform nGetSourceLayerTransform(long configHandle, String stickerId, int sourceIndex);
    static native void nSetStickerTransform(long configHandle, String stickerId, float tx, float ty, float sx, float sy, float r);
    static native void nSetStickerLayerTransform(long configHandle, String stickerId, int sourceIndex, float tx, float ty, float sx, float sy, float r);
    static native void nSetResolutionRatio(long configHandle, int ratio);
    static native int nGetOutputWidth(long configHandle);
    static native int nGetOutputHeight(long configHandle);
    static native void nPause(long handle);

    static native void nInitAssetManager(Context context, String path);

    /**
     * The only public method in the class. It forwards the Context and path unchanged to the
     * native asset manager setup, so code outside the package can initialize assets without
     * reaching the package-private bindings.
     */
    public static void initAssetManager(Context context, String path) {
        nInitAssetManager(context, path);
    }
}
