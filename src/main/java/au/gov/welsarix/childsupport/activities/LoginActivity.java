/*
 * Hosts a WebView for the sign-in flow chosen by the LOGIN_TYPE extra. "REGISTER" loads the
 * registration URL, while "PIN" first exchanges the refresh token and then loads the kickoff URL.
 * LoginWebviewClient reports what the WebView does: an auth redirect passes its state and code to
 * registerCallback, which exchanges them for a token and loads the kickoff URL; an SSO redirect
 * opens MainActivity; errors and close events return to EntryPageActivity, with a LOGIN_ERROR
 * message for errors. Page loads and progress bar changes are posted to the UI thread, because
 * they are also started from network and web client callbacks.
 */
package au.gov.welsarix.childsupport.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;

import au.gov.welsarix.childsupport.R;
import au.gov.welsarix.childsupport.auth.MyGovOauthClient;
import au.gov.welsarix.childsupport.auth.MyGovWebViewClient;
import au.gov.welsarix.childsupport.common.Preferences;
import au.gov.welsarix.childsupport.common.PreferencesEnum;
import au.gov.welsarix.childsupport.network.HttpCallbackResponse;
import au.gov.welsarix.childsupport.network.HttpResponse;

import com.dynatrace.android.callback.Callback;

import java.util.List;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Stays null until the layout is set, which is why the progress helpers check it first.
     */
    public ProgressBar prog;
    private WebView webView;
    private MyGovWebViewClient webViewClient;
    /**
     * Bound to the main looper and used by loadUrl on API levels up to N_MR1.
     */
    private Handler handler;
    private MyGovOauthClient oauthClient;

    public LoginActivity() {
        this.handler = new Handler(Looper.getMainLooper());
        this.oauthClient = MyGovOauthClient.getInstance();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();

        String loginType = intent.getStringExtra("LOGIN_TYPE");
        Log.v(TAG, "Login type: " + loginType);
        // A null or any other value sends the user back to the entry page. The return stops before
        // the layout is set, so webView and prog stay null.
        if (loginType == null || !(loginType.equals("REGISTER") || loginType.equals("PIN"))) {
            Log.i(TAG, "No login type");
            this.redirectToEntryPage();
            return;
        }

        CookieManager cm = CookieManager.getInstance();
        // Both branches clear all cookies and then call Callback.restoreCookies. API 21 and later
        // use the asynchronous removeAllCookies with a logging callback; older versions use the
        // synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {
                    Log.v(TAG, "Cookie removed: " + aBoolean);
                }
            });
            Callback.restoreCookies();
        } else {
            cm.removeAllCookie();
            Callback.restoreCookies();
        }
        this.setContentView(R.layout.activity_mygov_webview);
        this.prog = this.findViewById(R.id.indeterminateBar);

        this.webView = this.findViewById(R.id.myGovWebView);

        // The client is attached before either flow starts, so redirects from the first page load
        // reach it.
        this.webViewClient = new LoginActivity.LoginWebviewClient();
        this.webView.setWebViewClient(webViewClient);

        if (loginType.equals("REGISTER")) {
            this.initiateRegistration();
        } else if (loginType.equals("PIN")) {
            this.initiatePinLogin();
        }

    }

    private void initiateRegistration() {
        this.showProgress();
        Log.v(TAG, "initiating register login");
        // Both flows set the login type to "MYGOV" before loading a URL.
        this.oauthClient.setLoginType("MYGOV");
        String url = this.oauthClient.generateAppRegisterUrl();
        this.loadUrl(this.webView, url);
    }

    private void initiatePinLogin() {
        this.showProgress();
        Log.v(TAG, "initiating pin login");
        this.oauthClient.setLoginType("MYGOV");
        this.oauthClient.getTokenFromRefreshToken(new HttpCallbackResponse() {
            @Override
            public void onResponse(HttpResponse response) {
                // The response body is not read; the URL comes from the client after the token
                // exchange.
                String url = oauthClient.getKickoffUrl();
                LoginActivity.this.loadUrl(webView, url);
            }

            @Override
            public void onFailure(Exception e) {
                LoginActivity.this.hideProgress();
                Log.e(TAG, String.valueOf(e.getMessage()));
                String errorStr = e.getMessage();
                // For example, an error message containing "invalid_token" shows the
                // deregistration message and clears TANDC_VERSION, so the entry page's terms check
                // returns true. Any other message, or a null one, gives "Error logging in".
                if (errorStr != null && errorStr.contains("invalid_token")) {
                    // the device is no longer registered, so clear the stored
                    // preference and ask the user to register again
                    LoginActivity.this.redirectToEntryPage("Your device has been deregistered. Please sign in again to reregister.");
                    Preferences.getInstance().removePreference(PreferencesEnum.TANDC_VERSION);
                } else {
                    LoginActivity.this.redirectToEntryPage("Error logging in");
                }
            }
        });
    }

    /***
     * To be run from any thread
     */
    private void loadUrl(final WebView webView, final String url) {

        // Both paths run webView.loadUrl on the UI thread: up to API 25 through the main-looper
        // handler, and after that through the WebView's own post.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "run: loading url " + url);
                    webView.loadUrl(url);
                }
            });
        } else {
            // load on the UI thread via the WebView's post
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "run: loading url " + url);
                    webView.loadUrl(url);
                }
            });
        }
    }

    private void registerCallback(String state, String code) {
        // On success the kickoff URL is loaded. A failure returns to the entry page with an error.
        this.oauthClient.getTokenFromCode(state, code, new HttpCallbackResponse() {
            @Override
            public void onResponse(HttpResponse response) {
                String url = LoginActivity.this.oauthClient.getKickoffUrl();
                LoginActivity.this.loadUrl(webView, url);
            }

            @Override
            public void onFailure(Exception e) {
                LoginActivity.this.hideProgress();
                Log.e(TAG, String.valueOf(e.getMessage()));
                LoginActivity.this.redirectToEntryPage("Error logging in");
            }
        });
    }

    private void redirectToCustomerLanding() {
        LoginActivity.this.showProgress();
        // The progress bar is shown again before MainActivity is launched.
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        LoginActivity.this.startActivity(intent);
    }

    private void redirectToEntryPage() {
        this.redirectToEntryPage(null);
    }

    private void redirectToEntryPage(String loginError) {
        Intent intent = new Intent(this, EntryPageActivity.class);
        // When loginError is null no extra is added, and EntryPageActivity then shows no error
        // dialog.
        if (loginError != null && loginError != "") {
            intent.putExtra("LOGIN_ERROR", loginError);
        }
        this.startActivity(intent);
    }

    /**
     * safe to request from any thread
     */
    private void showProgress() {
        // The visibility change is posted to the UI thread, and skipped when prog was never set
        // because the layout was not loaded.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (LoginActivity.this.prog != null) {
                    LoginActivity.this.prog.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * safe to request from any thread
     */
    private void hideProgress() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (LoginActivity.this.prog != null) {
                    LoginActivity.this.prog.setVisibility(View.INVISIBLE);
                    LoginActivity.this.prog.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Connects the callbacks of MyGovWebViewClient to this activity's token exchange, navigation
     * and progress bar.
     */
    private class LoginWebviewClient extends MyGovWebViewClient {


        public LoginWebviewClient() {

        }

        @Override
        public void redirectUrlReceived(String url) {
            Log.v(TAG, "onRedirecturlReceived");

            // Each parameter maps to a list and only the first value is used. For example,
            // "...?state=abc&code=123" gives state "abc" and code "123"; a missing parameter is
            // passed on as "".
            Map<String, List<String>> urlParameters = this.getUrlParameters(url);

            String state = "";
            List<String> stateValues = urlParameters.get("state");
            if (stateValues != null && !stateValues.isEmpty()) {
                state = stateValues.get(0);
            }

            String code = "";
            List<String> codeValues = urlParameters.get("code");
            if (codeValues != null && !codeValues.isEmpty()) {
                code = codeValues.get(0);
            }

            LoginActivity.this.registerCallback(state, code);
        }

        @Override
        public void ssoRedirectReceived(String url) {
            Log.v(TAG, "onSSORedirectReceived");

            LoginActivity.this.redirectToCustomerLanding();

        }

        @Override
        public void redirectErrorReceived(String error) {
            Log.v(TAG, "onRedirecterrorReceived");
            LoginActivity.this.hideProgress();
            // "error_not_linked" and "error_orphan" show the same message, and a null or
            // unrecognised error falls through to the general "Error logging in".
            if (error != null && error.equals("error_not_linked")) {
                LoginActivity.this.redirectToEntryPage("Error logging in. Your myGov account is not linked to child support");
            } else if (error != null && error.equals("error_orphan")) {
                LoginActivity.this.redirectToEntryPage("Error logging in. Your myGov account is not linked to child support");
            } else if (error != null && error.equals("error_unauth")) {
                LoginActivity.this.redirectToEntryPage("Error logging in. Unauthorized access");
            } else {
                LoginActivity.this.redirectToEntryPage("Error logging in");
            }
        }

        @Override
        public void showLoading() {
            Log.v(TAG, "showLoading");
            LoginActivity.this.showProgress();
        }

        @Override
        public void hideLoading() {
            Log.v(TAG, "hideLoading");
            LoginActivity.this.hideProgress();
        }

        @Override
        public void closeEventTriggered() {
            Log.v(TAG, "onClose");
            LoginActivity.this.hideProgress();
            // A close event returns to the entry page without an error message.
            LoginActivity.this.redirectToEntryPage();
        }
    }

}
