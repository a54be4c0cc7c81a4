/*
 * Starts the app as a launcher tap would, while the local StubServer is up, and lets it run. The
 * main looper is idled in passes between sleeps so that results posted back from background
 * threads can run. Robolectric renders no page, so the finished load is reported by hand. The
 * visible texts are then printed by a depth-first walk, and the decor view is drawn into a bitmap
 * that is saved as a PNG.
 */
package com.zalvovio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvovio.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README: the start command), not one of the tests: with the
 * stand-in server up it launches MainActivity as the launcher would, runs the main looper for a
 * few seconds, prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StubServer server = StubServer.startDefault()) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName("com.zalvovio", "com.zalvovio.MainActivity");
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            WebView home = (WebView) find(activity.getWindow().getDecorView(), WebView.class);
            // 80 passes of 50 ms give background work about four seconds, idling the main looper
            // after each one so that posted results run.
            for (int i = 0; i < 80; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            String url = shadowOf(home).getLastLoadedUrl();
            // Robolectric renders no page; the real WebView reports the finished load like this.
            if (url != null) shadowOf(home).getWebViewClient().onPageFinished(home, url);
            // Runs the work that onPageFinished posts before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("== ZalvoVio screen");
            System.out.println("home WebView loads: " + url);
            printTexts(activity.getWindow().getDecorView());
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; with native graphics mode, draw
            // paints real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, which must already hold a
            // target folder, or FileOutputStream throws.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        }
    }

    /**
     * Depth-first in child order: returns the first view of the type, or null when the tree has
     * none.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printTexts(View v) {
        // A view that is not VISIBLE skips its whole subtree, so texts on hidden screens and
        // overlays are not printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
