// Plain stand-in for the Dynatrace monitoring agent's Callback (the agent is not served here).
// Nothing is recorded or sent anywhere.
package com.dynatrace.android.callback;

import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public final class Callback {

    private Callback() {
    }

    public static void onCreate(Context context) {
    }

    public static void onDestroy(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPostCreate(Context context) {
    }

    public static void onPostResume(Context context) {
    }

    public static void onRestart(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onStart(Context context) {
    }

    public static void onStop(Context context) {
    }

    public static void onClick_ENTER(View view) {
    }

    public static void onClick_EXIT() {
    }

    public static void restoreCookies() {
    }

    public static void openConnection(URLConnection connection) {
    }

    /**
     * The agent's hooks record the web request, but here the connection's own streams come back
     * untouched.
     */
    public static OutputStream getOutputStream(URLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    public static InputStream getInputStream(URLConnection connection) throws IOException {
        return connection.getInputStream();
    }
}
