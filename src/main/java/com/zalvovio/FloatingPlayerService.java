/*
 * Runs a started foreground service that keeps a media-style notification for the floating player,
 * with Play/Pause and Close buttons whose PendingIntents come back into onStartCommand. The static
 * start() stores weak references to the player and overlay, then sends the start intent. On a
 * plain start, onStartCommand attaches a listener to that player, so every playback change
 * rebuilds the notification. Toggle and close commands act on the same weakly held player and
 * overlay. The foregroundStarted flag makes startForeground run once per instance, and
 * notifications are only reposted after it has run.
 */
package com.zalvovio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.media3.common.Player;

import java.lang.ref.WeakReference;

public class FloatingPlayerService extends Service {
    private static final String CHANNEL_ID = "zalvovio_floating_player";
    /**
     * Used by both startForeground and notify, so each refresh replaces the foreground
     * notification in place rather than posting a second one.
     */
    private static final int NOTIFICATION_ID = 7341;

    private static final String ACTION_TOGGLE = "com.zalvovio.FLOATING_TOGGLE";
    private static final String ACTION_CLOSE = "com.zalvovio.FLOATING_CLOSE";
    private static final String EXTRA_TITLE = "title";

    /**
     * Static so the values handed to start() are still there when onStartCommand runs. They are
     * weak so the service never keeps the player or overlay alive, and get() can return null at
     * any time, which every reader checks.
     */
    private static WeakReference<Player> sPlayer = new WeakReference<>(null);
    private static WeakReference<FloatingPlayerOverlay> sOverlay = new WeakReference<>(null);

    /**
     * Holds the exact instance playerListener was added to, so detachPlayer removes it from the
     * same object even after sPlayer has moved on.
     */
    private Player listenedPlayer;
    private String currentTitle = "Video";
    private boolean foregroundStarted = false;

    /**
     * Overwrites both static references with empty ones. After the next plain start,
     * attachPlayer(null) detaches any listener, toggle does nothing, and isPlayingNow reports
     * true, so the notification reads "Playing".
     */
    public static void start(Context ctx, String title) {
        start(ctx, title, null, null);
    }

    /**
     * The static references are set before the intent is sent because onStartCommand reads them
     * later. Any exception from starting the service is swallowed, so the caller gets no failure
     * signal.
     */
    public static void start(Context ctx, String title, Player player, FloatingPlayerOverlay overlay) {
        sPlayer = new WeakReference<>(player);
        sOverlay = new WeakReference<>(overlay);
        try {
            Intent i = new Intent(ctx, FloatingPlayerService.class);
            i.putExtra(EXTRA_TITLE, title);
            // From API 26 a service started this way must call startForeground, which is why every
            // branch of onStartCommand goes through ensureForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Throwable ignored) {
        }
    }

    public static void stop(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, FloatingPlayerService.class));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and no title, so it falls through to the plain start path.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_TOGGLE.equals(action)) {
            handleToggle();
            // If we were started with startForegroundService, we must call startForeground quickly.
            ensureForeground();
            refreshNotification();
            return START_NOT_STICKY;
        }

        // Foreground is still entered first, even though the service stops itself straight
        // afterwards in handleClose.
        if (ACTION_CLOSE.equals(action)) {
            // Stop service immediately.
            ensureForeground();
            handleClose();
            return START_NOT_STICKY;
        }

        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        // A missing or blank title keeps the previous one; the first value is "Video".
        if (title != null && !title.trim().isEmpty()) currentTitle = title.trim();

        // Always attach to the latest player instance when we get a fresh start command.
        attachPlayer(sPlayer.get());

        // On the first command ensureForeground already posts the notification and
        // refreshNotification reposts the same content. On later commands only the refresh does
        // anything.
        ensureForeground();
        refreshNotification();
        return START_NOT_STICKY;
    }

    /**
     * Runs startForeground at most once per service instance, on API 29+ with the media playback
     * type through ApiCompat. If it throws, the service stops itself and foregroundStarted stays
     * false, so later refreshes are skipped.
     */
    private void ensureForeground() {
        if (foregroundStarted) return;
        try {
            Notification n = buildNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ApiCompat.startForeground(this, NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            foregroundStarted = true;
        } catch (Throwable t) {
            // If the system refuses foreground for any reason, stop.
            stopSelf();
        }
    }

    private void attachPlayer(Player p) {
        // Re-attaching the same instance is a no-op, which keeps a single listener registration.
        // Otherwise the old listener comes off first, so only one player ever drives the
        // notification.
        if (listenedPlayer == p) return;
        detachPlayer();
        listenedPlayer = p;
        if (listenedPlayer != null) {
            try {
                listenedPlayer.addListener(playerListener);
            } catch (Throwable ignored) {
            }
        }
    }

    private void detachPlayer() {
        if (listenedPlayer != null) {
            try {
                listenedPlayer.removeListener(playerListener);
            } catch (Throwable ignored) {
            }
            listenedPlayer = null;
        }
    }

    /**
     * Each callback rebuilds the whole notification, so the text, icon and button label follow
     * playback state, isPlaying and playWhenReady.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) { refreshNotification(); }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) { refreshNotification(); }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { refreshNotification(); }
    };

    private void handleToggle() {
        Player p = sPlayer.get();
        if (p == null) return;
        try {
            // Buffering with playWhenReady set counts as playing. For example, playWhenReady true,
            // STATE_BUFFERING and isPlaying false gives playing = true, so a tap pauses instead of
            // calling play again.
            boolean playing = p.isPlaying() || (p.getPlayWhenReady() && p.getPlaybackState() == Player.STATE_BUFFERING);
            if (playing) p.pause();
            else {
                // An idle player needs prepare before play can start it, and an ended one is
                // sought back to its default position so play restarts rather than staying at the
                // end.
                if (p.getPlaybackState() == Player.STATE_IDLE) {
                    p.prepare();
                }
                if (p.getPlaybackState() == Player.STATE_ENDED) {
                    p.seekToDefaultPosition();
                }
                p.play();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Counts as closed only if requestClose returns without throwing; otherwise the player is
     * paused instead. Either way the service stops, and onDestroy removes the notification.
     */
    private void handleClose() {
        // Close overlay cleanly; fall back to pausing the player.
        FloatingPlayerOverlay o = sOverlay.get();
        boolean closed = false;
        if (o != null) {
            try {
                o.requestClose();
                closed = true;
            } catch (Throwable ignored) {
            }
        }
        if (!closed) {
            Player p = sPlayer.get();
            if (p != null) {
                try {
                    p.pause();
                } catch (Throwable ignored) {
                }
            }
        }
        stopSelf();
    }

    private boolean isPlayingNow() {
        // Prefers the listened player and falls back to the static reference.
        Player p = listenedPlayer != null ? listenedPlayer : sPlayer.get();
        // With no player, or when a call throws, this reports true, so the notification shows
        // "Playing" with a Pause button.
        if (p == null) return true;
        try {
            // Uses playWhenReady rather than isPlaying, so buffering counts as playing while idle
            // and ended count as paused.
            return p.getPlayWhenReady() && p.getPlaybackState() != Player.STATE_ENDED && p.getPlaybackState() != Player.STATE_IDLE;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void refreshNotification() {
        // Before foreground has started there is no notification to replace, and posting one here
        // would bypass ensureForeground.
        if (!foregroundStarted) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
        } catch (Throwable ignored) {
        }
    }

    private PendingIntent servicePending(String action, int req) {
        Intent i = new Intent(this, FloatingPlayerService.class);
        i.setAction(action);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31. The request codes 1 and 2
        // keep the toggle and close intents apart.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, req, i, flags);
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not change its importance, so this can run
        // on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Floating player",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }

        Intent open = new Intent(this, MainActivity.class);
        open.setAction("com.zalvovio.OVERLAY_OPEN");
        // SINGLE_TOP and REORDER_TO_FRONT bring an existing MainActivity forward with the
        // OVERLAY_OPEN action instead of stacking a new one.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int contentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, contentFlags);

        // Use dedicated notification small icon if present, otherwise fallback.
        int icon = getResources().getIdentifier("ic_stat_zalvovio", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and the platform play icon is
        // used then.
        if (icon == 0) icon = android.R.drawable.ic_media_play;

        boolean playing = isPlayingNow();
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(this, CHANNEL_ID);
        else b = new Notification.Builder(this);

        // Ongoing and only-alert-once let the frequent refreshes replace the notification
        // silently.
        b.setSmallIcon(icon)
                .setContentTitle(currentTitle)
                .setContentText(playing ? "ZalvoVio • Playing" : "ZalvoVio • Paused")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT);

        int playPauseIcon = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        b.addAction(new Notification.Action.Builder(playPauseIcon, playing ? "Pause" : "Play", servicePending(ACTION_TOGGLE, 1)).build());
        b.addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Close", servicePending(ACTION_CLOSE, 2)).build());

        try {
            // Indices 0 and 1 are the two actions added just above, Play/Pause then Close. If the
            // style throws, the plain notification is built instead.
            Notification.MediaStyle ms = new Notification.MediaStyle().setShowActionsInCompactView(0, 1);
            b.setStyle(ms);
        } catch (Throwable ignored) {
        }

        return b.build();
    }

    @Override
    public void onDestroy() {
        // Removes the listener first so player callbacks cannot repost the notification after the
        // service is gone.
        detachPlayer();
        try {
            // STOP_FOREGROUND_REMOVE also takes the notification down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ApiCompat.stopForeground(this, STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Throwable ignored) {
        }
        foregroundStarted = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
