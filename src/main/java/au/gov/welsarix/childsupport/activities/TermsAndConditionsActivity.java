/*
 * Shows the bundled terms-and-conditions HTML in a WebView and records the user's acceptance.
 * onCreate reads the requested login type from the launching intent, and onNewIntent refreshes it.
 * It then wires the accept and up buttons and posts a runnable that loads the raw HTML resource
 * into the WebView. Accepting stores version 2 under TANDC_VERSION and passes loginType on to
 * LoginActivity, while the up button opens EntryPageActivity. Each lifecycle override reports to
 * Callback before calling the superclass.
 */
package au.gov.welsarix.childsupport.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import au.gov.welsarix.childsupport.R;
import au.gov.welsarix.childsupport.common.Preferences;
import au.gov.welsarix.childsupport.common.PreferencesEnum;
import au.gov.welsarix.childsupport.views.SimpleWebViewClient;

import com.dynatrace.android.callback.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TermsAndConditionsActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private WebView webView;

    /**
     * Bound to the main looper, so the loader runnable touches the WebView on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Holds only "REGISTER" or "PIN", because setLoginType replaces every other value.
     */
    private String loginType;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        Callback.onCreate(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions_page);

        webView = findViewById(R.id.webview);

        webView.setWebViewClient(new SimpleWebViewClient(this));

        // This runs before the click listeners are attached, so loginType is already set when a
        // button is first pressed.
        setLoginType(getIntent());

        findViewById(R.id.iAcceptButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Callback.onClick_ENTER(v);

                Preferences prefs = Preferences.getInstance();
                // Acceptance is saved as version 2 before moving to login, so it is recorded even
                // if the user leaves LoginActivity.
                prefs.putPreference(PreferencesEnum.TANDC_VERSION, Integer.toString(2));

                Intent loginIntent = new Intent(TermsAndConditionsActivity.this, LoginActivity.class);
                // Passes on the already checked login type, which is always REGISTER or PIN.
                loginIntent.putExtra("LOGIN_TYPE", loginType);

                startActivity(loginIntent);
                Callback.onClick_EXIT();
            }
        });

        findViewById(R.id.bm_toolbar_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Callback.onClick_ENTER(v);
                Intent backIntent = new Intent(TermsAndConditionsActivity.this,EntryPageActivity.class);
                startActivity(backIntent);
                Callback.onClick_EXIT();
            }
        });

        // Removing any pending load first keeps at most one queued. The zero delay still defers
        // the load until after onCreate has returned.
        handler.removeCallbacks(LOAD_TERMS_AND_CONDITIONS);
        handler.postDelayed(LOAD_TERMS_AND_CONDITIONS, 0);
    }

    /**
     * Any value other than exactly REGISTER or PIN falls back to REGISTER, and so does a missing
     * extra. For example, "PIN" stays "PIN", while "pin" or null becomes "REGISTER", because
     * equals is case-sensitive.
     */
    private void setLoginType(Intent intent) {
        String requestedLoginType = intent.getStringExtra("LOGIN_TYPE");
        Log.v(TAG, "Login type: " + requestedLoginType);
        if (requestedLoginType != null && (requestedLoginType.equals("REGISTER")
                || requestedLoginType.equals("PIN"))) {
            this.loginType = requestedLoginType;
        } else {
            this.loginType = "REGISTER";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Re-reading the extra here means a later accept click forwards the newest requested type,
        // not the one from the first launch.
        setLoginType(intent);
    }

    private final Runnable LOAD_TERMS_AND_CONDITIONS = new Runnable() {
        @Override
        public void run() {
            // Guards against the runnable running when there is no WebView to load into.
            if (webView != null) {
                webView.loadData(readTextFromResource(R.raw.terms_and_conditions), "text/html", "utf-8");
            }
        }
    };

    /**
     * Copies the raw resource into memory one byte at a time until read returns -1. It then
     * decodes the bytes with the platform default charset through
     * ByteArrayOutputStream.toString(). On an IOException it prints the stack trace and returns
     * whatever bytes were read before the failure.
     */
    public String readTextFromResource(int resourceId) {
        InputStream inputStream = getResources().openRawResource(resourceId);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int ctr;
        try {
            ctr = inputStream.read();
            while (ctr != -1) {
                byteArrayOutputStream.write(ctr);
                ctr = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * This override and those below it only forward each lifecycle event to Callback, then to
     * AppCompatActivity.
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
