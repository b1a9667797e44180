/*
 * Follows the launch path from the launcher activity to the activity it starts, on a 360x640 dp
 * screen fixed by @Config so the saved image always has the same size. It uses the inherited
 * server, context and waitFor. The activity window and any dialog still showing are drawn into one
 * bitmap.
 */
package com.priralin.dailyconfesson;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: the stand-in web API with sample pictures, then the app from its launcher
 * activity as a user starts it. It prints the texts of what is on screen and saves a picture of
 * it as target/screen.png. Not one of the tests: run it with -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws IOException {
        System.out.println("Web API stand-in on http://127.0.0.1:" + server.getPort() + "/");
        // The package manager's launch intent selects the activity the manifest marks as launcher,
        // just as the home screen would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Moves the main looper's clock on five seconds so the splash's delayed start runs; the
        // intent it started is then used to build MainActivity.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get();
        waitFor(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("On screen: " + main.getClass().getSimpleName());
        System.out.println("  " + texts(main.getWindow().getDecorView()));
        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size, which after setup is laid out at the configured
        // screen size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("Dialog: " + texts(window));
            // Centres the dialog on the screen image: a 300 px wide dialog on a 720 px wide screen
            // is shifted (720 - 300) / 2 = 210 px right.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The relative path resolves against the working directory; FileOutputStream does not
        // create the target folder, and it throws if that folder is missing.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }
}
