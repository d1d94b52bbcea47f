/*
 * Launches whatever activity the manifest names as launcher, lets the API harness answer, then
 * dumps the first screen twice: as the visible texts on standard output and as a PNG under target.
 * print walks the view tree depth-first in child order. The bitmap is drawn from the decor view
 * under native graphics mode, so the image holds real rendering.
 */
package dk.prirebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.prirebex.testing.ApiHarness;
import dk.prirebex.testing.ApiRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app as a user does: the API stand-in, then the launcher activity of the manifest's
 * MAIN/LAUNCHER intent. Prints what the first screen shows and draws it to target/start-screen.png.
 * Not part of the test run: {@code mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(ApiRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent, so the app's real launcher runs; asSubclass
        // throws if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("API stand-in: " + ApiHarness.api().baseUrl());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Waits through ApiHarness.idleFor before reading the screen, so work started at launch
        // can show up.
        ApiHarness.idleFor(1000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("First screen (" + launcher.getSimpleName() + ") shows:");
        print(screen);
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File out = new File("target", "start-screen.png");
        // The target folder may not exist yet when this test runs on its own.
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // A non-empty file is the only check; what the screen shows is printed but not asserted.
        assertTrue(out.length() > 0);
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree, since children of a hidden parent are
        // not shown either.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so they print too, labelled with their
        // own class name; empty text is skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
