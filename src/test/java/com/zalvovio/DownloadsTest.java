/*
 * Runs the download feature through the real RasDownloadService and MainActivity, with a local
 * stub server where bytes must flow. Enqueueing only sends start commands. deliver() passes each
 * queued command to one Robolectric-built service, so the media3 manager does its work. The tests
 * check the assembled file, the thumbnail, the stored headers and the completion notification.
 * They also check the player's Download button, the pause, resume and stop actions, and the
 * Downloads page with its play and delete buttons. The download state is reset before and after
 * each test.
 */
package com.zalvovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadService;

import com.zalvovio.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String CLIP = "https://config.example/media/clip-one.mp4";
    private static final String THUMB = "https://config.example/media/clip-one.jpg";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller stays null until the first delivered command creates it, and it is then
     * reused by deliver and the tests.
     */
    private ServiceController<RasDownloadService> service;

    @Before
    @After
    public void reset() throws Exception {
        TestSupport.resetDownloads();
    }

    /** Hands every command that was sent to the download service to the service, as Android would. */
    private void deliver() {
        Intent next;
        // Each call takes the next started-service intent off the queue, so the loop drains all
        // pending commands, including ones sent while handling earlier ones.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(RasDownloadService.class, next).create();
            service.withIntent(next).startCommand(0, 1);
        }
    }

    private Download completedClip() throws Exception {
        // Going online first lets the download meet the manager's network requirement.
        TestSupport.online(app);
        // The Referer header and the thumbnail URL are stored with the download.
        RasDownloads.enqueue(app, CLIP, Collections.singletonMap("Referer", "https://config.example/"), "Clip one", THUMB);
        deliver();
        // The wait ends only when the download is complete and both the local file and the
        // thumbnail can be loaded.
        TestSupport.waitFor(() -> {
            Download d = RasDownloads.getDownload(app, CLIP);
            return d != null && d.state == Download.STATE_COMPLETED && RasDownloads.getLocalVideoFile(app, d) != null
                    && RasDownloads.loadThumbnail(app, d) != null;
        });
        return RasDownloads.getDownload(app, CLIP);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void serviceDownloadsAssemblesTheFileFetchesTheThumbnailAndNotifies() throws Exception {
        try (StubServer server = StubServer.startDefault()) {
            Download d = completedClip();
            File local = RasDownloads.getLocalVideoFile(app, d);
            // The file is named after the URL's key plus .mp4, inside the offline folder.
            assertEquals(new File(RasDownloads.getOfflineFolder(app), RasDownloads.keyForUrl(CLIP) + ".mp4"), local);
            // The stub.root property points at the served files, and the assembled copy must match
            // them byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stub.root"), "media/clip-one.mp4").toPath()),
                    Files.readAllBytes(local.toPath()));
            assertEquals(160, RasDownloads.loadThumbnail(app, d).getWidth());
            // The headers given at enqueue are kept per host.
            assertEquals("https://config.example/", RasDownloads.headersFor(app, "config.example").get("Referer"));
            assertTrue(notifications().stream().anyMatch(n ->
                    "Download complete: Clip one".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        }
    }

    @Test
    public void playerDownloadButtonQueuesThePlayingVideoOnce() throws Exception {
        MainActivity activity = TestSupport.launch().get();
        View screen = TestSupport.root(activity);
        // Tapping the clip's link in the WebView opens the player that shows the Download button.
        TestSupport.tapLink(TestSupport.all(screen, android.webkit.WebView.class).get(0), CLIP);
        TestSupport.withText(screen, "Download").performClick();
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        // The click sent an ACTION_ADD_DOWNLOAD command to the service.
        Intent add = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_ADD_DOWNLOAD, add.getAction());
        service = Robolectric.buildService(RasDownloadService.class, add).create();
        service.withIntent(add).startCommand(0, 1);
        TestSupport.waitFor(() -> RasDownloads.getDownload(app, CLIP) != null);
        // No name was given here, so the title comes from the URL's file name.
        assertEquals("clip-one.mp4", RasDownloads.titleOf(app, RasDownloads.getDownload(app, CLIP)));
        // A second click for the same URL does not queue it again.
        TestSupport.withText(screen, "Download").performClick();
        assertEquals("Already in Downloads", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationActionsPauseResumeAndRemove() throws Exception {
        // Offline, so the download waits in the queue and each action's effect stays visible.
        RasDownloads.enqueue(app, CLIP, null, "Clip one", null);
        // This delivery also creates the service controller used by the actions below.
        deliver();
        TestSupport.waitFor(() -> RasDownloads.getDownload(app, CLIP) != null);
        assertEquals(Download.STATE_QUEUED, RasDownloads.getDownload(app, CLIP).state);

        // Each pause leaves the download stopped, so the notification offers Play, and each resume
        // queues it again, whichever of the item and all buttons paused it.
        String[] actions = {RasDownloadService.ACTION_PAUSE_ITEM, RasDownloadService.ACTION_RESUME_ALL,
                RasDownloadService.ACTION_PAUSE_ALL, RasDownloadService.ACTION_RESUME_ITEM};
        int[] states = {Download.STATE_STOPPED, Download.STATE_QUEUED, Download.STATE_STOPPED, Download.STATE_QUEUED};
        for (int i = 0; i < actions.length; i++) {
            // Each action names the download by its URL.
            service.withIntent(new Intent(app, RasDownloadService.class).setAction(actions[i])
                    .putExtra(RasDownloadService.EXTRA_DOWNLOAD_ID, CLIP)).startCommand(0, 2);
            deliver();
            // The state is copied to a local variable so the lambda can capture it.
            int state = states[i];
            TestSupport.waitFor(() -> RasDownloads.getDownload(app, CLIP).state == state);
        }
        // Stop all removes the download entirely, not just stops it.
        service.withIntent(new Intent(app, RasDownloadService.class).setAction(RasDownloadService.ACTION_STOP_ALL))
                .startCommand(0, 4);
        deliver();
        TestSupport.waitFor(() -> RasDownloads.getDownload(app, CLIP) == null);
    }

    @Test
    public void downloadsPageListsPlaysAndDeletes() throws Exception {
        Download d;
        // The server is closed once the clip is complete, since the page needs only the local
        // file.
        try (StubServer server = StubServer.startDefault()) {
            d = completedClip();
        }
        MainActivity activity = TestSupport.launch().get();
        View screen = TestSupport.root(activity);
        // The open-downloads extra on a new intent shows the Downloads page.
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_DOWNLOADS, true));
        assertTrue(TestSupport.shown(TestSupport.withText(screen, "Clip one")));
        // The completed clip's size rounds to 0.1 MB.
        assertTrue(TestSupport.shown(TestSupport.withText(screen, "100% • 0.1 MB • Download complete")));

        TestSupport.withText(screen, "Play").performClick();
        File local = RasDownloads.getLocalVideoFile(app, d);
        // Play loads the local file's URI into the activity's player.
        assertEquals(android.net.Uri.fromFile(local), activity.player.getCurrentMediaItem().localConfiguration.uri);
        // Back leaves the player before the delete.
        activity.onBackPressed();

        TestSupport.withText(screen, "Delete").performClick();
        // Delete removes both the video file and the thumbnail.
        assertFalse(local.exists());
        assertNull(RasDownloads.loadThumbnail(app, d));
        TestSupport.waitFor(() -> RasDownloads.listForPage().isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the page's refresh
        assertTrue(TestSupport.shown(TestSupport.withText(screen, "No downloads yet")));
    }

    @Test
    public void openDownloadsExtraOpensThePageAtStart() {
        // When the extra is in the launch intent, the page opens at start and the manager is
        // already set up.
        Intent open = new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_DOWNLOADS, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(TestSupport.shown(TestSupport.withText(TestSupport.root(activity), "Downloads")));
        assertNotNull(RasDownloads.getManager());
    }
}
