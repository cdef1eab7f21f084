/*
 * Starts the app under Robolectric the way a device launch would. It asks the package manager for
 * the launcher activity declared in the manifest, checks that it is SplashScreenActivity, builds
 * it with the launcher intent and checks its version line. It then advances the main looper so the
 * splash finishes, and builds MainActivity from the intent the splash recorded. printScreen and
 * printView write each screen's visible view tree to standard output, so a run is also a readable
 * log of what the user sees.
 */
package com.dalbefen.nxplayer.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.app.App;
import com.dalbefen.nxplayer.mainui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

/**
 * The start as Android does it: the Application from the manifest, then the launcher activity,
 * whose splash hands over to the next screen. Prints what each screen shows (the README's start
 * command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsVersionThenHandsOverToMainActivity() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one match is allowed, so a second activity with the launcher category in the
        // manifest fails here, before the class check.
        assertEquals(1, found.size());
        Class<? extends Activity> launcherClass = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        assertEquals(SplashScreenActivity.class, launcherClass);

        ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcherClass, launcher).setup();
        printScreen(splash.get());
        TextView version = splash.get().findViewById(R.id.text_version);
        // The shown text must be the version label and the version name joined by a single space.
        assertEquals(app.getString(R.string.version) + " " + app.getString(R.string.versionName), version.getText().toString());

        // The logo turns for 1.5 s, then the splash starts the next screen and finishes.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Two seconds of looper time covers the 1.5 s delay, and isFinishing shows that the splash
        // closed itself.
        assertTrue(splash.get().isFinishing());
        Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the very intent the splash sent, as on a device, and the
        // extra idle runs work it posted before the dump.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        printScreen(main);
    }

    static void printScreen(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printView(activity.getWindow().getDecorView(), "  ");
    }

    private static void printView(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry makes the lookup throw, so the raw number is
                // printed instead.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither an id nor text prints nothing, and its children keep the same
        // indent, so plain wrapper layouts add no depth.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printView(group.getChildAt(i), id.isEmpty() && text.isEmpty() ? indent : indent + "  ");
            }
        }
    }
}
