/*
 * The program's start in its host, Robolectric, run by name and left out of the plain test run:
 * mvn -B test -Dtest=MainActivityLauncher [-Dtelevision=true]. The device is a television with
 * -Dtelevision=true, else a phone with picture-in-picture. It launches MainActivity, prints the
 * log, saves a PNG of the window under target/ and prints its path, then destroys the activity.
 */
package ru.melnora.tvprobe;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityLauncher {
    @Test
    public void launch() throws Exception {
        boolean television = Boolean.getBoolean("television");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_LEANBACK, television);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, !television);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        View window = controller.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/main-activity" + (television ? "-television" : "") + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) System.out.println(item.tag + ": " + item.msg);
        System.out.println("Screenshot: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }
}
