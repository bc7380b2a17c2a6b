/*
 * Reads and writes app settings in the private SharedPreferences file "settings", keyed by
 * PreferencesEnum values. String values flagged for encryption pass through SecurityUtils on the
 * way in and out, while boolean values are stored as plain booleans. Every write commits
 * synchronously, and batch updates use one editor and a single commit.
 */
package au.gov.welsarix.childsupport.common;

import android.content.Context;
import android.content.SharedPreferences;

import au.gov.welsarix.childsupport.context.ContextAware;
import au.gov.welsarix.childsupport.security.utils.SecurityUtils;

import java.util.HashMap;
import java.util.List;

public class Preferences extends ContextAware {

    private static final String PREFERENCES_FILE = "settings";

    protected Preferences() {
    }

    public static Preferences getInstance() {
        // Returns a new object per call; state lives in SharedPreferences, so separate instances
        // see the same data.
        return new Preferences();
    }

    public String getPreference(PreferencesEnum pe, String defaultString) {
        SharedPreferences sp = getPreferences(getContext());
        final String value = sp.getString(getPreferenceName(pe), null);
        if (value == null) {
            return defaultString;
        } else {
            // Decrypts only when the enum marks the value as stored encrypted; a missing key
            // returns defaultString without decrypting.
            return pe.isEncrypt() ? new String(SecurityUtils.getInstance().decrypt(value.getBytes())) : value;
        }
    }

    public boolean getPreference(PreferencesEnum pe, boolean defaultValue) {
        SharedPreferences sp = getPreferences(getContext());
        return sp.getBoolean(getPreferenceName(pe), defaultValue);
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Protected so a subclass can map keys differently; every read, write and removal goes through
     * it.
     */
    protected String getPreferenceName(PreferencesEnum pe) {
        return pe.getValue();
    }

    public void putPreferences(HashMap<PreferencesEnum, String> preferences) {
        updatePreferences(preferences);
    }

    public void updatePreferences(HashMap<PreferencesEnum, String> preferences) {
        final SharedPreferences.Editor editor = getEditor(getContext());
        for (PreferencesEnum pe : preferences.keySet()) {
            // Commit is false here so the whole map is saved by the one commit below rather than
            // one commit per entry.
            putPreference(editor, getPreferenceName(pe), preferences.get(pe), false, pe.isEncrypt());
        }
        editor.commit();
    }

    private SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    private void putPreference(SharedPreferences.Editor editor, String key, String value, boolean commit, boolean encrypt) {
        // The encrypted string replaces the plain value in storage; the boolean overloads never
        // encrypt.
        editor.putString(key, encrypt ? SecurityUtils.getInstance().encrypt(value) : value);
        if (commit) {
            editor.commit();
        }
    }

    public void putPreference(PreferencesEnum pe, String value) {
        putPreference(getEditor(getContext()), getPreferenceName(pe), value, true, pe.isEncrypt());
    }

    public void putPreference(PreferencesEnum pe, boolean value) {
        final SharedPreferences.Editor editor = getEditor(getContext());
        editor.putBoolean(getPreferenceName(pe), value);
        editor.commit();
    }

    public void removePreferences(List<PreferencesEnum> preferences) {
        final SharedPreferences.Editor editor = getEditor(getContext());
        for (PreferencesEnum p : preferences) {
            editor.remove(getPreferenceName(p));
        }
        editor.commit();
    }

    public void removePreference(PreferencesEnum pe) {
        final SharedPreferences.Editor editor = getEditor(getContext());
        editor.remove(getPreferenceName(pe));
        editor.commit();
    }
}
