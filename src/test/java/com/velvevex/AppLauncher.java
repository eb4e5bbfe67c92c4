package com.velvevex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app on Robolectric as a device would: App (from the manifest) runs its start-up,
 * MainActivity is launched and idles until it has routed past the launch skeleton, then the
 * texts on screen are printed and the window is written as a PNG (-Dlauncher.png=<file>, default
 * app-window.png). Not a test: run it with `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Start-up runs on the io executor; its end is posted to the main thread.
        try {
            App.instance.initFuture.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            System.out.println("Start-up failed: " + e.getCause());
        }
        AppRig.pass(1000);
        View window = activity.getWindow().getDecorView();
        System.out.println("Screen: " + (activity.onboarding != null ? "onboarding" : "main, tab " + activity.selectedTab));
        printTexts(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launcher.png", "app-window.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window " + bitmap.getWidth() + "x" + bitmap.getHeight() + " written to " + png);
    }

    /** Prints every shown text (or an empty field's hint) in drawing order. */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView text) {
            CharSequence shown = text.getText().length() > 0 || !(text instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.toString().trim().length() > 0) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
