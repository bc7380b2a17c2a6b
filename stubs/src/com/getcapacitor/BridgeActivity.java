// Stand-in for Capacitor's BridgeActivity (Capacitor's Android runtime is not served here).
package com.getcapacitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Hosts the bridge: its web view sits in a container that is the activity's content, and results
 * reach the plugins through the bridge.
 */
public class BridgeActivity extends AppCompatActivity {

    protected Bridge bridge;

    /**
     * Capacitor's init also starts loading the web app into the bridge. Here it only builds the
     * container and the web view and constructs the bridge.
     */
    protected void init(Bundle savedInstanceState, List<Class<? extends Plugin>> plugins) {
        FrameLayout container = new FrameLayout(this);
        WebView webView = new WebView(this);
        container.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(container);
        bridge = new Bridge(this, webView, plugins);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (bridge != null) {
            bridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (bridge != null) {
            bridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
