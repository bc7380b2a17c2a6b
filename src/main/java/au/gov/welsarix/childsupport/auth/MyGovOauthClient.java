/*
 * Holds the app's login session as a process-wide singleton and runs a PKCE authorization-code
 * flow against a token endpoint. generateAppRegisterUrl creates a fresh state, verifier and
 * challenge and builds the sign-in URL. When the web view sees the redirect, getTokenFromCode
 * checks the returned state and trades the code and verifier for a refresh token and a
 * registration access token. The refresh token is saved in Preferences and reloaded by the
 * constructor, so later launches can call getTokenFromRefreshToken instead, and deregisterAccount
 * uses the same token. A separately supplied JWT (setAuthenticationToken) drives isAuthenticated
 * through its expiry time, and clearLastLoginData wipes both memory and stored values.
 */
package au.gov.welsarix.childsupport.auth;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import au.gov.welsarix.childsupport.appcommon.appcommonplugin.BuildConfig;
import au.gov.welsarix.childsupport.appcommon.appcommonplugin.R;
import au.gov.welsarix.childsupport.common.Preferences;
import au.gov.welsarix.childsupport.common.PreferencesEnum;
import au.gov.welsarix.childsupport.context.ContextAware;
import au.gov.welsarix.childsupport.context.DHSApplication;
import au.gov.welsarix.childsupport.environment.EnvironmentManager;
import au.gov.welsarix.childsupport.network.HttpCallbackResponse;
import au.gov.welsarix.childsupport.network.HttpResponse;
import au.gov.welsarix.childsupport.network.HttpsConnectionManager;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class MyGovOauthClient extends ContextAware{

    private static final String TAG = "MyGovOauthClient";
    /**
     * Created eagerly when the class is first loaded, so the endpoint values read in the
     * constructor are fixed from then on for the life of the process.
     */
    private static final MyGovOauthClient instance = new MyGovOauthClient();
    public static MyGovOauthClient getInstance() {
        return instance;
    }

    private String loginType;
    private String clientId;
    private String myGovTokenUrl;
    private String myGovAuthUrl;
    private String myGovRedirectUrl;
    private String myGovHostUrl;
    private String kickoffErrorRedirectUri;
    private String kickoffUrl;
    private String ssoRedirectUrl;
    private Class activityClassToReturnToAfterLogout;
    /**
     * Random value sent as the state parameter and compared with the state echoed back; it is null
     * until generateAppRegisterUrl runs and becomes null again after the code exchange or a clear.
     */
    private String state;
    /**
     * PKCE verifier kept only in memory between building the sign-in URL and the code exchange,
     * where it is posted as code_verifier.
     */
    private String verifier;
    /**
     * SHA-256 of verifier in URL-safe Base64, sent in the sign-in URL; the 32 digest bytes give 43
     * characters without padding.
     */
    private String code_challenge;
    /**
     * JWT taken from the SSO kickoff redirect; it is only handed out through
     * getAuthenticationToken, which applies tokenExpiryDate.
     */
    private String authenticationToken;
    /**
     * Access token from the token endpoint, used as the bearer value when the web view reloads
     * host pages; it is reset whenever new PKCE values are made.
     */
    private String registrationAccessToken;
    /**
     * Long-lived token from the token endpoint, mirrored in Preferences under REFRESH_TOKEN; a
     * non-empty value is what isDeviceRegistered reports as registered.
     */
    private String refreshToken;
    private HttpsConnectionManager httpsConnectionManager;
    /**
     * Expiry claim of authenticationToken; while it is null, getAuthenticationToken never reports
     * expiry.
     */
    private Date tokenExpiryDate;
    /**
     * These flags give no line breaks, no trailing '=' and '-' or '_' in place of '+' or '/', so
     * the output can go straight into a URL or form field.
     */
    private static final int PKCE_BASE64_ENCODE_SETTINGS = Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE;

    private MyGovOauthClient()
    {
        EnvironmentManager environmentManager = EnvironmentManager.getInstance();
        clientId=environmentManager.getMyGovClientId();
        myGovTokenUrl=environmentManager.getMyGovTokenUrl();
        myGovAuthUrl=environmentManager.getMyGovAuthUrl();
        myGovRedirectUrl=environmentManager.getMyGovRedirectUrl();
        myGovHostUrl = environmentManager.getMyGovHostUrl();
        kickoffErrorRedirectUri=environmentManager.getSsoKickoffErrorRedirectUri();
        kickoffUrl=environmentManager.getSsoKickoffUrl();
        ssoRedirectUrl=environmentManager.getSsoRedirectUrl();
        httpsConnectionManager = new HttpsConnectionManager();
        // Restores a refresh token saved on an earlier run; the empty default makes
        // isDeviceRegistered false on a fresh install.
        refreshToken= Preferences.getInstance().getPreference(PreferencesEnum.REFRESH_TOKEN,"");
    }

    public void setLoginType(String loginType)
    {
        // Only a build type of "local" may select LOCAL login; a null loginType throws a
        // NullPointerException here before anything is stored.
        if (!BuildConfig.BUILD_TYPE.equals("local" ) && loginType.equals("LOCAL") )
        {
            throw new RuntimeException("Not local build");
        }
        this.loginType=loginType;
    }

    public void  setActivityClassToReturnToAfterLogout(Class activityClassToReturnToAfterLogout)
    {
        this.activityClassToReturnToAfterLogout = activityClassToReturnToAfterLogout;
    }

    public Class getActivityClassToReturnToAfterLogout()
    {
        return this.activityClassToReturnToAfterLogout;
    }

    /**
     * Stores the raw token first, so it is kept even when parsing fails; tokenExpiryDate and the
     * saved first name change only when the token parses as a JWT, and the name only when a
     * non-null firstname claim is present.
     */
    public void setAuthenticationToken(String authenticationToken)
    {
        this.authenticationToken=authenticationToken;
        try{
            JWT jwt= new JWT(authenticationToken);
            this.tokenExpiryDate=jwt.getExpiresAt();
            Claim firstnameClaim = jwt.getClaim("firstname");
            if (firstnameClaim != null) {
                String firstname = firstnameClaim.asString();
                if (firstname !=null ) {
                    setLastLoggedInName(firstname);
                }
            }

        }
        catch(Exception e)
        {
           // Token could not be parsed as a JWT; it is kept without expiry or name
        }

    }

    /**
     * Throws once the expiry instant lies before now, e.g. a token expiring at 10:00 read at
     * 10:01; with no known expiry the stored token, possibly null, is returned as it is.
     */
    public String getAuthenticationToken() throws TokenExpiredException {
        Date currentDateTime =Calendar.getInstance().getTime();
        if (this.tokenExpiryDate!=null && this.tokenExpiryDate.before(currentDateTime))
        {
            throw new TokenExpiredException("Token expired");
        }
       return this.authenticationToken;
    }

    public String getLoginType()
    {
        return this.loginType;
    }

    /**
     * Only the MYGOV login type needs a live token, and it counts as authenticated while
     * getAuthenticationToken returns a non-null, unexpired token; any other login type, including
     * null, counts as authenticated.
     */
    public boolean isAuthenticated()
    {
        if (loginType!=null && loginType.equals("MYGOV")) {
           String authToken = null;
            try {
                authToken = getAuthenticationToken();
            }catch(Exception e)
            {
                return false;
            }
            if (authToken != null) {
                 return true;
             }
        }
        else
        {
           return true;
        }
        return false;
    }

    /**
     * Judged from the in-memory refresh token, which the constructor loads from Preferences and
     * token responses replace.
     */
    public Boolean isDeviceRegistered(){
        if(refreshToken !=null && refreshToken !=""){
            return true;
        }
        return false;
    }

    public String  getLastLoggedInName()
    {
        return  Preferences.getInstance().getPreference(PreferencesEnum.LAST_LOGON_NAME,"");
    }

    private void setLastLoggedInName(String lastLoggedInName)
    {
        Preferences.getInstance().putPreference(PreferencesEnum.LAST_LOGON_NAME, lastLoggedInName);
    }

    private String getState(){
        return state;
    }


    /**
     * When a refresh token exists, posts a deregister request with it, then clears tokens and
     * stored login data at once without waiting for the reply; the form body already holds the
     * token, so clearing afterwards does not change the request, and failures are only logged.
     */
    public void deregisterAccount(){


        if(isDeviceRegistered() == Boolean.TRUE) {
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("client_id", clientId);
            builder.add("action", "deregister");
            builder.add("grant_type", "refresh_token");
            builder.add("refresh_token", refreshToken);

            RequestBody formBody = builder.build();

            try {
                Headers headers = new Headers.Builder()
                        .add("Content-Length", formBody.contentLength() + "")
                        .build();


                httpsConnectionManager.executeApiCall(myGovTokenUrl, headers, "POST", formBody, new HttpCallbackResponse() {
                    @Override
                    public void onResponse(HttpResponse httpResponse) {
                        Log.v(TAG, "Succesful deregister" );
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Failed to deregister device" );

                    }
                });
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }

        this.authenticationToken =null;
        this.registrationAccessToken = null;
        clearLastLoginData();

    }

    /**
     * Returns the same constant whatever the login state.
     */
    public String getAuthenticationMode(){
        return "NOT_AUTHENTICATED";
    }

    public String getMyGovRedirectUrl()
    {
        return this.myGovRedirectUrl;
    }

    public String getMyGovHostUrl () {
        return this.myGovHostUrl;
    }

    public String getKickoffRedirectUrl() {
        return this.ssoRedirectUrl;
    }

    public String generateAppRegisterUrl() {
        // Must run first: it replaces state, verifier and challenge, so any sign-in URL built
        // earlier can no longer pass the state check in getTokenFromCode.
        refreshPKCETokens();

        // The resource string is used as a format string with nine positional arguments in this
        // order; code_challenge and the device name are URL-encoded, while state is passed as it
        // is.
        return String.format(myGovAuthUrl+"?"+ getString(R.string.mygov_auth_register_url),
                "code",
                clientId,
                state,
                "register",
                getMyGovRedirectUrl(),
                encode(code_challenge),
                "S256",
                "Android",
                encode(getDeviceName()));
    }

    public Boolean hasRegistrationAccessToken() {
       if(registrationAccessToken !=null && registrationAccessToken !=""){
           return true;
       }
        return false;
    }

    /**
     * Also discards the registration access token, so hasRegistrationAccessToken stays false until
     * a new token response arrives.
     */
    private void refreshPKCETokens() {
        this.state = generateState();
        this.verifier = generateRandomCodeVerifier();
        this.code_challenge=deriveCodeVerifierChallenge(verifier);
        this.registrationAccessToken=null;
    }

    /**
     * Form-style encoding, so a space becomes '+', e.g. "My Phone" becomes "My+Phone"; UTF-8 is a
     * charset every Java platform must support.
     */
    private String encode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(String.format("Failed to encode '%1$s' to UTF-8", url));
        }
    }

    private String getDeviceName() {
        String name = Settings.System.getString(DHSApplication.getInstance().getContentResolver(), "device_name");

        if (TextUtils.isEmpty(name)) {
            // Device name is not available, try using Bluetooth name instead
            name = Settings.System.getString(DHSApplication.getInstance().getContentResolver(), "bluetooth_name");

            if (TextUtils.isEmpty(name)) {
                // Bluetooth name not available, resort to using device model name
                name = Build.MODEL;
            }
        }

        return name;
    }

    /**
     * True only for an exact match with the current state; a null pageState throws, and no
     * non-null value matches while state is null.
     */
    public Boolean checkUrlState(String pageState) {
        if(pageState.equals(this.state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaves tokens untouched, unlike clearLastLoginData and logout.
     */
    private void clearPKCECodes(){
        state=null;
        verifier=null;
        code_challenge=null;
    }

    public String getKickoffUrl(){
       return kickoffUrl;
    }

    public String getKickoffErrorRedirectUri(){
        return kickoffErrorRedirectUri;
    }

    /**
     * Exchanges an authorization code for tokens. If pageState differs from the current state,
     * including when no sign-in URL has been built, it logs and returns without calling the
     * callback. On a reply both tokens must be non-empty for onResponse; otherwise the callback
     * gets onFailure, as it does for transport errors and unparsable JSON.
     */
    public void getTokenFromCode(String pageState, String code, final HttpCallbackResponse httpCallbackResponse){

        if(!pageState.equals(this.state)) {
            Log.e(TAG, "Invalid state");
            return;
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("client_id", clientId);
        builder.add("redirect_uri", getMyGovRedirectUrl());
        builder.add("grant_type", "authorization_code");
        builder.add("code", code);
        // verifier is copied into the body here, so clearing it right after the call is issued
        // does not affect this request.
        builder.add("code_verifier", verifier);
        RequestBody formBody = builder.build();

        try {
            Headers headers = new Headers.Builder()
                            .add("Content-Length", formBody.contentLength()+"")
                            .build();


            httpsConnectionManager.executeApiCall(myGovTokenUrl, headers, "POST", formBody, new HttpCallbackResponse() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    String respString = httpResponse.getResponseAsString();

                    try {
                        JSONObject data = new JSONObject(respString);
                        data.optString("scope");
                        // optString returns an empty string for an absent key, so a missing token
                        // fails the check below instead of producing null.
                        refreshToken = data.optString("refresh_token");
                        registrationAccessToken = data.optString("access_token");

                        if(registrationAccessToken != null && registrationAccessToken != "" && refreshToken != null && refreshToken != "") {
                            // Persisting here lets a later launch restore the session through
                            // getTokenFromRefreshToken.
                            storeRefreshToken(refreshToken);
                            httpCallbackResponse.onResponse(httpResponse);
                        } else {
                            httpCallbackResponse.onFailure(new Exception("no tokens"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        httpCallbackResponse.onFailure(e);
                    }
                }


                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    httpCallbackResponse.onFailure(e);
                }
            });

            // Runs once the request is issued, so the same state cannot be used for a second
            // exchange; it is skipped when building the headers throws.
            clearPKCECodes();

        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Wipes every in-memory token and PKCE value plus the stored refresh token and last name;
     * afterwards isDeviceRegistered is false and getLastLoggedInName returns its empty default.
     */
    public void clearLastLoginData()
    {
        try {
            this.state = null;
            this.code_challenge = null;
            this.verifier = null;
            this.tokenExpiryDate = null;
            this.authenticationToken = null;
            this.registrationAccessToken = null;
            this.refreshToken = null;
            Preferences.getInstance().removePreference(PreferencesEnum.REFRESH_TOKEN);
            Preferences.getInstance().removePreference((PreferencesEnum.LAST_LOGON_NAME));
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Trades the stored refresh token for a new refresh token and registration access token. PKCE
     * values are cleared as soon as any reply arrives. A non-empty error field in the JSON goes to
     * onFailure with that text, and "invalid_token" also wipes all saved login data, so the device
     * no longer counts as registered.
     */
    public void getTokenFromRefreshToken(final HttpCallbackResponse httpCallbackResponse){
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("client_id", clientId);
        builder.add("grant_type", "refresh_token");
        builder.add("refresh_token", this.refreshToken);
        RequestBody formBody = builder.build();

        try {

            Headers headers = new Headers.Builder()
                            .add("Content-Length", formBody.contentLength()+"")
                            .build();


            httpsConnectionManager.executeApiCall(myGovTokenUrl, headers, "POST", formBody, new HttpCallbackResponse() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    String responseString = httpResponse.getResponseAsString();
                    try {

                        state = null;
                        verifier = null;
                        code_challenge = null;

                        JSONObject data = new JSONObject(responseString);
                        String error = data.optString("error");
                        if (error == null || error == "") {
                            data.optString("scope");
                            refreshToken = data.optString("refresh_token");
                            registrationAccessToken = data.optString("access_token");

                            if (registrationAccessToken != null && registrationAccessToken != "" && refreshToken != null && refreshToken != "") {
                                storeRefreshToken(refreshToken);
                                httpCallbackResponse.onResponse(httpResponse);
                            } else {
                                httpCallbackResponse.onFailure(new Exception("no tokens"));
                            }
                        } else {
                            if("invalid_token".equals(error)){
                                clearLastLoginData();
                            }
                            httpCallbackResponse.onFailure(new Exception(error));
                        }

                    }catch (Exception e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                        state = null;
                        verifier = null;
                        code_challenge = null;
                        httpCallbackResponse.onFailure(e);
                    }
                }


                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    httpCallbackResponse.onFailure(e);

                }
            });



        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }


    /**
     * Ends the session but keeps refreshToken and the stored preferences, so isDeviceRegistered
     * stays true and getTokenFromRefreshToken can restore access later.
     */
    public void logout(){
        state = null;
        verifier = null;
        code_challenge = null;
        authenticationToken = null;
        registrationAccessToken = null;
    }

    private void storeRefreshToken(String token) {
        Preferences.getInstance().putPreference(PreferencesEnum.REFRESH_TOKEN, token);
    }

    /**
     * Used by the web view to authorize host pages, e.g. token "abc" gives "Bearer abc"; with no
     * token it returns an empty string.
     */
    public String getRegistrationAuthorizationHeader() {
        if(registrationAccessToken !=null) {
            return "Bearer " + registrationAccessToken;
        }
        return "";
    }

    public void didReceiveError(String url){
        Log.v(TAG, "Got an error, URL: " + url);
    }


    /**
     * Hashes a fresh random verifier with SHA-1 into 40 lowercase hex characters; if hashing
     * fails, a fixed string is used as the state instead.
     */
    private String generateState()  {

        try {
            return makeSHA1Hash(generateRandomCodeVerifier());
        } catch (Exception e) {
            Log.e(TAG, "Failed to generate hash.", e);
        }

        return "FailedHashState";
    }

    /**
     * Hashes the ISO-8859-1 bytes of the verifier, which equal its characters because Base64
     * output is ASCII, then encodes the 32-byte digest as unpadded URL-safe Base64 of 43
     * characters.
     */
    public static String deriveCodeVerifierChallenge(String codeVerifier) {
        try {
            final MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            digest.update(codeVerifier.getBytes("ISO_8859_1"));
            byte[] digestBytes = digest.digest();
            return Base64.encodeToString(digestBytes, PKCE_BASE64_ENCODE_SETTINGS);
        } catch (NoSuchAlgorithmException e) {
            Log.i(TAG, "SHA-256 is not supported on this device! Using plain challenge");
            return codeVerifier;
        } catch (UnsupportedEncodingException e) {
            Log.i(TAG, "ISO-8859-1 encoding not supported on this device!");
            throw new IllegalStateException("ISO-8859-1 encoding not supported", e);
        }

    }

    /**
     * 64 random bytes encode to 86 characters: 21 full 3-byte groups give 84, and the last byte
     * gives 2 more with no padding.
     */
    public static String generateRandomCodeVerifier() {
        final int minCodeLength = 64;
        final SecureRandom sr = new SecureRandom();
        return generateRandomCodeVerifier(sr, minCodeLength);
    }

    /**
     * minCodeLength counts random bytes, not output characters; the output is about four thirds as
     * long.
     */
    public static String generateRandomCodeVerifier(SecureRandom sr, int minCodeLength) {
        byte[] verifierBytes = new byte[minCodeLength];
        sr.nextBytes(verifierBytes);
        return Base64.encodeToString(verifierBytes, PKCE_BASE64_ENCODE_SETTINGS);
    }

    /**
     * Same hex encoding as makeSHA1Hash, applied to a 32-byte SHA-256 digest, so the result has 64
     * characters.
     */
    private String makeSHA256Hash(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        byte[] byteData = digest.digest(input.getBytes("UTF-8"));
        String hash = "";
        for( byte b : byteData ){
            hash += Integer.toString( ( b & 0xff ) + 0x100, 16).substring( 1 );
        }
        return hash;
    }

    /**
     * Each byte is widened to 0-255 and offset by 0x100 so it always prints as three hex digits,
     * then the leading 1 is dropped, e.g. 0x0A becomes 266, then "10a", then "0a"; this keeps
     * leading zeros.
     */
    private String makeSHA1Hash(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        digest.reset();
        byte[] byteData = digest.digest(input.getBytes("UTF-8"));
        String hash = "";
        for( byte b : byteData ){
            hash += Integer.toString( ( b & 0xff ) + 0x100, 16).substring( 1 );
        }
        return hash;
    }

}
