package com.braranex.mybalance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.braranex.mybalance.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app in place of a phone. Starts the gateway stand-in and the real
 * MainActivity, prints which screen shows and saves it to target/screen.png.
 * Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        System.out.println("Gateway stand-in on 127.0.0.1:" + TestSupport.gateway().port());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The subtitle is printed only while the toolbar is visible, and the login screen hides
        // it.
        System.out.println("Screen: " + activity.getSupportFragmentManager().findFragmentById(R.id.lytFrame).getClass().getSimpleName()
                + (activity.tbrAction.getVisibility() == View.VISIBLE ? ", toolbar: " + activity.tbrAction.getSubtitle() : ""));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does under a Maven build, or the stream
        // fails to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
