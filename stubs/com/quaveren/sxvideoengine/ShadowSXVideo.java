package com.quaveren.sxvideoengine;

import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine libSXVideoEngine (a renderer, not rebuilt here): a Robolectric
 * shadow of SXVideo's natives. A template is a folder whose config.json gives width, height, fps,
 * duration (frames), version, features and assets ({ui_key, width, height, extra}). Handles are
 * keys into the table below, 0 (or null) where the input is missing or wrong. No pixels are drawn:
 * a rendered frame is handed to the device stand-in's encoder surface.
 */
@Implements(SXVideo.class)
public class ShadowSXVideo {
    private static final Map<Long, Object> sHandles = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final AtomicInteger sNextId = new AtomicInteger(1);
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "webp", "gif", "bmp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "mov", "3gp", "mkv", "webm");
    private static final List<String> AUDIOS = Arrays.asList("mp3", "aac", "m4a", "wav");
    /** One silent frame: 1024 mono 16-bit samples. */
    static final int SILENT_FRAME_BYTES = 2048;

    static class Config {
        int width, height, fps, duration, features, background;
        String version;
        final List<Asset> assets = new ArrayList<>();
    }

    /** An asset of a config; its handle is also the id of its comp and its layer. */
    static class Asset {
        long id;
        String uiKey, extra, file;
        int width, height;
        boolean enabled = true;

        String json() {
            try {
                return new JSONObject().put("ui_key", uiKey).put("width", width).put("height", height)
                        .put("extra", extra).put("file", file).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A render context over a config; a camera context is also the provider of its camera's frames. */
    static class Context {
        final Config config;
        final long configHandle;
        boolean sourcePrepare;
        long cacheSize, cameraTemplate;
        int texture, texImageUpdates;
        float[] providerMatrix, matrix;
        String subFiles, subTexts, subTextCacheDir;
        final Map<String, String[]> watermarks = new ConcurrentHashMap<>();
        final Map<String, FilterState> filters = new LinkedHashMap<>();

        Context(long configHandle) {
            this.configHandle = configHandle;
            this.config = get(configHandle, Config.class);
        }
    }

    static class Filter {
        int features;
    }

    /** A filter on a context, with its last transition position. */
    static class FilterState {
        final long filter;
        float position;
        int orientation;

        FilterState(long filter) {
            this.filter = filter;
        }
    }

    static class Player {
        final Context context;
        SXTemplatePlayer.PlayStateListener listener;
        Surface surface;
        int frame, recordedFrames, releases;
        SXMediaWriter writer;

        Player(Context context) {
            this.context = context;
        }
    }

    /** A formatter or compositor run: frames rendered into an encoder's surface. */
    static class Render {
        final String input;
        Surface surface;
        SXMediaAudioEncoder audio;
        SXVideoRenderUpdater updater;
        float duration, fps;
        volatile boolean cancelled;

        Render(String input, float fps) {
            this.input = input;
            this.fps = fps;
        }
    }

    static long put(Object value) {
        long handle = sNextHandle.getAndIncrement();
        sHandles.put(handle, value);
        return handle;
    }

    /** The object behind a handle, or null when the handle is unknown or of another type. */
    static <T> T get(long handle, Class<T> type) {
        Object value = sHandles.get(handle);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    static void remove(long handle) {
        sHandles.remove(handle);
    }

    /** The engine logs through 002's package-private log.Engine, as the native library does. */
    static void log(int priority, String msg) {
        ReflectionHelpers.callStaticMethod(ShadowSXVideo.class.getClassLoader(), "com.quaveren.sxvideoengine.log.Engine", "log",
                ClassParameter.from(int.class, priority), ClassParameter.from(String.class, msg));
    }

    static Config readConfig(String folder) {
        try {
            File file = new File(folder, "config.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            Config config = new Config();
            config.width = json.optInt("width");
            config.height = json.optInt("height");
            config.fps = json.optInt("fps");
            config.duration = json.optInt("duration");
            config.features = json.optInt("features");
            config.version = json.optString("version", null);
            JSONArray assets = json.optJSONArray("assets");
            for (int i = 0; assets != null && i < assets.length(); i++) {
                JSONObject item = assets.getJSONObject(i);
                Asset asset = new Asset();
                asset.uiKey = item.optString("ui_key", null);
                asset.width = item.optInt("width");
                asset.height = item.optInt("height");
                asset.extra = item.optString("extra", null);
                asset.id = put(asset);
                config.assets.add(asset);
            }
            return config;
        } catch (IOException | JSONException e) {
            log(Log.ERROR, "cannot read template " + folder + ": " + e);
            return null;
        }
    }

    private static Config config(long handle) {
        Config config = get(handle, Config.class);
        return config != null ? config : new Config();
    }

    private static Asset asset(long configHandle, String uiKey) {
        for (Asset asset : config(configHandle).assets) {
            if (asset.uiKey != null && asset.uiKey.equals(uiKey)) {
                return asset;
            }
        }
        return null;
    }

    private static Asset layer(long context, String uiKey) {
        Context ctx = get(context, Context.class);
        return ctx == null ? null : asset(ctx.configHandle, uiKey);
    }

    private static long newContext(Config config) {
        return put(new Context(put(config)));
    }

    private static Config config(int width, int height, int fps, int duration) {
        Config config = new Config();
        config.width = width;
        config.height = height;
        config.fps = fps;
        config.duration = duration;
        return config;
    }

    /** "image", "video" or "audio" for an existing file of a type the engine takes, else null. */
    static String mediaType(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        return IMAGES.contains(ext) ? "image" : VIDEOS.contains(ext) ? "video" : AUDIOS.contains(ext) ? "audio" : null;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int cmp = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    // template

    @Implementation
    protected long nativeInitVideoTemplate(String folder) {
        Config config = readConfig(folder);
        return config == null ? 0 : put(config);
    }

    @Implementation
    protected int nativeMainCompWidth(long config) {
        return config(config).width;
    }

    @Implementation
    protected int nativeMainCompHeight(long config) {
        return config(config).height;
    }

    @Implementation
    protected int nativeFrameRate(long config) {
        return config(config).fps;
    }

    @Implementation
    protected int nativeConfigDuration(long config) {
        return config(config).duration;
    }

    @Implementation
    protected void nativeSetBackgroundColor(long config, float red, float green, float blue, float alpha) {
        config(config).background = Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    @Implementation
    protected int nativeGetBackgroundColor(long config) {
        return config(config).background;
    }

    @Implementation
    protected void nativeSetReplaceableFilePaths(long config, String[] paths, boolean adapt) {
        giveFiles(config, paths);
    }

    private static void giveFiles(long config, String[] paths) {
        List<Asset> assets = config(config).assets;
        for (int i = 0; i < paths.length && i < assets.size(); i++) {
            assets.get(i).file = paths[i];
        }
    }

    /** fileList: a JSON array of paths, given to the assets in order. */
    @Implementation
    protected static boolean SetDynamicReplaceableFiles(long config, String fileList, boolean load) {
        try {
            JSONArray files = new JSONArray(fileList);
            String[] paths = new String[files.length()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = files.getString(i);
            }
            giveFiles(config, paths);
            return get(config, Config.class) != null;
        } catch (JSONException e) {
            log(Log.ERROR, "bad file list: " + e);
            return false;
        }
    }

    @Implementation
    protected void nativeSetFileForAsset(long config, String uiKey, String filePath) {
        Asset asset = asset(config, uiKey);
        if (asset != null) {
            asset.file = filePath;
        }
    }

    @Implementation
    protected static boolean checkFileSupport(String path) {
        return mediaType(path) != null;
    }

    @Implementation
    protected String nativeGetAssetJsonForUIKey(long config, String uiKey) {
        Asset asset = asset(config, uiKey);
        return asset == null ? null : asset.json();
    }

    @Implementation
    protected String nativeGetExtraDataForUIKey(long config, String uiKey) {
        Asset asset = asset(config, uiKey);
        return asset == null ? null : asset.extra;
    }

    @Implementation
    protected static String getConfigVersion(long config) {
        return config(config).version;
    }

    /** -1, 0 or 1 as the template's version is older than, equal to or newer than the engine's. */
    @Implementation
    protected static int compareTemplateVersion(long config) {
        return compareVersions(config(config).version, BuildConfig.VERSION_NAME);
    }

    @Implementation
    protected static String getVECurrentVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /** The features bits of a config (template or camera template) or of a filter. */
    @Implementation
    protected static int nativeGetFeatureType(long handle) {
        Object value = sHandles.get(handle);
        return value instanceof Config ? ((Config) value).features : value instanceof Filter ? ((Filter) value).features : 0;
    }

    @Implementation
    protected static void getFeatureInfo(int type, SXTemplate.FeatureInfo info) {
        JSONArray features = new JSONArray();
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((type & bit) != 0) {
                features.put(bit);
            }
        }
        info.valid = true;
        info.needReqServer = type != 0;
        info.info = "{\"features\":" + features + "}";
    }

    // render contexts

    @Implementation
    protected long nativeCommitConfig(long config, boolean prepare, long cacheSize) {
        if (get(config, Config.class) == null) {
            return 0;
        }
        Context context = new Context(config);
        context.sourcePrepare = prepare;
        context.cacheSize = cacheSize;
        return put(context);
    }

    @Implementation
    protected static long createVideoRenderContext(String path, int width, int height, int frameRate, long frames) {
        return new File(path).isFile() ? newContext(config(width, height, frameRate, (int) frames)) : 0;
    }

    @Implementation
    protected long createCameraRenderContext(int width, int height, int frameRate, int duration, Object camera) {
        return cameraContext(config(width, height, frameRate, duration), (SXCamera) camera);
    }

    @Implementation
    protected static long createCameraTemplateRenderContext(int width, int height, int frameRate, SXCamera camera) {
        return cameraContext(config(width, height, frameRate, Integer.MAX_VALUE), camera);
    }

    /** As the engine does from native code, reports the frame provider and its texture to the camera. */
    private static long cameraContext(Config config, SXCamera camera) {
        long handle = newContext(config);
        Context context = get(handle, Context.class);
        context.texture = sNextId.getAndIncrement();
        ReflectionHelpers.callInstanceMethod(camera, "onProviderCreated", ClassParameter.from(long.class, handle));
        ReflectionHelpers.callInstanceMethod(camera, "onTextureCreated", ClassParameter.from(int.class, context.texture));
        return handle;
    }

    @Implementation
    protected static long getConfig(long context) {
        Context ctx = get(context, Context.class);
        return ctx == null ? 0 : ctx.configHandle;
    }

    @Implementation
    protected int nativeRealDuration(long context) {
        Context ctx = get(context, Context.class);
        return ctx == null ? 0 : ctx.config.duration;
    }

    @Implementation
    protected static void setDynamicSubFiles(long context, String json) {
        Context ctx = get(context, Context.class);
        if (ctx != null) {
            ctx.subFiles = json;
        }
    }

    @Implementation
    protected static void setDynamicSubTexts(long context, String json, String cacheDir) {
        Context ctx = get(context, Context.class);
        if (ctx != null) {
            ctx.subTexts = json;
            ctx.subTextCacheDir = cacheDir;
        }
    }

    @Implementation
    protected static void setCameraTemplate(long context, long template) {
        Context ctx = get(context, Context.class);
        if (ctx != null) {
            ctx.cameraTemplate = template;
        }
    }

    @Implementation
    protected static long createCameraTemplate(String path) {
        Config config = readConfig(path);
        return config == null ? 0 : put(config);
    }

    @Implementation
    protected static void releaseConfig(long config) {
        remove(config);
    }

    @Implementation
    protected static void releaseTemplate(long config, long context) {
        remove(config);
        remove(context);
    }

    @Implementation
    protected static void setProviderMatrix(long provider, float[] matrix) {
        Context ctx = get(provider, Context.class);
        if (ctx != null) {
            ctx.providerMatrix = matrix.clone();
        }
    }

    @Implementation
    protected static void updateTexImage(long provider) {
        Context ctx = get(provider, Context.class);
        if (ctx != null) {
            ctx.texImageUpdates++;
        }
    }

    // comps and layers: one per asset

    @Implementation
    protected long[] nativeGetCompsForUIKey(long context, String uiKey) {
        Asset asset = layer(context, uiKey);
        return asset == null ? null : new long[] {asset.id};
    }

    @Implementation
    protected long nativeSegmentThatUsesFile(long context, String filePath) {
        Context ctx = get(context, Context.class);
        for (Asset asset : ctx == null ? new ArrayList<Asset>() : ctx.config.assets) {
            if (filePath != null && filePath.equals(asset.file)) {
                return asset.id;
            }
        }
        return 0;
    }

    @Implementation
    protected boolean nativeReplaceFileForSegment(long comp, String oldPath, String newPath) {
        Asset asset = get(comp, Asset.class);
        if (asset == null || oldPath == null || !oldPath.equals(asset.file)) {
            return false;
        }
        asset.file = newPath;
        return true;
    }

    @Implementation
    protected long nativeGetLayerForUIKey(long context, String uiKey) {
        Asset asset = layer(context, uiKey);
        return asset == null ? 0 : asset.id;
    }

    @Implementation
    protected String nativeGetLayerExtraData(long layer) {
        Asset asset = get(layer, Asset.class);
        return asset == null ? null : asset.extra;
    }

    @Implementation
    protected boolean nativeIsLayerEnable(long layer) {
        Asset asset = get(layer, Asset.class);
        return asset != null && asset.enabled;
    }

    @Implementation
    protected void nativeSetLayerEnabled(long layer, boolean enable) {
        Asset asset = get(layer, Asset.class);
        if (asset != null) {
            asset.enabled = enable;
        }
    }

    @Implementation
    protected int[] nativeGetLayerSize(long layer) {
        Asset asset = get(layer, Asset.class);
        return asset == null ? new int[2] : new int[] {asset.width, asset.height};
    }

    @Implementation
    protected String nativeGetLayerAssetJson(long layer) {
        Asset asset = get(layer, Asset.class);
        return asset == null ? null : asset.json();
    }

    @Implementation
    protected boolean nativeSetLayerAVSource(long context, long layer, String path) {
        Context ctx = get(context, Context.class);
        Asset asset = get(layer, Asset.class);
        if (ctx == null || !ctx.config.assets.contains(asset) || !checkFileSupport(path)) {
            return false;
        }
        asset.file = path;
        return true;
    }

    // watermarks

    @Implementation
    protected String nativeAddWatermark(long context, String filePath, int x, int y, float scaleX, float scaleY, float startTime, float duration) {
        return nativeAddWatermark(context, new String[] {filePath}, x, y, scaleX, scaleY, startTime, duration);
    }

    @Implementation
    protected String nativeAddWatermark(long context, String[] filePaths, int x, int y, float scaleX, float scaleY, float startTime, float duration) {
        Context ctx = get(context, Context.class);
        for (String path : filePaths) {
            if (!"image".equals(mediaType(path))) {
                log(Log.ERROR, "watermark image not found: " + path);
                return null;
            }
        }
        if (ctx == null) {
            return null;
        }
        String id = "watermark-" + sNextId.getAndIncrement();
        ctx.watermarks.put(id, filePaths.clone());
        return id;
    }

    @Implementation
    protected void nativeRemoveWatermark(long context, String id) {
        Context ctx = get(context, Context.class);
        if (ctx != null && id != null) {
            ctx.watermarks.remove(id);
        }
    }

    // filters

    @Implementation
    protected static long initFilter(String json) {
        try {
            Filter filter = new Filter();
            filter.features = new JSONObject(json).optInt("features");
            return put(filter);
        } catch (JSONException e) {
            log(Log.ERROR, "bad filter: " + e);
            return 0;
        }
    }

    @Implementation
    protected String nativeAddFilter(long context, long filter, String uiKey) {
        return preloadFilter(context, filter);
    }

    @Implementation
    protected static String preloadFilter(long context, long filter) {
        Context ctx = get(context, Context.class);
        if (ctx == null || get(filter, Filter.class) == null) {
            return null;
        }
        String id = "filter-" + sNextId.getAndIncrement();
        synchronized (ctx.filters) {
            ctx.filters.put(id, new FilterState(filter));
        }
        return id;
    }

    @Implementation
    protected static void transitToFilter(long context, String id, float position, int orientation) {
        Context ctx = get(context, Context.class);
        FilterState state = ctx == null ? null : ctx.filters.get(id);
        if (state != null) {
            state.position = position;
            state.orientation = orientation;
        }
    }

    @Implementation
    protected static void removeFilter(long context, String id) {
        Context ctx = get(context, Context.class);
        if (ctx != null) {
            synchronized (ctx.filters) {
                ctx.filters.remove(id);
            }
        }
    }

    // player

    @Implementation
    protected static long nInitPlayer(long context, boolean ownsConfig) {
        Context ctx = get(context, Context.class);
        return ctx == null ? 0 : put(new Player(ctx));
    }

    @Implementation
    protected static void nSetPlayListener(long player, SXTemplatePlayer.PlayStateListener listener) {
        Player p = get(player, Player.class);
        if (p != null) {
            p.listener = listener;
        }
    }

    @Implementation
    protected static void nPlayerSetSurface(long player, Surface surface, int width, int height) {
        Player p = get(player, Player.class);
        if (p != null) {
            p.surface = surface;
        }
    }

    /** Shows the current frame and moves on; past the last frame, reports the finish. */
    @Implementation
    protected static void nPlayerStep(long player) {
        Player p = get(player, Player.class);
        if (p == null) {
            return;
        }
        if (p.frame >= p.context.config.duration) {
            if (p.listener != null) {
                p.listener.onFinish();
            }
            return;
        }
        if (p.writer != null) {
            ShadowDeviceMediaCodec.renderFrame(p.writer.getInputSurface(), p.recordedFrames++ * 1000000L / Math.max(1, p.context.config.fps));
            p.writer.addVideoFrame();
            p.writer.addAudioFrame(new byte[SILENT_FRAME_BYTES], false);
        }
        int frame = p.frame++;
        if (p.listener != null) {
            p.listener.onProgressChanged(frame);
        }
    }

    @Implementation
    protected static boolean nPlayerSeek(long player, int frame) {
        Player p = get(player, Player.class);
        if (p == null || frame < 0 || frame >= p.context.config.duration) {
            return false;
        }
        p.frame = frame;
        return true;
    }

    @Implementation
    protected static void nPlayerRelease(long player) {
        Player p = get(player, Player.class);
        if (p != null) {
            p.releases++;
            remove(player);
        }
    }

    @Implementation
    protected static void nPlayerRecord(long player, String path, boolean hasAudio) {
        Player p = get(player, Player.class);
        if (p == null) {
            return;
        }
        Config config = p.context.config;
        p.writer = new SXMediaWriter();
        p.writer.setOutputPath(path);
        p.writer.addVideoInput(config.fps, config.width, config.height);
        if (hasAudio) {
            p.writer.addAudioInput(128000, 44100, 1024);
        }
        p.writer.prepare();
        p.recordedFrames = 0;
    }

    /** Ends both streams; the encoders finish on the player's looper, so the wait runs off it. */
    @Implementation
    protected static void nPlayerStopRecord(long player) {
        Player p = get(player, Player.class);
        if (p == null || p.writer == null) {
            return;
        }
        final SXMediaWriter writer = p.writer;
        p.writer = null;
        writer.stopVideo();
        writer.stopAudio();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(writer, "awaitEncode");
            }
        }, "SXMediaWriter").start();
    }

    /** The stand-in keeps the bytes as they are. */
    @Implementation
    protected static boolean createPack(String src, String dst, String key) {
        try {
            Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            log(Log.ERROR, "pack failed: " + e);
            return false;
        }
    }

    @Implementation
    protected static boolean decodePack(String src, String dst, String key) {
        return createPack(src, dst, key);
    }

    // formatter (SXCompositor)

    @Implementation
    protected long nativeInitVideoFormatter(Surface surface, SXMediaAudioEncoder audioEnc, String filePath, int maxWidth, int maxHeight,
                                            float[] matrix, float startTime, float duration, SXVideoRenderUpdater updater, int frameRate) {
        if (mediaType(filePath) == null) {
            log(Log.ERROR, "formatter input not supported: " + filePath);
            return 0;
        }
        Render render = new Render(filePath, frameRate);
        render.surface = surface;
        render.audio = audioEnc;
        render.updater = updater;
        render.duration = duration;
        return put(render);
    }

    @Implementation
    protected void nativeStartVideoFormatter(long formatter) {
        Render render = get(formatter, Render.class);
        if (render != null) {
            render(render);
        }
    }

    @Implementation
    protected static void compositorCancel(long formatter) {
        Render render = get(formatter, Render.class);
        if (render != null) {
            render.cancelled = true;
        }
    }

    /** Seconds of the input from its metadata, less startTime; 0 when the host knows no duration. */
    static float remainingSeconds(String input, float startTime) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Math.max(0, Long.parseLong(ms) / 1000f - Math.max(0, startTime));
        } catch (RuntimeException e) {
            log(Log.ERROR, "no metadata for " + input + ": " + e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                log(Log.WARN, "release: " + e);
            }
        }
    }

    /**
     * Runs on the caller's thread: each frame of the duration at the frame rate goes into the
     * encoder's surface, with a silent audio frame when there is an audio encoder.
     */
    static void render(Render render) {
        render.updater.renderStart();
        int frames = Math.round(render.duration * render.fps);
        for (int i = 0; i < frames && !render.cancelled; i++) {
            render.updater.newFrameWillBeAvailable();
            ShadowDeviceMediaCodec.renderFrame(render.surface, (long) (i * 1000000L / render.fps));
            render.updater.renderUpdate((i + 1) / (float) frames);
            if (render.audio != null) {
                render.audio.writeNewAudioFrame(new byte[SILENT_FRAME_BYTES], false);
            }
            try {
                Thread.sleep((long) (1000 / render.fps));
            } catch (InterruptedException e) {
                render.cancelled = true;
            }
        }
        if (render.audio != null) {
            render.audio.writeNewAudioFrame(null, true);
        }
        if (render.cancelled) {
            render.updater.renderCancel();
        } else {
            render.updater.renderFinish(true);
        }
    }
}
