/*
 * Runs the Capacitor bridge as the app's main screen. onCreate starts the bridge with
 * AppCommonPlugin registered, and each lifecycle override reports its event to Callback before
 * handing control to BridgeActivity.
 */
package au.gov.welsarix.childsupport.activities;

import android.os.Bundle;

import au.gov.welsarix.childsupport.appcommon.AppCommonPlugin;

import com.dynatrace.android.callback.Callback;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Callback hears of creation before super.onCreate builds the activity and before the
        // bridge and its plugins start. Every other override here keeps this same order: Callback
        // first, then super.
        Callback.onCreate(this);
        super.onCreate(savedInstanceState);

        // Initializes the Bridge
        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            // Additional plugins go here
            add(AppCommonPlugin.class);
        }});
    }

    /**
     * Callback is told of the destroy before BridgeActivity runs its own teardown.
     */
    @Override
    public void onDestroy() {
        Callback.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Callback.onPause(this);
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        Callback.onPostCreate(this);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        Callback.onPostResume(this);
        super.onPostResume();
    }

    @Override
    public void onRestart() {
        Callback.onRestart(this);
        super.onRestart();
    }

    @Override
    public void onResume() {
        Callback.onResume(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        Callback.onStart(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        Callback.onStop(this);
        super.onStop();
    }
}
