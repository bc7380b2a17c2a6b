/*
 * Builds BmToolbar and DhsWebView inside a TermsAndConditionsActivity started by Robolectric,
 * feeding the toolbar attribute sets made in code. It then checks the labels, ids, visibility
 * rules and web settings each view ends up with.
 */
package au.gov.welsarix.childsupport.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

import au.gov.welsarix.childsupport.R;
import au.gov.welsarix.childsupport.activities.TermsAndConditionsActivity;
import au.gov.welsarix.childsupport.context.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;


public class ViewsTest extends AppTestCase {

    private TermsAndConditionsActivity activity;

    @Before
    public void startHost() {
        // setup() drives the activity through create, start and resume, so each view gets a fully
        // started activity as its context.
        activity = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
    }

    private BmToolbar toolbar(AttributeSet attributes) {
        return new BmToolbar(activity, attributes);
    }

    @Test
    public void bmToolbarAppliesItsAttributes() {
        BmToolbar toolbar = toolbar(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bm_title, "Letters").addAttribute(R.attr.bm_up_label, "Home").build());

        assertEquals("Letters", toolbar.getMainLabel().toString());
        // The up label is not shown as given: "Home" becomes the content description "Back to
        // Home".
        assertEquals("Back to Home", toolbar.findViewById(R.id.bm_toolbar_up_button).getContentDescription().toString());
        // With no visibility attributes, both the up navigation and the help button default to
        // visible.
        assertEquals(View.VISIBLE, toolbar.getUpNavigationVisibility());
        assertEquals(View.VISIBLE, toolbar.getHelpButton().getVisibility());
        assertEquals(R.id.bm_toolbar, toolbar.getId());
    }

    @Test
    public void bmToolbarVisibilityRules() {
        BmToolbar helpHidden = toolbar(Robolectric.buildAttributeSet().addAttribute(R.attr.bm_help_visible, "false").build());
        // Hiding help alone leaves it INVISIBLE, so it keeps its space, and takes it out of the
        // focus order.
        assertEquals(View.INVISIBLE, helpHidden.getHelpButton().getVisibility());
        assertFalse(helpHidden.getHelpButton().isFocusable());
        assertEquals(View.VISIBLE, helpHidden.getUpNavigationVisibility());

        BmToolbar bothHidden = toolbar(Robolectric.buildAttributeSet().addAttribute(R.attr.bm_help_visible, "false")
                .addAttribute(R.attr.bm_up_visible, "false").build());
        // When both are hidden they become GONE instead, so neither keeps its space.
        assertEquals(View.GONE, bothHidden.getHelpButton().getVisibility());
        assertEquals(View.GONE, bothHidden.getUpNavigationVisibility());

        bothHidden.setUpNavigationVisibility(View.INVISIBLE);
        // Setting the up navigation's visibility also reaches its text view.
        assertEquals(View.INVISIBLE, bothHidden.findViewById(R.id.bm_toolbar_up_button_text).getVisibility());
        try {
            bothHidden.setUpNavigationVisibility(42);
            // AssertionError is not an IllegalArgumentException, so if 42 is accepted it escapes
            // the catch and fails the test.
            throw new AssertionError("42 accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void dhsWebViewTurnsOnWhatThePagesNeed() {
        WebSettings settings = new DhsWebView(activity).getSettings();

        // JavaScript and DOM storage are on; saving form data is off.
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getSaveFormData());
    }
}
