/*
 * Routes every navigation in the sign-in web view, deciding which URLs the app handles itself and
 * which the WebView may load. Each URL is tested in a fixed order: an error_code query parameter,
 * an _eventId of close, the OAuth redirect, the SSO kickoff error redirect, a host page that needs
 * the registration bearer token, and the kickoff redirect carrying a token in its fragment.
 * Matches go to the abstract hooks a subclass supplies. Token handling goes through the shared
 * MyGovOauthClient singleton, whose redirect and host URLs decide the matches.
 */
package au.gov.welsarix.childsupport.auth;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.gov.welsarix.childsupport.appcommon.appcommonplugin.BuildConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MyGovWebViewClient extends WebViewClient {

    private static final String TAG = "MyGovWebViewClient";
    private MyGovOauthClient myGovOauthClient;

    public MyGovWebViewClient() {
        super();
        this.myGovOauthClient = MyGovOauthClient.getInstance();
    }

    @Override
    public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error)
    {
        if (BuildConfig.DEBUG)
        {
            Log.v(TAG,"webView: ignoring SSL error {}" + error);
            handler.proceed();
        }
    }

    /**
     * Any load error, whatever its code, is reported through the same hook with a fixed message.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        redirectErrorReceived("Error logging in");
    }


    /**
     * Both overloads share one routing method, so older and newer platform versions behave the
     * same.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return commonShouldOverrideUrlLoading (view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return commonShouldOverrideUrlLoading (view, request.getUrl().toString());
    }

    /**
     * Order matters: an error_code or close event wins even on a redirect URL, and the prefix
     * tests run before the fallthrough. Returning true stops the WebView from loading the URL;
     * false lets it proceed.
     */
    private boolean commonShouldOverrideUrlLoading(WebView view, String url) {
        Map<String, List<String>> urlParameters = getUrlParameters(url);
        List<String> errorCodes = urlParameters.get("error_code");
        String errorCode = null;
        if(errorCodes!=null && !errorCodes.isEmpty()) {
            errorCode = errorCodes.get(0);
        }
        List<String> eventIds = urlParameters.get("_eventId");
        String eventId = null;
        if (eventIds!=null && !eventIds.isEmpty()) {
            eventId = eventIds.get(0);
        }
        if (errorCode != null) {
            redirectErrorReceived(errorCode);
            return true;
        } else if ("close".equals(eventId)) {
            closeEventTriggered();
            return true;
        } else if (url.startsWith(myGovOauthClient.getMyGovRedirectUrl())) {
            Log.v(TAG, "is redirect url");
            redirectUrlReceived(url);
            return true;
        } else if (url.startsWith(myGovOauthClient.getKickoffErrorRedirectUri())) {
            Log.v(TAG, "is error redirect url");
            // Keeps the part before any query and removes the error-redirect prefix, e.g. prefix +
            // "error_orphan?x=1" yields "error_orphan".
            String error = url.split("\\?")[0];
            error = error.replace(myGovOauthClient.getKickoffErrorRedirectUri(), "");
            switch (error) {
                // Both errors clear stored login data, so the device is no longer treated as
                // registered, before the error is reported.
                case "error_orphan":
                case "error_not_linked":
                    myGovOauthClient.clearLastLoginData();
                    break;
            }
            redirectErrorReceived(error);
            return true;
        }  else if(myGovOauthClient.hasRegistrationAccessToken() && url.startsWith(myGovOauthClient.getMyGovHostUrl()) ) {
            Map<String, String> headers= new HashMap<>();
            headers.put("Authorization",myGovOauthClient.getRegistrationAuthorizationHeader());
            showLoading();
            view.loadUrl(url, headers);
            return true;
        }
        else if (url.startsWith(myGovOauthClient.getKickoffRedirectUrl()) ) {
            Log.v(TAG, "kickoff redirect url");
            // The token comes in the fragment after '#', not the query, so getHashParams is used;
            // a "token" key with no '=' yields an empty string as its value.
            Map<String, List<String>> params = getHashParams(url);
            String authToken = null;
            if (params != null) {
                if (params.containsKey("token")) {
                    List<String> tokenList = params.get("token");
                    if (tokenList != null && !tokenList.isEmpty()) {
                        authToken = tokenList.get(0);
                    }
                    myGovOauthClient.setAuthenticationToken(authToken);
                }
            }
            ssoRedirectReceived(url);
            return true;
        }
        else {
            // showing loading again just in case
            showLoading();
            return false;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        showLoading();
        super.onPageStarted(view,url,favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        hideLoading();
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    /**
     * Parses the text after the first '#' into key-to-value lists, URL-decoding both; repeated
     * keys collect in order, e.g. "#a=1&a=2&b" gives a=[1,2] and b=[""]. Only the text up to a
     * second '=' is kept as the value, so "a=b=c" gives a=[b].
     */
    public Map<String, List<String>> getHashParams(String url) {
        Map<String,List<String>> query_pairs=new HashMap<>();

        String hash_params[] = url.split("\\#");
        if (hash_params.length > 1) {
            String pairs[] = hash_params[1].split("&");
            for (String pair : pairs) {
                String key_values[] = pair.split("=");
                String key;
                try {
                    key = URLDecoder.decode(key_values[0], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.i(TAG, "Failed to get the key.", e);
                    continue; // Next pair
                }
                String value = "";
                if (key_values.length > 1) {
                    try {
                        value = URLDecoder.decode(key_values[1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.i(TAG, "Failed to get the value for " + key, e);
                        continue; // Next pair
                    }
                }
                List<String> values=query_pairs.get(key);
                if(values==null)
                {
                   values=new ArrayList<>();
                   query_pairs.put(key,values);
                }
                values.add(value);
            }
        }
        return query_pairs;
    }

    /**
     * Same parsing as getHashParams for the text between the first and second '?'; a fragment is
     * not stripped, so "x?a=1#f" gives a=["1#f"], and a URL ending in '?' gives an empty map.
     */
    public Map<String, List<String>> getUrlParameters(String url)  {
        Map<String,List<String>> query_pairs=new HashMap<>();
        String query_params[]=url.split("\\?");
        if (query_params.length>1) {
            String pairs[] = query_params[1].split("&");
            for (String pair : pairs) {
                String key_values[] = pair.split("=");
                String key;
                try {
                    key = URLDecoder.decode(key_values[0], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.i(TAG, "Failed to get the key.", e);
                    continue; // Next pair
                }
                String value = "";
                if (key_values.length > 1) {
                    try {
                        value = URLDecoder.decode(key_values[1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.i(TAG, "Failed to get the value for " + key, e);
                        continue; // Next pair
                    }
                }
               List<String> values=query_pairs.get(key);
                if(values==null) {
                    values = new ArrayList<>();
                    query_pairs.put(key, values);
                }
                values.add(value);
            }
        }
        return query_pairs;
    }

    /**
     * Hooks the subclass implements; loading is shown on page start and for unhandled or reloaded
     * URLs, and hidden when a page finishes.
     */
    public abstract void hideLoading();
    public abstract void showLoading();
    public abstract void ssoRedirectReceived(String url);
    public abstract void redirectUrlReceived(String url);
    public abstract void redirectErrorReceived(String error);
    public abstract void closeEventTriggered();
}
