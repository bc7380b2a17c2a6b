// Stand-in for Capacitor's Plugin base class (Capacitor's Android runtime is not served here).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Base of the native plugins the bridge loads.
 */
public class Plugin {

    private Bridge bridge;
    private PluginCall savedCall;

    public Plugin() {
    }

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public String getAppId() {
        return getContext().getPackageName();
    }

    public void saveCall(PluginCall call) {
        savedCall = call;
    }

    public PluginCall getSavedCall() {
        return savedCall;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void pluginRequestPermissions(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
    }

    /**
     * Capacitor's bridge keeps the call until the activity result arrives. Here the call argument
     * is ignored, so a plugin must saveCall it to find it again.
     */
    public void startActivityForResult(PluginCall call, Intent intent, int requestCode) {
        getActivity().startActivityForResult(intent, requestCode);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }

    protected void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
