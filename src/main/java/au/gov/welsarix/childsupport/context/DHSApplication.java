package au.gov.welsarix.childsupport.context;

import android.annotation.SuppressLint;
import android.app.Application;

import com.dynatrace.android.callback.Callback;

/**
 * Our core Application
 * it is used for holding the application instance that can retrive via {@link #getInstance()}
 */
public class DHSApplication extends Application {

    private static final String TAG = "DHSApplication";
    /**
     * The field holds the Application itself, which lives as long as the process, hence the lint
     * suppression.
     */
    @SuppressLint("StaticFieldLeak")
    protected static DHSApplication instance;

    public DHSApplication() {
        // Only the first constructed instance is stored, so later instances never replace what
        // getInstance() returns.
        if (instance == null) {
            instance = this;
        }
    }

    public static DHSApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        Callback.onCreate(this);
        super.onCreate();
    }


}
