/*
 * Checks the launch sequence and the fixed resource ids. The first test launches MainActivity with
 * the launcher intent, waits for the home WebView to load the default home address, then reports
 * the finished load by hand and checks that the splash is removed while the update overlay stays.
 * The second test looks up each listed resource by type and name and compares its id with a fixed
 * value.
 */
package com.zalvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentShowsSplashThenLoadsHome() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.zalvovio", "com.zalvovio.MainActivity");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView home = (WebView) root.getChildAt(0);
        // home, menu button, splash, update overlay
        assertEquals(4, root.getChildCount());
        // The load is started off the main thread, so the looper runs until a URL appears.
        TestSupport.waitFor(() -> shadowOf(home).getLastLoadedUrl() != null);
        assertEquals(AppConfig.DEFAULT_HOME_UI_URL, shadowOf(home).getLastLoadedUrl());
        View overlay = root.getChildAt(3);
        // The update overlay starts hidden.
        assertEquals(View.GONE, overlay.getVisibility());
        // Robolectric never finishes a page, so the client is told by hand, as the real WebView
        // would do.
        shadowOf(home).getWebViewClient().onPageFinished(home, AppConfig.DEFAULT_HOME_UI_URL);
        // The splash at index 2 is removed, so the same overlay object moves from index 3 to index
        // 2.
        assertEquals(3, root.getChildCount());
        assertSame(overlay, root.getChildAt(2));
    }

    @Test
    public void shippedResourcesKeepTheirFirstCommitIds() {
        android.content.res.Resources res = org.robolectric.RuntimeEnvironment
                .getApplication().getResources();
        // Each row holds a resource type, a name and its expected id.
        String[][] expected = {
                {"drawable", "ic_download", "2131230968"},
                {"drawable", "ic_stat_zalvovio", "2131230991"},
                {"mipmap", "ic_launcher", "2131689472"},
                {"string", "download_channel_description", "2131886143"},
                {"string", "download_channel_name", "2131886144"},
                {"style", "AppTheme", "2131951627"},
                {"xml", "file_paths", "2132082688"},
        };
        for (String[] r : expected) {
            // The resource name is the failure message; getIdentifier returns 0 for a name that
            // does not exist, which fails the comparison.
            assertEquals(r[1], Integer.parseInt(r[2]), res.getIdentifier(r[1], r[0], "com.zalvovio"));
        }
        // The generated R constant carries the same value as the lookup.
        assertEquals(2131230991, R.drawable.ic_stat_zalvovio);
    }
}
