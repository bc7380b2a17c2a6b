/*
 * Entry screen that offers the sign-in choices and routes the user to registration or PIN login.
 * onCreate stores an install id, binds an EntryPageModel to the layout, shows any LOGIN_ERROR
 * carried by the intent, and starts two asynchronous checks whose responses open dialogs on the UI
 * thread. onStart rebuilds the button listeners through refreshView. The sign-in button chooses
 * PIN login or registration by asking the OAuth client, at click time, whether the device is
 * registered. Registration removes the stored terms version from the shared Preferences, which
 * also holds the install id, so the terms screen is shown again.
 */
package au.gov.welsarix.childsupport.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import au.gov.welsarix.childsupport.R;
import au.gov.welsarix.childsupport.appcommon.appcommonplugin.BuildConfig;
import au.gov.welsarix.childsupport.appcommon.AppCommonPlugin;
import au.gov.welsarix.childsupport.auth.MyGovOauthClient;
import au.gov.welsarix.childsupport.common.Preferences;
import au.gov.welsarix.childsupport.common.PreferencesEnum;
import au.gov.welsarix.childsupport.databinding.ActivityEntryPageBinding;
import au.gov.welsarix.childsupport.models.EntryPageModel;
import au.gov.welsarix.childsupport.network.HttpCallbackResponse;
import au.gov.welsarix.childsupport.network.HttpResponse;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntryPageActivity extends AppCompatActivity {

    private static final String TAG = EntryPageActivity.class.getSimpleName();
    /**
     * Obtained from MyGovOauthClient.getInstance(), the same call LoginActivity uses.
     */
    private MyGovOauthClient myGovOauthClient;
    /**
     * Bound to the layout variable entryDetails and refreshed each time refreshView runs.
     */
    private EntryPageModel entryDetails;

    public EntryPageActivity() {
        this.myGovOauthClient = MyGovOauthClient.getInstance();
        this.entryDetails = new EntryPageModel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs first, so an install id is stored before the layout or either network check is set
        // up.
        this.registerApp();

        this.setContentView(R.layout.activity_entry_page);


        ActivityEntryPageBinding binder = DataBindingUtil.setContentView(this, R.layout.activity_entry_page);
        // Sets the model on the binding variable with BR id entryDetails.
        binder.setEntryDetails(this.entryDetails);

        // Tells the client which activity to return to after logout.
        this.myGovOauthClient.setActivityClassToReturnToAfterLogout(EntryPageActivity.class);
        // Handles only the intent that created the activity; later intents come through
        // onNewIntent.
        this.checkAndShowErrorMessages(this.getIntent());

        AppCommonPlugin appCommon = new AppCommonPlugin();


        //Check app updates
        appCommon.checkAppUpdate(Integer.toString(2000200), new HttpCallbackResponse() {
            @Override
            public void onResponse(HttpResponse response) {
                String respStr = response.getResponseAsString();
                try {
                    JSONObject json = new JSONObject(respStr);
                    // optBoolean returns false for a missing key, so a response with neither flag
                    // shows nothing. Unparseable JSON is caught and logged instead.
                    Boolean updateAvailable = json.optBoolean("updateAvailable");
                    Boolean updateRequired = json.optBoolean("updateRequired");

                    // Both showUpdateAlert and showSysMessages post their show() through
                    // runOnUiThread, so they can be called from this callback.
                    if (updateRequired || updateAvailable) {
                        showUpdateAlert(updateRequired, updateAvailable);
                    }
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });


        //Check for notifications
        appCommon.checkNotifications(new HttpCallbackResponse() {
            @Override
            public void onResponse(HttpResponse response) {
                String respStr = response.getResponseAsString();
                try {
                    JSONObject json = new JSONObject(respStr);
                    // getJSONArray throws if "notifications" is absent; the catch logs it and no
                    // dialog appears.
                    JSONArray notifications = json.getJSONArray("notifications");

                    String outMsg = null;
                    // Messages are joined with newlines; for example, messages "A" and "B" give
                    // "A\nB". An empty array leaves outMsg null, so no dialog is shown.
                    for (int i = 0; i < notifications.length(); i++) {
                        String message = notifications.getJSONObject(i).optString("message");
                        if (outMsg == null) {
                            outMsg = message;
                        } else {
                            outMsg = outMsg + "\n" + message;
                        }
                    }

                    if (outMsg != null) {
                        showSysMessages(outMsg);
                    }


                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onFailure(Exception e) {

            }
        });


    }

    /**
     * A dialog appears when either flag is true.
     * A required update gets no Cancel button and cannot be dismissed.
     */
    private void showUpdateAlert(Boolean updateRequired, Boolean updateAvailable) {
        if (updateRequired || updateAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The title and message depend on updateRequired alone; with both flags true the
            // dialog reads "Update required".
            builder.setTitle(updateRequired ? "Update required" : "Update available");
            String message = updateRequired ? "The application has a required update.  Please update to continue to use the application" : "An update to the application is available.  Select ok to update";
            builder.setMessage(message);
            if (!updateRequired) {
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // continue
                    }
                });
            }
            builder.setCancelable(!updateRequired);
            // For either kind of update, Ok opens the store page and then closes the dialog.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    linkToAppStore();
                    dialog.cancel();
                }
            });

            // The builder is captured by the Runnable and the dialog is created and shown on the
            // UI thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }
    }



    private void showSysMessages(String outMsg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(outMsg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

    private void linkToAppStore() {

        // Link to Google Play Store
        final String appPackageName = this.getPackageName();
        try {
            // Tries the market: scheme first; if no app handles it, the ActivityNotFoundException
            // sends the user to the web store page instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the model is refreshed and the listeners reset each time the
        // screen becomes visible again, such as on returning from another activity.
        this.refreshView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Shows errors from intents delivered to an existing instance, such as a LOGIN_ERROR sent
        // by LoginActivity.
        this.checkAndShowErrorMessages(intent);
    }

    private void checkAndShowErrorMessages(Intent intent) {
        String loginError = intent.getStringExtra("LOGIN_ERROR");
        // Both a missing and an empty extra skip the dialog.
        if (loginError != null && !"".equals(loginError)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(loginError);
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Ok refreshes the model and listeners before closing the dialog.
                    EntryPageActivity.this.refreshView();
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private boolean isTermsAndConditionsReacceptRequired() {
        // The default of "" makes a missing version take the branch below and return true.
        String tandCVersionStored = Preferences.getInstance().getPreference(PreferencesEnum.TANDC_VERSION, "");
        if (tandCVersionStored == null || "".equals(tandCVersionStored)) {
            return true;
        }
        try {
            int tacVersionNum = Integer.parseInt(tandCVersionStored);
            // For example, a stored "1" returns true, "2" or "5" returns false, and "x" fails to
            // parse and returns true in the catch.
            return 2 > tacVersionNum;
        } catch (Exception e) {
            return true;
        }


    }

    private void refreshView() {
        // Each call replaces the listeners on both buttons.
        this.entryDetails.refresh();
        Button signInBtn = this.findViewById(R.id.signInBtn);
        Button notYouBtn = this.findViewById(R.id.notYouBtn);


        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration state is read when the button is pressed, not when the listener is
                // set.
                if (myGovOauthClient.isDeviceRegistered()) {
                    signInAsExistingUser();
                } else {
                    registerAsNewUser();
                }
            }
        });


        notYouBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRegisterAsNewUser();
            }
        });


        // The test login button is shown and wired only when the appcommon BuildConfig reports the
        // "local" build type.
        if ("local".equals(BuildConfig.BUILD_TYPE)) {
            Button testLoginBtn = this.findViewById(R.id.testLoginButton);
            testLoginBtn.setVisibility(View.VISIBLE);
            testLoginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myGovOauthClient.setLoginType("LOCAL");
                    Intent intent = new Intent(EntryPageActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            });
        }
    }


    private void signInAsExistingUser() {
        // Both branches send LOGIN_TYPE "PIN"; only the target activity differs.
        if (this.isTermsAndConditionsReacceptRequired()) {
            Intent intent = new Intent(this, TermsAndConditionsActivity.class);
            intent.putExtra("LOGIN_TYPE", "PIN");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("LOGIN_TYPE", "PIN");
            startActivity(intent);
        }
    }

    /***
     * Confirms if the user is sure about this decision
     */
    private void confirmRegisterAsNewUser() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String nameOfCurrentUser = this.myGovOauthClient.getLastLoggedInName();
        // With no stored name the message reads "previous users will need to sign in again".
        builder.setMessage("By signing in as someone else, " + (nameOfCurrentUser == null ? "previous users" : nameOfCurrentUser) + " will need to sign in again");
        builder.setCancelable(true);

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                EntryPageActivity.this.registerAsNewUser();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    private void registerAsNewUser() {

        // The account is deregistered only if one is registered. Removing TANDC_VERSION makes
        // isTermsAndConditionsReacceptRequired return true on the next sign-in.
        if (this.myGovOauthClient.isDeviceRegistered()) {
            this.myGovOauthClient.deregisterAccount();
        }
        Preferences.getInstance().removePreference(PreferencesEnum.TANDC_VERSION);
        Intent intent = new Intent(this, TermsAndConditionsActivity.class);
        // "REGISTER" is one of the two values LoginActivity.onCreate accepts.
        intent.putExtra("LOGIN_TYPE", "REGISTER");
        startActivity(intent);
    }

    private void registerApp() {
        this.setupAppInstallId();
    }

    private void setupAppInstallId() {
        Preferences preferences = Preferences.getInstance();

        String installId = preferences.getPreference(PreferencesEnum.APP_INSTALL_ID, "");
        // TextUtils.isEmpty covers both null and "", so a random UUID is created once and then
        // reused on later launches.
        if (TextUtils.isEmpty(installId)) {
            installId = UUID.randomUUID().toString();
            preferences.putPreference(PreferencesEnum.APP_INSTALL_ID, installId);
        }
    }
}
