/*
 * Exercises the OAuth client's session, registration and URL handling through the `client` and
 * `server` that AppTestCase resets before each test. signIn drives the whole register-then-kickoff
 * flow, so a test can change a server setting and sign in again to get a different token. The
 * tests check four things: an expired token stops counting as authenticated, the register URL
 * carries its PKCE parameters in a fixed order, a code exchange with an unmatched state never
 * calls back, and the web view client splits query and fragment parameters correctly.
 */
package au.gov.welsarix.childsupport.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import au.gov.welsarix.childsupport.context.AppTestCase;
import au.gov.welsarix.childsupport.network.HttpCallbackResponse;
import au.gov.welsarix.childsupport.network.HttpResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MyGovOauthClientTest extends AppTestCase {

    @Test
    public void tokenExpiryRules() throws Exception {
        signIn();
        assertTrue(client.isAuthenticated());

        // A negative lifetime makes the server hand out a token that has already expired by the
        // time signIn stores it, so the client must report the session as unauthenticated.
        server.tokenMinutes = -1;
        signIn();
        assertFalse(client.isAuthenticated());
        // getAuthenticationToken must throw TokenExpiredException instead of returning the expired
        // token; reaching the next line fails the test.
        try {
            client.getAuthenticationToken();
            throw new AssertionError("expired token given out");
        } catch (TokenExpiredException expected) {
        }

        client.logout();
        assertFalse(client.isAuthenticated());
    }

    @Test
    public void registerUrlCarriesThePkceParametersInOrder() {
        Uri url = Uri.parse(client.generateAppRegisterUrl());

        // Clearing the query leaves only scheme, host and path to compare.
        assertEquals("https://auth.my.gov.au/mga/sps/oauth/oauth20/authorize", url.buildUpon().clearQuery().build().toString());
        // Names are compared as an ordered list, so changing the order in which
        // generateAppRegisterUrl appends parameters fails this check even if every name is
        // present.
        assertEquals(Arrays.asList("response_type", "client_id", "state", "action", "redirect_uri", "code_challenge",
                "code_challenge_method", "device_type", "device_name"), Arrays.asList(url.getQueryParameterNames().toArray()));
        assertEquals("register", url.getQueryParameter("action"));
        assertEquals("S256", url.getQueryParameter("code_challenge_method"));
        // 43 characters is the unpadded base64url length of a 32-byte SHA-256 digest (256 bits / 6
        // rounds up to 43), which is what the S256 method yields.
        assertEquals(43, url.getQueryParameter("code_challenge").length());
        assertEquals(Build.MODEL, url.getQueryParameter("device_name"));
        // The client keeps the state it put in the URL, and only that exact value passes
        // checkUrlState.
        assertTrue(client.checkUrlState(url.getQueryParameter("state")));
        assertFalse(client.checkUrlState("other"));

        // A device name set in system settings replaces Build.MODEL and must survive URL encoding
        // of '&', quote, '#' and spaces unchanged.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "device_name", "Tom & Ana's Tab #2");
        assertEquals("Tom & Ana's Tab #2", Uri.parse(client.generateAppRegisterUrl()).getQueryParameter("device_name"));
    }

    @Test
    public void aWrongStateIsNotExchanged() throws Exception {
        // Generating a URL first gives the client a real state, so "forged" is refused for not
        // matching rather than for no state existing.
        client.generateAppRegisterUrl();
        boolean[] answered = new boolean[1];

        client.getTokenFromCode("forged", "code", new HttpCallbackResponse() {
            public void onResponse(HttpResponse resp) { answered[0] = true; }
            public void onFailure(Exception e) { answered[0] = true; }
        });

        // The callbacks would arrive asynchronously; the pause gives any started request time to
        // answer, so a false flag shows no exchange was attempted.
        Thread.sleep(300);
        assertFalse(answered[0]);
        assertFalse(client.isDeviceRegistered());
    }

    @Test
    public void urlAndHashParameters() {
        MyGovWebViewClient webClient = urlParser();
        // Repeated keys collect in order into one list, %20 decodes to a space, and a key without
        // '=' maps to an empty string.
        Map<String, List<String>> query = webClient.getUrlParameters("au.gov.csaonline:/x?state=a%20b&code=1&code=2&flag");
        assertEquals(Arrays.asList("a b"), query.get("state"));
        assertEquals(Arrays.asList("1", "2"), query.get("code"));
        assertEquals(Arrays.asList(""), query.get("flag"));
        assertTrue(webClient.getUrlParameters("https://www.csaonline.gov.au/csp").isEmpty());

        // Only the part after '#' is read, with %2F decoded to '/'; parameters in the query alone
        // give an empty map.
        Map<String, List<String>> hash = webClient.getHashParams("https://www.csaonline.gov.au/csp#token=a.b.c&x=%2F");
        assertEquals(Arrays.asList("a.b.c"), hash.get("token"));
        assertEquals(Arrays.asList("/"), hash.get("x"));
        assertTrue(webClient.getHashParams("https://www.csaonline.gov.au/csp?token=1").isEmpty());
    }
}
