// Stand-in for Capacitor's Bridge (Capacitor's Android runtime is not served here). No JavaScript
// runs: the caller that the web app would be calls plugin methods through callPluginMethod.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the web view and the registered plugins, keyed by their class's simple name.
 */
public class Bridge {

    /**
     * Receives a plugin's notifyListeners events.
     */
    public interface EventListener {
        void onEvent(String eventName, JSObject data);
    }

    private static final String TAG = "Bridge";
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<EventListener>> listeners = new LinkedHashMap<>();

    public Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getSimpleName(), plugin);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("Cannot load plugin " + pluginClass, e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Calls the plugin's @PluginMethod on this thread; what the plugin sends back reaches callback.
     */
    public void callPluginMethod(String pluginId, String methodName, JSObject options, PluginCall.Callback callback) {
        PluginCall call = new PluginCall(options, callback);
        Plugin plugin = plugins.get(pluginId);
        if (plugin == null) {
            call.error("Plugin " + pluginId + " is not registered");
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                call.error("No plugin method " + methodName);
                return;
            }
            method.invoke(plugin, call);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            call.error("No plugin method " + methodName);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Plugin method " + methodName + " failed", e.getCause());
            call.error(String.valueOf(e.getCause()));
        }
    }

    public void addEventListener(String pluginId, String eventName, EventListener listener) {
        String key = pluginId + "." + eventName;
        if (!listeners.containsKey(key)) {
            listeners.put(key, new ArrayList<EventListener>());
        }
        listeners.get(key).add(listener);
    }

    /**
     * Events reach only the Java listeners added through addEventListener, under the key
     * "SimpleClassName.eventName". Capacitor delivers them to the web app's JavaScript listeners
     * instead.
     */
    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        List<EventListener> eventListeners = listeners.get(plugin.getClass().getSimpleName() + "." + eventName);
        if (eventListeners != null) {
            for (EventListener listener : eventListeners) {
                listener.onEvent(eventName, data);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Plugin plugin = pluginForRequestCode(requestCode);
        if (plugin != null) {
            plugin.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Plugin plugin = pluginForRequestCode(requestCode);
        if (plugin != null) {
            plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private Plugin pluginForRequestCode(int requestCode) {
        for (Plugin plugin : plugins.values()) {
            NativePlugin annotation = plugin.getClass().getAnnotation(NativePlugin.class);
            if (annotation != null) {
                for (int code : annotation.requestCodes()) {
                    if (code == requestCode) {
                        return plugin;
                    }
                }
            }
        }
        return null;
    }
}
