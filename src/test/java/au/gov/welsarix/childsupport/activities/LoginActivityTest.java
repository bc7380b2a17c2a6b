/*
 * Checks the sign-in web view. Each test starts LoginActivity with a LOGIN_TYPE, then acts as the
 * browser: it reads the URL the web view loaded, asks the test server where that URL redirects
 * (redirectOf), and hands the result to the activity's WebViewClient. Outcomes are read from the
 * next started activity, the client's session and stored Preferences. Loads and token exchanges
 * finish after the calls that trigger them, so the helpers poll with AppTestCase.await.
 */
package au.gov.welsarix.childsupport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.gov.welsarix.childsupport.R;
import au.gov.welsarix.childsupport.common.Preferences;
import au.gov.welsarix.childsupport.common.PreferencesEnum;
import au.gov.welsarix.childsupport.context.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import standin.StandInServer;
import standin.StandInServer.Account;

public class LoginActivityTest extends AppTestCase {

    /**
     * A null type leaves the extra out altogether, which covers an intent with no LOGIN_TYPE.
     */
    private LoginActivity login(String loginType) {
        Intent intent = new Intent();
        if (loginType != null) {
            intent.putExtra("LOGIN_TYPE", loginType);
        }
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Polls until the web view's last loaded URL starts with prefix, then returns that URL. A null
     * result from the lambda means "not yet".
     */
    private static String awaitLoad(WebView webView, String prefix) throws Exception {
        return await(() -> {
            String url = shadowOf(webView).getLastLoadedUrl();
            return url != null && url.startsWith(prefix) ? url : null;
        });
    }

    /** The kickoff's redirects, followed as the web view would, each handed to the login client. */
    private void followKickoff(WebView webView) throws Exception {
        // The client must take over the first hop: it returns true and loads that URL itself. The
        // extra headers the activity attached to that load are passed to the next redirect lookup,
        // as a real web view would send them. The landing URL then completes the login in the
        // client.
        WebViewClient webClient = shadowOf(webView).getWebViewClient();
        String myGov = redirectOf(awaitLoad(webView, client.getKickoffUrl()), Collections.<String, String>emptyMap());
        assertTrue(webClient.shouldOverrideUrlLoading(webView, myGov));
        assertEquals(myGov, shadowOf(webView).getLastLoadedUrl());
        String landing = redirectOf(myGov, shadowOf(webView).getLastAdditionalHttpHeaders());
        assertTrue(webClient.shouldOverrideUrlLoading(webView, landing));
    }

    private static Intent nextStarted(LoginActivity activity) throws Exception {
        // getNextStartedActivity returns null until the activity has started one, so this waits
        // for the delayed navigation.
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    /**
     * In REGISTER mode, the authorize page is requested with the register action and the app's
     * own-scheme redirect URI. The server's redirect to that URI, which carries the code, is
     * intercepted, and the kickoff hops then finish the login.
     */
    @Test
    public void registerExchangesTheCodeAndOpensMain() throws Exception {
        LoginActivity activity = login("REGISTER");
        WebView webView = (WebView) activity.findViewById(R.id.myGovWebView);

        String authorize = awaitLoad(webView, "https://auth.my.gov.au/mga/sps/oauth/oauth20/authorize?");
        assertTrue(authorize.contains("action=register"));
        assertTrue(authorize.contains("redirect_uri=au.gov.csaonline:/oidcclient/redirect_uri"));
        String redirect = redirectOf(authorize, Collections.<String, String>emptyMap());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        followKickoff(webView);

        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("Alex", client.getLastLoggedInName());
        assertTrue(client.isAuthenticated());
        // A successful registration stores a refresh token, which later PIN sign-ins use.
        assertFalse(Preferences.getInstance().getPreference(PreferencesEnum.REFRESH_TOKEN, "").isEmpty());
    }

    /**
     * PIN sign-in skips the authorize page and uses the stored refresh token. Success replaces
     * that token, so the stored value differs from the one registerDevice left.
     */
    @Test
    public void pinLoginUsesTheRefreshToken() throws Exception {
        registerDevice();
        String firstToken = Preferences.getInstance().getPreference(PreferencesEnum.REFRESH_TOKEN, "");
        LoginActivity activity = login("PIN");

        followKickoff((WebView) activity.findViewById(R.id.myGovWebView));

        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(client.isAuthenticated());
        assertFalse(firstToken.equals(Preferences.getInstance().getPreference(PreferencesEnum.REFRESH_TOKEN, "")));
    }

    /**
     * A revoked refresh token sends the user back to entry with the deregistered message, and
     * clears both the accepted terms version and the device registration.
     */
    @Test
    public void refusedRefreshTokenReturnsToEntry() throws Exception {
        registerDevice();
        revokeRefreshToken();
        Preferences.getInstance().putPreference(PreferencesEnum.TANDC_VERSION, "2");

        Intent entry = nextStarted(login("PIN"));

        assertEquals(EntryPageActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("Your device has been deregistered. Please sign in again to reregister.", entry.getStringExtra("LOGIN_ERROR"));
        assertEquals("", Preferences.getInstance().getPreference(PreferencesEnum.TANDC_VERSION, ""));
        assertFalse(client.isDeviceRegistered());

        // A refresh token issued already expired (refreshTokenDays -1) is handled differently: the
        // generic error is shown and the registration is kept.
        server.refreshTokenDays = -1;
        registerDevice();
        assertEquals("Error logging in", nextStarted(login("PIN")).getStringExtra("LOGIN_ERROR"));
        assertTrue(client.isDeviceRegistered());
    }

    /**
     * Each row holds an account state, the expected LOGIN_ERROR and whether the device stays
     * registered. An unauthorised account keeps the registration; not-linked and orphan accounts
     * both get the same message and lose it; an account that closes sign-in returns with no
     * message. registerDevice runs before each row so every row starts from a registered device.
     */
    @Test
    public void loginErrorsReturnToEntryWithTheirMessage() throws Exception {
        String notLinked = "Error logging in. Your myGov account is not linked to child support";
        Object[][] cases = {{Account.UNAUTHORISED, "Error logging in. Unauthorized access", true},
                {Account.NOT_LINKED, notLinked, false}, {Account.ORPHAN, notLinked, false},
                {Account.CLOSES_SIGN_IN, null, true}};
        for (Object[] error : cases) {
            registerDevice();
            server.account = (Account) error[0];
            LoginActivity activity = login("PIN");
            followKickoff((WebView) activity.findViewById(R.id.myGovWebView));
            assertEquals(error[1], nextStarted(activity).getStringExtra("LOGIN_ERROR"));
            assertEquals(error[2], client.isDeviceRegistered());
        }

        LoginActivity activity = login("REGISTER");
        WebView webView = (WebView) activity.findViewById(R.id.myGovWebView);
        WebViewClient webClient = shadowOf(webView).getWebViewClient();
        // The authorize URL's state is sent back unchanged, so the unknown code is the only fault
        // in the request. The code exchange fails and the generic error is shown.
        String state = urlParser().getUrlParameters(awaitLoad(webView, StandInServer.MYGOV_AUTHORIZE)).get("state").get(0);
        assertTrue(webClient.shouldOverrideUrlLoading(webView, client.getMyGovRedirectUrl() + "?state=" + state + "&code=unknown"));
        assertEquals("Error logging in", nextStarted(activity).getStringExtra("LOGIN_ERROR"));

        // An authorize request with only a response type and redirect URI is refused by the
        // server, and its redirect back to the app also ends in the generic error.
        String refused = redirectOf(StandInServer.MYGOV_AUTHORIZE + "?response_type=code&redirect_uri="
                + client.getMyGovRedirectUrl(), Collections.<String, String>emptyMap());
        assertTrue(webClient.shouldOverrideUrlLoading(webView, refused));
        assertEquals("Error logging in", nextStarted(activity).getStringExtra("LOGIN_ERROR"));

        // A load error such as a failed host lookup ends the flow with the generic error.
        webClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://auth.my.gov.au/");
        assertEquals("Error logging in", nextStarted(activity).getStringExtra("LOGIN_ERROR"));

        // A URL outside the flow returns false, so the web view loads it normally.
        assertFalse(webClient.shouldOverrideUrlLoading(webView, "https://auth.my.gov.au/mga/login"));
    }

    /**
     * Without a LOGIN_TYPE, or with an unknown one such as OTHER, the activity goes straight back
     * to entry without an error message.
     */
    @Test
    public void missingLoginTypeReturnsToEntry() throws Exception {
        LoginActivity activity = login(null);

        Intent entry = nextStarted(activity);
        assertEquals(EntryPageActivity.class.getName(), entry.getComponent().getClassName());
        assertNull(entry.getStringExtra("LOGIN_ERROR"));
        assertEquals(EntryPageActivity.class.getName(), nextStarted(login("OTHER")).getComponent().getClassName());
    }
}
