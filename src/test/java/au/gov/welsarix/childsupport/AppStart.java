/*
 * Launches the app's launcher activity under Robolectric as a one-shot manual run. The system
 * properties notice and latest can first seed the test server. The activity is then built from the
 * package's launch intent and given time to settle. Finally the visible text of its window, and of
 * any dialog still showing, is printed, and both windows are rendered to PNG files.
 */
package au.gov.welsarix.childsupport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.gov.welsarix.childsupport.context.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. Launches the manifest's launcher activity against the
 * stand-in servers, prints what the screen and any dialog show, and writes screenshots under target/.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        // -Dnotice adds a single notice, and -Dlatest sets the newest version the server reports.
        // Both are applied before the activity is built. A latest value that is not an integer
        // makes parseInt throw before anything launches.
        if (System.getProperty("notice") != null) {
            server.notices.add(System.getProperty("notice"));
        }
        if (System.getProperty("latest") != null) {
            server.latestVersion = Integer.parseInt(System.getProperty("latest"));
        }
        // The activity class comes from the launcher intent's component, loaded by reflection and
        // checked with asSubclass. The run therefore follows whichever activity the manifest marks
        // as launcher.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // The condition given to await turns true only after 1500 ms of wall time, which leaves
        // background work such as server calls time to finish before the screen is read.
        long until = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > until);

        System.out.println("== Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), "target/start.png");
        // getLatestDialog can return a dialog that has already been dismissed, so isShowing is
        // checked as well.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            print(dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "target/start-dialog.png");
        }
    }

    /**
     * Depth-first walk that prints each non-empty TextView's text, including buttons, since Button
     * extends TextView. A view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, String file) throws Exception {
        // createBitmap throws for a zero width or height, so the view must already be laid out.
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + file);
    }
}
