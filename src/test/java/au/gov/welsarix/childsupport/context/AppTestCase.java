/*
 * Base class for the tests: before each test it points the app's singletons at Robolectric's new
 * application, clears state that outlives a single application, and resets the server and the
 * OAuth client. The helpers handle asynchronous work by idling the main looper until a condition
 * holds. Others replay the login screen's steps over real HTTP with redirects left unfollowed, so
 * each Location header can be read. signIn builds on registerDevice: it registers, then follows
 * the kickoff redirect with the registration header and stores the token taken from the final
 * fragment.
 */
package au.gov.welsarix.childsupport.context;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import au.gov.welsarix.childsupport.activities.EntryPageActivity;
import au.gov.welsarix.childsupport.auth.MyGovOauthClient;
import au.gov.welsarix.childsupport.auth.MyGovWebViewClient;
import au.gov.welsarix.childsupport.common.Preferences;
import au.gov.welsarix.childsupport.common.PreferencesEnum;
import au.gov.welsarix.childsupport.network.HttpClient;
import au.gov.welsarix.childsupport.network.HttpCallbackResponse;
import au.gov.welsarix.childsupport.network.HttpResponse;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.StandInServer;

/**
 * Runs each test on a fresh application joined to the app's singletons, against the stand-in
 * servers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * The server instance from StandInServer.get(), reset before each test; tests change fields on
     * it, such as tokenMinutes, to alter its answers.
     */
    protected StandInServer server;
    /**
     * The singleton client, cleared of its last login data and set to the MYGOV login type before
     * each test.
     */
    protected MyGovOauthClient client;

    @Before
    public void joinApplication() throws Exception {
        // One JVM runs many applications; the app's singletons read the current one.
        DHSApplication.instance = (DHSApplication) RuntimeEnvironment.getApplication();
        // FileProvider keeps the folders of the first application it served; each test has new ones.
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so it is reached by reflection; get(null) works because the field is
        // static.
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
        // A request that an earlier test left in flight must not read this test's stand-in settings.
        Dispatcher dispatcher = HttpClient.getInstance().getHttpClient().dispatcher();
        // Waits, within await's deadline, until the shared OkHttp dispatcher has no running calls.
        await(() -> dispatcher.runningCallsCount() == 0);
        server = StandInServer.get();
        server.reset();
        client = MyGovOauthClient.getInstance();
        // Clearing the login data before configuring makes each test start signed out, whatever
        // the previous test left behind.
        client.clearLastLoginData();
        client.setLoginType("MYGOV");
        client.setActivityClassToReturnToAfterLogout(EntryPageActivity.class);
    }

    /** Runs the main looper until the condition holds, with a deadline. */
    public static <T> T await(Callable<T> condition) throws Exception {
        // The wait gives up after 10 seconds, checking the condition every 20 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs whatever has been posted to the main looper, so callbacks queued there
            // are delivered before each check.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Any non-null value other than Boolean.FALSE ends the wait and is returned, so a
            // condition can yield either a flag or the object being waited for, as awaitDialog
            // does.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }

    public static Dialog awaitDialog() throws Exception {
        // getLatestDialog returns null until a dialog has been shown, which keeps the wait going.
        return await(ShadowDialog::getLatestDialog);
    }

    public static String dialogMessage(Dialog dialog) {
        // Reads the dialog's android.R.id.message view; a dialog without that view fails here with
        // a NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Where the stand-in redirects a request, redirects not followed: the web view's part. */
    public static String redirectOf(Request.Builder request) throws Exception {
        // The derived client keeps the app's configuration but does not follow redirects, so the
        // response is the redirect itself.
        OkHttpClient http = HttpClient.getInstance().getHttpClient().newBuilder().followRedirects(false).build();
        try (Response response = http.newCall(request.build()).execute()) {
            String location = response.header("Location");
            // A response without a Location header fails the test, naming the URL that was
            // requested.
            assertNotNull("no redirect from " + response.request().url(), location);
            return location;
        }
    }

    /** Where the stand-in redirects a GET. */
    public static String redirectOf(String url, Map<String, String> headers) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        // header() replaces any earlier value under the same name.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        return redirectOf(request);
    }

    /** A login web view client that only parses URLs. */
    protected static MyGovWebViewClient urlParser() {
        return new MyGovWebViewClient() {
            public void hideLoading() { }
            public void showLoading() { }
            public void ssoRedirectReceived(String url) { }
            public void redirectUrlReceived(String url) { }
            public void redirectErrorReceived(String error) { }
            public void closeEventTriggered() { }
        };
    }

    /** Registers this device as the login screen does: PKCE authorize, then the code exchange. */
    protected void registerDevice() throws Exception {
        // The authorize redirect carries state and code as query parameters, and the code exchange
        // needs both.
        String location = redirectOf(client.generateAppRegisterUrl(), Collections.<String, String>emptyMap());
        Map<String, java.util.List<String>> parameters = urlParser().getUrlParameters(location);
        final boolean[] done = new boolean[1];
        // get(0) throws if the redirect lacks state or code; onFailure does nothing, so a failed
        // exchange ends in await's timeout.
        client.getTokenFromCode(parameters.get("state").get(0), parameters.get("code").get(0), new HttpCallbackResponse() {
            public void onResponse(HttpResponse resp) { done[0] = true; }
            public void onFailure(Exception e) { }
        });
        await(() -> done[0]);
        assertTrue(client.isDeviceRegistered());
    }

    /** Registers, then sets the session from the kickoff's token, as the login screen does. */
    protected void signIn() throws Exception {
        registerDevice();
        // This takes two hops: the kickoff URL redirects once, and that target, requested with the
        // registration Authorization header, redirects to a URL whose fragment holds the token.
        String location = redirectOf(redirectOf(client.getKickoffUrl(), Collections.<String, String>emptyMap()),
                Collections.singletonMap("Authorization", client.getRegistrationAuthorizationHeader()));
        // The offset of 7 skips the seven characters of "#token=", and everything after them
        // becomes the token.
        client.setAuthenticationToken(location.substring(location.indexOf("#token=") + 7));
    }

    /** Revokes the stored refresh token at the token endpoint, as a deregistration elsewhere would. */
    protected void revokeRefreshToken() throws Exception {
        // If no refresh token is stored, the empty default is sent as the value.
        String refreshToken = Preferences.getInstance().getPreference(PreferencesEnum.REFRESH_TOKEN, "");
        OkHttpClient http = HttpClient.getInstance().getHttpClient();
        // The response is closed without its status being checked.
        http.newCall(new Request.Builder().url("https://auth.my.gov.au/mga/sps/oauth/oauth20/token")
                .post(new FormBody.Builder().add("action", "deregister").add("refresh_token", refreshToken).build())
                .build()).execute().close();
    }
}
