/*
 * Checks the entry screen by building EntryPageActivity, waiting until its sign-in button has a
 * label, and then checking greeting text, dialogs, stored preferences or the next started
 * activity. Each test sets up its state first through AppTestCase helpers (signIn,
 * registerDevice), the server's fields and Preferences. Results are read back through client,
 * Preferences and the app's settings file.
 */
package au.gov.welsarix.childsupport.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import au.gov.welsarix.childsupport.R;
import au.gov.welsarix.childsupport.common.Preferences;
import au.gov.welsarix.childsupport.common.PreferencesEnum;
import au.gov.welsarix.childsupport.context.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

public class EntryPageActivityTest extends AppTestCase {

    /**
     * A non-empty sign-in label is the signal that the screen is ready. Text, visibility and
     * dialogs are checked only after it appears.
     */
    private EntryPageActivity start(Intent intent) throws Exception {
        EntryPageActivity activity = Robolectric.buildActivity(EntryPageActivity.class, intent).setup().get();
        await(() -> !((TextView) activity.findViewById(R.id.signInBtn)).getText().toString().isEmpty());
        return activity;
    }

    private static String text(EntryPageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * On a fresh install, the welcome text appears and Not you is hidden. A random install id is
     * created; UUID.fromString throws if it is not a UUID. A second start must reuse the same id
     * instead of making a new one.
     */
    @Test
    public void newInstallShowsWelcomeAndStoresEncryptedInstallId() throws Exception {
        EntryPageActivity activity = start(null);

        assertEquals("Welcome", text(activity, R.id.welcomeTv));
        assertEquals("Start now", text(activity, R.id.signInBtn));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.notYouBtn).getVisibility());
        String installId = Preferences.getInstance().getPreference(PreferencesEnum.APP_INSTALL_ID, "");
        UUID.fromString(installId);
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("appInstallId", null);
        // The raw value in the settings file does not contain the plain id, so Preferences stores
        // it transformed and getPreference turns it back.
        assertFalse(stored.contains(installId));

        start(null);
        assertEquals(installId, Preferences.getInstance().getPreference(PreferencesEnum.APP_INSTALL_ID, ""));
    }

    /**
     * signIn leaves the device registered with a last-logged-in name. This switches the screen to
     * its returning-user form, where the name is shown and Not you is visible.
     */
    @Test
    public void registeredDeviceGreetsTheLastUser() throws Exception {
        signIn();

        EntryPageActivity activity = start(null);

        assertEquals("Welcome back", text(activity, R.id.welcomeTv));
        assertEquals("Alex", text(activity, R.id.welcomeNameTv));
        assertEquals("Sign in as Alex", text(activity, R.id.signInBtn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notYouBtn).getVisibility());
    }

    /**
     * A latest version above the installed one gives an optional update dialog, so its negative
     * button stays visible. The positive button starts a view intent for this package's store
     * page.
     */
    @Test
    public void updateAvailableOffersTheStore() throws Exception {
        server.latestVersion = 2000300;
        EntryPageActivity activity = start(null);

        AlertDialog dialog = (AlertDialog) awaitDialog();
        assertEquals("Update available", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the started intent exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=au.gov.welsarix.childsupport", store.getDataString());
    }

    /**
     * A minimum version above the installed one makes the update mandatory: the negative button is
     * GONE and the dialog can't be cancelled.
     */
    @Test
    public void updateRequiredCannotBeCancelled() throws Exception {
        server.minimumVersion = 2000300;
        start(null);

        AlertDialog dialog = (AlertDialog) awaitDialog();
        assertEquals("Update required", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /**
     * Several notices are joined with newlines into one dialog message, in the order the server
     * lists them.
     */
    @Test
    public void noticesShowInOneDialog() throws Exception {
        server.notices.add("Office closed Monday");
        server.notices.add("New rates from July");
        start(null);

        assertEquals("Office closed Monday\nNew rates from July", dialogMessage(awaitDialog()));
    }

    /**
     * The LOGIN_ERROR extra is shown as a dialog both on creation and on every onNewIntent.
     * ShadowDialog.reset clears the remembered dialog so the empty-extra case can check that
     * nothing was shown.
     */
    @Test
    public void loginErrorShowsOnCreateAndOnNewIntent() throws Exception {
        Intent intent = new Intent().putExtra("LOGIN_ERROR", "Error logging in");
        ActivityController<EntryPageActivity> controller = Robolectric.buildActivity(EntryPageActivity.class, intent).setup();
        assertEquals("Error logging in", dialogMessage(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();

        controller.newIntent(new Intent().putExtra("LOGIN_ERROR", ""));
        assertNull(ShadowDialog.getLatestDialog());
        controller.newIntent(new Intent().putExtra("LOGIN_ERROR", "Logged in session expired"));
        assertEquals("Logged in session expired", dialogMessage(ShadowDialog.getLatestDialog()));
    }

    /**
     * On a fresh install, Start now opens the terms screen in REGISTER mode and clears any stored
     * terms version. A user who had accepted version 2 must therefore accept again.
     */
    @Test
    public void startNowOpensTermsToRegister() throws Exception {
        Preferences.getInstance().putPreference(PreferencesEnum.TANDC_VERSION, "2");
        EntryPageActivity activity = start(null);

        activity.findViewById(R.id.signInBtn).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("REGISTER", next.getStringExtra("LOGIN_TYPE"));
        assertEquals("", Preferences.getInstance().getPreference(PreferencesEnum.TANDC_VERSION, ""));
    }

    /**
     * Not you first asks for confirmation, naming the last user. Confirming clears the device flag
     * and the last name, opens terms in REGISTER mode, and revokes the old refresh token at the
     * server. The revocation finishes later, so it is awaited.
     */
    @Test
    public void notYouDeregistersAfterConfirming() throws Exception {
        signIn();
        String refreshToken = Preferences.getInstance().getPreference(PreferencesEnum.REFRESH_TOKEN, "");
        EntryPageActivity activity = start(null);

        activity.findViewById(R.id.notYouBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("By signing in as someone else, Alex will need to sign in again", dialogMessage(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("REGISTER", next.getStringExtra("LOGIN_TYPE"));
        assertFalse(client.isDeviceRegistered());
        assertEquals("", client.getLastLoggedInName());
        await(() -> !server.isRefreshTokenValid(refreshToken));
    }

    /**
     * For a registered device, Sign in opens terms in PIN mode until the stored version is "2",
     * the value the terms screen stores on accepting. With no version or "1" it opens terms, and
     * with "2" it goes straight to login. The device stays registered throughout.
     */
    @Test
    public void signInFollowsTheTermsVersionRule() throws Exception {
        registerDevice();
        EntryPageActivity activity = start(null);
        Button signIn = (Button) activity.findViewById(R.id.signInBtn);

        signIn.performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("PIN", terms.getStringExtra("LOGIN_TYPE"));

        Preferences.getInstance().putPreference(PreferencesEnum.TANDC_VERSION, "1");
        signIn.performClick();
        assertEquals(TermsAndConditionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Preferences.getInstance().putPreference(PreferencesEnum.TANDC_VERSION, "2");
        signIn.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("PIN", login.getStringExtra("LOGIN_TYPE"));
        assertTrue(client.isDeviceRegistered());
    }
}
