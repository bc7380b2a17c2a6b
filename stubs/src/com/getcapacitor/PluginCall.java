// Stand-in for Capacitor's PluginCall (Capacitor's Android runtime is not served here).
package com.getcapacitor;

import android.util.Log;

/**
 * One call of a plugin method: the options the caller sent, and the way back to the caller.
 */
public class PluginCall {

    /**
     * Receives what the plugin sends back: data on success (empty for a plain resolve), or an error
     * message.
     */
    public interface Callback {
        void onSuccess(JSObject data);

        void onError(String message);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data == null ? new JSObject() : data;
        this.callback = callback;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /**
     * success, resolve and error hand the result straight to the Callback on the calling thread,
     * whereas Capacitor sends it to the web app's JavaScript promise.
     */
    public void success(JSObject result) {
        callback.onSuccess(result);
    }

    public void resolve() {
        callback.onSuccess(new JSObject());
    }

    public void error(String message) {
        callback.onError(message);
    }

    public void error(String message, Exception e) {
        Log.e("PluginCall", message, e);
        callback.onError(message);
    }
}
