/*
 * Holds the text and flags an entry screen binds to, as observable fields that start empty, with
 * signedUp starting false. They change only when refresh is called. refresh reads the last
 * signed-in name and the device-registration flag from the shared MyGovOauthClient and derives the
 * button text and greeting from them.
 */
package au.gov.welsarix.childsupport.models;

import android.databinding.ObservableField;

import au.gov.welsarix.childsupport.auth.MyGovOauthClient;

public class EntryPageModel {
    private MyGovOauthClient myGovOauthClient = MyGovOauthClient.getInstance();

    public final ObservableField<String> customerName = new ObservableField<>();
    public final ObservableField<String> customerSignInText = new ObservableField<>();
    public final ObservableField<String> welcomeText = new ObservableField<>();

    public final ObservableField<Boolean> signedUp = new ObservableField<Boolean>(false);

    public void refresh(){
        String name = myGovOauthClient.getLastLoggedInName();
        customerName.set(name);
        Boolean isSignedUp = myGovOauthClient.isDeviceRegistered();
        signedUp.set(isSignedUp);

        String signInText;
        // A registered device with a stored name N gets "Sign in as N". An empty or null name
        // gives "Sign in". An unregistered device gets "Start now" whatever the name.
        if (isSignedUp == Boolean.TRUE) {
            if (name != null && name.length() > 0) {
                signInText = "Sign in as " + name;
            } else {
                signInText = "Sign in";
            }
        } else {
            signInText = "Start now";
        }
        customerSignInText.set(signInText);
        welcomeText.set(isSignedUp == Boolean.TRUE ? "Welcome back" : "Welcome");
    }
}
