/*
 * Takes a single look at the first screen against a live emulator. Order matters: the connection
 * settings and the service binding are in place before the activity is built, so its start-up
 * reads and binds them. The emulator is stopped in finally whatever fails. Dialogs that are still
 * showing are printed and drawn over the screen behind a dim layer.
 */
package com.obmeren.obd;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import elm327.Elm327Emulator;

/**
 * The start command: {@code mvn -B test -Dtest=StartApp}. Starts the ELM327 emulator on 127.0.0.1, points the
 * app's Wi-Fi settings at it, launches the manifest's launcher activity in Robolectric, prints the texts on
 * the screen and writes target/start-screen.png. (Its name keeps it out of the plain test run.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Elm327Emulator emulator = new Elm327Emulator();
        int port = emulator.start();
        try {
            TestSupport.pointWifiAt(port);
            System.out.println("ELM327 emulator on 127.0.0.1:" + port);
            // The activity's bindService calls then connect to this service instance.
            TestSupport.bindObdService();

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The first launcher activity found in the app's package is the one started.
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
            launch.setClassName(app, launcher.activityInfo.name);
            // setup() takes the activity through create, start and resume and makes it visible.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
            // Runs the work the activity posted to the paused main looper before its views are
            // read.
            TestSupport.idle();

            System.out.println("== " + launcher.activityInfo.name);
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            // The bitmap takes the decor view's laid-out size, which follows the 360x640 dp
            // qualifier and the screen density.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing()) continue;
                View window = dialog.getWindow().getDecorView();
                System.out.println("== dialog " + dialog.getClass().getSimpleName());
                printTexts(window);
                // Dims everything drawn so far, earlier dialogs included, before this dialog is
                // drawn.
                canvas.drawColor(Color.argb(128, 0, 0, 0));
                canvas.save();
                // Centers the dialog: a window 300 pixels wide on a bitmap 360 pixels wide is
                // shifted right by 30.
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
            // The path is relative to the working directory, and the target directory must already
            // exist for the stream to open.
            File png = new File("target", "start-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath());
        } finally {
            emulator.stop();
        }
    }

    /**
     * Walks the tree depth-first over shown views only, so a hidden parent hides its whole
     * subtree. Empty texts are skipped, and buttons print in brackets.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
