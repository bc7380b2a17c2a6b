/*
 * Exposes build facts of the installed Android package through one eagerly created shared
 * instance. Version name and code come from PackageManager package info. Offline mode, MyGov
 * support and the crash-handling flags come from the manifest's application meta-data, looked up
 * by MetaDataEnum name with a Bundle getter chosen by its type string. Most results are cached in
 * fields after the first successful read, and the install ID is kept in Preferences.
 */
package au.gov.welsarix.childsupport.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import au.gov.welsarix.childsupport.context.ContextAware;

import java.util.UUID;

/**
 * Provide access to application build properties stored in the application's manifest.
 */
public class AppUtils extends ContextAware {

    private static final String TAG = "AppUtils";
    private static final AppUtils instance = new AppUtils();
    private static final String OFFLINE = "OFFLINE";

    private String versionName;
    /**
     * Zero also means not yet loaded, so a real version code of 0 is re-read on every call.
     */
    private int versionCode = 0;
    /**
     * The boxed flags are null until first read, then served from the field.
     */
    private Boolean offline;
    private Boolean supportsMyGov;
    private Boolean sendEmailOnCrash;
    private Boolean restartOnCrash;

    private AppUtils() {
    }

    public static AppUtils getInstance() {
        return instance;
    }

    public String getVersionName() {
        if (versionName == null) {
            try {
                Context context = getContext();
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e(TAG, "Failed to retrieve the version name.", ex);
                // The fallback is not cached, so the next call retries the lookup.
                return "Unknown";
            }
        }
        return versionName;
    }

    public int getVersion() {
        if (versionCode == 0) {
            try {
                Context context = getContext();
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
                Log.e(TAG, "Failed to retrieve the version code.", ex);
                return 0;
            }
        }
        return versionCode;
    }

    public boolean isOffline() {
        if (offline == null) {
            // A missing BUILD value gives null, which never equals OFFLINE, so the app then counts
            // as online.
            offline = OFFLINE.equals(retrieveMetaData(MetaDataEnum.BUILD));
        }
        return offline;
    }

    public boolean supportsMyGov() {
        if (supportsMyGov == null) {
            Integer myGov = (Integer) retrieveMetaData(MetaDataEnum.SUPPORTS_MYGOV);
            // Only exactly 1 enables MyGov; Bundle.getInt yields 0 for an absent key, which
            // therefore reads as unsupported.
            supportsMyGov = (myGov != null && myGov == 1);
        }
        return supportsMyGov;
    }

    public boolean isFirstInstall() {
        boolean firstInstall = false;
        try {
            Context context = getContext();
            String packageName = context.getPackageName();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // Equal times mean no update since install, because an update moves lastUpdateTime on.
            // This is recomputed on each call, and is false if the package lookup fails.
            firstInstall = packageInfo.firstInstallTime == packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Failed to find package.", ex);
        }
        return firstInstall;
    }

    public Object retrieveMetaData(MetaDataEnum mda) {
        return retrieveMetaData(mda.name(), mda.getType());
    }

    public <T> T retrieveOptionalMetaData(MetaDataEnum mda, T defaultValue) {
        return retrieveOptionalMetaData(mda.name(), mda.getType(), defaultValue);
    }

    @SuppressWarnings("unchecked")
    public <T> T retrieveOptionalMetaData(String key, String dataType, T defaultValue) {
        try {
            // A missing key yields Bundle's own default (null, 0 or false), not defaultValue;
            // defaultValue is returned only when the lookup throws. The unchecked cast does no
            // runtime type check here.
            defaultValue = (T) retrieveMetaData(key, dataType);
        } catch (Exception ex) {
            Log.d(TAG, "Failed to find " + key + " in manifest - returning default value: " + defaultValue, ex);
        }
        return defaultValue;
    }

    private Object retrieveMetaData(String key, String dataType) {
        Object data = null;
        try {
            Context context = getContext();
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metadata = info.metaData;
            // Any type string other than these three leaves data null.
            if (String.class.getSimpleName().equals(dataType)) {
                data = metadata.getString(key);
            } else if (Integer.class.getSimpleName().equals(dataType)) {
                data = metadata.getInt(key);
            } else if (Boolean.class.getSimpleName().equals(dataType)) {
                data = metadata.getBoolean(key);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            // Rethrown unchecked, so callers of retrieveMetaData(MetaDataEnum), such as isOffline,
            // get an exception rather than a default.
            throw new RuntimeException(ex);
        }

        return data;
    }

    public boolean isSendEmailOnCrash() {
        if (sendEmailOnCrash == null) {
            sendEmailOnCrash = retrieveOptionalMetaData(MetaDataEnum.SEND_EMAIL_ON_CRASH, Boolean.TRUE);
        }
        return sendEmailOnCrash;
    }

    public boolean isRestartOnCrash() {
        if (restartOnCrash == null) {
            restartOnCrash = retrieveOptionalMetaData(MetaDataEnum.RESTART_ON_CRASH, Boolean.TRUE);
        }
        return restartOnCrash;
    }

    public String getInstallId() {
        Preferences preferences = Preferences.getInstance();

        String installId = preferences.getPreference(PreferencesEnum.APP_INSTALL_ID, "");

        // Handles both a never-stored ID and the empty default above. The new random UUID is
        // saved, so later calls return the same value until the preference is removed.
        if (TextUtils.isEmpty(installId)) {
            installId = UUID.randomUUID().toString();
            preferences.putPreference(PreferencesEnum.APP_INSTALL_ID, installId);
        }

        return installId;
    }
}
