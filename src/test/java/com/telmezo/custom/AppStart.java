/*
 * Starts BackendStub and then runs the nested Host test through JUnitCore, so the app runs under
 * Robolectric without a separate test launcher. Host builds the launcher activity and follows it
 * to the screen it moves on to. It prints that screen's class and its visible texts, then draws
 * the screen into target/screen.png. The exit code reports whether the run passed.
 */
package com.telmezo.custom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.TestApp;
import com.telmezo.backend.BackendStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: the backend stand-in, then the app hosted by Robolectric from its launcher
 * screen to the screen it moves on to; prints that screen and its texts, writes target/screen.png.
 */
public class AppStart {

    public static void main(String[] args) {
        // The stub is started before JUnitCore runs Host, so the app can reach it during launch.
        BackendStub.start();
        // Running Host as a test lets RobolectricTestRunner set up the simulated Android
        // environment, which main itself does not have.
        Result result = new JUnitCore().run(Host.class);
        // JUnitCore prints nothing on its own, so each failure's stack trace is printed here.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 only when Host's single test passed; System.exit also ends any threads the
        // stub or the app left running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part: Robolectric creates the Application (the manifest's) and the activities. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Host {
        /**
         * The qualifiers fix the screen at 360x640 dp at xhdpi (2x), so the PNG is 720x1280
         * pixels; NATIVE graphics mode makes drawing produce real pixels.
         */
        @Test
        public void start() throws Exception {
            // setup() takes the launcher through create, start and resume before TestApp.next
            // follows it to the screen it starts.
            Activity shown = TestApp.next(Robolectric.buildActivity(LoadingActivity.class).setup().get());

            System.out.println("Shown: " + shown.getClass().getName());
            // A new list is passed in and filled depth-first from the window's root view.
            for (String text : texts(shown.getWindow().getDecorView(), new ArrayList<String>())) {
                System.out.println("  text: " + text);
            }
            // The relative path is resolved against the working directory.
            File png = new File("target/screen.png");
            screenshot(shown, png);
            System.out.println("Screenshot: " + png.getPath());
        }
    }

    /** The texts of the shown TextViews (buttons included), in layout order. */
    static List<String> texts(View view, List<String> out) {
        // isShown is false when this view or any ancestor is not visible, so the whole hidden
        // subtree is skipped.
        if (!view.isShown()) return out;
        // Buttons extend TextView, so their labels count; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so that each text prints on a single line.
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, each subtree before the next sibling.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Measures, lays out and draws the window's root view at the display's full pixel size, then
     * writes it as a PNG.
     */
    private static void screenshot(Activity activity, File file) throws Exception {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the root view to the display size, so it has a size to draw at even
        // if no layout pass has run.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);

        // ARGB_8888 uses 4 bytes per pixel: 720 x 1280 x 4 is about 3.7 MB.
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates target/ if it is missing; the return value is ignored, so a failure surfaces
        // when the stream is opened.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closing in finally releases the file even when compress throws.
            out.close();
        }
    }
}
