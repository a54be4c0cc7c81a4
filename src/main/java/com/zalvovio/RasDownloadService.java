/*
 * Runs a Media3 DownloadService over the DownloadManager shared through RasDownloads and draws all
 * download notifications itself. The library calls getForegroundNotification with the current
 * download list. When more than one download is unfinished, that call also posts one grouped
 * notification per download and cancels those that dropped out. It returns either a
 * single-download notification or a group summary for the foreground slot. Notification buttons
 * are PendingIntents back into onStartCommand, which turns the custom actions into the library's
 * static send* commands and passes everything else to the superclass. previousActiveNotifIds
 * carries the posted child ids from one call to the next.
 */
package com.zalvovio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@UnstableApi
public class RasDownloadService extends DownloadService {
    private static final String CHANNEL_ID = "ras_downloads";
    /**
     * Ties the per-download notifications to the summary built in the multi-download branch.
     */
    private static final String GROUP_KEY = "ras_downloads_group";

    /**
     * The *_ALL actions come from the foreground notification and carry no extra. The *_ITEM
     * actions carry the download id under EXTRA_DOWNLOAD_ID.
     */
    static final String ACTION_PAUSE_ALL = "com.zalvovio.DOWNLOAD_PAUSE_ALL";
    static final String ACTION_RESUME_ALL = "com.zalvovio.DOWNLOAD_RESUME_ALL";
    static final String ACTION_STOP_ALL = "com.zalvovio.DOWNLOAD_STOP_ALL";
    static final String ACTION_PAUSE_ITEM = "com.zalvovio.DOWNLOAD_PAUSE_ITEM";
    static final String ACTION_RESUME_ITEM = "com.zalvovio.DOWNLOAD_RESUME_ITEM";
    static final String ACTION_STOP_ITEM = "com.zalvovio.DOWNLOAD_STOP_ITEM";

    static final String EXTRA_DOWNLOAD_ID = "download_id";

    /**
     * Ids of the per-download notifications posted on the previous call, so ones that are no
     * longer active can be cancelled.
     */
    private final Set<Integer> previousActiveNotifIds = new HashSet<>();

    public RasDownloadService() {
        // In Media3's constructor order these are the foreground notification id, the update
        // interval in milliseconds, the channel id, and the channel name and description
        // resources.
        super(
                1001,
                1000,
                CHANNEL_ID,
                R.string.download_channel_name,
                R.string.download_channel_description
        );
    }

    @Nullable
    @Override
    protected Scheduler getScheduler() {
        // With no scheduler, the library has nothing to restart downloads through once the service
        // is gone.
        return null;
    }

    @NonNull
    @Override
    protected DownloadManager getDownloadManager() {
        // RasDownloads.init runs before getManager so the manager exists when the library asks for
        // it.
        RasDownloads.init(this);
        return RasDownloads.getManager();
    }

    /**
     * Builds the foreground notification and, as a side effect, keeps the per-download child
     * notifications in sync with the list.
     */
    @Nullable
    @Override
    protected Notification getForegroundNotification(@NonNull List<Download> downloads, int notMetRequirements) {
        // In order to show individual notifications even when the foreground service starts, 
        // this method is responsible for posting them.
        Set<Integer> currentActiveNotifIds = new HashSet<>();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int activeCount = 0;
        int stoppedCount = 0;
        int downloadingCount = 0;
        int percentTotal = 0;
        int percentCount = 0;
        Download soleActive = null;

        for (Download d : downloads) {
            // Completed and failed downloads are skipped. Every other state, such as queued,
            // downloading, stopped or removing, counts as active.
            if (d.state == Download.STATE_COMPLETED || d.state == Download.STATE_FAILED) continue;
            activeCount++;
            if (d.state == Download.STATE_DOWNLOADING) downloadingCount++;
            if (d.state == Download.STATE_STOPPED) stoppedCount++;
            int p = RasDownloads.percentOf(d);
            // A negative percentage is treated as unknown and left out of the average.
            if (p >= 0) {
                percentTotal += p;
                percentCount++;
            }
            // Ends as the last active download; it is only used when exactly one is active.
            soleActive = d;
        }

        // Build individual notifications for each download if multiple are active
        if (activeCount > 1 && nm != null) {
            for (Download d : downloads) {
                if (d.state == Download.STATE_COMPLETED || d.state == Download.STATE_FAILED) continue;
                int id = getNotifId(d.request.id);
                currentActiveNotifIds.add(id);

                NotificationCompat.Builder nb = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_zalvovio)
                        .setColor(0xFF55C2FF)
                        .setContentIntent(openAppIntent())
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setGroup(GROUP_KEY);

                Bitmap thumb = RasDownloads.loadThumbnail(this, d);
                if (thumb != null) nb.setLargeIcon(thumb);
                else {
                    try {
                        Bitmap banner = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                        if (banner != null) nb.setLargeIcon(banner);
                    } catch (Exception ignored) {}
                }

                nb.setContentTitle(RasDownloads.titleOf(this, d));
                nb.setContentText(RasDownloads.statusLineOf(d));

                int p = RasDownloads.percentOf(d);
                if (p >= 0) nb.setProgress(100, p, false);
                else nb.setProgress(0, 0, true);

                // Request codes are derived from the notification id, for example id 42 gives 421,
                // 422 and 423. PendingIntents that differ only in extras would otherwise be
                // treated as the same one.
                if (d.state == Download.STATE_DOWNLOADING) {
                    nb.addAction(android.R.drawable.ic_media_pause, "❚❚ Pause",
                            itemActionIntent(ACTION_PAUSE_ITEM, d.request.id, id * 10 + 1));
                } else if (d.state == Download.STATE_STOPPED) {
                    nb.addAction(android.R.drawable.ic_media_play, "▶ Play",
                            itemActionIntent(ACTION_RESUME_ITEM, d.request.id, id * 10 + 2));
                }
                nb.addAction(android.R.drawable.ic_menu_close_clear_cancel, "✕ Stop",
                        itemActionIntent(ACTION_STOP_ITEM, d.request.id, id * 10 + 3));

                // Child notifications are posted directly, outside the library's foreground
                // handling.
                nm.notify(id, nb.build());
            }
        }

        // Cancel any individual notifications from previous active set that are now finished
        if (nm != null) {
            // Iterates over a copy of the set. For example, going from two active downloads to one
            // leaves currentActiveNotifIds empty, so both children are cancelled and the remaining
            // download shows in the foreground notification.
            for (int prevId : new HashSet<>(previousActiveNotifIds)) {
                if (!currentActiveNotifIds.contains(prevId)) {
                    nm.cancel(prevId);
                }
            }
        }
        previousActiveNotifIds.clear();
        previousActiveNotifIds.addAll(currentActiveNotifIds);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_zalvovio)
                .setColor(0xFF55C2FF)
                .setContentIntent(openAppIntent())
                .setOngoing(activeCount > 0)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Reached whenever no download is unfinished, including an empty list or one where every
        // entry failed, which the text then says.
        if (activeCount == 0) {
            try {
                Bitmap banner = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                if (banner != null) b.setLargeIcon(banner);
            } catch (Exception ignored) {}
            boolean allFailed = !downloads.isEmpty();
            for (Download d : downloads) allFailed &= d.state == Download.STATE_FAILED;
            b.setContentTitle(allFailed ? "Download failed" : "Download complete");
            b.setContentText(allFailed ? "You can retry it on the Downloads page" : "You can view it on the Downloads page");
            b.setProgress(0, 0, false);
            return b.build();
        }

        // With one unfinished download, the *_ALL buttons act on it; request codes 1 to 3 keep
        // them distinct.
        if (activeCount == 1 && soleActive != null) {
            Bitmap thumb = RasDownloads.loadThumbnail(this, soleActive);
            if (thumb != null) b.setLargeIcon(thumb);
            else {
                try {
                    Bitmap banner = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                    if (banner != null) b.setLargeIcon(banner);
                } catch (Exception ignored) {}
            }
            b.setContentTitle(RasDownloads.titleOf(this, soleActive));
            b.setContentText(RasDownloads.statusLineOf(soleActive));

            int p = RasDownloads.percentOf(soleActive);
            if (p >= 0) b.setProgress(100, p, false);
            else b.setProgress(0, 0, true);

            if (soleActive.state == Download.STATE_DOWNLOADING) {
                b.addAction(android.R.drawable.ic_media_pause, "❚❚ Pause",
                        actionIntent(ACTION_PAUSE_ALL, 1));
            } else if (soleActive.state == Download.STATE_STOPPED) {
                b.addAction(android.R.drawable.ic_media_play, "▶ Play",
                        actionIntent(ACTION_RESUME_ALL, 2));
            }
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "✕ Stop",
                    actionIntent(ACTION_STOP_ALL, 3));
        } else {
            // Marked as the group summary so the per-download children fold under it.
            b.setGroup(GROUP_KEY).setGroupSummary(true);

            int overall = -1;
            // Averages only the known percentages. For example, 40 and 75 with a third unknown
            // gives 115 / 2 = 57.5, which rounds to 58.
            if (percentCount > 0) overall = Math.round(percentTotal / (float) percentCount);

            b.setContentTitle(activeCount + " downloads running");
            b.setContentText(overall >= 0
                    ? ("Overall progress • " + overall + "%")
                    : "Downloading...");

            if (overall >= 0) b.setProgress(100, overall, false);
            else b.setProgress(0, 0, true);

            // Pause all appears only if something is downloading, and Resume all only if something
            // is stopped.
            if (downloadingCount > 0)
                b.addAction(android.R.drawable.ic_media_pause, "Pause all",
                        actionIntent(ACTION_PAUSE_ALL, 1));
            if (stoppedCount > 0)
                b.addAction(android.R.drawable.ic_media_play, "Resume all",
                        actionIntent(ACTION_RESUME_ALL, 2));
            b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel all",
                    actionIntent(ACTION_STOP_ALL, 3));
        }

        return b.build();
    }

    private int getNotifId(String downloadId) {
        // Maps the download id's hash to a non-negative notification id.
        int id = Math.abs(downloadId.hashCode());
        // Avoid clashing with the foreground notification id.
        if (id == 1001) id = (id + 1) % Integer.MAX_VALUE;
        return id;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();

        // In each send* call the final false sends the command without a foreground start.
        if (ACTION_PAUSE_ALL.equals(action)) {
            // A null id gives every download the stop reason, so each one shows as stopped.
            DownloadService.sendSetStopReason(this, RasDownloadService.class, null, RasDownloads.USER_STOP_REASON, false);
            // Custom actions return START_STICKY; other intents get the superclass's return value.
            return START_STICKY;
        }
        if (ACTION_RESUME_ALL.equals(action)) {
            DownloadService.sendSetStopReason(this, RasDownloadService.class, null, Download.STOP_REASON_NONE, false);
            return START_STICKY;
        }
        if (ACTION_STOP_ALL.equals(action)) {
            stopUnfinished();
            return START_STICKY;
        }
        if (ACTION_PAUSE_ITEM.equals(action)) {
            // The intent cannot be null here, because its action matched.
            String id = intent.getStringExtra(EXTRA_DOWNLOAD_ID);
            if (id != null) {
                // Any non-zero stop reason pauses the download.
                DownloadService.sendSetStopReason(this, RasDownloadService.class, id, RasDownloads.USER_STOP_REASON, false);
            }
            return START_STICKY;
        }
        if (ACTION_RESUME_ITEM.equals(action)) {
            String id = intent.getStringExtra(EXTRA_DOWNLOAD_ID);
            if (id != null) {
                DownloadService.sendSetStopReason(this, RasDownloadService.class, id, Download.STOP_REASON_NONE, false);
            }
            return START_STICKY;
        }
        if (ACTION_STOP_ITEM.equals(action)) {
            String id = intent.getStringExtra(EXTRA_DOWNLOAD_ID);
            if (id != null) {
                // The child notification is cancelled at once rather than waiting for the next
                // getForegroundNotification pass to drop it.
                DownloadService.sendRemoveDownload(this, RasDownloadService.class, id, false);
                try {
                    int notifId = getNotifId(id);
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) nm.cancel(notifId);
                } catch (Exception ignored) {}
            }
            return START_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Removes every download that has not completed, including stopped and failed ones, and does
     * nothing if there is no manager.
     */
    private void stopUnfinished() {
        DownloadManager dm = RasDownloads.getManager();
        if (dm == null) return;

        for (Download d : dm.getCurrentDownloads()) {
            if (d.state == Download.STATE_COMPLETED) continue;
            DownloadService.sendRemoveDownload(this, RasDownloadService.class, d.request.id, false);
        }
    }

    /**
     * Only the action and the request code (1 to 3) tell these intents apart, as they carry no
     * extras.
     */
    private PendingIntent actionIntent(String action, int requestCode) {
        Intent i = new Intent(this, RasDownloadService.class).setAction(action);
        return PendingIntent.getService(
                this,
                requestCode,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private PendingIntent itemActionIntent(String action, String downloadId, int requestCode) {
        Intent i = new Intent(this, RasDownloadService.class)
                .setAction(action)
                .putExtra(EXTRA_DOWNLOAD_ID, downloadId);
        return PendingIntent.getService(
                this,
                requestCode,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private PendingIntent openAppIntent() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, and the open_downloads extra
        // asks it to show downloads.
        Intent intent = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("open_downloads", true);
        // Every notification shares request code 0 and the same intent, so they all reuse one
        // PendingIntent.
        return PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
