/*
 * Drives MainActivity's menu and settings screen by clicking views by their text, then checks
 * where each change lands: the home WebView's URL, AppConfig getters, RasTheme preferences and
 * statics, the RasDownloads manager, ZalvoVioPrefs keys and the floating window's layout. The menu
 * helper opens the menu before picking an entry, so it works from any screen. Download state is
 * reset after each test.
 */
package com.zalvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void reset() throws Exception {
        // Clears download state left by a test, so the next one starts fresh.
        TestSupport.resetDownloads();
    }

    private static void menu(MainActivity activity, String entry) {
        View screen = TestSupport.root(activity);
        // The menu must be opened before its entries can be clicked.
        TestSupport.withText(screen, "☰ Menu").performClick();
        TestSupport.withText(screen, entry).performClick();
    }

    private static WebView home(MainActivity activity) {
        // The home WebView is the root's first child.
        return (WebView) TestSupport.root(activity).getChildAt(0);
    }

    @Test
    public void menuEntriesReachTheirScreensAndLinks() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        View screen = TestSupport.root(activity);
        // Waits for the startup load so the later URLs come from the menu clicks.
        TestSupport.waitFor(() -> shadowOf(home(activity)).getLastLoadedUrl() != null);
        menu(activity, "Playlist");
        assertEquals(AppConfig.getPlaylistUrl(activity), shadowOf(home(activity)).getLastLoadedUrl());
        menu(activity, "Home");
        assertEquals(AppConfig.getHomeUiUrl(activity), shadowOf(home(activity)).getLastLoadedUrl());
        menu(activity, "Downloads");
        assertTrue(TestSupport.shown(TestSupport.withText(screen, "No downloads yet")));
        menu(activity, "Settings");
        assertTrue(TestSupport.shown(TestSupport.withText(screen, "Wi-Fi only")));
        menu(activity, "SNTT");
        assertEquals(AppConfig.getSnttHomeUiUrl(activity),
                shadowOf(TestSupport.all(screen, WebView.class).get(1)).getLastLoadedUrl());
        String[][] links = {{"Facebook", AppConfig.getFacebookUrl(activity)},
                {"Telegram", AppConfig.getTelegramUrl(activity)}, {"WhatsApp", AppConfig.getWhatsappUrl(activity)}};
        for (String[] link : links) {
            menu(activity, link[0]);
            // Each social entry starts an ACTION_VIEW with the configured URL.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
    }

    @Test
    public void lightAndCustomThemesPersistAndRecreateTheScreens() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity dark = controller.get();
        assertEquals(0xFF0D1117, ((ColorDrawable) TestSupport.root(dark).getBackground()).getColor());
        menu(dark, "Settings");
        TestSupport.withText(TestSupport.root(dark), "Light").performClick();
        // Choosing Light recreates the activity, so the controller now holds a new instance.
        shadowOf(android.os.Looper.getMainLooper()).idle(); // recreate() runs from the looper
        MainActivity light = controller.get();
        assertNotSame(dark, light);
        int lightBackground = ((ColorDrawable) TestSupport.root(light).getBackground()).getColor();
        // The light background equals RasTheme.c applied to the dark colour and has luminance
        // above 0.8.
        assertEquals(RasTheme.c(0xFF0D1117), lightBackground);
        assertTrue(android.graphics.Color.luminance(lightBackground) > 0.8f);

        menu(light, "Settings");
        List<View> swatches = TestSupport.all(TestSupport.root(light), android.widget.TextView.class).stream()
                .filter(v -> "Aa".contentEquals(((android.widget.TextView) v).getText())).map(v -> (View) v)
                .collect(java.util.stream.Collectors.toList());
        // The colour swatches are the five TextViews labelled "Aa"; the second gives accent
        // #f97316.
        assertEquals(5, swatches.size());
        swatches.get(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MainActivity custom = controller.get();
        menu(custom, "Settings");
        assertTrue(TestSupport.shown(TestSupport.withText(TestSupport.root(custom), "Accent #f97316")));
        // The custom choice is saved in RasTheme's preferences and in its static state.
        android.content.SharedPreferences prefs = custom.getSharedPreferences(RasTheme.PREFS, 0);
        assertTrue(prefs.getBoolean(RasTheme.KEY_CUSTOM, false));
        assertEquals(0xFFF97316, prefs.getInt(RasTheme.KEY_ACCENT, 0));
        assertTrue(RasTheme.isCustom());
        assertEquals(0xFFF97316, RasTheme.getAccent());
    }

    @Test
    public void downloadAndFloatingSettingsReachTheirUsers() {
        MainActivity activity = TestSupport.launch().get();
        View screen = TestSupport.root(activity);
        // Initialises the download manager before the settings act on it.
        RasDownloads.init(activity);
        menu(activity, "Settings");
        TestSupport.withText(screen, "Wi-Fi only").performClick();
        TestSupport.withText(screen, "3").performClick();
        assertTrue(RasDownloads.getManager().getRequirements().isUnmeteredNetworkRequired());
        assertEquals(3, RasDownloads.getManager().getMaxParallelDownloads());
        TestSupport.withText(screen, "Notify when complete").performClick();
        // The notify setting defaults to true, so one click stores false.
        assertEquals(false, activity.getSharedPreferences("ZalvoVioPrefs", 0).getBoolean("setting_download_notify", true));

        TestSupport.withText(screen, "Small").performClick();
        TestSupport.withText(screen, "Bottom left").performClick();
        TestSupport.withText(screen, "Remember placement").performClick();
        assertTrue(activity.getSharedPreferences("ZalvoVioPrefs", 0).getBoolean("setting_float_remember", false));
        WebView web = home(activity);
        TestSupport.tapLink(web, "https://config.example/media/clip-one.mp4");
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.withText(screen, "Float").performClick();
        List<View> windows = TestSupport.windows();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) windows.get(windows.size() - 1).getLayoutParams();
        // Small and Bottom left give the same 176 px width and 12 px x as in the overlay unit
        // test.
        assertEquals(176, lp.width); // 55% of the 320 px short side
        assertEquals(12, lp.x);
    }

    @Test
    public void savedAddressesAreTheOnesTheHomeLoads() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        View screen = TestSupport.root(activity);
        TestSupport.waitFor(() -> shadowOf(home(activity)).getLastLoadedUrl() != null);
        menu(activity, "Settings");
        List<EditText> fields = TestSupport.all(screen, EditText.class);
        // The fields are home, playlist and base address.
        fields.get(0).setText("https://config.example/pages/playlist.html");
        // A blank playlist address leaves the default playlist in place.
        fields.get(1).setText("  ");
        fields.get(2).setText("https://sntt.local/saved/");
        TestSupport.withText(screen, "Save addresses").performClick();
        // Saving reloads the home WebView with the new address.
        assertEquals("https://config.example/pages/playlist.html", shadowOf(home(activity)).getLastLoadedUrl());
        assertEquals(AppConfig.DEFAULT_PLAYLIST_URL, AppConfig.getPlaylistUrl(activity));
        assertEquals("https://sntt.local/saved/", AppConfig.getBaseUrl(activity));

        // A new launch loads the saved home address rather than the default.
        MainActivity again = TestSupport.launch().get();
        TestSupport.waitFor(() -> shadowOf(home(again)).getLastLoadedUrl() != null);
        assertEquals("https://config.example/pages/playlist.html", shadowOf(home(again)).getLastLoadedUrl());
        assertNotEquals(AppConfig.DEFAULT_HOME_UI_URL, AppConfig.getHomeUiUrl(again));
    }
}
