/*
 * Starts whichever activity the manifest marks as MAIN/LAUNCHER rather than a fixed class, and
 * renders it at 360x640dp xhdpi with native graphics into PNGs under target/screenshots. When that
 * activity is Login, it signs in with TestSupport's account and builds the activity Login started.
 * MapsActivity gets its own path, which waits for car markers and prints them. Nothing is
 * asserted: the printed texts and the image files are the output.
 */
package ir.ralvovio.golestanict.ralvovio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import trackingserver.TrackingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the tracking-server stand-in, points the app's server
 * setting at it, launches the manifest's MAIN/LAUNCHER activity under Robolectric, prints each
 * screen's visible texts and writes a screenshot; then signs in and shows the screen that follows
 * (the main map, with the stand-in's cars).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TrackingServer server = TestSupport.startServer(context);
        // setPackage limits resolution to this app's own launcher activity. The class is then
        // loaded by its name, and asSubclass throws if it is not an Activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, main).setup().get();
        show(activity, "1-start");

        if (activity instanceof Login) {
            Login login = (Login) activity;
            login.userNameEdit.setText(TestSupport.USER);
            login.passwordEdit.setText(TestSupport.PASSWORD);
            ShadowToast.reset();
            login.loginButton.performClick();
            // The wait ends on either a toast (sign-in refused or failed) or a started activity
            // (success), so both outcomes get printed instead of one of them timing out.
            TestSupport.waitUntil(() -> ShadowToast.getLatestToast() != null || shadowOf(login).peekNextStartedActivity() != null);
            if (ShadowToast.getLatestToast() != null)
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            // Takes the intent that peekNextStartedActivity only looked at. Null means sign-in
            // started nothing, so the login screen is shown a second time.
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next != null) {
                // Builds the next screen with Login's own intent, so its extras arrive as they
                // would on a device.
                Activity nextActivity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                if (nextActivity instanceof MapsActivity) {
                    MapsActivity map = (MapsActivity) nextActivity;
                    // Waits until the map holds at least one car marker, meaning the car list has
                    // loaded.
                    TestSupport.waitUntil(() -> map.carMarkers2.size() > 0);
                    show(map, "2-signed-in");
                    // The map stand-in draws nothing: the cars are its markers.
                    for (Marker car : map.carMarkers2)
                        System.out.println("  " + car.getTitle() + " (" + car.getPosition().latitude + ", " + car.getPosition().longitude + ")\n    "
                                + car.getSnippet().replace("\n", "\n    "));
                } else {
                    // A condition that is never true makes waitUntil drain the looper for its full
                    // 15 seconds, giving an unknown screen time to load before the screenshot.
                    TestSupport.waitUntil(() -> false);
                    show(nextActivity, "2-signed-in");
                }
            } else {
                show(activity, "2-signed-in");
            }
        }
        server.stop();
    }

    /**
     * Prints the class name and visible texts, then draws the decor view into a bitmap. Each size
     * is clamped to at least 1 because a zero-size bitmap cannot be created for an unlaid view.
     * mkdirs creates the folder on first use, and a file of the same name is overwritten.
     */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * A depth-first walk that stops at any view that is not shown. A TextView with empty text
     * prints its hint instead, and prints nothing if both are empty. Buttons and EditTexts are
     * TextViews, so their labels and hints appear too.
     */
    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
