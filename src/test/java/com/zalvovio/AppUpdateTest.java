/*
 * Runs the in-app update flow under Robolectric against a local stub server. A config that names a
 * newer version makes AppUpdateManager raise a blocking overlay. Its install button first opens
 * the unknown-sources settings for this package. Once that permission is granted and the activity
 * resumes, the APK is downloaded and passed to the installer as a content URI. Other tests cover a
 * download cut off midway, configs that must leave the app alone, and the dotted version
 * comparison, and the @Before step clears the static update state between tests.
 */
package com.zalvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovio.stubs.StubServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @org.junit.Before
    public void freshFileProviderAndUpdateState() throws Exception {
        TestSupport.resetFileProvider();
        // The install permission, the shown overlay and the downloaded APK outlive a test, while
        // each test has new folders.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // Both fields are static, so they are reached through reflection and reset to false and
        // null; otherwise an overlay or APK from an earlier test would show up here.
        java.lang.reflect.Field blocking = AppUpdateManager.class.getDeclaredField("isUpdateBlocking");
        blocking.setAccessible(true);
        blocking.set(null, false);
        java.lang.reflect.Field apk = AppUpdateManager.class.getDeclaredField("downloadedApkFile");
        apk.setAccessible(true);
        apk.set(null, null);
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newerVersionAsksPermissionDownloadsAndOpensInstaller() throws Exception {
        // Closing the server in try-with-resources ends it even when an assertion fails.
        try (StubServer server = StubServer.startDefault()) {
            ActivityController<MainActivity> controller = TestSupport.launch();
            MainActivity activity = controller.get();
            TestSupport.online(activity);
            // The test waits for the overlay with waitFor instead of asserting right after this
            // call.
            AppUpdateManager.checkForUpdate(activity);
            View screen = TestSupport.root(activity);
            TestSupport.waitFor(AppUpdateManager::isUpdateBlocking);
            // The line compares the installed version name with the version offered by the config.
            assertTrue(TestSupport.shown(TestSupport.withText(screen, "v1.0.0  ➔  v1.2.0")));

            // While the overlay blocks, Back must not finish the activity.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());

            List<Intent> started = new ArrayList<>();
            TestSupport.withText(screen, "Update & Install").performClick();
            // Without install permission, the first started intent is the unknown-sources settings
            // screen for this app's own package.
            Intent settings = TestSupport.started(activity, started).get(0);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:com.zalvovio", settings.getDataString());

            // Granting the permission and then pausing and resuming the activity is what lets the
            // update go on to the download.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            controller.pause().resume();
            // The second argument builds a message from the started intents and every visible
            // text, for a wait that ends without an installer intent.
            TestSupport.waitFor(() -> TestSupport.started(activity, started).stream()
                    .anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())),
                    () -> started + " " + TestSupport.all(screen, android.widget.TextView.class).stream()
                            .map(t -> t.getText().toString()).collect(java.util.stream.Collectors.joining(" | ")));
            Intent install = started.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).findFirst().get();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK is handed over through the app's FileProvider authority, not as a file path.
            assertTrue(install.getDataString().startsWith("content://com.zalvovio.fileprovider/"));
            // After the download, the progress bar is full and the button reads Install.
            ProgressBar progress = TestSupport.all(screen, ProgressBar.class).get(0);
            assertEquals(100, progress.getProgress());
            assertTrue(TestSupport.shown(TestSupport.withText(screen, "Install")));
        }
    }

    @Test
    public void droppedDownloadOffersRetry() throws Exception {
        File dir = tmp.newFolder();
        // A large sparse APK, so the download is still running when the server goes away.
        assertTrue(new File(dir, "apk").mkdir());
        try (RandomAccessFile apk = new RandomAccessFile(new File(dir, "apk/big.apk"), "rw")) {
            // 1L << 30 bytes is 1 GiB, which is far more than the stub can send before the close
            // below.
            apk.setLength(1L << 30);
        }
        // The config offers 9.0, which is newer than the installed version, and points to the
        // large file over https.
        try (StubServer server = TestSupport.serveConfig(dir,
                "{\"app_version\": \"9.0\", \"apk_url\": \"https://config.example/apk/big.apk\"}")) {
            MainActivity activity = TestSupport.launch().get();
            TestSupport.online(activity);
            // The permission is granted up front, so the click goes straight to the download
            // without the settings detour.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            AppUpdateManager.checkForUpdate(activity);
            TestSupport.waitFor(AppUpdateManager::isUpdateBlocking);
            View screen = TestSupport.root(activity);
            TestSupport.withText(screen, "Update & Install").performClick();
            // A " MB / " text means progress has been reported, so the server is closed only once
            // the download is under way.
            TestSupport.waitFor(() -> TestSupport.all(screen, TextView.class).stream()
                    .anyMatch(t -> t.getText().toString().contains(" MB / ")));
            server.close();
            // After the failure, Retry must be shown and enabled, next to a message starting with
            // "Download failed: ".
            TestSupport.waitFor(() -> TestSupport.all(screen, Button.class).stream()
                    .anyMatch(b -> "Retry".contentEquals(b.getText()) && b.isEnabled()));
            assertTrue(TestSupport.all(screen, TextView.class).stream()
                    .anyMatch(t -> t.getText().toString().startsWith("Download failed: ")));
        }
    }

    @Test
    public void noOverlayForSameVersionOrPlainHttpApk() throws Exception {
        // A plain number is a version code, and it is compared with the code alone (here 2, while
        // the version name stays 1.0.0).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.zalvovio").setLongVersionCode(2);
        // The second config names the current 1.0.0 under the key version, the third offers the
        // APK only over plain http, and the fourth gives no APK URL at all.
        String[] configs = {
                "{\"app_version\": \"2\", \"apk_url\": \"https://config.example/apk/zalvovio.apk\"}",
                "{\"version\": \"1.0.0\", \"apk_url\": \"https://config.example/apk/zalvovio.apk\"}",
                "{\"app_version\": \"9.0\", \"download_url\": \"http://config.example/apk/zalvovio.apk\"}",
                "{\"app_version\": \"9.0\"}",
        };
        for (String config : configs) {
            // Each config gets a fresh folder and server, closed before the next one.
            try (StubServer server = TestSupport.serveConfig(tmp.newFolder(), config)) {
                MainActivity activity = TestSupport.launch().get();
                TestSupport.online(activity);
                AppUpdateManager.checkForUpdate(activity);
                // The home WebView, the root's first child, loading a URL shows that startup went
                // past the check.
                WebView home = (WebView) TestSupport.root(activity).getChildAt(0);
                TestSupport.waitFor(() -> shadowOf(home).getLastLoadedUrl() != null);
                // The extra 1500 ms gives an overlay that comes late time to appear before the
                // assertion.
                TestSupport.settle(1500);
                // The config is the assertion message, so a failure names its case.
                assertFalse(config, AppUpdateManager.isUpdateBlocking());
            }
        }
    }

    @Test
    public void versionsCompareAsDottedNumbers() {
        // Parts compare as numbers: 10 > 9, although "1.10" sorts before "1.9" as text.
        assertTrue(AppUpdateManager.compareVersions("1.10", "1.9") > 0);
        // A missing part counts as 0, so 1.0.0 < 1.0.1.
        assertTrue(AppUpdateManager.compareVersions("1.0", "1.0.1") < 0);
        // The leading v is ignored, and "2" equals "2.0".
        assertEquals(0, AppUpdateManager.compareVersions("v2.0", "2"));
        // Null compares equal to 0.0.
        assertEquals(0, AppUpdateManager.compareVersions(null, "0.0"));
        // The non-numeric x compares like 0, so 2 = 2 and x = 0; the third part 1 then beats the
        // missing 0.
        assertTrue(AppUpdateManager.compareVersions("2.x.1", "2.0") > 0);
    }
}
