/*
 * Checks the plugin that MainActivity registers on its bridge. Each test calls a plugin method by
 * name through Bridge.callPluginMethod with a Result callback, then reads the data or error the
 * plugin sent back. In between, the plugin works against the test server, the activity's
 * permission and activity-result flow, or the activity's view tree. startMain builds a new
 * MainActivity before every test and records the plugin's upload events. Calls that finish later
 * are polled with await, while calls that finish at once are read straight from the Result.
 */
package au.gov.welsarix.childsupport.appcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import au.gov.welsarix.childsupport.activities.EntryPageActivity;
import au.gov.welsarix.childsupport.activities.MainActivity;
import au.gov.welsarix.childsupport.context.AppTestCase;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Request;

import standin.StandInServer;

public class AppCommonPluginTest extends AppTestCase {

    private MainActivity activity;
    private Bridge bridge;
    /**
     * Names of the uploadingFile and loadedFile events the plugin has emitted, in arrival order,
     * over the whole test.
     */
    private final List<String> events = new ArrayList<>();

    /** What the plugin sends back to the caller. */
    static class Result implements PluginCall.Callback {
        /**
         * The fields are volatile because the plugin may finish a call on another thread while the
         * test thread polls them. A call has finished once either field is non-null; a cancelled
         * call sets data to an empty object.
         */
        volatile JSObject data;
        volatile String error;

        public void onSuccess(JSObject data) {
            this.data = data;
        }

        public void onError(String message) {
            this.error = message;
        }
    }

    /**
     * setup() runs the whole lifecycle, so the bridge and its web view exist before the listeners
     * are added under the plugin's id.
     */
    @Before
    public void startMain() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        for (String event : new String[]{"uploadingFile", "loadedFile"}) {
            bridge.addEventListener("AppCommonPlugin", event, (name, data) -> events.add(name));
        }
    }

    /**
     * Returns at once. Methods that answer synchronously have already filled the Result; the rest
     * need await.
     */
    private Result call(String method, JSObject options) {
        Result result = new Result();
        bridge.callPluginMethod("AppCommonPlugin", method, options, result);
        return result;
    }

    /**
     * Resolves when data or error arrives, and gives back the same Result so calls can be chained.
     */
    private static Result await(Result result) throws Exception {
        return AppTestCase.await(() -> result.data != null || result.error != null ? result : null);
    }

    /**
     * The server's reply arrives as a string under responseBody and is parsed here. The echo
     * endpoint sends back the method, body, query and headers it received.
     */
    private static JSONObject body(Result result) throws Exception {
        return new JSONObject(result.data.getString("responseBody"));
    }

    /** The add-card web view once it stands beside the bridge's web view. */
    private static WebView awaitOverlay(ViewGroup container) throws Exception {
        // The add-card view is added as a second child of the bridge web view's parent, so a child
        // count of 2 means it is showing.
        return AppTestCase.await(() -> container.getChildCount() == 2 ? (WebView) container.getChildAt(1) : null);
    }

    private Intent nextStarted() throws Exception {
        return AppTestCase.await(() -> shadowOf(activity).getNextStartedActivity());
    }

    private void grantPermissions() {
        // Grants the three permissions the file and photo flows ask for, so the plugin's checks
        // pass and it goes straight to the picker or camera.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Creates a sparse file of exactly size bytes in the cache folder and writes a PDF header at
     * its start. Size checks and content detection both see a PDF, so a name without an extension,
     * such as "scan", is still typed as application/pdf.
     */
    private File file(String name, int size) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
            out.write("%PDF-1.4".getBytes());
        }
        return file;
    }

    /**
     * echo returns the value it was given, which shows the plugin is registered on the bridge
     * MainActivity builds.
     */
    @Test
    public void mainStartsTheBridgeWithThePluginAndEchoes() throws Exception {
        assertEquals("hello", call("echo", new JSObject().put("value", "hello")).data.getString("value"));
    }

    /**
     * getAppConfig answers synchronously with the release build's settings.
     */
    @Test
    public void getAppConfigGivesTheSettings() throws Exception {
        JSObject config = call("getAppConfig", null).data;

        assertEquals("https://www.csaonline.gov.au", config.getString("apiEndpoint"));
        assertEquals("release", config.getString("buildEnvironment"));
        assertEquals("/raetws/rest/service", config.getString("raetContext"));
        assertEquals("https://www.centrelink.gov.au", config.getString("raetDomain"));
        assertEquals("ERROR", config.getString("logLevel"));
    }

    /**
     * An authenticated request sends the body unchanged, turns the urlParams JSON into query
     * parameters and the headers JSON into request headers, and adds a Bearer authorization header
     * with the client's current token. Header names come back lower-cased from the echo.
     */
    @Test
    public void makeApiRequestSendsTheSessionToken() throws Exception {
        signIn();

        Result result = await(call("makeApiRequest", new JSObject().put("url", "/csp_api/echo").put("method", "POST")
                .put("requestBody", "{\"amount\":5}").put("headers", "{\"X-Channel\":\"app\"}")
                .put("urlParams", "{\"page\":\"2\"}").put("authenticated", true)));

        assertEquals(200, result.data.getInt("response"));
        JSONObject echo = body(result);
        assertEquals("POST", echo.getString("method"));
        assertEquals("{\"amount\":5}", echo.getString("body"));
        assertEquals("2", echo.getJSONObject("query").getString("page"));
        assertEquals("app", echo.getJSONObject("headers").getString("x-channel"));
        assertEquals("Bearer " + client.getAuthenticationToken(), echo.getJSONObject("headers").getString("authorization"));
    }

    /**
     * GET, PUT and DELETE are passed through as the HTTP method. PUT gets "{}" because OkHttp
     * requires a body for it. With authenticated false, or with the flag left out, no
     * authorization header is added.
     */
    @Test
    public void makeApiRequestMethodsAndParameterRules() throws Exception {
        signIn();
        String[] methods = {"GET", "PUT", "DELETE"};
        for (String method : methods) {
            JSONObject echo = body(await(call("makeApiRequest", new JSObject().put("url", "/csp_api/echo")
                    .put("method", method).put("requestBody", method.equals("PUT") ? "{}" : "")
                    .put("authenticated", false))));
            assertEquals(method, echo.getString("method"));
            assertFalse(echo.getJSONObject("headers").has("authorization"));
        }
        JSONObject unsigned = body(await(call("makeApiRequest", new JSObject().put("url", "/csp_api/echo").put("method", "GET"))));
        assertFalse(unsigned.getJSONObject("headers").has("authorization"));

        // A value that is not a string ends the loop: the keys after it are left out.
        JSONObject echo = body(await(call("makeApiRequest", new JSObject().put("url", "/csp_api/echo")
                .put("method", "GET").put("headers", "{\"X-A\":\"1\",\"X-B\":2,\"X-C\":\"3\"}")
                .put("urlParams", "{\"a\":\"1\",\"b\":true,\"c\":\"3\"}").put("authenticated", true))));
        // Worked through: headers {X-A:"1", X-B:2, X-C:"3"} send only x-a, and urlParams {a:"1",
        // b:true, c:"3"} produce a query holding only a=1.
        assertEquals("1", echo.getJSONObject("headers").getString("x-a"));
        assertFalse(echo.getJSONObject("headers").has("x-c"));
        assertEquals("{\"a\":\"1\"}", echo.getJSONObject("query").toString());

        // Headers that don't parse as JSON are dropped without failing the call, and the request
        // still goes out with authorization.
        Result failed = await(call("makeApiRequest", new JSObject().put("url", "/csp_api/echo")
                .put("method", "GET").put("headers", "not json").put("authenticated", true)));
        assertTrue(body(failed).getJSONObject("headers").has("authorization"));
    }

    /**
     * With tokens issued already expired, an authenticated request goes out without authorization.
     * The plugin then logs out and opens the entry screen with the session-expired message.
     */
    @Test
    public void expiredSessionLogsOut() throws Exception {
        server.tokenMinutes = -1;
        signIn();

        Result result = await(call("makeApiRequest", new JSObject().put("url", "/csp_api/echo").put("method", "GET")
                .put("authenticated", true)));

        assertFalse(body(result).getJSONObject("headers").has("authorization"));
        Intent entry = nextStarted();
        assertEquals(EntryPageActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("Logged in session expired", entry.getStringExtra("LOGIN_ERROR"));
    }

    /** The web view's part: posts the overlay's form with a card number, and gives the gateway's redirect. */
    private static String submitCard(WebView overlay) throws Exception {
        // Reads the form's action and every hidden field from the overlay's loaded HTML, adds a
        // card number and expiry, and posts them as the browser would. The hidden-field pattern
        // expects the attributes in the order name, type, value. The result is where the gateway
        // redirects next.
        String form = shadowOf(overlay).getLastLoadData().data;
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(form);
        Matcher hidden = Pattern.compile("name=\"(\\w+)\" type=\"hidden\" value=\"([^\"]*)\"").matcher(form);
        assertTrue(action.find());
        FormBody.Builder fields = new FormBody.Builder().add("cardNumber", "4111111111111111").add("expiry", "12/29");
        while (hidden.find()) {
            fields.add(hidden.group(1), hidden.group(2));
        }
        return redirectOf(new Request.Builder().url(action.group(1)).post(fields.build()));
    }

    /**
     * Each card added resolves the pending call with a card id and removes the overlay.
     */
    @Test
    public void showAddCardViewAddsTheCardAtInitComplete() throws Exception {
        signIn();
        ViewGroup container = (ViewGroup) bridge.getWebView().getParent();
        WebView first = null;

        // Adding a card twice checks that the overlay is rebuilt each time. The first overlay is
        // gone from the container when the second appears, and the container goes back to one
        // child once a card is added.
        for (int card = 1; card <= 2; card++) {
            Result result = call("showAddCardView", null);
            WebView overlay = awaitOverlay(container);
            assertTrue(container.indexOfChild(first) < 0);
            first = overlay;
            // The close button is the first child of the overlay's first child.
            View close = ((ViewGroup) overlay.getChildAt(0)).getChildAt(0);
            assertTrue(close instanceof FloatingActionButton);
            // 100 ms of looper time lets the button lay out, so a non-zero width shows it was
            // actually drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(close.getWidth() > 0);

            String complete = submitCard(overlay);
            // The overlay's client intercepts the gateway's initComplete redirect and looks up the
            // card for that session before it resolves the call.
            assertTrue(complete.startsWith("https://payments.humanservices.gov.au/initComplete?"));
            assertTrue(shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, complete));

            assertTrue(await(result).data.getString("cardId").startsWith("card-"));
            AppTestCase.await(() -> container.getChildCount() == 1);
        }
    }

    /**
     * Closing the overlay resolves the call at once with an empty object and removes the overlay.
     */
    @Test
    public void showAddCardViewCloseAndErrors() throws Exception {
        signIn();
        ViewGroup container = (ViewGroup) bridge.getWebView().getParent();
        Result closed = call("showAddCardView", null);
        WebView overlay = awaitOverlay(container);

        ((ViewGroup) overlay.getChildAt(0)).getChildAt(0).performClick();

        assertEquals(0, closed.data.length());
        assertEquals(1, container.getChildCount());

        // A load error rejects the call with "Error adding card" at once and removes the overlay.
        Result failedPage = call("showAddCardView", null);
        overlay = awaitOverlay(container);
        shadowOf(overlay).getWebViewClient().onReceivedError(overlay, -2, "offline", "https://payments.humanservices.gov.au/");
        assertEquals("Error adding card", failedPage.error);
        assertEquals(1, container.getChildCount());

        // An initComplete for a session without a card rejects the call after the lookup, so the
        // error is awaited.
        Result noCard = call("showAddCardView", null);
        overlay = awaitOverlay(container);
        String complete = StandInServer.PAYMENTS + "/initComplete?sessionId=none";
        assertTrue(shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, complete));
        assertEquals("Error adding card", await(noCard).error);

        // With the session logged out, the call is rejected with the same message.
        client.logout();
        assertEquals("Error adding card", await(call("showAddCardView", null)).error);
    }

    /**
     * fileName "statement", with a PDF URL and mime type, is saved as statement.pdf in the
     * external pictures folder. It is then opened through the FileProvider, with a read grant for
     * the viewer app.
     */
    @Test
    public void viewDocumentFromUrlDownloadsOnceAndOpensAViewer() throws Exception {
        signIn();
        server.documents.put("statement.pdf", "%PDF-1.4 statement".getBytes());
        JSObject options = new JSObject().put("fileName", "statement").put("url", "/csp_api/document/statement.pdf")
                .put("mimeType", "application/pdf");

        assertTrue(call("viewDocumentFromUrl", options).data.getBoolean("success"));

        File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "statement.pdf");
        assertEquals("%PDF-1.4 statement".length(), saved.length());
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("content://au.gov.welsarix.childsupport.fileprovider/pictures/statement.pdf", viewer.getDataString());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With the server's documents cleared, the second call still succeeds, so the file already
        // saved is reused instead of downloaded again.
        server.documents.clear();
        assertTrue(call("viewDocumentFromUrl", options).data.getBoolean("success"));
    }

    /**
     * A fileName with ../ segments, a missing url and a document the server doesn't have all fail
     * with the same message.
     */
    @Test
    public void viewDocumentFromUrlRefusesEscapesAndFailures() throws Exception {
        signIn();
        server.documents.put("secret.pdf", "%PDF".getBytes());

        assertEquals("Error downloading file", call("viewDocumentFromUrl", new JSObject().put("fileName", "../../secret")
                .put("url", "/csp_api/document/secret.pdf")).error);
        assertEquals("Error downloading file", call("viewDocumentFromUrl", new JSObject().put("fileName", "secret")).error);
        assertEquals("Error downloading file", call("viewDocumentFromUrl", new JSObject().put("fileName", "missing")
                .put("url", "/csp_api/document/missing.pdf")).error);
        // An empty missing.pdf is allowed to remain; the check is only that no content was written
        // to it.
        assertFalse(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "missing.pdf").exists()
                && new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "missing.pdf").length() > 0);
    }

    /**
     * The plugin first requests permissions under REQUEST_FILE, and the picker opens only after
     * all three are granted. The picked content uri is then uploaded. The call is answered with
     * the server's record of name, mime type and size, and both upload events are emitted.
     */
    @Test
    public void selectAndUploadFileUploadsThePickedFile() throws Exception {
        signIn();
        Result result = call("selectAndUploadFile", new JSObject());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(AppCommonPlugin.REQUEST_FILE, request.requestCode);
        grantPermissions();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The file is moved into the pictures folder so FileProvider can issue a content uri for
        // it, the kind of uri a real picker returns.
        File picked = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "letter.pdf");
        file("letter.pdf", 1000).renameTo(picked);
        Uri content = FileProvider.getUriForFile(activity, "au.gov.welsarix.childsupport.fileprovider", picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(content));

        JSONObject uploaded = body(await(result));
        assertEquals("letter.pdf", uploaded.getString("fileName"));
        assertEquals("application/pdf", uploaded.getString("mimeType"));
        assertEquals(1000, uploaded.getInt("size"));
        assertTrue(events.contains("uploadingFile") && events.contains("loadedFile"));
    }

    /**
     * One denied permission out of three rejects the call with "Permission denied".
     */
    @Test
    public void selectAndUploadFileRules() throws Exception {
        signIn();
        Result denied = call("selectAndUploadFile", new JSObject());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission denied", denied.error);

        grantPermissions();
        // Each row holds a picked file name, its size and the expected error. "scan" is accepted
        // and detected as PDF. notes.txt is refused by type. 5 × 1024 × 1024 + 1 = 5242881 bytes
        // is refused as too large, so 5242880 bytes is the largest size that passes.
        String[][] cases = {{"scan", "1000", null},
                {"notes.txt", "1000", "Invalid file type. Accepted formats are pdf, png, tiff and jpeg"},
                {"big.pdf", String.valueOf(5 * 1024 * 1024 + 1), "Unable to upload file. File must be less than 5MB"}};
        for (String[] bad : cases) {
            Result result = call("selectAndUploadFile", new JSObject());
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(file(bad[0], Integer.parseInt(bad[1])))));
            assertEquals(bad[2], await(result).error);
            if (bad[2] == null) {
                assertEquals("application/pdf", body(result).getString("mimeType"));
            }
        }

        // A cancelled picker resolves the call with an empty object instead of an error.
        Result cancelled = call("selectAndUploadFile", new JSObject());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, cancelled.data.length());
    }

    /**
     * Without the camera feature the call fails with "No camera". Once the feature and permissions
     * are set, the photo is cropped, compressed to JPEG and uploaded.
     */
    @Test
    public void takePhotoCropsCompressesAndUploads() throws Exception {
        signIn();
        assertEquals("No camera", call("takePhoto", new JSObject()).error);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        grantPermissions();

        Result result = call("takePhoto", new JSObject());
        Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        Intent chooser = shadowOf(crop).getNextStartedActivity();
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 400 × 300 PNG is written to the capture's output uri, as the camera would write it.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(crop).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop's result is handed back to MainActivity, which compresses the image and uploads
        // it.
        shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        assertNull(await(result).error);
        JSONObject uploaded = body(result);
        assertEquals("image/jpeg", uploaded.getString("mimeType"));
        byte[] sent = server.documents.get(uploaded.getString("fileName"));
        // The stored upload still decodes to 400 px wide, so the default crop keeps the full
        // width.
        assertEquals(400, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
        assertEquals(0xFF, sent[0] & 0xFF);
    }

    /**
     * This build reports MYGOV, and switching the client to LOCAL throws "Not local build".
     */
    @Test
    public void getAuthenticationModeIsMyGovOnThisBuild() throws Exception {
        assertEquals("MYGOV", call("getAuthenticationMode", null).data.getString("authenticationMode"));
        try {
            client.setLoginType("LOCAL");
            throw new AssertionError("LOCAL accepted");
        } catch (RuntimeException expected) {
            assertEquals("Not local build", expected.getMessage());
        }
    }

    /**
     * isAuthenticated follows the client's session: false before signIn, true after it, and false
     * again after signing in with tokens that are already expired (tokenMinutes -1).
     */
    @Test
    public void isAuthenticatedFollowsTheSession() throws Exception {
        assertFalse(call("isAuthenticated", null).data.getBoolean("authenticated"));
        signIn();
        assertTrue(call("isAuthenticated", null).data.getBoolean("authenticated"));
        server.tokenMinutes = -1;
        signIn();
        assertFalse(call("isAuthenticated", null).data.getBoolean("authenticated"));
    }

    /**
     * logout clears the token, returns to entry and passes the error text on as LOGIN_ERROR.
     */
    @Test
    public void logoutClearsTheSessionAndReturnsToEntry() throws Exception {
        signIn();

        assertTrue(call("logout", new JSObject().put("error", "Signed out")).data.getBoolean("success"));

        assertNull(client.getAuthenticationToken());
        Intent entry = nextStarted();
        assertEquals(EntryPageActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("Signed out", entry.getStringExtra("LOGIN_ERROR"));
        // An empty error leaves the LOGIN_ERROR extra out altogether.
        call("logout", new JSObject().put("error", ""));
        assertFalse(nextStarted().hasExtra("LOGIN_ERROR"));
    }
}
