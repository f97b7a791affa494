/*
 * Checks that a licence set up from an empty file is refused on every query, and that a template
 * made afterwards for rendering then reports its feature info as not valid, with the licence
 * message.
 */
package com.quaveren.sxvideoengine;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void theLicenceCheckRefusesAndTemplatesReportIt() throws Exception {
    // TemporaryFolder.newFile creates an empty file, so the licence is given no content at all.
    License license = License.init(tmp.newFile("license.txt").getPath());
    assertSame(license, License.instance());
    assertFalse(license.isValid());
    assertFalse(license.checkFeature(0));
    assertNull(license.getProduct());
    assertNull(license.getExpire());
    assertEquals(0, license.getType());

    SXTemplate template = new SXTemplate(SXTemplateTest.template(tmp.newFolder(), SXTemplateTest.CONFIG),
        SXTemplate.TemplateUsage.kForRender);
    SXTemplate.FeatureInfo info = template.getFeatureInfo();
    assertFalse(info.valid);
    assertEquals("license无效", info.info);
  }
}
