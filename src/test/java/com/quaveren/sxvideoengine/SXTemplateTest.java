/*
 * Tests SXTemplate against folders it builds on disk and against the engine records ShadowSXVideo
 * keeps, reading those records after each call to see what reached the engine. template writes
 * config.json plus named files whose content is their own name, and video writes a placeholder
 * file and registers its track with Robolectric's media shadows so the video constructor can read
 * size, rate, rotation and duration. Render-mode templates are committed before the layer,
 * watermark and filter tests; the others work on an uncommitted template. CONFIG gives two assets,
 * photo with extra data and clip, looked up by ui_key.
 */
package com.quaveren.sxvideoengine;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SXTemplateTest {
  /**
   * 720x1280 at 25 fps, duration 50, feature bits 4; the photo asset is 300x200 with extra data
   * caption.
   */
  static final String CONFIG = "{\"width\": 720, \"height\": 1280, \"fps\": 25, \"duration\": 50, \"version\": \"1.1.0\","
      + " \"features\": 4, \"assets\": [{\"ui_key\": \"photo\", \"width\": 300, \"height\": 200, \"extra\": \"caption\"},"
      + " {\"ui_key\": \"clip\", \"width\": 640, \"height\": 360}]}";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static File write(File file, String text) throws IOException {
    // Creates any missing parent folders first.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  /** A template folder with config.json and the given files beside it. */
  static String template(File dir, String config, String... files) throws IOException {
    write(new File(dir, "config.json"), config);
    for (String name : files) {
      write(new File(dir, name), name);
    }
    return dir.getPath();
  }

  private SXTemplate committed() throws IOException {
    SXTemplate template = new SXTemplate(template(tmp.newFolder(), CONFIG), SXTemplate.TemplateUsage.kForRender);
    template.commit();
    return template;
  }

  private String file(String name) throws IOException {
    return write(new File(tmp.getRoot(), name), name).getPath();
  }

  /** Registers a video with the host's media shadows, as the host would for its files. */
  static String video(File file, int width, int height, Integer rotation, long durationUs) throws IOException {
    write(file, "video");
    MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
    format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
    format.setLong(MediaFormat.KEY_DURATION, durationUs);
    if (rotation != null) {
      format.setInteger(MediaFormat.KEY_ROTATION, rotation);
    }
    // Registers the track under the file's path with empty sample data, so an extractor opened on
    // that path sees this format.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[0]);
    return file.getPath();
  }

  @Test public void templateFromAFolderReadsItsConfig() throws Exception {
    SXTemplate template = new SXTemplate(template(tmp.newFolder(), CONFIG, "music.aac", "music.mp3"),
        SXTemplate.TemplateUsage.kForPreview);
    assertEquals(720, template.mainCompWidth());
    assertEquals(1280, template.mainCompHeight());
    assertEquals(25, template.frameRate());
    assertEquals(50, template.configDuration());
    assertEquals("1.1.0", template.getVersion());
    // The template's 1.1.0 is compared with the build's version name, which getVECurrentVersion
    // reports.
    assertEquals(-1, template.compareWithCurrentVersion());
    assertEquals(BuildConfig.VERSION_NAME, SXTemplate.getVECurrentVersion());
    // With both music files present, music.mp3 is chosen.
    assertTrue(template.getDefaultAudio().endsWith("music.mp3"));
  }

  @Test public void defaultAudioFallsBackToAacThenNothing() throws Exception {
    assertTrue(new SXTemplate(template(tmp.newFolder(), CONFIG, "music.aac"), SXTemplate.TemplateUsage.kForPreview)
        .getDefaultAudio().endsWith("music.aac"));
    assertNull(new SXTemplate(template(tmp.newFolder(), CONFIG), SXTemplate.TemplateUsage.kForPreview).getDefaultAudio());
  }

  @Test public void badTemplateFoldersAreRefused() throws Exception {
    // An empty path, a missing folder and a folder without config.json are each refused.
    String[] folders = {"", new File(tmp.getRoot(), "missing").getPath(), tmp.newFolder("empty").getPath()};
    for (String folder : folders) {
      try {
        new SXTemplate(folder, SXTemplate.TemplateUsage.kForPreview);
        fail(folder);
      } catch (IllegalArgumentException expected) {
      }
    }
    try {
      // A config with only fps makes init fail with this message.
      new SXTemplate(template(tmp.newFolder(), "{\"fps\": 25}"), SXTemplate.TemplateUsage.kForPreview);
      fail();
    } catch (IllegalStateException e) {
      assertEquals("template init failed!", e.getMessage());
    }
  }

  @Test public void editingReachesTheEngine() throws Exception {
    SXTemplate template = new SXTemplate(template(tmp.newFolder(), CONFIG), SXTemplate.TemplateUsage.kForRender);
    template.setBackgroundColor(0xFFFF8000);
    assertEquals(0xFFFF8000, template.backgroundColor());

    String photo = file("a.jpg");
    String clip = file("b.mp4");
    template.setReplaceableFilePaths(new String[] {photo, clip});
    // null means every path was accepted.
    assertNull(template.getUnsupportedFiles());
    assertEquals(clip, new JSONObject(template.getAssetJsonForUIKey("clip")).getString("file"));
    template.setReplaceableFilePaths(new String[] {file("c.txt"), clip, tmp.getRoot() + "/gone.png"});
    // c.txt and the missing gone.png come back, in order; the accepted clip does not.
    assertArrayEquals(new String[] {tmp.getRoot() + "/c.txt", tmp.getRoot() + "/gone.png"}, template.getUnsupportedFiles());

    assertTrue(template.setReplaceableJson("[\"" + clip + "\"]"));
    // Text that does not parse as JSON is rejected with false.
    assertFalse(template.setReplaceableJson("not json"));
    template.setFileForAsset("photo", photo);
    JSONObject asset = new JSONObject(template.getAssetJsonForUIKey("photo"));
    assertEquals(photo, asset.getString("file"));
    assertEquals(300, asset.getInt("width"));
    assertEquals("caption", template.getExtraDataForUIKey("photo"));
    assertNull(template.getExtraDataForUIKey("nobody"));

    template.setCacheSize(64);
    template.enableSourcePrepare();
    long context = template.getRenderContext();
    ShadowSXVideo.Context ctx = ShadowSXVideo.get(context, ShadowSXVideo.Context.class);
    // setCacheSize takes megabytes: 64 << 20 is 67108864 bytes in the engine.
    assertEquals(64L << 20, ctx.cacheSize);
    assertTrue(ctx.sourcePrepare);
    // realDuration reports the config's 50.
    assertEquals(50, template.realDuration());

    String cache = tmp.getRoot() + "/cache/text";
    template.setDrawTextCacheDir(cache);
    template.setDynamicSubTexts("{\"title\": \"hi\"}", cache);
    template.setDynamicSubFiles("{\"sticker\": \"" + photo + "\"}");
    assertEquals(cache, template.getDrawTextCacheDir());
    assertEquals("{\"title\": \"hi\"}", ctx.subTexts);
    assertEquals(cache, ctx.subTextCacheDir);
    assertEquals("{\"sticker\": \"" + photo + "\"}", ctx.subFiles);
  }

  @Test public void aCachePathThatIsAFileIsRefused() throws Exception {
    SXTemplate template = committed();
    String notDir = file("plain");
    // A path to a plain file is refused by both calls, leaving the cache folder null and no
    // sub-texts in the engine.
    template.setDrawTextCacheDir(notDir);
    template.setDynamicSubTexts("{}", notDir);
    assertNull(template.getDrawTextCacheDir());
    assertNull(ShadowSXVideo.get(template.getRenderContext(), ShadowSXVideo.Context.class).subTexts);
  }

  @Test public void layersAndSegmentsAfterCommit() throws Exception {
    SXTemplate template = committed();
    String clip = file("b.mp4");
    String other = file("c.mov");
    template.setFileForAsset("clip", clip);

    long layer = template.getLayerForUIKey("clip");
    assertArrayEquals(new long[] {layer}, template.getCompsForUIKey("clip"));
    assertEquals(layer, template.segmentThatUsesFile(clip));
    // 0 means no segment uses the file.
    assertEquals(0, template.segmentThatUsesFile(other));
    assertTrue(template.replaceFileForSegment(layer, clip, other));
    // Fails the second time because clip is no longer the segment's file.
    assertFalse(template.replaceFileForSegment(layer, clip, other));
    assertEquals(layer, template.segmentThatUsesFile(other));

    long photo = template.getLayerForUIKey("photo");
    // An unknown ui_key gives layer 0.
    assertEquals(0, template.getLayerForUIKey("nobody"));
    assertEquals("caption", template.getLayerExtraData(photo));
    assertTrue(template.isLayerEnabled(photo));
    template.setLayerEnabled(photo, false);
    assertFalse(template.isLayerEnabled(photo));
    assertEquals(new Point(300, 200), template.getLayerSize(photo));
    assertTrue(template.setLayerAVSource(photo, file("p.png")));
    // A missing file is refused and leaves p.png as the layer's source.
    assertFalse(template.setLayerAVSource(photo, tmp.getRoot() + "/none.png"));
    assertEquals(tmp.getRoot() + "/p.png", new JSONObject(template.getLayerAssetJson(photo)).getString("file"));
  }

  @Test public void watermarksNeedTheirImages() throws Exception {
    SXTemplate template = committed();
    Point at = new Point(10, 20);
    PointF scale = new PointF(1, 1);
    String one = template.addWatermark(file("logo.png"), at, scale, 0, 2);
    String two = template.addWatermark(new String[] {file("f1.png"), file("f2.png")}, at, scale, 0, 2);
    // A missing image makes addWatermark return null, and one missing frame fails the whole array.
    assertNull(template.addWatermark(tmp.getRoot() + "/none.png", at, scale, 0, 2));
    assertNull(template.addWatermark(new String[] {file("f3.png"), tmp.getRoot() + "/none.png"}, at, scale, 0, 2));

    ShadowSXVideo.Context ctx = ShadowSXVideo.get(template.getRenderContext(), ShadowSXVideo.Context.class);
    assertEquals(2, ctx.watermarks.get(two).length);
    template.removeWatermark(one);
    // Removing by id drops only that watermark; the failed adds left none behind.
    assertEquals(ctx.watermarks.keySet().toString(), 1, ctx.watermarks.size());
    assertTrue(ctx.watermarks.containsKey(two));
  }

  @Test public void filtersSwipeFromOneToTheNext() throws Exception {
    SXTemplate template = committed();
    ShadowSXVideo.Context ctx = ShadowSXVideo.get(template.getRenderContext(), ShadowSXVideo.Context.class);
    SXFilter warm = new SXFilter("{\"name\": \"warm\", \"features\": 8}");
    SXFilter cold = new SXFilter("{\"name\": \"cold\", \"features\": 16}");
    SXFilter gray = new SXFilter("{\"name\": \"gray\"}");
    String warmId = template.setFilter(warm);
    assertSame(warm, template.getCurrentFilter());

    String first = template.preloadFilter(gray, SXFilter.SXFilterTransitDirection.kLeftToRight);
    String coldId = template.preloadFilter(cold, SXFilter.SXFilterTransitDirection.kLeftToRight);
    // Preloading cold replaces the gray preload, which never reaches the engine.
    assertFalse(ctx.filters.containsKey(first));

    template.transitToFilter(0.25f, SXFilter.SXFilterTransitDirection.kLeftToRight);
    // At progress 0.25 left to right the incoming filter sits at 0.25 - 1 = -0.75 and the current
    // one at 0.25.
    assertEquals(-0.75f, ctx.filters.get(coldId).position, 1e-6);
    assertEquals(0.25f, ctx.filters.get(warmId).position, 1e-6);
    assertSame(warm, template.getCurrentFilter());

    // Progress past 1 lands as 1: cold at 0 becomes current and warm moves fully out to 1.
    template.transitToFilter(1.5f, SXFilter.SXFilterTransitDirection.kLeftToRight);
    assertSame(cold, template.getCurrentFilter());
    assertEquals(0f, ctx.filters.get(coldId).position, 1e-6);
    assertEquals(1f, ctx.filters.get(warmId).position, 1e-6);
    // Feature bits are the template's 4 with cold's 16; warm's 8 no longer counts.
    assertEquals(4 | 16, template.getFeatureType());

    // Swiping back the other way brings the old filter back.
    template.transitToFilter(1f, SXFilter.SXFilterTransitDirection.kRightToLeft);
    assertSame(warm, template.getCurrentFilter());
    // Only warm and cold remain in the engine.
    assertEquals(2, ctx.filters.size());
  }

  @Test public void videoTemplateReadsTheFileAndCommitsItsFrames() throws Exception {
    String path = video(new File(tmp.getRoot(), "v.mp4"), 1920, 1080, 90, 10_000_000L);
    SXTemplate template = new SXTemplate(path);
    // Rotation 90 swaps 1920x1080 into a composition 1080 wide and 1920 high.
    assertEquals(1080, template.mainCompWidth());
    assertEquals(1920, template.mainCompHeight());
    assertEquals(30, template.frameRate());
    template.commit();
    // 10,000,000 us at 30 fps is 300 frames after commit.
    assertEquals(300, template.realDuration());
    assertEquals(1080, ShadowSXVideo.get(SXVideo.getConfig(template.getRenderContext()), ShadowSXVideo.Config.class).width);
  }

  @Test public void videoRotationFallsBackToTheMetadataRetriever() throws Exception {
    String path = video(new File(tmp.getRoot(), "r.mp4"), 640, 480, null, 1_000_000L);
    // The track format has no rotation, so 270 from the retriever swaps 640x480.
    ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
        MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "270");
    SXTemplate template = new SXTemplate(path);
    assertEquals(480, template.mainCompWidth());
    assertEquals(640, template.mainCompHeight());
  }
}
