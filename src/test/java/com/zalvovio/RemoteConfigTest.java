/*
 * Checks how AppConfig stores remote configuration. The first test starts the app against the
 * default StubServer and expects the home WebView and every getter to report the served values.
 * The second calls syncFromFirebase directly with its own OkHttpClient in three rounds: with no
 * server, with a body of null, and with an object using alias keys. Stored values outlast failed
 * or null syncs, and keys absent from the served object keep their defaults.
 */
package com.zalvovio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.zalvovio.stubs.StubServer;

import okhttp3.OkHttpClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Holds the files served per round; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startedAppStoresServedConfigAndLoadsServedHome() throws Exception {
        try (StubServer server = StubServer.startDefault()) {
            MainActivity activity = TestSupport.launch().get();
            WebView home = (WebView) TestSupport.root(activity).getChildAt(0);
            // Waits until the WebView has loaded some URL before comparing it.
            TestSupport.waitFor(() -> shadowOf(home).getLastLoadedUrl() != null);
            assertEquals("https://config.example/pages/home.html", shadowOf(home).getLastLoadedUrl());
            assertEquals("https://config.example/pages/playlist.html", AppConfig.getPlaylistUrl(activity));
            assertEquals("https://config.example/pages/sntt-online.html", AppConfig.getSnttHomeUiUrl(activity));
            assertEquals("https://files.example/zalvovio/SNTT%20JSON%20DOWNLOAD.json", AppConfig.getSnttJsonUrl(activity));
            assertEquals("https://sntt.local/tools/", AppConfig.getBaseUrl(activity));
            assertEquals("1.2.0", AppConfig.getAppVersion(activity));
            assertEquals("https://config.example/apk/zalvovio.apk", AppConfig.getApkUrl(activity));
            assertEquals("https://facebook.example/zalvovio", AppConfig.getFacebookUrl(activity));
            assertEquals("https://telegram.example/zalvovio", AppConfig.getTelegramUrl(activity));
            assertEquals("https://whatsapp.example/channel/zalvovio", AppConfig.getWhatsappUrl(activity));
        }
    }

    @Test
    public void syncKeepsStoredValuesOnFailureOrNullAndTakesTheFirstAlias() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OkHttpClient client = new OkHttpClient();
        // Stores a home URL that the later syncs are expected to keep.
        AppConfig.updateUrls(context, "https://config.example/kept.html", null, null);

        // No server: the stored value and the defaults stay.
        AppConfig.syncFromFirebase(context, client);
        assertEquals("https://config.example/kept.html", AppConfig.getHomeUiUrl(context));
        assertEquals(AppConfig.DEFAULT_PLAYLIST_URL, AppConfig.getPlaylistUrl(context));
        // With nothing ever served, there is no app version.
        assertEquals(null, AppConfig.getAppVersion(context));

        try (StubServer server = TestSupport.serveConfig(tmp.newFolder(), "null")) {
            AppConfig.syncFromFirebase(context, client);
        }
        // A JSON null body changes nothing.
        assertEquals("https://config.example/kept.html", AppConfig.getHomeUiUrl(context));

        try (StubServer server = TestSupport.serveConfig(tmp.newFolder(), "{\"event_html_url\": \"https://b.example/\","
                + " \"ZalvoVio Home UI\": \"https://a.example/\", \"playlist_url\": \"https://p.example/\","
                + " \"base_url\": \"\", \"content_base_url\": \"https://c.example/\", \"version_code\": 7}")) {
            AppConfig.syncFromFirebase(context, client);
        }
        // The "ZalvoVio Home UI" value wins, although "event_html_url" comes first in the JSON.
        assertEquals("https://a.example/", AppConfig.getHomeUiUrl(context));
        assertEquals("https://p.example/", AppConfig.getPlaylistUrl(context));
        // An empty string from base_url is stored as is, and content_base_url does not replace it.
        assertEquals("", AppConfig.getBaseUrl(context));
        // The numeric version_code is stored as the string "7".
        assertEquals("7", AppConfig.getAppVersion(context));
        assertEquals(AppConfig.DEFAULT_TELEGRAM_URL, AppConfig.getTelegramUrl(context));
    }
}
