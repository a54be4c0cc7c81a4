/*
 * Drives MainActivity's SNTT screen end to end under Robolectric: menu clicks open it, the bridge
 * registered on its WebView is taken from the shadow, and each bridge call is checked against the
 * page the WebView last loaded, the latest toast, content resolver inserts and started intents.
 * downloadedTools is the shared setup for the server tests: it launches the activity, waits for
 * the home WebView to load, opens SNTT, starts the download through the bridge and waits for the
 * summary text. Before each test, FileProvider's static folder cache is cleared so that shares
 * resolve into this test's cache folder.
 */
package com.zalvovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.zalvovio.stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SnttTest {

    @org.junit.Before
    public void freshFileProvider() throws Exception {
        // Without this, folders cached by an earlier test would no longer match this test's cache
        // directory.
        TestSupport.resetFileProvider();
    }

    /**
     * Eleven fixed bytes sent as a base64 data URL; saved and shared files are compared with
     * exactly these bytes.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    /**
     * NO_WRAP keeps the base64 text on one line with no line breaks, as a data URL carries it.
     */
    private static final String DATA_URL = "data:image/png;base64," + Base64.encodeToString(IMAGE, Base64.NO_WRAP);

    /** Opens the SNTT screen from the menu and returns its WebView. */
    private static WebView openSntt(MainActivity activity) {
        View screen = TestSupport.root(activity);
        TestSupport.withText(screen, "☰ Menu").performClick();
        TestSupport.withText(screen, "SNTT").performClick();
        List<WebView> webs = TestSupport.all(screen, WebView.class);
        // The home WebView is the root's first child, so the last WebView in drawing order is
        // taken as the SNTT one.
        WebView sntt = webs.get(webs.size() - 1);
        assertTrue(TestSupport.shown(sntt));
        return sntt;
    }

    private static SnttBridge bridge(WebView web) {
        // The object registered under BRIDGE_NAME is cast to SnttBridge; tests call it directly as
        // the page's script would.
        return (SnttBridge) shadowOf(web).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    private static ShadowWebView.LoadDataWithBaseURL shownPage(WebView web) {
        // Stored pages are shown with loadDataWithBaseURL, so the last such call tells which page
        // is on screen.
        return shadowOf(web).getLastLoadDataWithBaseURL();
    }

    private static MainActivity downloadedTools() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        WebView home = (WebView) TestSupport.root(activity).getChildAt(0);
        // Loads start off the main thread, so the looper runs until the home WebView has been
        // given a URL.
        TestSupport.waitFor(() -> shadowOf(home).getLastLoadedUrl() != null);
        WebView sntt = openSntt(activity);
        // Before any download, the SNTT WebView loads the online page from the configured address.
        assertEquals("https://config.example/pages/sntt-online.html", shadowOf(sntt).getLastLoadedUrl());
        // Compared by identity: both WebViews are registered with the same bridge object.
        assertTrue(shadowOf(home).getJavascriptInterface(MainActivity.BRIDGE_NAME) == bridge(sntt));

        bridge(sntt).startDownload();
        View screen = TestSupport.root(activity);
        // The summary text shows the same counts as the download in SnttRulesTest: three OK, one
        // failed, one skipped.
        TestSupport.waitFor(() -> TestSupport.all(screen, android.widget.TextView.class).stream()
                .anyMatch(t -> t.getText().toString().contains("Done: 3 OK, 1 failed, 1 skipped")));
        return activity;
    }

    @Test
    public void downloadAllStoresThePagesAndTheBridgeOpensThem() throws Exception {
        try (StubServer server = StubServer.startDefault()) {
            MainActivity activity = downloadedTools();
            // Index 1 is the second WebView in drawing order, the SNTT one.
            WebView sntt = TestSupport.all(TestSupport.root(activity), WebView.class).get(1);
            assertTrue(TestSupport.shown(TestSupport.withText(TestSupport.root(activity), "Hide")));
            // After the run, the screen shows the stored home page, loaded with a local base URL,
            // rather than the online address.
            assertEquals("https://sntt.local/tools/", shownPage(sntt).baseUrl);
            assertTrue(shownPage(sntt).data.contains("ship-card"));
            assertTrue(SnttHome.hasTag(activity, "All Tank Calibration.html"));
            // The skipped and the failed item leave no stored tag.
            assertFalse(SnttHome.hasTag(activity, "Draft Survey"));
            assertFalse(SnttHome.hasTag(activity, "Cargo Plan.html"));

            SnttBridge bridge = bridge(sntt);
            // The tool is named without ".html", and the page stored as "All Tank
            // Calibration.html" is shown.
            bridge.openTool("All Tank Calibration");
            assertTrue(shownPage(sntt).data.contains("<h1>All Tank Calibration</h1>"));
            bridge.openTool("Draft Survey");
            // A tool with no stored page gives a toast naming it.
            assertEquals("Draft Survey is not downloaded yet", ShadowToast.getTextOfLatestToast());
            bridge.goHome();
            assertTrue(shownPage(sntt).data.contains("ship-card"));

            String ship = "{\"Ship Name\": \"Summit Star\", \"Tanks\": 4}";
            // Selecting a ship opens the stored Ship Calibration page and keeps the ship JSON for
            // the page to read back.
            bridge.onShipSelected(ship);
            assertTrue(shownPage(sntt).data.contains("<h1>Ship Calibration</h1>"));
            assertEquals(ship, bridge.getWebViewString());
            bridge.goHome();
            String other = "{\"Ship Name\": \"Harbour Queen\"}";
            // Setting a string that has a "Ship Name" key opens Ship Calibration too, starting
            // here from the home page.
            bridge.setWebViewString(other);
            assertTrue(shownPage(sntt).data.contains("<h1>Ship Calibration</h1>"));
            assertEquals(other, bridge.getWebViewString());
            bridge.showToast("Saved");
            assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backLeavesModalsThenToolsThenTheScreen() throws Exception {
        try (StubServer server = StubServer.startDefault()) {
            MainActivity activity = downloadedTools();
            WebView sntt = TestSupport.all(TestSupport.root(activity), WebView.class).get(1);
            SnttBridge bridge = bridge(sntt);
            bridge.openTool("All Tank Calibration");
            bridge.setModalOpen(true);
            // Makes the shadow report history, so that back has somewhere to go inside the
            // WebView.
            shadowOf(sntt).setCanGoBack(true);
            // With a modal open, back calls goBack once and the tool page stays the last one
            // loaded.
            activity.onBackPressed();
            assertEquals(1, shadowOf(sntt).getGoBackInvocations());
            assertTrue(shownPage(sntt).data.contains("<h1>All Tank Calibration</h1>"));
            bridge.setPopupOpen(false);
            // Once the popup flag is cleared, back leaves the tool for the stored home page.
            activity.onBackPressed();
            assertTrue(shownPage(sntt).data.contains("ship-card"));
            // From the home page, back hides the SNTT screen without finishing the activity.
            activity.onBackPressed();
            assertFalse(TestSupport.shown(sntt));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void imagesAreSavedToPicturesAndSharedThroughTheFileProvider() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        SnttBridge bridge = bridge(openSntt(activity));
        ContentResolver resolver = activity.getContentResolver();
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Robolectric has no media store; the first insert's row takes the bytes.
        shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);
        // The data URL is decoded and written through the content resolver with the given display
        // name and PNG type.
        bridge.saveImage(DATA_URL, "chart.png");
        ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
        assertEquals("chart.png", insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertArrayEquals(IMAGE, stored.toByteArray());
        assertEquals("Saved to Pictures: chart.png", ShadowToast.getTextOfLatestToast());

        // Sharing writes the bytes to shared/chart.png in the cache folder and wraps an
        // ACTION_SEND with a FileProvider URI in a chooser.
        bridge.shareImage(DATA_URL, "chart.png");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zalvovio.fileprovider/cache/shared/chart.png", uri.toString());
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(activity.getCacheDir(), "shared/chart.png").toPath()));

        // Nothing follows the comma, so the payload decodes to no bytes: a toast is shown and no
        // file is written.
        bridge.shareImage("data:image/png;base64,", "empty.png");
        assertEquals("The image could not be read", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getCacheDir(), "shared/empty.png").exists());
    }
}
