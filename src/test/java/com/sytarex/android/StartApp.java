/*
 * Launches the app as its launcher would and records the screen it settles on. The launcher
 * activity is found through the package manager and launched. Up to five activities it starts in
 * turn are then followed, with the main looper idled two seconds before each check. The last
 * window's visible texts are printed, and its decor view is laid out at 480 by 800 and drawn into
 * a bitmap saved as PNG.
 */
package com.sytarex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.sytarex.android.AppTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: Robolectric has created SytarexApplication from the manifest;
 * this connects its service, starts the launcher activity, follows the activities it starts, then prints the texts on
 * the screen and writes a PNG of it (-Dshot=FILE, default target/screen.png).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        startService();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> launchers = app().getPackageManager().queryIntentActivities(main, 0);
        // Takes the first match; an app with no launcher activity makes get(0) throw here.
        String name = launchers.get(0).activityInfo.name;
        main.setClassName(app(), name);
        Activity activity = launch(Class.forName(name).asSubclass(Activity.class), main).get();
        // At most five hops; the loop stops as soon as the current activity starts nothing.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).get();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);
        // Exact measure specs and an explicit layout give the view tree a size, so draw has
        // something to render into the 480 by 800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The "shot" system property chooses the output file, with target/screen.png as the
        // default.
        String shot = System.getProperty("shot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + shot);
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree; non-empty texts
        // are printed depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
