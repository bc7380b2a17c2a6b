/*
 * Exercises the network layer in three ways: an update check through AppCommonPlugin, whose
 * request headers the test server records; a SOAP post through HttpsUrlConnectionHelper to a
 * reachable host and to an unreachable one; and the status and body rules of HttpResponse on
 * responses built in memory. The first two rely on the server and await helper inherited from
 * AppTestCase, while the last needs no network.
 */
package au.gov.welsarix.childsupport.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import au.gov.welsarix.childsupport.appcommon.AppCommonPlugin;
import au.gov.welsarix.childsupport.context.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class NetworkTest extends AppTestCase {

    /**
     * Builds a response without any request. A null body stays null rather than becoming empty
     * bytes, so the null cases below reach HttpResponse as a missing body.
     */
    private static HttpResponse response(int status, String body) {
        HttpResponse response = new HttpResponse();
        response.setStatusCode(status);
        response.setResponse(body == null ? null : body.getBytes());
        return response;
    }

    @Test
    public void requestsCarryTheUserAgentOverDebugTls() throws Exception {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; onFailure leaves it null.
        HttpResponse[] answer = new HttpResponse[1];
        new AppCommonPlugin().checkAppUpdate("2000200", new HttpCallbackResponse() {
            public void onResponse(HttpResponse resp) { answer[0] = resp; }
            public void onFailure(Exception e) { }
        });

        await(() -> answer[0]);
        assertTrue(answer[0].isSuccessful());
        // The expected agent ends in Build.VERSION.RELEASE, so it follows whatever Android release
        // the test runtime reports. The header is read from what the server recorded for the
        // update-check path with version 2000200.
        assertEquals("ExpressPlusCentrelink/2.0.2 Mozilla/5.0 (Linux; U; Android " + Build.VERSION.RELEASE + ")",
                server.lastHeaders.get("/csp_api/unauth/appdata/android/2000200").getFirst("User-Agent"));
    }

    @Test
    public void soapPostAnswersWithTheBodyOrTheError() throws Exception {
        // HttpsURLConnection's default factory and verifier are JVM-wide, so they are saved here
        // and put back in finally, even when an assertion fails, so that no change made during
        // this test reaches later tests.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            File request = new File(RuntimeEnvironment.getApplication().getFilesDir(), "request.xml");
            try (FileOutputStream out = new FileOutputStream(request)) {
                out.write("<Envelope><Body><GetLetters/></Body></Envelope>".getBytes());
            }
            HttpsUrlConnectionHelper helper = new HttpsUrlConnectionHelper();

            HttpResponse ok = helper.post("https://www.csaonline.gov.au/soap", "GetLetters", request.getPath());
            // The body is passed as the assertion message, so a failed post shows the error text.
            // The expected bytes="47" is the length of the 47-character envelope written above,
            // which proves the file was sent unchanged with GetLetters as the SOAP action.
            assertEquals(ok.getResponseAsString(), 200, ok.getStatusCode());
            assertEquals("<Response action=\"GetLetters\" bytes=\"47\"><Envelope><Body><GetLetters/></Body></Envelope></Response>",
                    ok.getResponseAsString());

            // Nothing listens on port 1 of localhost, so the connection is refused; the helper
            // turns that failure into status 500 with the exception text as body instead of
            // throwing.
            HttpResponse failed = helper.post("https://localhost:1/soap", "GetLetters", request.getPath());
            assertEquals(500, failed.getStatusCode());
            assertTrue(failed.getResponseAsString().contains("refused"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        }
    }

    @Test
    public void responseStatusRules() {
        // Success spans 200 to 399: the pairs 199/200 and 399/400 pin both edges.
        assertTrue(response(200, "").isSuccessful());
        assertTrue(response(399, "").isSuccessful());
        assertFalse(response(199, "").isSuccessful());
        assertFalse(response(400, "").isSuccessful());

        // A 410 means upgrade even with no body. A 403 counts only when the body is JSON whose
        // error.message.value carries the retirement text shown, and a 500 is not checked for such
        // text at all.
        assertTrue(response(410, null).isUpgradeRequired());
        assertTrue(response(403, "{\"error\":{\"message\":{\"value\":\"This version is retired\"}}}").isUpgradeRequired());
        assertFalse(response(403, "{\"error\":{\"message\":{\"value\":\"Forbidden\"}}}").isUpgradeRequired());
        assertFalse(response(403, "not json").isUpgradeRequired());
        assertFalse(response(403, null).isUpgradeRequired());
        assertFalse(response(500, "version").isUpgradeRequired());
        assertEquals("body", response(200, "body").getResponseAsString());
        assertEquals(null, response(200, null).getResponseAsString());
    }
}
