/*
 * Wraps native video-engine handles for one composition, built from one of four sources: a
 * template folder containing config.json, a camera, a video file, or a camera with an explicit
 * size and frame rate. The source fixes mType, which decides where size and frame rate come from
 * and how commit() builds the native render context. Editing methods pass either the config handle
 * or the render-context handle. The render context stays zero until commit() or getRenderContext()
 * runs. Filter state is tracked on the Java side: the current filter, one preloaded filter per
 * transit direction, and an id-to-filter map. This state is pushed into the render context as
 * transitions progress.
 */
package com.quaveren.sxvideoengine;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SXTemplate {
    private SXVideo mSXVideo = SXVideo.shared();
    /**
     * Native config handle. For CONFIG it is set in the constructor; for the other types it is
     * taken from the render context inside commit().
     */
    private long mTemplateConfig;
    private String mTemplatePath;
    /**
     * Default 300 MB (314572800 bytes), passed to nativeCommitConfig; setCacheSize replaces it.
     */
    private long mCacheSize = 300*1024*1024;

    enum TemplateType {
        CONFIG,
        CAMERA,
        VIDEO,
        CAMERA_TEMPLATE, //camera render with template
    }

    // config \ video \ camera
    private TemplateType mType;
    private long mRenderContext;

    private String mVideoPath;
    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    /**
     * Filled only by the video-file constructor and passed to createVideoRenderContext.
     */
    private long mFrameCount;
    private int mRotation;

    private SXCamera mCamera;

    /**
     * Passed to nativeCommitConfig, so it must be set before commit() to have an effect.
     */
    private boolean mEnableSourcePrepare;

    private String mFilterId;
    private SXFilter mFilter;

    private String mDrawTextCacheDir;

    private TemplateUsage mTemplateUsage;
    /**
     * Null when every path given to setReplaceableFilePaths passed the support check.
     */
    private String[] unsupportedFiles;

    public TemplateType getType() {
        return mType;
    }

    public enum TemplateUsage {
        kForPreview,
        kForRender
    }

    /**
     * Checks, in order: the path is non-empty, it is an existing directory, and it contains a
     * config.json file. Each failure throws IllegalArgumentException.
     */
    public SXTemplate(String templateFolder, TemplateUsage templateUsage){
        if (TextUtils.isEmpty(templateFolder)){
            throw new IllegalArgumentException("template folder is empty!");
        }
        File folder=new File(templateFolder);
        if(!folder.exists() || !folder.isDirectory()){
            throw new IllegalArgumentException("template folder not found!");
        }
        File configFile=new File(folder,"config.json");
        if(!configFile.exists() || !configFile.isFile()){
            throw new IllegalArgumentException("config.json not found: "+configFile.getPath());
        }

        mTemplatePath = templateFolder;
        mTemplateUsage = templateUsage;

        mTemplateConfig = mSXVideo.nativeInitVideoTemplate(templateFolder);
        mType = TemplateType.CONFIG;

        // A zero width or height from the native config is treated as a failed load.
        if (mainCompWidth() ==0 || mainCompHeight() == 0){
            throw new IllegalStateException("template init failed!");
        }
    }

    /**
     * No native handle exists until commit(), and width, height and frame rate are read from the
     * camera on each call.
     */
    public SXTemplate(@NonNull SXCamera camera) {
        mCamera = camera;
        mTemplateUsage = TemplateUsage.kForPreview;
        mType = TemplateType.CAMERA;
    }

    public SXTemplate(String videoPath) throws IOException {

        // Every track is scanned, so if the file has several video tracks, the values from the
        // last one remain.
        mType = TemplateType.VIDEO;
        mVideoPath = videoPath;

        // -1 marks the rotation as unknown, which forces the metadata fallback below.
        mRotation = -1;
        MediaExtractor extractor=new MediaExtractor();
        extractor.setDataSource(videoPath);
        for(int i=0,sz=extractor.getTrackCount();i<sz;i++){
            MediaFormat format=extractor.getTrackFormat(i);
            String mime=format.getString(MediaFormat.KEY_MIME);
            if(mime.startsWith("video/")){
                // Without a frame-rate key, mFrameRate stays 0, and so does mFrameCount.
                if(format.containsKey(MediaFormat.KEY_FRAME_RATE)){
                    mFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                }
                mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        mRotation = format.getInteger(MediaFormat.KEY_ROTATION);
                    }
                }
                long duration = format.getLong(MediaFormat.KEY_DURATION);
                // Duration is in microseconds and the product is truncated, e.g. 10,000,000 µs at
                // 30 fps gives 10.0*30 = 300 frames.
                mFrameCount = (long)((duration / 1000000.0f) * mFrameRate);
            }
        }
        extractor.release();

        // Below API 23 KEY_ROTATION is never read, so the retriever is always used there; on newer
        // versions it is used only if the track lacked the key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mRotation < 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                String rotString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // A video without a rotation entry is not rotated.
                mRotation = rotString == null ? 0 : Integer.parseInt(rotString);
            } finally {
                retriever.release();
            }
        }

        // Swaps the dimensions so width and height describe the displayed frame, e.g. 1920x1080
        // rotated 90 becomes 1080x1920.
        if (mRotation == 90 || mRotation == 270) {
            int tmp = mWidth;
            mWidth = mHeight;
            mHeight = tmp;
        }
    }

    SXCamera getCamera() {
        return mCamera;
    }

    /**
     * Only CONFIG templates have a folder; music.mp3 is preferred over music.aac, and null is
     * returned when neither exists.
     */
    String getDefaultAudio() {
        if (mType != TemplateType.CONFIG) {
            return null;
        }
        File file = new File(mTemplatePath, "music.mp3");
        if (!file.exists()) {
            file = new File(mTemplatePath, "music.aac");
        }
        if (file.exists()) {
            return file.getPath();
        }

        return null;
    }

    public void release() {
        // Either handle may still be zero, for example if commit() never ran.
        SXVideo.releaseTemplate(mTemplateConfig, mRenderContext);
    }

    public long getRenderContext() {
        // Commits lazily on first use; if commit() leaves the context at zero, each later call
        // commits again.
        if (mRenderContext == 0) {
            commit();
        }
        return mRenderContext;
    }

    public int mainCompWidth(){
        // CAMERA_TEMPLATE has no case here and falls through to the size given to
        // createCameraTemplate; the same holds for height and frame rate below.
        switch (mType){
            case CONFIG:
                return mSXVideo.nativeMainCompWidth(mTemplateConfig);
            case VIDEO:
                return mWidth;
            case CAMERA:
                return mCamera.getWidth();
        }
        return mWidth;
    }
    public int mainCompHeight(){
        switch (mType){
            case CONFIG:
                return mSXVideo.nativeMainCompHeight(mTemplateConfig);
            case VIDEO:
                return mHeight;
            case CAMERA:
                return mCamera.getHeight();
        }
        return mHeight;
    }
    public int frameRate(){
        switch (mType){
            case CONFIG:
                return mSXVideo.nativeFrameRate(mTemplateConfig);
            case VIDEO:
                return mFrameRate;
            case CAMERA:
                return mCamera.getFrameRate();
        }
        return mFrameRate;
    }

    boolean shouldDeleteConfig(){
        return mType == TemplateType.CONFIG;
    }

    /**
     * for CONFIG
     */
    public int configDuration(){
        return mSXVideo.nativeConfigDuration(mTemplateConfig);
    }

    public int backgroundColor() {
        return mSXVideo.nativeGetBackgroundColor(mTemplateConfig);
    }
    public void setBackgroundColor(int color){
        // Each channel is normalised to 0..1, e.g. 0xFF808080 gives r=g=b=128/255≈0.502 and alpha
        // 1.0.
        mSXVideo.nativeSetBackgroundColor(mTemplateConfig,Color.red(color)/255f,Color.green(color)/255f,Color.blue(color)/255f,Color.alpha(color)/255f);
    }

    public void setReplaceableFilePaths(String[] filePaths, boolean adapt) {
        // All paths reach the native side before any is checked, so unsupported files are still
        // set; they are only recorded for getUnsupportedFiles.
        mSXVideo.nativeSetReplaceableFilePaths(mTemplateConfig, filePaths, adapt);

        ArrayList<String> unsupportedList = null;
        for (String path : filePaths) {
            boolean support = SXVideo.checkFileSupport(path);
            if (!support) {
                if (unsupportedList == null) {
                    unsupportedList = new ArrayList<>();
                }
                unsupportedList.add(path);
            }
        }

        unsupportedFiles = unsupportedList == null ? null : unsupportedList.toArray(new String[0]);
    }

    public void setReplaceableFilePaths(String[] filePaths) {
        setReplaceableFilePaths(filePaths, false);
    }

    public void setFileForAsset(String uiKey, String filePath) {
        mSXVideo.nativeSetFileForAsset(mTemplateConfig, uiKey, filePath);
    }

    public String getAssetJsonForUIKey(String uiKey) {
        return mSXVideo.nativeGetAssetJsonForUIKey(mTemplateConfig, uiKey);
    }

    public String getExtraDataForUIKey(String uiKey) {
        return mSXVideo.nativeGetExtraDataForUIKey(mTemplateConfig, uiKey);
    }

    public void commit() {
        switch (mType) {
            case CONFIG:
                // Only the CONFIG case passes the source-prepare flag and the cache size.
                mRenderContext = mSXVideo.nativeCommitConfig(mTemplateConfig, mEnableSourcePrepare, mCacheSize);
                break;
            case VIDEO:
                // create render context first
                mRenderContext = SXVideo.createVideoRenderContext(mVideoPath, mWidth, mHeight, mFrameRate, mFrameCount);
                // For non-CONFIG types, config-handle methods such as configDuration and
                // getFeatureType see zero until this line has run.
                mTemplateConfig = SXVideo.getConfig(mRenderContext);
                break;
            case CAMERA:
                // Passes Integer.MAX_VALUE in the position where the VIDEO case passes its frame
                // count.
                mRenderContext = mSXVideo.createCameraRenderContext(mCamera.getWidth(), mCamera.getHeight(), mCamera.getFrameRate(), Integer.MAX_VALUE, mCamera);
                mTemplateConfig = SXVideo.getConfig(mRenderContext);
                break;
            case CAMERA_TEMPLATE: {
                mRenderContext = SXVideo.createCameraTemplateRenderContext(mWidth, mHeight, mFrameRate, mCamera);
                mTemplateConfig = SXVideo.getConfig(mRenderContext);
                break;
            }
            default:;
        }
    }

    public int realDuration(){
        return mSXVideo.nativeRealDuration(mRenderContext);
    }

    public long[] getCompsForUIKey(String uiKey){
        return mSXVideo.nativeGetCompsForUIKey(mRenderContext,uiKey);
    }

    public long segmentThatUsesFile(String filePath){
        return mSXVideo.nativeSegmentThatUsesFile(mRenderContext,filePath);
    }
    public boolean replaceFileForSegment(long segmentCompId,String oldPath,String newPath){
        // This is the only segment call that uses no render context; it needs a comp id obtained
        // from segmentThatUsesFile.
        return mSXVideo.nativeReplaceFileForSegment(segmentCompId,oldPath,newPath);
    }

    public long getLayerForUIKey(String uiKey) {
        return mSXVideo.nativeGetLayerForUIKey(mRenderContext, uiKey);
    }

    public String getLayerExtraData(long layerId) {
        return mSXVideo.nativeGetLayerExtraData(layerId);
    }

    public boolean isLayerEnabled(long layerId) {
        return mSXVideo.nativeIsLayerEnable(layerId);
    }

    public void setLayerEnabled(long layerId, boolean enable) {
        mSXVideo.nativeSetLayerEnabled(layerId, enable);
    }

    public Point getLayerSize(long layerId) {
        // The native call returns a two-element array read as {width, height}.
        int[] size = mSXVideo.nativeGetLayerSize(layerId);
        return new Point(size[0], size[1]);
    }

    public String getLayerAssetJson(long layerId) {
        return mSXVideo.nativeGetLayerAssetJson(layerId);
    }

    public boolean setLayerAVSource(long layerId, String path) {
        return mSXVideo.nativeSetLayerAVSource(mRenderContext, layerId, path);
    }

    public String addWatermark(String imagePath, Point position, PointF scale, float startTime, float duration) {
        return mSXVideo.nativeAddWatermark(mRenderContext, imagePath, position.x, position.y, scale.x, scale.y, startTime, duration);
    }

    public String addWatermark(String[] imagePaths, Point position, PointF scale, float startTime, float duration) {
        return mSXVideo.nativeAddWatermark(mRenderContext, imagePaths, position.x, position.y, scale.x, scale.y, startTime, duration);
    }

    public void removeWatermark(String id) {
        mSXVideo.nativeRemoveWatermark(mRenderContext, id);
    }

    public void enableSourcePrepare() {
        mEnableSourcePrepare = true;
    }

    public void setCacheSize(int MB) {
        // Multiplying with 1024L keeps the product in long; for 4096 MB an int product (2^32)
        // would overflow.
        mCacheSize = MB * 1024L * 1024;
    }

    static class FeatureInfo {
        public boolean valid;
        public boolean needReqServer;
        public String info;
    }

    /**
     * Checks run in order: license validity, then whether the license covers the combined feature
     * bits, and only then does the native side fill in the remaining fields.
     */
    FeatureInfo getFeatureInfo() {
        FeatureInfo featureInfo = new FeatureInfo();
        if (!License.instance().isValid()) {
            featureInfo.valid = false;
            featureInfo.info = "license无效";
            return featureInfo;
        }

        int featureType = getFeatureType();
        if (!License.instance().checkFeature(featureType)) {
            featureInfo.valid = false;
            featureInfo.info = "license不包含部分功能";
            return featureInfo;
        }

        SXVideo.getFeatureInfo(featureType, featureInfo);

        return featureInfo;
    }

    int getFeatureType() {
        // Feature bits of the template, the current filter and the camera template are OR-ed
        // together, so a feature needed by any of them is required.
        int type = SXVideo.nativeGetFeatureType(mTemplateConfig);
        if (mFilter != null) {
            type |= SXVideo.nativeGetFeatureType(mFilter.mNativeConfig);
        }

        if (mCameraTemplate != null) {
            type |= SXVideo.nativeGetFeatureType(mCameraTemplate.config());
        }

        return type;
    }

    public SXFilter getCurrentFilter() {
        return mFilter;
    }

    public String setFilter(SXFilter filter) {
        // The previous filter is removed by its id, and that same id is passed to nativeAddFilter.
        // The returned id becomes the current one.
        if (mFilter != null) {
            mSXVideo.removeFilter(mRenderContext, mFilterId);
        }

        mFilter = filter;

        mFilterId = mSXVideo.nativeAddFilter(mRenderContext, filter.mNativeConfig, mFilterId);
        return mFilterId;
    }

    /**
     * Holds filters that are loaded but not current, keyed by native filter id.
     */
    private Map<String, SXFilter> mFilters = new HashMap<>(4);
    private SXCameraTemplate mCameraTemplate;

    /**
     * At most one preloaded filter id per transit direction.
     */
    private Map<SXFilter.SXFilterTransitDirection, String> preloadFilters;
    public String preloadFilter(SXFilter filter, SXFilter.SXFilterTransitDirection dir) {
        // Preloading again for the same direction first removes the earlier preload from the
        // native context and from both maps.
        if (preloadFilters == null) {
            preloadFilters = new HashMap<>(4);
        } else if (preloadFilters.containsKey(dir)) {
            String filterId = preloadFilters.get(dir);
            mSXVideo.removeFilter(mRenderContext, filterId);
            preloadFilters.remove(dir);
            mFilters.remove(filterId);
        }

        String filterId = mSXVideo.preloadFilter(mRenderContext, filter.mNativeConfig);
        preloadFilters.put(dir, filterId);
        mFilters.put(filterId, filter);
        return filterId;
    }

    public void transitToFilter(float progress, SXFilter.SXFilterTransitDirection dir) {
        if (preloadFilters == null || !preloadFilters.containsKey(dir)) {
            return;
        }

        // Progress is clamped to [0,1], then split by the direction into a progress for the
        // incoming filter and one for the current filter.
        progress = Math.min(Math.max(0, progress), 1);
        String filterId = preloadFilters.get(dir);
        int orientation = dir.mOrientation;
        float pProgress = dir.getProgress(progress);
        float cProgress = dir.getProgressC(progress);

        mSXVideo.transitToFilter(mRenderContext, filterId, pProgress, orientation);
        if(mFilter != null) {
            mSXVideo.transitToFilter(mRenderContext, mFilterId, cProgress, orientation);
        }

        //finish transition
        if (Float.compare(progress, 1f) == 0) {
            // At exactly 1 the filters swap. The old current filter is parked in mFilters and
            // takes the slot of the direction returned by getReplaceDir(). The preloaded filter
            // becomes current and leaves the map. With current A and B preloaded for dir, the
            // result is current B and A preloaded for the replace direction.
            mFilters.put(mFilterId, mFilter);
            preloadFilters.remove(dir);

            //remove reverse dir filter
            SXFilter.SXFilterTransitDirection replaceDir = dir.getReplaceDir();
            if (preloadFilters.containsKey(replaceDir)) {
                String replaceId = preloadFilters.get(replaceDir);
                mSXVideo.removeFilter(mRenderContext, replaceId);
                preloadFilters.remove(replaceDir);
                mFilters.remove(replaceId);
            }

            // This runs after the removal above, so the replace direction holds only the outgoing
            // filter's id.
            preloadFilters.put(replaceDir, mFilterId);

            mFilterId = filterId;
            mFilter = mFilters.get(filterId);
            mFilters.remove(filterId);
        }
    }

    public String getVersion() {
        return mSXVideo.getConfigVersion(mTemplateConfig);
    }

    public int compareWithCurrentVersion() {
        return mSXVideo.compareTemplateVersion(mTemplateConfig);
    }

    public static String getVECurrentVersion() {
        return SXVideo.getVECurrentVersion();
    }

    public void setDynamicSubFiles(String json) {
        SXVideo.setDynamicSubFiles(mRenderContext, json);
    }

    public void setDynamicSubTexts(String json, String cacheDir) {
        // Text rendering is skipped when the cache directory can't be created or is a file.
        if (!checkDir(cacheDir)) {
            return;
        }

        SXVideo.setDynamicSubTexts(mRenderContext, json, cacheDir);
    }

    public void setDrawTextCacheDir(String dir) {
        if (!checkDir(dir)) {
            return;
        }

        mDrawTextCacheDir = dir;
    }

    public boolean setReplaceableJson(String jsonString, boolean load) {
        // Unlike the dynamic sub-file calls, this works on the config handle rather than the
        // render context.
        return SXVideo.SetDynamicReplaceableFiles(mTemplateConfig, jsonString, load);
    }

    public boolean setReplaceableJson(String jsonString) {
        return setReplaceableJson(jsonString, false);
    }

    String getDrawTextCacheDir() {
        return mDrawTextCacheDir;
    }

    /**
     * Creates a missing directory along with its parents. Returns false, after logging, if
     * creation fails or the path exists but is not a directory.
     */
    private boolean checkDir(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Timber.e(dir + " create failed");
                return false;
            }
        } else {
            if (!file.isDirectory()) {
                Timber.e(dir + " is not directory");
                return false;
            }
        }

        return true;
    }

    public String[] getUnsupportedFiles() {
        return unsupportedFiles;
    }


    /**
     * The only way to build a CAMERA_TEMPLATE, since that constructor is private.
     */
    public static SXTemplate createCameraTemplate(int width, int height, int frameRate, SXCamera camera) {
        return new SXTemplate(width, height, frameRate, camera);
    }

    private SXTemplate(int width, int height, int frameRate, SXCamera camera) {
        mType = TemplateType.CAMERA_TEMPLATE;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mCamera = camera;
    }

    public void setCameraTemplate(SXCameraTemplate cameraTemplate) {
        // Always stored, because getFeatureType reads it. It is forwarded to the native side only
        // for CAMERA_TEMPLATE, and a null template is sent as handle 0.
        mCameraTemplate = cameraTemplate;
        if (mType == TemplateType.CAMERA_TEMPLATE) {
            SXVideo.setCameraTemplate(mRenderContext, cameraTemplate == null ? 0 : cameraTemplate.config());
        }
    }
}
