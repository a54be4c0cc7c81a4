package com.zalvovio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvovio.stubs.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Shared steps of the tests: waiting on background work, the stand-in server, the view tree. */
final class TestSupport {
    private TestSupport() {}

    /**
     * Runs the main looper until a condition that background threads bring about holds. The clock
     * moves on with each pass, so delayed work (retries, refreshes) comes due as it would.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, () -> "");
    }

    static void waitFor(BooleanSupplier condition, java.util.function.Supplier<String> detail) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time " + detail.get());
    }

    /** Lets the main looper run for a while, for work that leaves no sign when it does nothing. */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The stand-in server over a folder holding only the given config at /.json. */
    static StubServer serveConfig(File dir, String json) throws Exception {
        Files.write(new File(dir, ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return new StubServer(dir);
    }

    /** Hands a link to the home WebView's client, as a tap on the page does. */
    static boolean tapLink(WebView web, String url) {
        android.webkit.WebResourceRequest request = new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    /** Robolectric reports no network by default; the update check and the downloads need one. */
    static void online(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * RasDownloads and Media3's DownloadService keep their manager in statics, made with the
     * first test's application; each download test starts from none.
     */
    static void resetDownloads() throws Exception {
        androidx.media3.exoplayer.offline.DownloadManager manager = RasDownloads.getManager();
        if (manager != null) manager.release();
        for (String name : new String[]{"manager", "cache", "offlineReadFactory"}) {
            java.lang.reflect.Field f = RasDownloads.class.getDeclaredField(name);
            f.setAccessible(true);
            if ("cache".equals(name) && f.get(null) != null) {
                ((androidx.media3.datasource.cache.Cache) f.get(null)).release();
            }
            f.set(null, null);
        }
        java.lang.reflect.Field thumbs = RasDownloads.class.getDeclaredField("thumbBitmaps");
        thumbs.setAccessible(true);
        ((android.util.LruCache<?, ?>) thumbs.get(null)).evictAll();
        java.lang.reflect.Field helpers = androidx.media3.exoplayer.offline.DownloadService.class
                .getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((java.util.Map<?, ?>) helpers.get(null)).clear();
    }

    /** FileProvider keeps each authority's folders in a static, and every test has new folders. */
    static void resetFileProvider() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static ActivityController<MainActivity> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zalvovio", "com.zalvovio.MainActivity");
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The root FrameLayout that MainActivity builds its screens on. */
    static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Every view of a type in the tree, visible or not, in drawing order. */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(v, type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    /** The last view whose text is exactly the given one. */
    static TextView withText(View v, String text) {
        TextView match = null;
        for (TextView tv : all(v, TextView.class)) {
            if (text.contentEquals(tv.getText())) match = tv;
        }
        if (match == null) fail("no view with text " + text);
        return match;
    }

    static boolean shown(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    /** The windows added straight to the WindowManager (the floating player's), oldest first. */
    static List<View> windows() {
        android.view.WindowManager wm = org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.view.WindowManager.class);
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    /** Every activity started so far, in order (Robolectric hands each out once). */
    static List<Intent> started(Activity activity, List<Intent> into) {
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) into.add(next);
        return into;
    }
}
