/*
 * Robolectric tests of app start. The first resolves the launcher activity through the package
 * manager from a MAIN/LAUNCHER intent, starts it with that intent, checks its main views, then
 * lays the decor view out at 480 by 800, saves it as a PNG and prints the text it holds. The
 * second clears both preference files and the database and calls App.onCreate three times: once
 * from empty, once after the stored version code is lowered, and once with the same code.
 */
package com.privenex.rapidos;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privenex.rapidos.db.DbHelper;
import com.privenex.rapidos.prefs.ActivationPrefHelper;
import com.privenex.rapidos.prefs.AppPrefHelper;
import com.privenex.rapidos.server.ActivationJobsSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1, and the README's start: the app opens on its launcher activity as Android starts it, shows
 * the gesture list and the start switch, prints the screen's text and writes its picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsOnTheGestureList() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one launcher activity must be declared for the package; none or several fail
        // here.
        assertEquals(1, found.size());
        // The activity class comes from the resolved manifest entry, so the test follows whichever
        // activity the manifest marks as launcher.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);

        // setup takes the activity through create, start and resume; idling the main looper then
        // runs anything the activity posted, so views filled in later exist before the checks.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNotNull(activity.findViewById(R.id.gesturesList));
        assertNotNull(activity.findViewById(R.id.sc_start));
        assertNotNull(activity.findViewById(R.id.fab));

        View root = activity.getWindow().getDecorView();
        // The fixed 480 by 800 measure and layout match the bitmap, so the picture has the same
        // size on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // directory is missing.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Only checks that something was written, not what the picture shows.
        assertTrue(png.length() > 0);
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("Main screen text:" + text);
        System.out.println("Main screen picture: " + png.getAbsolutePath());
    }

    /**
     * J1's start rules: the first run copies the bundled database and stores every helper's
     * defaults; a new version code runs UpdateUtil's migrations once, the same code runs none.
     */
    @Test
    public void firstRunLoadsDefaultsAndAVersionChangeRunsTheUpdatesOnce() throws Exception {
        // The app state is reset around the clearing of both preference files and the database, so
        // the onCreate below meets a first run.
        ActivationJobsSupport.resetAppState();
        App app = (App) RuntimeEnvironment.getApplication();
        app.getSharedPreferences(ActivationPrefHelper.SHARED_PREFERENCES_NAME, 0).edit().clear().commit();
        app.getSharedPreferences(AppPrefHelper.SHARED_PREFERENCES_NAME, 0).edit().clear().commit();
        app.deleteDatabase(DbHelper.DATABASE_NAME);
        ActivationJobsSupport.resetAppState();

        app.onCreate();
        assertTrue(app.getDatabasePath(DbHelper.DATABASE_NAME).exists());
        assertTrue(app.getSharedPreferences(ActivationPrefHelper.SHARED_PREFERENCES_NAME, 0)
                .contains(ActivationPrefHelper.KEY_PREF_HAND_SLIDE_MIN_DURATION));
        // 23 is the version code that a first run stores.
        assertEquals(23, App.getPrefHelper().getLastVersionCode());

        // Setting code 10 makes this look like an older install; the two changed values show the
        // migrations ran when they come back as true and 50.
        App.getPrefHelper().setLastVersionCode(10);
        App.getPrefHelper().setEnableTorchAction(false);
        App.getUiPrefHelper().setGesturePanelTransparency(80);
        app.onCreate();
        assertTrue(App.getPrefHelper().getEnableTorchAction());
        assertEquals(50, App.getUiPrefHelper().getGesturePanelTransparency());
        // The stored code is now current, so the next onCreate finds no change.
        assertEquals(23, App.getPrefHelper().getLastVersionCode());

        App.getPrefHelper().setEnableTorchAction(false);
        app.onCreate();
        // Torch stays false, proving the migrations did not run again for the same code.
        assertFalse(App.getPrefHelper().getEnableTorchAction());
    }

    private static void collectText(View view, StringBuilder text) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons extend TextView, so their labels are collected as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), text);
        }
    }
}
