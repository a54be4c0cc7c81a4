/*
 * Checks RasDownloads' text, progress, speed, title, key and settings helpers, plus the foreground
 * notification of RasDownloadService, using hand-built media3 Download objects and no network. The
 * download helper turns a URL, an optional name stored as request data, a state, byte and percent
 * progress, a content length and a stop reason into a Download. Each test feeds such values
 * through one group of helpers and checks the exact strings or numbers. The reset runs both before
 * and after each test, so manager and speed state from one test does not reach the next.
 */
package com.zalvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadProgress;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.scheduler.Requirements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * MB is binary, 1048576 bytes, so 1536 MB prints as 1.5 GB.
     */
    private static final long MB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        TestSupport.resetDownloads();
    }

    /**
     * A null name leaves the request data empty, so titles fall back to the URL.
     */
    private static Download download(String url, String name, int state, long bytes, float percent, long length, int stopReason) {
        DownloadRequest.Builder request = new DownloadRequest.Builder(url, Uri.parse(url));
        if (name != null) request.setData(name.getBytes(StandardCharsets.UTF_8));
        DownloadProgress progress = new DownloadProgress();
        progress.bytesDownloaded = bytes;
        progress.percentDownloaded = percent;
        // The failure reason is set only for the failed state, so it always matches the state.
        int failure = state == Download.STATE_FAILED ? Download.FAILURE_REASON_UNKNOWN : Download.FAILURE_REASON_NONE;
        // The start and update times are 0, the content length is the length argument, and the
        // last values are the stop and failure reasons and the progress.
        return new Download(request.build(), state, 0, 0, length, stopReason, failure, progress);
    }

    @Test
    public void statusLinesPercentAndLabelsFollowTheState() {
        String url = "https://config.example/media/clip-one.mp4";
        assertEquals("100% • 1.5 GB • Download complete",
                RasDownloads.statusLineOf(download(url, null, Download.STATE_COMPLETED, 1536 * MB, 100, 0, 0)));
        // With zero bytes downloaded, the size part is left out of the line.
        assertEquals("100% • Download complete", RasDownloads.statusLineOf(download(url, null, Download.STATE_COMPLETED, 0, 100, 0, 0)));
        assertEquals("Download failed • Try again", RasDownloads.statusLineOf(download(url, null, Download.STATE_FAILED, 0, 0, 0, 0)));
        // A percent of -1 means the percentage is unknown.
        assertEquals("Waiting...", RasDownloads.statusLineOf(download(url, null, Download.STATE_QUEUED, 0, -1, 0, 0)));
        Download paused = download(url, null, Download.STATE_STOPPED, 12 * MB, 42.6f, 29 * MB, 1);
        // 42.6% rounds to 43%, and statusLineOf adds the total of 29.0 MB.
        assertEquals("Paused • 43% • 12.0 MB / 29.0 MB", RasDownloads.statusLineOf(paused));
        // stateLabel shows only the bytes so far, without the total.
        assertEquals("Paused • 43% • 12.0 MB", RasDownloads.stateLabel(paused));
        // A stopped download with no progress is labelled Waiting, not Paused.
        assertEquals("Waiting", RasDownloads.stateLabel(download(url, null, Download.STATE_STOPPED, 0, -1, 0, 0)));
        assertEquals("Downloading...", RasDownloads.statusLineOf(download(url, null, Download.STATE_DOWNLOADING, 0, -1, 0, 0)));
        // An unknown percentage falls back to bytes over the length.
        Download byBytes = download(url, null, Download.STATE_DOWNLOADING, 30 * MB, -1, 120 * MB, 0);
        // 30 MB out of 120 MB gives 25%.
        assertEquals(25, RasDownloads.percentOf(byBytes));
        assertEquals("Downloading • 25% (30.0 MB / 120.0 MB)", RasDownloads.stateLabel(byBytes));
        // With a length of 0 there is nothing to divide by, so the percentage stays -1.
        assertEquals(-1, RasDownloads.percentOf(download(url, null, Download.STATE_DOWNLOADING, 5, -1, 0, 0)));
        // Zero prints as "0 MB", not "0.0 MB".
        assertEquals("0 MB", RasDownloads.formatBytes(0));
    }

    @Test
    public void speedIsSmoothedOverSamplesAtLeast700msApart() throws Exception {
        String url = "https://config.example/media/clip-two.mp4";
        // The first sample has nothing to compare against, so it reads Starting....
        assertEquals("Starting...", RasDownloads.speedText(download(url, null, Download.STATE_DOWNLOADING, 0, 0, 0, 0)));
        Thread.sleep(800);
        // 1,600,000 bytes in about 0.8 s gives about 2,000,000 B/s; the tolerance covers sleep
        // jitter.
        float first = RasDownloads.speedOf(download(url, null, Download.STATE_DOWNLOADING, 1_600_000, 0, 0, 0));
        assertEquals(2_000_000f, first, 100_000f);
        // Within 700 ms the last value stands, whatever arrived.
        assertEquals(first, RasDownloads.speedOf(download(url, null, Download.STATE_DOWNLOADING, 9_000_000, 0, 0, 0)), 0f);
        Thread.sleep(800);
        // The baseline is still 1,600,000, since the 9,000,000 sample was not kept. So 400,000
        // bytes in 0.8 s gives 500,000 B/s, blended as 0.6 old plus 0.4 new.
        float second = RasDownloads.speedOf(download(url, null, Download.STATE_DOWNLOADING, 2_000_000, 0, 0, 0));
        assertEquals(0.6f * first + 0.4f * 500_000f, second, 30_000f);
        assertTrue(RasDownloads.speedText(download(url, null, Download.STATE_DOWNLOADING, 2_000_000, 0, 0, 0)).endsWith(" MB/s"));
        // A stopped download has speed 0, and sampling starts over, as the next line shows.
        assertEquals(0f, RasDownloads.speedOf(download(url, null, Download.STATE_STOPPED, 2_000_000, 0, 0, 1)), 0f);
        assertEquals("Starting...", RasDownloads.speedText(download(url, null, Download.STATE_DOWNLOADING, 3_000_000, 0, 0, 0)));
    }

    @Test
    public void titlesAndKeysComeFromSavedNameDataOrUrl() {
        String url = "https://config.example/media/My%20Clip.mp4?sig=1";
        // The file name is URL-decoded, and the query string is dropped.
        assertEquals("My Clip.mp4", RasDownloads.titleFromUrl(url));
        // A URL without a file name gives Video.
        assertEquals("Video", RasDownloads.titleFromUrl("https://config.example/"));
        assertEquals("My Clip.mp4", RasDownloads.titleOf(download(url, null, Download.STATE_QUEUED, 0, 0, 0, 0)));
        // With the context, the name stored in the request data wins over the URL.
        assertEquals("From data", RasDownloads.titleOf(app, download(url, "From data", Download.STATE_QUEUED, 0, 0, 0, 0)));
        RasDownloads.saveLocalPath(app, url, "/nowhere.mp4");
        // A saved local path does not replace the stored name.
        assertEquals("From data", RasDownloads.titleOf(app, download(url, "From data", Download.STATE_QUEUED, 0, 0, 0, 0)));
        String key = RasDownloads.keyForUrl(url);
        // The key is 40 lowercase hex characters, derived from the URL alone.
        assertTrue(key.matches("[0-9a-f]{40}"));
        assertEquals(key, RasDownloads.keyOf(download(url, null, Download.STATE_QUEUED, 0, 0, 0, 0)));
        // The saved path is returned even though no file exists there.
        assertEquals("/nowhere.mp4", RasDownloads.getLocalPath(app, download(url, null, Download.STATE_QUEUED, 0, 0, 0, 0)));
    }

    @Test
    public void settingsSetParallelCountAndNetworkRequirement() {
        RasDownloads.init(app);
        // By default the manager needs any network, not an unmetered one.
        assertEquals(Requirements.NETWORK, RasDownloads.getManager().getRequirements().getRequirements());
        app.getSharedPreferences("ZalvoVioPrefs", 0).edit()
                .putInt("setting_download_parallel", 8).putBoolean("setting_download_wifi_only", true).commit();
        RasDownloads.applySettings(app);
        // A parallel count of 8 is capped at 5.
        assertEquals(5, RasDownloads.getManager().getMaxParallelDownloads());
        assertTrue(RasDownloads.getManager().getRequirements().isUnmeteredNetworkRequired());
        app.getSharedPreferences("ZalvoVioPrefs", 0).edit().putInt("setting_download_parallel", 0).commit();
        RasDownloads.applySettings(app);
        // A count of 0 is raised to 1.
        assertEquals(1, RasDownloads.getManager().getMaxParallelDownloads());
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String[] actions(Notification n) {
        // A notification without actions gives an empty array.
        String[] titles = new String[n.actions == null ? 0 : n.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = n.actions[i].title.toString();
        return titles;
    }

    @Test
    public void foregroundNotificationForOneManyOrNoDownloads() {
        RasDownloadService service = Robolectric.buildService(RasDownloadService.class).create().get();
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        Download a = download("https://config.example/a.mp4", "Clip A", Download.STATE_DOWNLOADING, 40, 40, 100, 0);
        Download b = download("https://config.example/b.mp4", "Clip B", Download.STATE_STOPPED, 75, 75, 100, 1);
        Download done = download("https://config.example/c.mp4", "Clip C", Download.STATE_COMPLETED, 9, 100, 9, 0);

        // The completed download is ignored, so one active item gets its own notification with
        // Pause and Stop.
        Notification one = service.getForegroundNotification(Arrays.asList(a, done), 0);
        assertEquals("Clip A", title(one));
        // 40 bytes out of 100 show as 0.0 MB.
        assertEquals("40% • 0.0 MB / 0.0 MB", one.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(40, one.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(Arrays.asList("❚❚ Pause", "✕ Stop"), Arrays.asList(actions(one)));
        // A stopped item offers Play instead of Pause.
        assertEquals(Arrays.asList("▶ Play", "✕ Stop"),
                Arrays.asList(actions(service.getForegroundNotification(Arrays.asList(b), 0))));

        // Two unfinished items switch to a summary notification.
        Notification summary = service.getForegroundNotification(Arrays.asList(a, b, done), 0);
        assertEquals("2 downloads running", title(summary));
        // The items stand at 40 and 75 out of 100, which gives 57.5, shown as 58%.
        assertEquals("Overall progress • 58%", summary.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Arrays.asList("Pause all", "Resume all", "Cancel all"), Arrays.asList(actions(summary)));
        // Each unfinished item also gets its own child notification with its own actions.
        List<Notification> children = shadowOf(nm).getAllNotifications();
        assertEquals(2, children.size());
        assertEquals(Arrays.asList("▶ Play", "✕ Stop"), Arrays.asList(actions(
                children.stream().filter(n -> "Clip B".equals(title(n))).findFirst().get())));

        // When only a completed download is left, the title turns to Download complete.
        Notification finished = service.getForegroundNotification(Arrays.asList(done), 0);
        assertEquals("Download complete", title(finished));
        assertEquals(0, shadowOf(nm).getAllNotifications().size()); // the children are cancelled
    }
}
