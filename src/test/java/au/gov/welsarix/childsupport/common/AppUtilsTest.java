/*
 * Checks what AppUtils reads from the package: version name and code, manifest meta-data with and
 * without a bundle, and an install id that is created once and persisted through Preferences.
 */
package au.gov.welsarix.childsupport.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import au.gov.welsarix.childsupport.context.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

public class AppUtilsTest extends AppTestCase {

    private final AppUtils appUtils = AppUtils.getInstance();

    @Test
    public void versionAndManifestMetaData() {
        assertEquals("2.0.2", appUtils.getVersionName());
        assertEquals(2000200, appUtils.getVersion());
        assertEquals("release", appUtils.retrieveMetaData(MetaDataEnum.BUILD));
        assertFalse(appUtils.isOffline());
        assertTrue(appUtils.supportsMyGov());
        // A key absent from the bundle reads as false; only a failing lookup gives the default.
        assertFalse(appUtils.retrieveOptionalMetaData(MetaDataEnum.RESTART_ON_CRASH, Boolean.TRUE));
        // The Robolectric shadow exposes the mutable package info, so nulling its whole meta-data
        // bundle makes the lookup itself fail.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("au.gov.welsarix.childsupport").applicationInfo.metaData = null;
        assertTrue(appUtils.retrieveOptionalMetaData(MetaDataEnum.RESTART_ON_CRASH, Boolean.TRUE));
    }

    @Test
    public void installIdIsMadeOnceAndKept() {
        String installId = appUtils.getInstallId();

        // UUID.fromString throws IllegalArgumentException on a malformed value, so this line alone
        // fails the test if the id is not a UUID.
        UUID.fromString(installId);
        // A second call returns the same value, and the preference holds it under APP_INSTALL_ID,
        // so the id is generated once and then read back from storage.
        assertEquals(installId, appUtils.getInstallId());
        assertEquals(installId, Preferences.getInstance().getPreference(PreferencesEnum.APP_INSTALL_ID, ""));
    }
}
