/*
 * Builds the launcher's explicit intent for the splash screen, then resolves each started intent's
 * component class by reflection and opens it with that same intent, so every screen sees the
 * extras it was sent. The capture size comes from the configured screen qualifiers.
 */
package com.callazo.carimbaai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): launches SplashActivity as the launcher
 * does, follows the screens it opens, prints the one it lands on and saves it as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Launch extends AppCase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.callazo.carimbaai", SplashActivity.class.getName());
        Activity activity = open(SplashActivity.class, launcher).get();
        // Any opened screen may start another; the loop ends when nextStarted answers null,
        // leaving the final screen in activity.
        for (Intent next = nextStarted(); next != null; next = nextStarted()) {
            activity = open(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).get();
        }
        idleFor(1000);
        System.out.println("Landed on " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // The decor view has been laid out at the configured size by now, and native graphics mode
        // makes draw paint real pixels into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
