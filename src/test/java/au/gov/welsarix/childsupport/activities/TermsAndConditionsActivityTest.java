/*
 * Checks the terms screen. Each test starts TermsAndConditionsActivity and idles the main looper
 * until the terms page is loaded into its web view. It then checks the toolbar, the up and accept
 * buttons, and how the web view's client sends the page's links to other apps.
 */
package au.gov.welsarix.childsupport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import au.gov.welsarix.childsupport.R;
import au.gov.welsarix.childsupport.common.Preferences;
import au.gov.welsarix.childsupport.common.PreferencesEnum;
import au.gov.welsarix.childsupport.context.AppTestCase;
import au.gov.welsarix.childsupport.views.BmToolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TermsAndConditionsActivityTest extends AppTestCase {

    @Test
    public void acceptingStoresTheVersionAndOpensLogin() throws Exception {
        ActivityController<TermsAndConditionsActivity> controller = Robolectric.buildActivity(
                TermsAndConditionsActivity.class, new Intent().putExtra("LOGIN_TYPE", "PIN")).setup();
        TermsAndConditionsActivity activity = controller.get();
        // The page load is posted to the main looper, so getLastLoadData is empty until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("Terms and conditions"));
        assertTrue(activity.getSupportActionBar() != null);
        assertEquals(R.id.bm_toolbar, activity.findViewById(R.id.bm_toolbar).getId());
        assertEquals("Terms and conditions", ((BmToolbar) activity.findViewById(R.id.bm_toolbar)).getMainLabel().toString());

        // The toolbar's up button returns to the entry screen.
        activity.findViewById(R.id.bm_toolbar_up_button).performClick();
        assertEquals(EntryPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Accepting stores the current terms version, "2", and passes on the LOGIN_TYPE the screen
        // was started with.
        activity.findViewById(R.id.iAcceptButton).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("PIN", login.getStringExtra("LOGIN_TYPE"));
        assertEquals("2", Preferences.getInstance().getPreference(PreferencesEnum.TANDC_VERSION, ""));

        // LOGIN_TYPE is matched with exact case. After onNewIntent with "pin", accepting falls
        // back to REGISTER, which also shows that the new intent replaces the one from creation.
        controller.newIntent(new Intent().putExtra("LOGIN_TYPE", "pin"));
        activity.findViewById(R.id.iAcceptButton).performClick();
        assertEquals("REGISTER", shadowOf(activity).getNextStartedActivity().getStringExtra("LOGIN_TYPE"));
    }

    /**
     * Started without extras, which is enough because only link handling is checked here.
     */
    @Test
    public void termsLinksOpenAViewerTheDiallerAndMail() throws Exception {
        TermsAndConditionsActivity activity = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        WebViewClient webClient = shadowOf(webView).getWebViewClient();
        String page = shadowOf(webView).getLastLoadData().data;

        // The page's https link opens a viewer, its tel: link the dialler.
        String[][] links = {{"https:", Intent.ACTION_VIEW}, {"tel:", Intent.ACTION_DIAL}};
        // Each pattern takes the first href with that scheme from the loaded page, so the test
        // follows the page's real links. A handled link returns true and starts an intent whose
        // data is the link itself.
        for (String[] link : links) {
            Matcher href = Pattern.compile("href=\"(" + link[0] + "[^\"]+)\"").matcher(page);
            assertTrue(href.find());
            assertTrue(webClient.shouldOverrideUrlLoading(webView, href.group(1)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(href.group(1), started.getDataString());
        }

        // A mailto link becomes ACTION_SEND, with the address in EXTRA_EMAIL and the subject query
        // value in EXTRA_SUBJECT, instead of a view of the mailto URI.
        assertTrue(webClient.shouldOverrideUrlLoading(webView, "mailto:help@example.gov.au?subject=Terms"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@example.gov.au", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Terms", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // about:blank and a null URL are left to the web view by returning false, and a null URL
        // must not throw.
        assertFalse(webClient.shouldOverrideUrlLoading(webView, "about:blank"));
        assertFalse(webClient.shouldOverrideUrlLoading(webView, (String) null));
    }
}
