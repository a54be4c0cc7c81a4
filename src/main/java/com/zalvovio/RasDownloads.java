/*
 * Manages offline video downloads around one Media3 DownloadManager. init builds a never-evicting
 * cache, an OkHttp upstream that re-applies per-host headers saved at enqueue time, and a listener
 * that acts on each completion: it copies progressive files out of the cache into offline_videos,
 * fetches the thumbnail and may post a notification. Commands such as enqueue, pause, resume,
 * retry and remove go through RasDownloadService, while lookups read the manager's persisted index
 * or its in-memory list. Each download's title, thumbnail URL and local path live in
 * SharedPreferences under a SHA-1 key of the URL, and the thumbnail and video files use the same
 * key as their names. Most public methods call init first, because the static manager, cache and
 * read factory stay null until it runs; the rest turn Download progress into UI text.
 */
package com.zalvovio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import androidx.core.app.NotificationCompat;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Requirements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Central owner of the app-wide ExoPlayer Media3 DownloadManager.
 *
 * Storage layout under filesDir:
 *   - offline_media/      : Media3 cache chunks and download index
 *   - offline_videos/     : Complete, playable local MP4 video files
 *   - offline_thumbs/     : thumbnails (480px JPEG)
 *
 * Everything lives in app-private storage; the media folders carry a
 * ".nomedia" marker so they stay out of the phone's media galleries.
 */
public final class RasDownloads {

    /**
     * Notification channel shared by ensureNotificationChannel and every notification built here;
     * it is created once, and only on API 26 and above.
     */
    private static final String CHANNEL_ID = "ras_downloads";

    // Headers are remembered per request host so later downloads from that
    // host send the same headers again.
    private static final String PREFS = "ras_download_headers";

    // Per-download metadata (nice title + thumbnail URL + local path), keyed by
    // the same stable per-URL key the finished files use.
    private static final String PREFS_META = "ras_download_metadata";

    /**
     * Single app-wide manager, null until init runs; once it is set, later init calls return at
     * once.
     */
    private static DownloadManager manager;
    /**
     * SimpleCache over offline_media. The download path and offlineReadFactory both use this same
     * instance, so downloaded chunks are readable for playback.
     */
    private static Cache cache;
    /**
     * Cache-only read factory with no upstream, so reads never reach the network; it is set near
     * the end of init and stays null until then.
     */
    private static CacheDataSource.Factory offlineReadFactory;
    // True once the one-time private-storage migration has been run.
    private static final String KEY_PRIVATE_STORAGE = "private_storage_v2";

    private static final Set<String> thumbJobs = new HashSet<>();
    // request.id -> {bytesDownloaded, timeMs} for smoothing download speed
    private static final Map<String, long[]> speedSamples = new HashMap<>();
    /**
     * Last smoothed speed per request id, returned unchanged when speedOf is called again within
     * 700 ms.
     */
    private static final Map<String, Float> speedBytesPerSec = new HashMap<>();
    // Recently loaded thumbnails kept in memory (up to 30) so the Downloading
    // page doesn't re-decode every item's JPEG on each progress tick.
    private static final LruCache<String, Bitmap> thumbBitmaps = new LruCache<>(30);
    // Stop reason used when the user pauses a download.
    static final int USER_STOP_REASON = 1;
    // Keys of downloads whose offline video file is currently being assembled,
    // so each one is copied out of the cache only once at a time.
    private static final Set<String> assembleJobs = new HashSet<>();

    /**
     * Static-only holder; the private constructor means no instance is ever made.
     */
    private RasDownloads() {
    }

    // Call once so the notification channel exists before any download starts.
    public static synchronized void init(Context context) {
        // Makes init idempotent: the method is synchronized and assigns manager before returning,
        // so the setup and its listener run once per process.
        if (manager != null) return;
        // Only the application context is captured by the listener and HeaderFactory, so an
        // Activity passed in is not held after this call.
        Context app = context.getApplicationContext();
        ensureNotificationChannel(app);

        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read once up front, so the same flag gates both the external folder deletion and
        // removeAllDownloads further down.
        boolean privateMigrated = prefs.getBoolean(KEY_PRIVATE_STORAGE, false);

        // Migration: remove the old downloads folder in external app storage.
        if (!privateMigrated) {
            // getExternalFilesDir can return null when external storage is unavailable;
            // deleteRecursively treats null as nothing to delete.
            File oldDir = app.getExternalFilesDir(null) == null ? null : new File(app.getExternalFilesDir(null), "downloads");
            deleteRecursively(oldDir);
        }

        // One database backs both the SimpleCache's metadata and the DefaultDownloadIndex, so
        // cache contents and download records are stored together.
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(app);
        File cacheDir = new File(app.getFilesDir(), "offline_media");
        if (!cacheDir.exists()) cacheDir.mkdirs();

        // Keep media scanners out of the cache folder.
        try {
            File nomedia = new File(cacheDir, ".nomedia");
            // The marker is optional, so a failure to create it is ignored.
            if (!nomedia.exists()) nomedia.createNewFile();
        } catch (IOException ignored) {}

        // NoOpCacheEvictor never drops content, so the cache grows with every download until a
        // removal deletes that download's cached data.
        cache = new SimpleCache(cacheDir, new NoOpCacheEvictor(), database);

        // Default OkHttp client. HeaderFactory wraps each data source it creates so that stored
        // headers are attached to each request.
        OkHttpDataSource.Factory okHttp = new OkHttpDataSource.Factory(new OkHttpClient.Builder().build());
        // Downloads read through this factory; data fetched from the upstream is written into the
        // shared cache as it arrives.
        CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(new HeaderFactory(app, okHttp));

        // 5 downloads in parallel at a time.
        ExecutorService executor = Executors.newFixedThreadPool(6);
        DefaultDownloaderFactory downloaderFactory =
                new DefaultDownloaderFactory(cacheFactory, executor);
        // The manager loads its index in the background, which is why isReady checks isInitialized
        // as well as non-null.
        manager = new DownloadManager(app, new DefaultDownloadIndex(database), downloaderFactory);
        // Starting value only: applySettings right after replaces it with the user's saved count,
        // clamped to 1..5.
        manager.setMaxParallelDownloads(5);
        applySettings(app);

        // Wipe all previously downloaded items on first launch after the migration.
        if (!privateMigrated) {
            // Runs once. The flag is then written with commit, which is synchronous, so later
            // launches skip both the old-folder wipe and this removal.
            manager.removeAllDownloads();
            prefs.edit().putBoolean(KEY_PRIVATE_STORAGE, true).commit();
        }

        // A null upstream makes this a cache-only source: reading a range that is not fully in the
        // cache fails instead of going to the network.
        offlineReadFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(null);

        // Called for every state change; only completion and removal trigger work here.
        manager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception e) {
                if (download.state == Download.STATE_COMPLETED) {
                    // Both calls get a null showRow, so no UI callback runs from here. Each
                    // returns early when its output file already exists.
                    assembleOfflineVideoIfNeeded(app, download, null);
                    generateThumbnailIfNeeded(app, download, null);
                    // Only pop the OS notification when the user enabled it in
                    // Settings -> Downloads (on by default). Thumbnails are saved
                    // regardless.
                    if (app.getSharedPreferences("ZalvoVioPrefs", Context.MODE_PRIVATE)
                            .getBoolean("setting_download_notify", true)) {
                        showCompletedNotification(app, download);
                    }
                }
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                // Runs for removals started from any path, including the service, so the thumbnail
                // and the copied video are cleaned up even without remove().
                deleteThumbnail(app, download);
                deleteLocalVideo(app, download);
            }
        });
    }

    private static void ensureNotificationChannel(Context context) {
        // Channels exist only from API 26; below that the channel id given to the builder is
        // ignored, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Skips creation when the channel already exists or the system service is unavailable.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Video download progress and notifications");
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * Depth-first delete: children go before their directory, because File.delete fails on a
     * non-empty directory. A null or missing path does nothing.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /** Apply the user's Settings download knobs (parallel count, Wi-Fi only). */
    public static synchronized void applySettings(Context context) {
        // Returns quietly before init, because the manager it configures doesn't exist yet; init
        // calls it once the manager is built.
        if (manager == null || context == null) return;
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("ZalvoVioPrefs", Context.MODE_PRIVATE);
            // The stored count is clamped to 1..5, e.g. a stored 0 becomes 1 and 8 becomes 5; it
            // defaults to 5 when unset.
            int parallel = prefs.getInt("setting_download_parallel", 5);
            if (parallel < 1) parallel = 1;
            if (parallel > 5) parallel = 5;
            manager.setMaxParallelDownloads(parallel);

            // Wi-Fi only maps to NETWORK_UNMETERED, which also allows other unmetered networks;
            // otherwise any network connection is enough, and downloads wait while it isn't met.
            boolean wifiOnly = prefs.getBoolean("setting_download_wifi_only", false);
            Requirements requirements = new Requirements(
                    wifiOnly ? Requirements.NETWORK_UNMETERED : Requirements.NETWORK);
            manager.setRequirements(requirements);
        } catch (Exception ignored) {
            // Settings are a convenience; never let them crash init.
        }
    }

    /**
     * Null until init has run.
     */
    public static DownloadManager getManager() {
        return manager;
    }

    // Reads fully downloaded offline media from the same cache store the
    // download wrote to.
    public static CacheDataSource.Factory getOfflineReadFactory() {
        return offlineReadFactory;
    }

    // Same cache-only read factory, initializing the downloads first if needed.
    public static CacheDataSource.Factory getPlaybackCacheFactory(Context context) {
        // Lets playback get the cache-only factory without the downloads page having run init
        // first.
        init(context);
        return offlineReadFactory;
    }

    public static boolean isReady() {
        return manager != null && manager.isInitialized();
    }

    /** All tracked downloads in the index, newest first. */
    public static List<Download> listForPage() {
        // Before the index has loaded, this returns an empty list rather than querying a manager
        // that isn't ready.
        List<Download> downloads = new ArrayList<>();
        if (!isReady()) return downloads;
        // The persisted index includes completed and failed items. If reading it throws, the
        // manager's current downloads are used instead, and those may leave out finished items.
        try (DownloadCursor cursor = manager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.add(cursor.getDownload());
            }
        } catch (Exception e) {
            downloads.addAll(manager.getCurrentDownloads());
        }
        // Newest change first, e.g. an item updated at 2000 ms sorts before one updated at 1500
        // ms.
        Collections.sort(downloads, (a, b) -> Long.compare(b.updateTimeMs, a.updateTimeMs));
        return downloads;
    }

    /**
     * Same as the five-argument form without a thumbnail URL.
     */
    public static void enqueue(Context context, String url,
                               Map<String, String> headers, String name) {
        enqueue(context, url, headers, name, null);
    }

    // thumbUrl is saved with the download so its thumbnail can be shown while
    // still downloading and fetched again after an app restart.
    public static void enqueue(Context context, String url,
                               Map<String, String> headers, String name, String thumbUrl) {
        // init first so the manager and its header-adding upstream exist before the service
        // receives the request.
        init(context);
        // Headers and metadata are written before the request is sent, so the first upstream open
        // already finds them; apply updates the in-memory preferences immediately.
        saveHeaders(context, url, headers);
        saveMetadata(context, url, name, thumbUrl);
        // Start fetching the thumbnail right away so it shows before the video
        // finishes.
        if (thumbUrl != null && !thumbUrl.trim().isEmpty()) {
            fetchThumbnailFromUrl(context, url, thumbUrl.trim());
        }
        // The URL doubles as the request id, which is why lookups, keys and stored headers all
        // work from request.id. name is stored as UTF-8 bytes and must not be null.
        DownloadRequest.Builder builder = new DownloadRequest.Builder(url, Uri.parse(url))
                .setData(name.getBytes(StandardCharsets.UTF_8));
        // Adaptive URLs get an explicit MIME type so the downloader factory picks an HLS or DASH
        // downloader; any other URL is downloaded as one progressive file.
        String mimeType = guessMimeType(url);
        if (mimeType != null) {
            builder.setMimeType(mimeType);
        }
        // No stop reason lets the download start right away, and the true flag starts the service
        // in the foreground.
        DownloadService.sendAddDownload(
                context, RasDownloadService.class, builder.build(), Download.STOP_REASON_NONE, true);
    }

    // Explicit MIME type for adaptive streams (HLS/DASH); null for single files.
    private static String guessMimeType(String url) {
        // The query is cut off before the extension check, e.g. a path ending video.MPD?sig=1 is
        // lowercased to video.mpd and maps to DASH.
        String lower = url.toLowerCase(Locale.ROOT);
        int query = lower.indexOf('?');
        if (query >= 0) lower = lower.substring(0, query);
        if (lower.endsWith(".m3u8")) return "application/x-mpegURL";
        if (lower.endsWith(".mpd")) return "application/dash+xml";
        return null;
    }

    public static void pause(Context context, Download download) {
        // A nonzero stop reason moves the download to the stopped state and keeps its cached
        // bytes, so resume continues from there.
        DownloadService.sendSetStopReason(context, RasDownloadService.class,
                download.request.id, USER_STOP_REASON, false);
    }

    public static void resume(Context context, Download download) {
        // Clearing the stop reason lets the manager queue it again under the current network
        // requirements.
        DownloadService.sendSetStopReason(context, RasDownloadService.class,
                download.request.id, Download.STOP_REASON_NONE, false);
    }

    // Removes a download in any state; its cached parts, local video file,
    // thumbnail, metadata and notification are all cleaned up.
    public static void remove(Context context, Download download) {
        // Returns without doing anything for a null download or request, since every step below
        // needs request.id.
        if (download == null || download.request == null) return;
        init(context);
        // Remove it on this process's manager directly as well as through the
        // service.
        try {
            // Also removes the item on the in-process manager right away. Exceptions from this
            // call are ignored so the service request below is still sent.
            DownloadManager dm = manager;
            if (dm != null) dm.removeDownload(download.request.id);
        } catch (Exception ignored) {
        }
        DownloadService.sendRemoveDownload(
                context, RasDownloadService.class, download.request.id, false);
        // The files are deleted right away here, and the listener's onDownloadRemoved also tries
        // to delete them; metadata is removed only in this method.
        deleteThumbnail(context, download);
        // Must come before removeMetadata: getLocalVideoFile reads the saved localPath from that
        // entry, and without it only the fallback file name is checked.
        deleteLocalVideo(context, download);
        removeMetadata(context, download.request.id);
        // Also clear its notification.
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // The id cancelled is the absolute hash of the request id, with 1001 moved to 1002
                // so it never equals 1001.
                int base = Math.abs(download.request.id.hashCode());
                if (base == 1001) base = 1002;
                nm.cancel(base);
                nm.cancel(completedNotificationId(download));
            }
        } catch (Exception ignored) {
        }
    }

    // Re-add the same request so it restarts from scratch.
    public static void retry(Context context, Download download) {
        // Sent as remove then add. The removal deletes the cached data and fires
        // onDownloadRemoved, so the re-added request with the same id and data starts from zero
        // bytes.
        DownloadService.sendRemoveDownload(
                context, RasDownloadService.class, download.request.id, false);
        DownloadService.sendAddDownload(
                context, RasDownloadService.class, download.request, Download.STOP_REASON_NONE, true);
    }

    // True while at least one download hasn't finished yet.
    public static boolean hasUnfinished(Context context) {
        init(context);
        if (!isReady()) return false;
        // Index-based check first: queued, downloading or restarting downloads.
        try (DownloadCursor cursor = manager.getDownloadIndex().getDownloads(
                Download.STATE_QUEUED,
                Download.STATE_DOWNLOADING,
                Download.STATE_RESTARTING)) {
            // Any persisted row in one of these three states counts, even if the manager hasn't
            // started working on it yet.
            if (cursor.getCount() > 0) return true;
        } catch (Exception ignored) {
        }
        // Fallback: the manager's in-memory view.
        for (Download download : manager.getCurrentDownloads()) {
            // In this fallback everything except completed and failed counts, so stopped and
            // removing items also count as unfinished here.
            if (download.state != Download.STATE_COMPLETED
                    && download.state != Download.STATE_FAILED) {
                return true;
            }
        }
        return false;
    }

    // Look up a download by URL.
    public static Download getDownload(Context context, String url) {
        init(context);
        if (!isReady() || url == null) return null;
        // The in-memory list is checked first because it holds the latest state of active
        // downloads; the index is read only when the URL isn't found there.
        for (Download download : manager.getCurrentDownloads()) {
            if (url.equals(download.request.id)) return download;
        }
        try {
            Download download = manager.getDownloadIndex().getDownload(url);
            // An item that is being removed is treated as absent.
            if (download != null && download.state != Download.STATE_REMOVING) {
                return download;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    // Whether a URL is already in the download library. Checks the persisted
    // index so it survives app restarts; an item being removed doesn't count.
    public static boolean isAlreadyAdded(Context context, String url) {
        init(context);
        if (!isReady()) return false;
        try {
            // Index first, the reverse of getDownload, because the index also keeps completed
            // items from earlier sessions.
            Download d = manager.getDownloadIndex().getDownload(url);
            if (d != null && d.state != Download.STATE_REMOVING) {
                return true;
            }
        } catch (Exception ignored) {
            // Fall through to the in-memory check.
        }
        for (Download download : manager.getCurrentDownloads()) {
            if (url.equals(download.request.id)) {
                return true;
            }
        }
        return false;
    }

    // Persist the request headers under the URL's host, so they can be
    // re-applied on every later request to that host.
    private static void saveHeaders(Context context, String url, Map<String, String> headers) {
        try {
            // Headers are keyed by host alone, so all URLs on one host share one set and a later
            // enqueue to that host replaces it. A null or empty map leaves the previous set in
            // place.
            String host = Uri.parse(url).getHost();
            if (host == null || headers == null || headers.isEmpty()) return;
            JSONObject object = new JSONObject();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                object.put(entry.getKey(), entry.getValue());
            }
            context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(host, object.toString()).apply();
        } catch (Exception ignored) {
            // Best-effort only.
        }
    }

    /**
     * Always returns a fresh map, possibly empty. It is package-private so HeaderDataSource can
     * call it on every open, and a parse error returns whatever entries were read before it.
     */
    static Map<String, String> headersFor(Context context, String host) {
        Map<String, String> headers = new HashMap<>();
        if (host == null) return headers;
        try {
            String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(host, null);
            if (json == null) return headers;
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                headers.put(key, object.getString(key));
            }
        } catch (Exception ignored) {
        }
        return headers;
    }

    // ---- per-download metadata (nice title + thumbnail URL) ---------------

    private static void saveMetadata(Context context, String url, String title, String thumbUrl) {
        // Replaces the whole entry, so enqueueing the same URL again drops any localPath saved
        // earlier until it is written again.
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS_META, Context.MODE_PRIVATE);
            JSONObject obj = new JSONObject();
            // Nulls are stored as empty strings, which getSavedTitle reports as no title.
            obj.put("title", title == null ? "" : title);
            obj.put("thumbUrl", thumbUrl == null ? "" : thumbUrl);
            prefs.edit().putString(keyForUrl(url), obj.toString()).apply();
        } catch (Exception ignored) {
            // Metadata is purely cosmetic; a failed save just falls back to a
            // derived title / hidden thumbnail.
        }
    }

    /** Pretty title saved at queue time, or null when none was recorded. */
    public static String getSavedTitle(Context context, String url) {
        try {
            String json = context.getApplicationContext()
                    .getSharedPreferences(PREFS_META, Context.MODE_PRIVATE)
                    .getString(keyForUrl(url), null);
            if (json != null) {
                String title = new JSONObject(json).optString("title", "");
                if (!title.isEmpty()) return title;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getSavedThumbUrl(Context context, String url) {
        try {
            String json = context.getApplicationContext()
                    .getSharedPreferences(PREFS_META, Context.MODE_PRIVATE)
                    .getString(keyForUrl(url), null);
            if (json != null) {
                // optString falls back only when the key is absent, so a stored empty thumbUrl
                // comes back as an empty string; callers check for blank values.
                return new JSONObject(json).optString("thumbUrl", null);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static void saveLocalPath(Context context, String url, String path) {
        try {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS_META, Context.MODE_PRIVATE);
            // Read-modify-write keeps the stored title and thumbUrl; when there is no entry yet,
            // one is created with only localPath.
            String json = prefs.getString(keyForUrl(url), null);
            JSONObject obj = json != null ? new JSONObject(json) : new JSONObject();
            obj.put("localPath", path == null ? "" : path);
            prefs.edit().putString(keyForUrl(url), obj.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public static String getLocalPath(Context context, Download download) {
        try {
            // Keyed by keyOf(download), the same hash of the request id that saveLocalPath uses,
            // so both reach the same entry.
            String json = context.getApplicationContext()
                    .getSharedPreferences(PREFS_META, Context.MODE_PRIVATE)
                    .getString(keyOf(download), null);
            if (json != null) {
                String path = new JSONObject(json).optString("localPath", "");
                if (!path.isEmpty()) return path;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static void removeMetadata(Context context, String url) {
        try {
            context.getApplicationContext()
                    .getSharedPreferences(PREFS_META, Context.MODE_PRIVATE)
                    .edit().remove(keyForUrl(url)).apply();
        } catch (Exception ignored) {
        }
    }

    // ---- offline video files (internal app-private storage) ---------------

    public static File getOfflineFolder(Context context) {
        // Runs on every lookup, so the folder and its marker are recreated if they were deleted.
        File dir = new File(context.getApplicationContext().getFilesDir(), "offline_videos");
        if (!dir.exists()) dir.mkdirs();
        // Hide the folder from galleries using .nomedia
        try {
            File nomedia = new File(dir, ".nomedia");
            if (!nomedia.exists()) nomedia.createNewFile();
        } catch (Exception ignored) {}
        return dir;
    }

    /**
     * The local file for a finished download, or null if it isn't available.
     * Uses the saved local path when it points to a real file, otherwise the
     * predictable file in the offline folder.
     */
    public static File getLocalVideoFile(Context context, Download download) {
        String path = getLocalPath(context, download);
        if (path != null && !path.isEmpty()) {
            // The Media3 marker means the video only lives in the cache.
            if (!path.startsWith("Media3 Cache")) {
                File file = new File(path);
                // An empty file is treated as missing.
                if (file.exists() && file.length() > 0) return file;
            }
        }
        // Fallback: compute the predictable internal file name
        File fallback = new File(getOfflineFolder(context), keyOf(download) + ".mp4");
        if (fallback.exists() && fallback.length() > 0) return fallback;
        return null;
    }

    /**
     * Once a download has fully completed, copy the playable video bytes out
     * of the Media3 cache into a private file in internal storage
     * (filesDir/offline_videos/<key>.mp4).
     */
    public static void assembleOfflineVideoIfNeeded(Context context, Download download, Runnable showRow) {
        if (download.state != Download.STATE_COMPLETED) return;
        Context app = context.getApplicationContext();
        // HLS/DASH downloads stay in the Media3 cache.
        if (guessMimeType(download.request.id) != null) {
            saveLocalPath(app, download.request.id, "Media3 Cache (HLS/DASH)");
            if (showRow != null) showRow.run();
            return;
        }
        File out = new File(getOfflineFolder(app), keyOf(download) + ".mp4");
        // Already assembled: only the path is recorded, which also restores it after a new enqueue
        // replaced the metadata entry.
        if (out.exists() && out.length() > 0) {
            saveLocalPath(app, download.request.id, out.getAbsolutePath());
            if (showRow != null) showRow.run();
            return;
        }

        final String key = keyOf(download);
        synchronized (assembleJobs) {
            // add returns false when a copy for this key is already running, so repeated
            // completion events don't write the same temp file twice; showRow isn't run in that
            // case.
            if (!assembleJobs.add(key)) return;
        }
        new Thread(() -> {
            try {
                // Give Media3 a moment to flush and close the segment writes.
                try { Thread.sleep(400); } catch (InterruptedException ignored) {}
                CacheDataSource.Factory factory = offlineReadFactory;
                // Without init there is no read factory; the finally block still releases the job
                // and posts showRow.
                if (factory == null) return;

                // Read the video bytes through the Media3 cache layer into a temp file block by block.
                DataSource ds = factory.createDataSource();
                try {
                    // open returns the length to read. 0 means nothing to copy; an unknown length,
                    // -1 in Media3, still copies until the end of input.
                    if (ds.open(new DataSpec(download.request.uri)) != 0) {
                        File tmp = new File(getOfflineFolder(app), key + ".tmp");
                        try (FileOutputStream fos = new FileOutputStream(tmp)) {
                            // Copies in 256 KiB chunks until read returns -1 for end of input, so
                            // memory use stays the same whatever the video size.
                            byte[] buf = new byte[256 * 1024];
                            int n;
                            while ((n = ds.read(buf, 0, buf.length)) != -1) {
                                fos.write(buf, 0, n);
                            }
                            fos.flush();
                        }
                        // Writing under a temp name first means the .mp4 appears only once fully
                        // written, so getLocalVideoFile never sees a half-copied file.
                        if (tmp.exists() && tmp.length() > 0) {
                            // Replace any old destination file with the temp file
                            if (out.exists()) out.delete();
                            tmp.renameTo(out);
                            saveLocalPath(app, download.request.id, out.getAbsolutePath());
                        }
                    }
                } finally {
                    try { ds.close(); } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                // The video stays in the Media3 cache; a later call can retry.
            } finally {
                // Always released, including after a failure or an early return, so a later
                // completion event or UI call can try again.
                synchronized (assembleJobs) {
                    assembleJobs.remove(key);
                }
                if (showRow != null) {
                    // Posted to the main thread because this runs on a background thread; the
                    // early-return paths above run showRow on the caller's thread instead.
                    new Handler(Looper.getMainLooper()).post(showRow);
                }
            }
        }, "ras-assemble-video").start();
    }

    /**
     * Finds the file through the saved path or the fallback name, so it must run before the
     * metadata entry is removed.
     */
    public static void deleteLocalVideo(Context context, Download download) {
        try {
            File file = getLocalVideoFile(context, download);
            if (file != null && file.exists()) file.delete();
        } catch (Exception ignored) {
        }
    }

    // ---- completion notification ------------------------------------------

    public static void showCompletedNotification(Context context, Download download) {
        try {
            ensureNotificationChannel(context);
            String title = titleOf(context, download);

            // Tapping the notification opens the in-app Downloads page.
            Intent openDownloads = new Intent(context, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("open_downloads", true);
            // The request code is the request id's hash plus 2000, so each download normally gets
            // its own PendingIntent. FLAG_IMMUTABLE is needed when targeting API 31 or later.
            PendingIntent tap = PendingIntent.getActivity(context,
                    download.request.id.hashCode() + 2000, openDownloads,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_stat_zalvovio)
                            .setColor(0xFF55C2FF)
                            .setContentTitle("Download complete: " + title)
                            .setContentText("Tap to play")
                            .setAutoCancel(true)
                            .setContentIntent(tap)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);
            // Show the saved thumbnail as the notification's image / large icon.
            Bitmap thumb = loadThumbnail(context, download);
            if (thumb != null) {
                builder.setLargeIcon(thumb);
                // bigLargeIcon(null) hides the large icon in the expanded view, so the image is
                // not shown twice.
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(thumb)
                        .setSummaryText("Download complete: " + title)
                        .bigLargeIcon((Bitmap) null));
            } else {
                // No thumbnail yet: fall back to the app icon.
                try {
                    // Falls back to the launcher icon; a decode failure just leaves the
                    // notification without a large icon.
                    Bitmap lr = BitmapFactory.decodeResource(
                            context.getResources(), R.mipmap.ic_launcher);
                    if (lr != null) builder.setLargeIcon(lr);
                } catch (Exception ignored) {
                }
            }

            NotificationManager notifManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifManager != null) {
                // The id is the request id's hash plus 10000, so a second completion of the same
                // URL replaces the earlier notification instead of adding another.
                notifManager.notify(completedNotificationId(download), builder.build());
            }
        } catch (Exception ignored) {
        }
    }

    private static int completedNotificationId(Download download) {
        return download.request.id.hashCode() + 10000;
    }


    // Prefer the nice title saved at queue time; fall back to the request data
    // or the URL.
    public static String titleOf(Context context, Download download) {
        // An empty saved title counts as absent and falls through to the request data or the URL.
        String saved = getSavedTitle(context, download.request.id);
        if (saved != null && !saved.isEmpty()) return saved;
        return titleOf(download);
    }

    public static String titleOf(Download download) {
        // data holds the name bytes set in enqueue; null or empty data falls back to a title taken
        // from the URL.
        if (download.request.data != null && download.request.data.length > 0) {
            return new String(download.request.data, StandardCharsets.UTF_8);
        }
        return titleFromUrl(download.request.id);
    }

    // Derive a label from the final URL path segment instead of showing the
    // full URL.
    public static String titleFromUrl(String url) {
        try {
            // E.g. a path ending /My%20Clip.mp4 gives My Clip.mp4; a URL with no path segment, or
            // a parse failure, gives Video.
            String segment = Uri.parse(url).getLastPathSegment();
            if (segment != null && !segment.trim().isEmpty()) {
                return Uri.decode(segment);
            }
        } catch (Exception ignored) {
        }
        return "Video";
    }

    public static int percentOf(Download download) {
        // Media3 reports an unknown percentage as -1, which fails this range check; a known value
        // such as 42.6 rounds to 43.
        float percent = download.getPercentDownloaded();
        if (percent >= 0f && percent <= 100f) {
            return Math.round(percent);
        }
        long total = download.contentLength;
        // Byte-based fallback clamped to 0..100, e.g. 30 MB of 120 MB gives 25. It returns -1 when
        // neither source can be used, which callers show as no percentage.
        if (total > 0 && download.getBytesDownloaded() > 0) {
            return Math.min(100, Math.max(0, Math.round((download.getBytesDownloaded() * 100f) / total)));
        }
        return -1;
    }

    // Live download speed in bytes/sec, derived from how much new data arrived
    // since the last sample, smoothed with the previous value.
    public static synchronized float speedOf(Download download) {
        String id = download.request.id;
        // Any state other than downloading drops both samples, so a resumed download starts fresh
        // instead of averaging across the pause.
        if (download.state != Download.STATE_DOWNLOADING) {
            speedSamples.remove(id);
            speedBytesPerSec.remove(id);
            return 0f;
        }
        long bytes = download.getBytesDownloaded();
        long now = System.currentTimeMillis();
        long[] sample = speedSamples.get(id);
        // The first call only records a baseline and reports 0.
        if (sample == null) {
            speedSamples.put(id, new long[]{bytes, now});
            return 0f;
        }
        long elapsedMs = now - sample[1];
        // Samples less than 700 ms apart are not recomputed; the last smoothed value is returned
        // and the baseline stays as it is.
        if (elapsedMs < 700) {
            Float cached = speedBytesPerSec.get(id);
            return cached != null ? cached : 0f;
        }
        // Bytes going backwards count as zero speed. E.g. 2,000,000 new bytes over 1000 ms gives
        // 2,000,000 bytes per second.
        float instant = bytes >= sample[0]
                ? (bytes - sample[0]) * 1000f / elapsedMs
                : 0f;
        Float previous = speedBytesPerSec.get(id);
        // Exponential smoothing: with a previous value of 1,000,000 and an instant value of
        // 2,000,000, the result is 0.6×1,000,000 + 0.4×2,000,000 = 1,400,000. A missing or zero
        // previous value takes the instant value directly.
        float smoothed = (previous == null || previous <= 0f)
                ? instant
                : previous * 0.6f + instant * 0.4f;
        speedBytesPerSec.put(id, smoothed);
        speedSamples.put(id, new long[]{bytes, now});
        return smoothed;
    }

    public static String speedText(Download download) {
        float bytesPerSec = speedOf(download);
        // Below 1 KiB/s, including the 0 from the first sample, shows Starting... instead of a
        // number.
        if (bytesPerSec < 1024f) return "Starting...";
        if (bytesPerSec < 1024f * 1024f) {
            // E.g. 512,000 B/s prints 500 KB/s and 3,145,728 B/s prints 3.0 MB/s.
            return String.format(Locale.US, "%.0f KB/s", bytesPerSec / 1024f);
        }
        return String.format(Locale.US, "%.1f MB/s", bytesPerSec / (1024f * 1024f));
    }

    public static String formatBytes(long bytes) {
        // Zero or negative sizes print 0 MB. 1536 MiB prints 1.5 GB and 300 MiB prints 300.0 MB.
        if (bytes <= 0) return "0 MB";
        float mb = bytes / (1024f * 1024f);
        if (mb >= 1024f) {
            return String.format(Locale.US, "%.1f GB", mb / 1024f);
        }
        return String.format(Locale.US, "%.1f MB", mb);
    }

    // Compact one-line status for the item's subtitle row, e.g.
    //   "Paused • 43% • 12.4 MB / 29.0 MB"
    public static String statusLineOf(Download download) {
        long done = download.getBytesDownloaded();
        long total = download.contentLength;
        int percent = percentOf(download);

        if (download.state == Download.STATE_COMPLETED) {
            // Uses the downloaded byte count, falling back to contentLength only when no bytes are
            // recorded.
            long size = done > 0 ? done : total;
            return size > 0 ? "100% • " + formatBytes(size) + " • Download complete"
                    : "100% • Download complete";
        }
        if (download.state == Download.STATE_FAILED) {
            return "Download failed • Try again";
        }
        if (download.state == Download.STATE_REMOVING) {
            return "Deleting...";
        }
        // A queued item that already has bytes falls through and shows its progress instead of
        // Waiting....
        if (download.state == Download.STATE_QUEUED && done <= 0) {
            return "Waiting...";
        }

        String sizeText = formatBytes(done);
        String pct = percent >= 0 ? percent + "%" : "";

        StringBuilder sb = new StringBuilder();
        // Bullets go only between parts that are present, e.g. stopped at 43% with 12.4 of 29.0 MB
        // gives Paused • 43% • 12.4 MB / 29.0 MB.
        if (download.state == Download.STATE_STOPPED) {
            sb.append("Paused");
        }
        if (!pct.isEmpty()) {
            if (sb.length() > 0) sb.append(" • ");
            sb.append(pct);
        }
        if (total > 0) {
            if (sb.length() > 0) sb.append(" • ");
            sb.append(sizeText).append(" / ").append(formatBytes(total));
        } else if (done > 0) {
            if (sb.length() > 0) sb.append(" • ");
            sb.append(sizeText);
        } else {
            // With no size information, a downloading item shows Downloading... in place of the
            // byte counts.
            if (sb.length() > 0) sb.append(" • ");
            sb.append("Downloading...");
        }
        return sb.toString();
    }

    public static String stateLabel(Download download) {
        String size = formatBytes(download.getBytesDownloaded());
        switch (download.state) {
            case Download.STATE_QUEUED: return "Waiting...";
            case Download.STATE_DOWNLOADING: {
                int percent = percentOf(download);
                if (percent >= 0) {
                    if (download.contentLength > 0) {
                        return "Downloading • " + percent + "% (" + size + " / " + formatBytes(download.contentLength) + ")";
                    }
                    return "Downloading • " + percent + "% • " + size;
                }
                return "Downloading • " + size;
            }
            case Download.STATE_COMPLETED: return "Download complete • " + size;
            case Download.STATE_FAILED: return "Download failed, try again";
            case Download.STATE_STOPPED:
                // A stopped item with no stop reason is labelled Waiting; any other reason, such as
                // USER_STOP_REASON, shows Paused with its progress.
                if (download.stopReason == Download.STOP_REASON_NONE) {
                    return "Waiting";
                } else {
                    int percent = percentOf(download);
                    return "Paused" + (percent >= 0 ? " • " + percent + "%" : "") + " • " + size;
                }
            case Download.STATE_REMOVING: return "Deleting...";
            case Download.STATE_RESTARTING: return "Resuming...";
            default: return "";
        }
    }

    private static String megabytes(long bytes) {
        return formatBytes(bytes);
    }

    // ---- thumbnails ---------------------------------------------------

    // Thumbnails are stored as 480px-wide JPEGs.

    private static File thumbDir(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "offline_thumbs");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    // Stable per-URL key (SHA-1) so an in-flight download's thumbnail and its
    // finished thumbnail resolve to the SAME file. Pure function of the URL.
    public static String keyForUrl(String url) {
        try {
            // Each byte becomes two lowercase hex digits, a 40-character key that also names
            // thumbnail and video files. If SHA-1 is unavailable, the String hash is used instead.
            byte[] hash = MessageDigest.getInstance("SHA-1")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(url.hashCode());
        }
    }

    public static String keyOf(Download download) {
        return keyForUrl(download.request.id);
    }

    private static File thumbFile(Context context, Download download) {
        return new File(thumbDir(context), keyOf(download) + ".jpg");
    }

    private static File thumbFileForUrl(Context context, String url) {
        return new File(thumbDir(context), keyForUrl(url) + ".jpg");
    }

    // Marker file for a failed thumbnail of this download.
    private static File failFile(Context context, Download download) {
        // Only ever deleted, together with the thumbnail.
        return new File(thumbDir(context), keyOf(download) + ".fail");
    }

    // Fetch the thumbnail straight from its URL so it appears immediately,
    // even before the video itself finishes downloading.
    public static void fetchThumbnailFromUrl(Context context, String url, String thumbUrl) {
        if (thumbUrl == null || thumbUrl.trim().isEmpty()) return;
        Context app = context.getApplicationContext();
        File out = thumbFileForUrl(app, url);
        // Skips the network when a thumbnail file for this URL already exists.
        if (out.exists() && out.length() > 0) return;
        final String key = keyForUrl(url);
        new Thread(() -> {
            try {
                HttpURLConnection conn =
                        (HttpURLConnection) new URL(thumbUrl).openConnection();
                // Ten-second connect and read timeouts keep this thread from waiting forever on an
                // unresponsive host.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoInput(true);
                conn.connect();
                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(out)) {
                    // The image is decoded fully into memory, scaled down to at most 480 px wide
                    // and saved as JPEG at quality 85.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        Bitmap small = scaleTo(bitmap, 480);
                        small.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                        // Warm the in-memory cache so the Downloading page
                        // shows it immediately (before the download finishes).
                        synchronized (RasDownloads.class) {
                            thumbBitmaps.put(key, small);
                        }
                    } else {
                        // Nothing decoded: the empty file goes, so a later pass fetches again.
                        out.delete();
                    }
                }
            } catch (Exception ignored) {
                // Best effort; the download just shows no thumbnail, and a partly written file
                // goes, so a later pass fetches again.
                out.delete();
            }
        }, "ras-thumb-fetch").start();
    }

    public static synchronized Bitmap loadThumbnail(Context context, Download download) {
        String key = keyOf(download);
        // Memory first; on a miss the JPEG is decoded from disk and cached. Returns null while no
        // file exists yet, e.g. while the fetch is still running.
        Bitmap cached = thumbBitmaps.get(key);
        if (cached != null) return cached;
        File file = thumbFile(context, download);
        if (!file.exists()) return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            thumbBitmaps.put(key, bitmap);
        }
        return bitmap;
    }

    public static synchronized void deleteThumbnail(Context context, Download download) {
        // The memory entry is dropped as well, otherwise loadThumbnail would keep returning the
        // old bitmap after the file is gone.
        thumbBitmaps.remove(keyOf(download));
        thumbFile(context, download).delete();
        failFile(context, download).delete();
    }

    // After a download completes, fetch its thumbnail from the saved thumbnail
    // URL if no thumbnail file exists yet.
    public static void generateThumbnailIfNeeded(Context context, Download download, Runnable showRow) {
        if (download.state != Download.STATE_COMPLETED) return;
        Context app = context.getApplicationContext();
        // With the file present there is nothing to fetch. Either way showRow runs right away,
        // before any fetch started here has finished.
        if (thumbFile(app, download).exists()) {
            if (showRow != null) showRow.run();
            return;
        }
        String savedThumb = getSavedThumbUrl(app, download.request.id);
        if (savedThumb != null && !savedThumb.trim().isEmpty()) {
            fetchThumbnailFromUrl(app, download.request.id, savedThumb.trim());
        }
        if (showRow != null) showRow.run();
    }

    private static Bitmap scaleTo(Bitmap source, int maxWidth) {
        // Never scales up. Keeps the aspect ratio, e.g. 1920×1080 becomes 480 wide by round(1080 ×
        // 0.25) = 270.
        if (source.getWidth() <= maxWidth) return source;
        int height = Math.round(source.getHeight() * ((float) maxWidth / source.getWidth()));
        return Bitmap.createScaledBitmap(source, maxWidth, height, true);
    }

    // Adds the headers saved for each request's host to every request a
    // download makes, directly on the DataSpec.
    private static final class HeaderFactory implements DataSource.Factory {
        private final Context context;
        private final OkHttpDataSource.Factory okFactory;

        HeaderFactory(Context context, OkHttpDataSource.Factory okFactory) {
            this.context = context;
            this.okFactory = okFactory;
        }

        @Override
        public DataSource createDataSource() {
            // Each call wraps a fresh OkHttp source, so stored headers are looked up again on
            // every open.
            return new HeaderDataSource(context, okFactory.createDataSource());
        }
    }

    /**
     * Forwards everything to the OkHttp source and changes only the request in open.
     */
    private static final class HeaderDataSource implements DataSource {
        private final Context context;
        private final DataSource delegate;

        HeaderDataSource(Context context, DataSource delegate) {
            this.context = context;
            this.delegate = delegate;
        }

        @Override
        public void addTransferListener(TransferListener listener) {
            // Listeners go to the delegate, which does the actual transfer and reports the bytes.
            delegate.addTransferListener(listener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            // Headers are read from SharedPreferences on every open, so a set saved by a later
            // enqueue applies the next time any request to that host opens. A URI without a host
            // gets none.
            Map<String, String> headers = headersFor(context, dataSpec.uri.getHost());
            if (!headers.isEmpty()) {
                // setHttpRequestHeaders replaces the request headers the DataSpec already carried
                // with the stored set.
                dataSpec = dataSpec.buildUpon().setHttpRequestHeaders(headers).build();
            }
            return delegate.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return delegate.read(buffer, offset, length);
        }

        @Override
        public Uri getUri() {
            return delegate.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return delegate.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }
}
