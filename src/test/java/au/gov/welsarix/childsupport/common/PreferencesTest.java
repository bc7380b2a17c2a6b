/*
 * Checks that Preferences writes through to the "settings" shared preferences, storing strings
 * encrypted and booleans as plain booleans. stored() reads that file directly, so each test can
 * compare what is on disk with what getPreference returns. The tests also cover batch writes,
 * batch removal and mapping a storage key back to its enum constant.
 */
package au.gov.welsarix.childsupport.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import au.gov.welsarix.childsupport.context.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;

public class PreferencesTest extends AppTestCase {

    private final Preferences preferences = Preferences.getInstance();

    private static SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Test
    public void stringsAreStoredEncryptedAndReadBack() {
        preferences.putPreference(PreferencesEnum.USER_ID, "CRN-1234");

        // "userId" is the storage key for USER_ID; the stored text must not contain the value, yet
        // getPreference returns it decrypted.
        String raw = stored().getString("userId", null);
        assertFalse(raw.contains("CRN-1234"));
        assertEquals("CRN-1234", preferences.getPreference(PreferencesEnum.USER_ID, "none"));
        // A key that was never set returns the supplied default.
        assertEquals("none", preferences.getPreference(PreferencesEnum.LAST_LOGON_NAME, "none"));
    }

    @Test
    public void booleansBatchesAndRemoval() {
        preferences.putPreference(PreferencesEnum.TANDC_VERSION, true);
        // The boolean is readable straight from the file with getBoolean under "tcv", so it is not
        // encrypted.
        assertTrue(stored().getBoolean("tcv", false));
        assertTrue(preferences.getPreference(PreferencesEnum.TANDC_VERSION, false));
        // This clears the boolean before the batch reuses the same key for a string.
        preferences.removePreference(PreferencesEnum.TANDC_VERSION);

        HashMap<PreferencesEnum, String> batch = new HashMap<>();
        batch.put(PreferencesEnum.USER_ID, "u1");
        batch.put(PreferencesEnum.LAST_LOGON_NAME, "Sam");
        batch.put(PreferencesEnum.TANDC_VERSION, "2");
        preferences.putPreferences(batch);
        assertEquals("Sam", preferences.getPreference(PreferencesEnum.LAST_LOGON_NAME, ""));
        // Values written in a batch are encrypted just like single writes.
        assertFalse(stored().getString("lastLoginName", "").contains("Sam"));

        // Removing two keys leaves the third untouched.
        preferences.removePreferences(Arrays.asList(PreferencesEnum.USER_ID, PreferencesEnum.LAST_LOGON_NAME));
        assertEquals("", preferences.getPreference(PreferencesEnum.USER_ID, ""));
        assertEquals("", preferences.getPreference(PreferencesEnum.LAST_LOGON_NAME, ""));
        assertEquals("2", preferences.getPreference(PreferencesEnum.TANDC_VERSION, ""));
        assertEquals(PreferencesEnum.TANDC_VERSION, PreferencesEnum.fromValue("tcv"));
    }
}
