/*
 * The app's one activity. Every screen is built in code on one root FrameLayout: the home WebView
 * (the remote home or playlist page), a splash until the home page is up, the in-app video player,
 * the Downloads page, the SNTT tools screen, the side menu and Settings, with the update overlay
 * of AppUpdateManager on top. It joins the other classes: it syncs AppConfig, checks for updates,
 * plays video links through ExoPlayer with VideoFillHelper and VideoBrightnessEffect, hands the
 * player to FloatingPlayerOverlay and FloatingPlayerService, drives RasDownloads, and is the Host
 * of SnttBridge.
 */
package com.zalvovio;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

/**
 * Every screen is a child of root, added only the first time it is needed and then shown or hidden
 * through its visibility. A child added later draws above those added earlier, so each show call
 * also brings its screen to the front. The annotation opts in to the media3 APIs that are marked
 * unstable, such as the video effects and the offline Download types used below.
 */
@UnstableApi
public class MainActivity extends Activity implements FloatingPlayerOverlay.Callback, SnttBridge.Host {

    /**
     * Intent action that onNewIntent answers by moving the player out of the floating window and
     * back into the player screen.
     */
    static final String ACTION_OVERLAY_OPEN = "com.zalvovio.OVERLAY_OPEN";
    /**
     * Boolean extra that onCreate and onNewIntent check; when it is true, the Downloads page opens
     * on top of the home page.
     */
    static final String EXTRA_OPEN_DOWNLOADS = "open_downloads";
    /** The name pages written for App Inventor's WebViewer call the bridge by. */
    static final String BRIDGE_NAME = "AppInventor";
    /**
     * The accents offered as swatches in Settings, led by the theme's default; tapping one stores
     * it as the custom accent and recreates the activity.
     */
    private static final int[] ACCENTS = {RasTheme.DEFAULT_ACCENT, 0xFFF97316, 0xFF22C55E, 0xFFA855F7, 0xFFF43F5E};

    /**
     * Runs the downloads ticker on the main thread; onDestroy removes everything still queued on
     * it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private View splash;
    private WebView homeWeb;
    /**
     * A single instance, shared by the home and SNTT WebViews under BRIDGE_NAME; it calls back
     * into this activity as its Host.
     */
    private SnttBridge bridge;
    private LinearLayout sideMenu;

    // ---- player (the player and its effect and fill helper are package-private for the tests) ----
    private FrameLayout playerScreen;
    private PlayerView playerView;
    /**
     * Built lazily by ensurePlayer and then reused by every openPlayer call; closePlayer only
     * empties it. onDestroy releases it unless the floating window still shows it.
     */
    ExoPlayer player;
    VideoFillHelper fill;
    VideoBrightnessEffect brightness;
    private LinearLayout playerButtons;
    private SeekBar brightnessBar;
    private FloatingPlayerOverlay overlay;
    /**
     * The value the Download button enqueues; it stays null until something has been played. For a
     * finished download it holds the request id instead.
     */
    private String playingUrl;
    private String playingTitle = "Video";
    /**
     * Width over height of the video, as reported by the fill helper; pipParams clamps it before
     * use.
     */
    private float contentAspect = 16f / 9f;
    /**
     * Set and cleared only by toggleFullscreen. closePlayer and floatPlayer toggle it back first,
     * so orientation and system bars are restored before the player screen goes away.
     */
    private boolean fullscreen;

    // ---- downloads page ----
    private ScrollView downloadsPage;
    private LinearLayout downloadsList;
    /** The ids and states the rows show; null until the page has been built. */
    private List<String> shownRows;
    /**
     * Refreshes the rows once a second and stops rescheduling itself as soon as the page is
     * hidden, so no loop keeps running behind other screens.
     */
    private final Runnable downloadsTicker = new Runnable() {
        @Override public void run() {
            if (downloadsPage == null || downloadsPage.getVisibility() != View.VISIBLE) return;
            refreshDownloads();
            main.postDelayed(this, 1000);
        }
    };

    // ---- SNTT screen ----
    private FrameLayout snttScreen;
    private WebView snttWeb;
    /**
     * True while the SNTT WebView shows the home page and false after a stored tool page; back
     * uses it to choose between the SNTT home and leaving SNTT.
     */
    private boolean snttOnHome = true;
    /**
     * Bottom panel that shows per-item lines while startDownload runs; hiding it leaves the
     * download itself running.
     */
    private LinearLayout snttProgress;
    private TextView snttProgressText;

    private ScrollView settingsPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is loaded before any view exists, because every colour below passes through
        // RasTheme.
        RasTheme.load(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(RasTheme.c(0xFF0D1117));
        setContentView(root);

        // The bridge has to exist before newWebView runs, since each new WebView registers this
        // field as its JavaScript interface.
        bridge = new SnttBridge(this, this);
        homeWeb = newWebView();
        homeWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so a video link opens the player and the
                // home page stays where it is; any other link loads normally.
                return openIfVideo(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished page removes the splash; later page loads find splash null
                // and return at once.
                dismissSplashScreen();
            }
        });
        // The add order fixes the stacking: home page, menu button, splash over both, and the
        // update overlay attached last on top.
        root.addView(homeWeb, matchParent());
        root.addView(button("☰ Menu", v -> toggleMenu()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        splash = buildSplash();
        root.addView(splash, matchParent());
        AppUpdateManager.attachToContainer(this, root);
        AppUpdateManager.checkForUpdate(this);

        // The config request blocks, so it runs off the main thread; the home page loads with
        // whatever it stored, or the defaults.
        new Thread(() -> {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build();
            AppConfig.syncFromFirebase(this, client);
            runOnUiThread(() -> {
                // The request can finish after the activity is gone, and then the load is skipped.
                if (!isDestroyed()) homeWeb.loadUrl(AppConfig.getHomeUiUrl(this));
            });
        }, "config-sync").start();

        // Only the launching intent is checked here; later intents reach onNewIntent.
        if (getIntent().getBooleanExtra(EXTRA_OPEN_DOWNLOADS, false)) showDownloads();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see it rather than the launching
        // one.
        setIntent(intent);
        if (ACTION_OVERLAY_OPEN.equals(intent.getAction())) bringPlayerBack();
        if (intent.getBooleanExtra(EXTRA_OPEN_DOWNLOADS, false)) showDownloads();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUpdateManager.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the pending downloads tick so it cannot run against a destroyed activity.
        main.removeCallbacksAndMessages(null);
        if (fill != null) fill.stop();
        // A player handed to the floating window stays with that window.
        if (player != null && (overlay == null || !overlay.isShowing())) player.release();
        super.onDestroy();
    }

    /** Removes the splash; called once the home page has loaded, and by AppUpdateManager. */
    public void dismissSplashScreen() {
        // Safe to call twice: the second call finds splash null and returns.
        if (splash == null) return;
        root.removeView(splash);
        splash = null;
    }

    @Override
    public void onBackPressed() {
        // While an update blocks the app, back does nothing at all.
        if (AppUpdateManager.isUpdateBlocking()) return;
        // Back closes the topmost layer first: player, then side menu, then Settings or Downloads,
        // then SNTT, then home page history, and only then the default, which finishes the
        // activity.
        if (isShown(playerScreen)) {
            closePlayer();
        } else if (isShown(sideMenu)) {
            sideMenu.setVisibility(View.GONE);
        } else if (isShown(settingsPage) || isShown(downloadsPage)) {
            showHome();
        } else if (isShown(snttScreen)) {
            // While the bridge reports a modal, back only steps through the SNTT page history and
            // never leaves the screen, even when there is no history left.
            if (bridge.isModalOpen()) {
                if (snttWeb.canGoBack()) snttWeb.goBack();
            } else if (!snttOnHome) {
                showSnttHome();
            } else {
                showHome();
            }
        } else if (homeWeb.canGoBack()) {
            homeWeb.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------- home, splash and menu

    private WebView newWebView() {
        WebView web = new WebView(this);
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are switched on because the loaded pages run scripts and call
        // the bridge.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        web.addJavascriptInterface(bridge, BRIDGE_NAME);
        return web;
    }

    private View buildSplash() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(RasTheme.c(0xFF0D1117));
        // Being clickable, the splash takes the touches that would otherwise reach the WebView
        // below it.
        box.setClickable(true);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher);
        box.addView(icon, new LinearLayout.LayoutParams(dp(96), dp(96)));
        TextView name = text("ZalvoVio", 22, 0xFFFFFFFF);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(name);
        return box;
    }

    private void toggleMenu() {
        // The menu is built on the first toggle and added as GONE, so the visibility flip below
        // shows it on that first call.
        if (sideMenu == null) {
            sideMenu = column();
            sideMenu.setBackground(box(0xFF161B22, 0));
            sideMenu.setClickable(true);
            sideMenu.addView(button("Home", v -> menuOpen(() -> { showHome(); homeWeb.loadUrl(AppConfig.getHomeUiUrl(this)); })));
            sideMenu.addView(button("Playlist", v -> menuOpen(() -> { showHome(); homeWeb.loadUrl(AppConfig.getPlaylistUrl(this)); })));
            sideMenu.addView(button("SNTT", v -> menuOpen(this::showSnttHome)));
            sideMenu.addView(button("Downloads", v -> menuOpen(this::showDownloads)));
            sideMenu.addView(button("Settings", v -> menuOpen(this::showSettings)));
            sideMenu.addView(button("Facebook", v -> menuOpen(() -> openLink(AppConfig.getFacebookUrl(this)))));
            sideMenu.addView(button("Telegram", v -> menuOpen(() -> openLink(AppConfig.getTelegramUrl(this)))));
            sideMenu.addView(button("WhatsApp", v -> menuOpen(() -> openLink(AppConfig.getWhatsappUrl(this)))));
            root.addView(sideMenu, new FrameLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
            sideMenu.setVisibility(View.GONE);
        }
        sideMenu.setVisibility(isShown(sideMenu) ? View.GONE : View.VISIBLE);
        // Screens added after the menu would otherwise cover it.
        sideMenu.bringToFront();
    }

    private void menuOpen(Runnable action) {
        // The menu closes before the action runs, so the page the action shows is not hidden
        // behind it.
        sideMenu.setVisibility(View.GONE);
        action.run();
    }

    private void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "No app can open this link", Toast.LENGTH_SHORT).show();
        }
    }

    /** Hides every screen over the home WebView. */
    private void showHome() {
        // Only these three pages are hidden; the player screen and the side menu keep their state.
        for (View page : new View[]{snttScreen, downloadsPage, settingsPage}) {
            if (page != null) page.setVisibility(View.GONE);
        }
    }

    private void showPage(View page) {
        // Hiding the other pages first leaves one page visible at a time.
        showHome();
        page.setVisibility(View.VISIBLE);
        page.bringToFront();
    }

    // ---------------------------------------------------------------- video player

    /** A link to a video file or stream opens the player instead of navigating. */
    private boolean openIfVideo(String url) {
        // Only the path is tested, so a query string cannot hide the extension. A path of
        // /v/Clip.MP4 followed by ?t=1 lowercases to /v/clip.mp4, matches .mp4 and opens the
        // player.
        String path = Uri.parse(url).getPath();
        if (path == null) return false;
        path = path.toLowerCase(Locale.ROOT);
        for (String ext : new String[]{".mp4", ".m3u8", ".mpd", ".webm", ".mkv"}) {
            if (path.endsWith(ext)) {
                openPlayer(MediaItem.fromUri(url), url, RasDownloads.titleFromUrl(url));
                return true;
            }
        }
        return false;
    }

    private void ensurePlayer() {
        // Player, effect, views and fill helper are created together, once; every later call
        // returns here.
        if (player != null) return;
        // DefaultMediaSourceFactory finds the HLS and DASH modules on the class path.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this))
                .build();
        brightness = new VideoBrightnessEffect();
        // The brightness effect is the player's only video effect; the seek bar changes its level
        // while the video plays.
        player.setVideoEffects(Collections.singletonList(brightness));

        playerScreen = new FrameLayout(this);
        playerScreen.setBackgroundColor(RasTheme.onVideo(0xFF000000));
        // Clickable, so touches on empty parts of the player screen never reach the screens
        // underneath.
        playerScreen.setClickable(true);
        playerView = new PlayerView(this);
        playerView.setPlayer(player);
        playerScreen.addView(playerView, matchParent());
        // Each new aspect is stored and, from API 26, pushed into the picture-in-picture params,
        // so a later automatic switch uses the current shape.
        fill = new VideoFillHelper(playerView, aspect -> {
            contentAspect = aspect;
            if (Build.VERSION.SDK_INT >= 26) ApiCompat.setPictureInPictureParams(this, pipParams());
        });
        if (Build.VERSION.SDK_INT >= 29) {
            DefaultTimeBar bar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
            if (bar != null) {
                // On every layout, the seek bar's whole area, in its own coordinates (0, 0, width,
                // height), is excluded from system gestures, so a drag near the screen edge seeks
                // instead of going back.
                bar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                        ApiCompat.setSystemGestureExclusionRects(bar,
                                Collections.singletonList(new Rect(0, 0, r - l, b - t))));
            }
        }

        playerButtons = new LinearLayout(this);
        playerButtons.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(this);
        row.addView(button("Fill", v -> { if (fill.isActive()) fill.stop(); else fill.start(); }));
        row.addView(button("Brightness", v -> brightnessBar.setVisibility(
                isShown(brightnessBar) ? View.GONE : View.VISIBLE)));
        row.addView(button("Download", v -> downloadPlaying()));
        row.addView(button("Float", v -> floatPlayer()));
        row.addView(button("PiP", v -> enterPip()));
        row.addView(button("Fullscreen", v -> toggleFullscreen()));
        row.addView(button("Close", v -> closePlayer()));
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(row);
        brightnessBar = new SeekBar(this);
        // The range 0 to 200 with 100 in the middle maps to a level from -1 to 1 through (progress
        // - 100) / 100: 100 gives 0, 150 gives 0.5 and 0 gives -1.
        brightnessBar.setMax(200);
        brightnessBar.setProgress(100);
        brightnessBar.setVisibility(View.GONE);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                brightness.setLevel((progress - 100) / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        playerButtons.addView(brightnessBar);
        playerButtons.addView(scroll);
        // The controls sit at the top of the player screen, over the video.
        playerScreen.addView(playerButtons, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        root.addView(playerScreen, matchParent());
        // The screen stays hidden until showPlayerScreen.
        playerScreen.setVisibility(View.GONE);
    }

    private void openPlayer(MediaItem item, String url, String title) {
        // Wraps a plain media item in the loader form that a cached source also uses.
        openPlayer(p -> p.setMediaItem(item), url, title);
    }

    /** Plays what load gives the player in the player screen, taking it from the floating window. */
    private void openPlayer(Consumer<ExoPlayer> load, String url, String title) {
        ensurePlayer();
        // The floating window and its service are closed first, so one player never drives two
        // surfaces.
        if (overlay != null && overlay.isShowing()) {
            overlay.hide();
            FloatingPlayerService.stop(this);
        }
        playingUrl = url;
        playingTitle = title;
        // Reattaches the player that floatPlayer detached from the view.
        playerView.setPlayer(player);
        // The media is set before prepare, so the player prepares the new item and not the old
        // one.
        load.accept(player);
        player.prepare();
        player.play();
        showPlayerScreen();
    }

    private void showPlayerScreen() {
        playerScreen.setVisibility(View.VISIBLE);
        playerScreen.bringToFront();
        // Restarted each time the screen shows, because floating and closing stop it.
        fill.start();
    }

    private void closePlayer() {
        if (fullscreen) toggleFullscreen();
        fill.stop();
        // The player is emptied and unbound from its surface but not released, so the next
        // openPlayer reuses it.
        player.stop();
        player.clearMediaItems();
        player.clearVideoSurface();
        playerScreen.setVisibility(View.GONE);
    }

    private PictureInPictureParams pipParams() {
        // The platform accepts aspects between 1:2.39 and 2.39:1 only.
        float aspect = Math.max(1f / 2.39f, Math.min(2.39f, contentAspect));
        // The aspect becomes a fraction over 1000: 16:9 = 1.7778 gives 1778/1000, and a clamped
        // 2.39 gives 2390/1000.
        return ApiCompat.newPictureInPictureParamsBuilder()
                .setAspectRatio(new Rational(Math.round(aspect * 1000), 1000))
                .build();
    }

    private void enterPip() {
        // Below API 26 the button does nothing.
        if (Build.VERSION.SDK_INT >= 26) ApiCompat.enterPictureInPictureMode(this, pipParams());
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app while a video is actually playing switches to picture-in-picture instead
        // of stopping it.
        if (isShown(playerScreen) && player.isPlaying()) enterPip();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        if (playerButtons != null) {
            // The button rows are hidden in the small window and shown again on return.
            playerButtons.setVisibility(ApiCompat.isInPictureInPictureMode(this) ? View.GONE : View.VISIBLE);
        }
    }

    private void toggleFullscreen() {
        fullscreen = !fullscreen;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        View decor = getWindow().getDecorView();
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics are the full display size, system bars included.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        if (fullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            ApiCompat.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            // The longer side is passed as width, so a 1080 x 2400 display gives 2400 x 1080, a
            // landscape size even while the display still reports portrait.
            fill.relayoutFor(Math.max(dm.widthPixels, dm.heightPixels), Math.min(dm.widthPixels, dm.heightPixels));
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            ApiCompat.setLayoutInDisplayCutoutMode(lp, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT);
            fill.relayoutFor(0, 0);
        }
        // The cutout mode set on lp only takes effect once the attributes are written back.
        getWindow().setAttributes(lp);
    }

    private void floatPlayer() {
        // Without the overlay permission, the user is sent to its system settings and has to tap
        // Float again afterwards.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        if (fullscreen) toggleFullscreen();
        fill.stop();
        // The player is detached from the view, so only the floating window renders it.
        playerView.setPlayer(null);
        overlay = new FloatingPlayerOverlay(this, this);
        overlay.show(player, playingTitle);
        // The service gets the same player and overlay, so playback continues without being
        // rebuilt.
        FloatingPlayerService.start(this, playingTitle, player, overlay);
        playerScreen.setVisibility(View.GONE);
    }

    /** The same player, still playing, goes from the floating window back into the PlayerView. */
    private void bringPlayerBack() {
        // Does nothing if the player was never floated or never built.
        if (overlay == null || player == null) return;
        overlay.hide();
        FloatingPlayerService.stop(this);
        playerView.setPlayer(player);
        showPlayerScreen();
    }

    @Override
    public long seekStepMs() {
        // Seek step handed to the floating window: 10,000 ms.
        return 10_000;
    }

    @Override
    public void onOverlayClose() {
        overlay.hide();
        FloatingPlayerService.stop(this);
        // Pausing keeps the media loaded, so the player can still return to the player screen
        // later.
        player.pause();
    }

    @Override
    public void onOverlayFullscreen() {
        bringPlayerBack();
    }

    // ---------------------------------------------------------------- downloads

    private void downloadPlaying() {
        // Nothing has been played yet.
        if (playingUrl == null) return;
        if (RasDownloads.isAlreadyAdded(this, playingUrl)) {
            Toast.makeText(this, "Already in Downloads", Toast.LENGTH_SHORT).show();
            return;
        }
        // Downloads are keyed by the URL being played, which is also what isAlreadyAdded is asked
        // about above.
        RasDownloads.enqueue(this, playingUrl, null, playingTitle, null);
        Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show();
    }

    private void showDownloads() {
        // Called each time the page opens, before any row reads the download list.
        RasDownloads.init(this);
        if (downloadsPage == null) {
            downloadsPage = new ScrollView(this);
            downloadsPage.setBackgroundColor(RasTheme.c(0xFF0D1117));
            downloadsPage.setClickable(true);
            LinearLayout content = column();
            content.addView(header("Downloads"));
            downloadsList = column();
            content.addView(downloadsList);
            downloadsPage.addView(content);
            root.addView(downloadsPage, matchParent());
        }
        // Clearing the key list makes the first tick rebuild every row, since the list may have
        // changed while the page was hidden.
        shownRows = null;
        showPage(downloadsPage);
        // Removing a tick that is still pending before running one now keeps repeated opens from
        // starting a second loop.
        main.removeCallbacks(downloadsTicker);
        downloadsTicker.run();
    }

    /** Rebuilds the rows when the list or a state changed, else refreshes their status text. */
    private void refreshDownloads() {
        List<Download> downloads = RasDownloads.listForPage();
        List<String> rows = new ArrayList<>();
        // Each key joins state and id, so a new, removed or reordered download, or a change of
        // state, changes the list and forces a rebuild with the right buttons; progress alone
        // leaves the keys unchanged.
        for (Download d : downloads) rows.add(d.state + " " + d.request.id);
        if (!rows.equals(shownRows)) {
            shownRows = rows;
            downloadsList.removeAllViews();
            if (downloads.isEmpty()) downloadsList.addView(text("No downloads yet", 14, 0xFF8B949E));
            for (Download d : downloads) downloadsList.addView(downloadRow(d));
            // The rebuilt rows were made from current values, so the text refresh below is
            // skipped.
            return;
        }
        // The keys are equal here, so the row count and order match the list and child i belongs
        // to download i.
        for (int i = 0; i < downloads.size(); i++) {
            View row = downloadsList.getChildAt(i);
            ((TextView) row.findViewWithTag("status")).setText(statusOf(downloads.get(i)));
            ((ImageView) row.findViewWithTag("thumb")).setImageBitmap(RasDownloads.loadThumbnail(this, downloads.get(i)));
        }
    }

    private String statusOf(Download d) {
        String status = RasDownloads.statusLineOf(d);
        // Speed is appended only while downloading, as in "status • speed".
        return d.state == Download.STATE_DOWNLOADING ? status + " • " + RasDownloads.speedText(d) : status;
    }

    private View downloadRow(Download d) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        row.setBackground(box(0xFF161B22, 1));
        ImageView thumb = new ImageView(this);
        // The tags let refreshDownloads find this view again without rebuilding the row.
        thumb.setTag("thumb");
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackgroundColor(RasTheme.c(0xFF21262D));
        Bitmap bitmap = RasDownloads.loadThumbnail(this, d);
        if (bitmap != null) thumb.setImageBitmap(bitmap);
        row.addView(thumb, new LinearLayout.LayoutParams(dp(96), dp(54)));
        LinearLayout info = column();
        info.addView(text(RasDownloads.titleOf(this, d), 15, 0xFFFFFFFF));
        TextView status = text(statusOf(d), 12, 0xFF8B949E);
        status.setTag("status");
        info.addView(status);
        LinearLayout actions = new LinearLayout(this);
        // The button matches the state the row was built with: queued or downloading gives Pause,
        // stopped gives Resume, failed gives Retry and completed gives Play; a state change
        // rebuilds the row.
        if (d.state == Download.STATE_DOWNLOADING || d.state == Download.STATE_QUEUED) {
            actions.addView(button("Pause", v -> RasDownloads.pause(this, d)));
        } else if (d.state == Download.STATE_STOPPED) {
            actions.addView(button("Resume", v -> RasDownloads.resume(this, d)));
        } else if (d.state == Download.STATE_FAILED) {
            actions.addView(button("Retry", v -> RasDownloads.retry(this, d)));
        } else if (d.state == Download.STATE_COMPLETED) {
            actions.addView(button("Play", v -> playDownload(d)));
            // Reloads the thumbnail into this row's own image view once assembly or thumbnail
            // generation has finished.
            Runnable showRow = () -> {
                Bitmap b = RasDownloads.loadThumbnail(this, d);
                if (b != null) thumb.setImageBitmap(b);
            };
            // Both run only for completed rows, and again each time such a row is built.
            RasDownloads.assembleOfflineVideoIfNeeded(this, d, showRow);
            RasDownloads.generateThumbnailIfNeeded(this, d, showRow);
        }
        actions.addView(button("Delete", v -> {
            RasDownloads.remove(this, d);
            // Refreshes at once, so the row disappears without waiting for the next tick.
            refreshDownloads();
        }));
        info.addView(actions);
        row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    private void playDownload(Download d) {
        String title = RasDownloads.titleOf(this, d);
        // A download with a local file plays from that file; otherwise it plays from the download
        // cache below.
        File file = RasDownloads.getLocalVideoFile(this, d);
        if (file != null) {
            // The request id is kept as playingUrl, so the Download button checks it rather than a
            // web address.
            openPlayer(MediaItem.fromUri(Uri.fromFile(file)), d.request.id, title);
            return;
        }
        // HLS and DASH stay in the download cache and play from there.
        openPlayer(p -> p.setMediaSource(new DefaultMediaSourceFactory(RasDownloads.getPlaybackCacheFactory(this))
                .createMediaSource(d.request.toMediaItem())), d.request.id, title);
    }

    // ---------------------------------------------------------------- SNTT tools

    private void ensureSnttScreen() {
        if (snttScreen != null) return;
        snttScreen = new FrameLayout(this);
        snttScreen.setBackgroundColor(RasTheme.c(0xFF0D1117));
        snttWeb = newWebView();
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        snttWeb.setWebViewClient(new WebViewClient());
        snttScreen.addView(snttWeb, matchParent());
        snttProgress = column();
        snttProgress.setBackground(box(0xFF161B22, 1));
        snttProgressText = text("", 12, 0xFFC9D1D9);
        snttProgress.addView(snttProgressText);
        // Hiding only collapses the panel; the download keeps running.
        snttProgress.addView(button("Hide", v -> snttProgress.setVisibility(View.GONE)));
        snttProgress.setVisibility(View.GONE);
        snttScreen.addView(snttProgress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        root.addView(snttScreen, matchParent());
    }

    /** The stored SNTT home, or the online page while no valid copy is stored. */
    private void showSnttHome() {
        ensureSnttScreen();
        String html = SnttHome.loadHome(this);
        // An empty stored copy means nothing valid is stored, so the online page loads.
        if (html.isEmpty()) snttWeb.loadUrl(AppConfig.getSnttHomeUiUrl(this));
        else snttWeb.loadDataWithBaseURL(AppConfig.getBaseUrl(this), html, "text/html", "UTF-8", null);
        snttOnHome = true;
        showPage(snttScreen);
    }

    private boolean showStoredPage(String name) {
        // The name is tried as given first, then with .html added: if tool is not stored but
        // tool.html is, the key becomes tool.html. If neither is stored, nothing changes and false
        // is returned.
        String key = SnttHome.hasTag(this, name) ? name : name + ".html";
        if (!SnttHome.hasTag(this, key)) return false;
        ensureSnttScreen();
        snttWeb.loadDataWithBaseURL(AppConfig.getBaseUrl(this), SnttHome.getValue(this, key, ""),
                "text/html", "UTF-8", null);
        snttOnHome = false;
        showPage(snttScreen);
        return true;
    }

    @Override
    public void openTool(String id) {
        // Bridge methods are called from the WebView's JavaScript thread, so view work is posted
        // to the UI thread.
        runOnUiThread(() -> {
            if (!showStoredPage(id)) showToast(id + " is not downloaded yet");
        });
    }

    @Override
    public void openShip(String json) {
        // onShipSelected does not keep the JSON for getWebViewString; storing it through the
        // bridge hands a ship's JSON back to this method once more, which then opens the page.
        if (!json.equals(bridge.getWebViewString())) {
            bridge.setWebViewString(json);
            if (json.startsWith("{") && json.contains("Ship Name")) return;
        }
        runOnUiThread(() -> {
            if (!showStoredPage(SnttHome.CALIBRATION_TAG)) showToast("Ship Calibration is not downloaded yet");
        });
    }

    @Override
    public void startDownload() {
        runOnUiThread(() -> {
            // Shows the SNTT home first if the screen is not visible, so the panel has a screen to
            // sit on.
            if (!isShown(snttScreen)) showSnttHome();
            // Until the new list arrives, the panel shows the saved records of the previous run.
            StringBuilder last = new StringBuilder("Last update:\n");
            for (SnttHome.ItemRecord r : SnttHome.getSavedRecords(this)) {
                last.append(r.name).append(" • ").append(recordState(r.state)).append(" • ")
                        .append(r.bytes).append(" B ").append(r.formattedDate).append('\n');
            }
            snttProgressText.setText(last);
            snttProgress.setVisibility(View.VISIBLE);
            snttProgress.bringToFront();
            SnttHome.downloadAll(this, new SnttHome.Callback() {
                // Empty until onListReady; the later callbacks index into these arrays by item
                // position.
                private String[] names = new String[0];
                private String[] lines = new String[0];

                @Override public void onListReady(String[] n) {
                    names = n;
                    lines = new String[n.length];
                    for (int i = 0; i < n.length; i++) lines[i] = n[i] + " • waiting";
                    show(null);
                }
                @Override public void onItemStart(int index, String name) {
                    lines[index] = name + " • downloading";
                    show(null);
                }
                @Override public void onItemProgress(int index, long bytes, long total) {
                    // A known total adds " / total": 512 of 2048 bytes shows name • 512 / 2048 B,
                    // and an unknown total (0 or less) shows name • 512 B.
                    lines[index] = names[index] + " • " + bytes + (total > 0 ? " / " + total : "") + " B";
                    show(null);
                }
                @Override public void onItemDone(int index, int state, long bytes, String note) {
                    lines[index] = names[index] + " • " + recordState(state) + " • " + bytes + " B"
                            + (note.isEmpty() ? "" : " • " + note);
                    show(null);
                }
                @Override public void onFinished(int ok, int failed, int skipped, String error) {
                    show(error != null ? "Download failed: " + error
                            : "Done: " + ok + " OK, " + failed + " failed, " + skipped + " skipped");
                    // Reloads the home so that newly stored pages show up, but only if the SNTT
                    // screen is still visible.
                    if (isShown(snttScreen)) showSnttHome();
                }

                private void show(String summary) {
                    StringBuilder sb = new StringBuilder();
                    for (String line : lines) sb.append(line).append('\n');
                    if (summary != null) sb.append(summary);
                    snttProgressText.setText(sb);
                }
            });
        });
    }

    private static String recordState(int state) {
        // Any state other than OK or failed is shown as skipped.
        return state == SnttHome.STATE_OK ? "OK" : state == SnttHome.STATE_FAILED ? "failed" : "skipped";
    }

    @Override
    public void goHome() {
        runOnUiThread(this::showSnttHome);
    }

    @Override
    public void showToast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void saveImage(String dataUrl, String fileName) {
        runOnUiThread(() -> {
            byte[] bytes = imageBytes(dataUrl);
            // imageBytes has already told the user why nothing is saved.
            if (bytes == null) return;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeOf(dataUrl));
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ZalvoVio");
            try {
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    out.write(bytes);
                }
                // showToast posts again to the UI thread, so the toast appears after this block.
                showToast("Saved to Pictures: " + fileName);
            } catch (Exception e) {
                showToast("Could not save the image: " + e.getMessage());
            }
        });
    }

    @Override
    public void shareImage(String dataUrl, String fileName) {
        runOnUiThread(() -> {
            byte[] bytes = imageBytes(dataUrl);
            if (bytes == null) return;
            try {
                File dir = new File(getCacheDir(), "shared");
                dir.mkdirs();
                // getName keeps only the last path segment, so "a/b.png" is written as
                // cache/shared/b.png and stays inside that folder.
                File file = new File(dir, new File(fileName).getName());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                // The authority is the package name plus ".fileprovider"; it has to match the
                // provider the app declares.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                // The read grant lets the receiving app open the content URI without any storage
                // permission.
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType(mimeOf(dataUrl))
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(send, "Share image"));
            } catch (Exception e) {
                showToast("Could not share the image: " + e.getMessage());
            }
        });
    }

    /** The image of a data URL, or null after telling the user that it could not be read. */
    private byte[] imageBytes(String dataUrl) {
        byte[] bytes = decodeDataUrl(dataUrl);
        if (bytes == null) showToast("The image could not be read");
        return bytes;
    }

    /** The bytes of a base64 data URL, or null when it is not one. */
    static byte[] decodeDataUrl(String dataUrl) {
        // Only the base64 form is accepted: "data:image/png;base64,<payload>" passes, while a URL
        // with no comma, or without ";base64" right before the comma, gives null.
        if (dataUrl == null || !dataUrl.startsWith("data:")) return null;
        int comma = dataUrl.indexOf(',');
        if (comma < 0 || !dataUrl.substring(0, comma).endsWith(";base64")) return null;
        try {
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            // A payload that decodes to zero bytes also counts as unreadable.
            return bytes.length > 0 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String mimeOf(String dataUrl) {
        // The type lies between the 5 characters of "data:" and the first ';':
        // "data:image/png;base64,..." gives "image/png". It is called only after decodeDataUrl
        // succeeded, which guarantees that a ';' exists.
        return dataUrl.substring(5, dataUrl.indexOf(';'));
    }

    // ---------------------------------------------------------------- settings

    private void showSettings() {
        // Built once with the values stored at that moment; the theme buttons recreate the
        // activity, which builds it again.
        if (settingsPage == null) {
            settingsPage = new ScrollView(this);
            settingsPage.setBackgroundColor(RasTheme.c(0xFF0D1117));
            settingsPage.setClickable(true);
            settingsPage.addView(buildSettings());
            root.addView(settingsPage, matchParent());
        }
        showPage(settingsPage);
    }

    private View buildSettings() {
        SharedPreferences prefs = getSharedPreferences(RasTheme.PREFS, MODE_PRIVATE);
        LinearLayout content = column();
        content.addView(header("Settings"));

        content.addView(text("Theme", 16, 0xFFFFFFFF));
        LinearLayout modes = new LinearLayout(this);
        // recreate rebuilds every screen with the newly stored theme.
        modes.addView(button("Dark", v -> { RasTheme.setLight(this, false); recreate(); }));
        modes.addView(button("Light", v -> { RasTheme.setLight(this, true); recreate(); }));
        // Dark or Light shows as selected only while no custom accent is set.
        modes.getChildAt(RasTheme.isLight() ? 1 : 0).setSelected(!RasTheme.isCustom());
        content.addView(modes);
        LinearLayout swatches = new LinearLayout(this);
        for (int accent : ACCENTS) {
            int[] palette = RasTheme.previewPalette(accent);
            TextView swatch = new TextView(this);
            swatch.setText("Aa");
            swatch.setGravity(Gravity.CENTER);
            swatch.setTextColor(palette[5]);
            GradientDrawable fillShape = new GradientDrawable();
            fillShape.setColor(palette[4]);
            fillShape.setCornerRadius(dp(8));
            fillShape.setStroke(dp(4), palette[0]);
            swatch.setBackground(fillShape);
            swatch.setOnClickListener(v -> { RasTheme.setCustom(this, accent); recreate(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(48), dp(48));
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            swatches.addView(swatch, lp);
        }
        content.addView(swatches);
        // Shows the stored accent as hex, or says that none is set.
        content.addView(text(RasTheme.isCustom() ? "Accent " + RasTheme.accentHex() : "No custom accent", 12, 0xFF8B949E));

        content.addView(text("Downloads", 16, 0xFFFFFFFF));
        // With first = 1, button i stores i + 1, so "3" stores 3; the stored default is 5.
        content.addView(choices("Parallel downloads", new String[]{"1", "2", "3", "4", "5"}, 1,
                "setting_download_parallel", prefs.getInt("setting_download_parallel", 5), true));
        content.addView(check("Wi-Fi only", "setting_download_wifi_only", false, true));
        content.addView(check("Notify when complete", "setting_download_notify", true, true));

        content.addView(text("Floating window", 16, 0xFFFFFFFF));
        // With first = 0, the index is stored as it is: Small stores 0, and the default 2 is
        // Large.
        content.addView(choices("Size", new String[]{"Small", "Medium", "Large"}, 0,
                "setting_float_size", prefs.getInt("setting_float_size", 2), false));
        content.addView(choices("Position", new String[]{"Centre", "Top left", "Top right", "Bottom left", "Bottom right"}, 0,
                "setting_float_position", prefs.getInt("setting_float_position", 0), false));
        content.addView(check("Remember placement", "setting_float_remember", false, false));

        content.addView(text("Addresses", 16, 0xFFFFFFFF));
        EditText home = field("Home page", AppConfig.getHomeUiUrl(this));
        EditText playlist = field("Playlist", AppConfig.getPlaylistUrl(this));
        EditText base = field("Base URL", AppConfig.getBaseUrl(this));
        content.addView(home);
        content.addView(playlist);
        content.addView(base);
        content.addView(button("Save addresses", v -> {
            // Empty fields become null, and the home page reloads from whatever address is stored
            // afterwards.
            AppConfig.updateUrls(this, textOrNull(home), textOrNull(playlist), textOrNull(base));
            homeWeb.loadUrl(AppConfig.getHomeUiUrl(this));
            Toast.makeText(this, "Addresses saved", Toast.LENGTH_SHORT).show();
        }));
        return content;
    }

    /** A row of buttons that stores the chosen index plus first under key. */
    private View choices(String label, String[] names, int first, String key, int current, boolean downloads) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text(label, 13, 0xFFC9D1D9));
        for (int i = 0; i < names.length; i++) {
            int value = first + i;
            Button b = button(names[i], null);
            b.setOnClickListener(v -> {
                getSharedPreferences(RasTheme.PREFS, MODE_PRIVATE).edit().putInt(key, value).apply();
                if (downloads) RasDownloads.applySettings(this);
                // Starts at 1 because child 0 is the label; only the tapped button stays selected.
                for (int j = 1; j < row.getChildCount(); j++) row.getChildAt(j).setSelected(row.getChildAt(j) == v);
            });
            // The initial highlight is the button whose stored value equals current.
            b.setSelected(value == current);
            row.addView(b);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(row);
        return scroll;
    }

    private CheckBox check(String label, String key, boolean def, boolean downloads) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setTextColor(RasTheme.c(0xFFC9D1D9));
        // The box starts from the stored value, or def; every change is written at once and, for
        // download settings, applied to the downloads straight away.
        box.setChecked(getSharedPreferences(RasTheme.PREFS, MODE_PRIVATE).getBoolean(key, def));
        box.setOnCheckedChangeListener((b, checked) -> {
            getSharedPreferences(RasTheme.PREFS, MODE_PRIVATE).edit().putBoolean(key, checked).apply();
            if (downloads) RasDownloads.applySettings(this);
        });
        return box;
    }

    private EditText field(String hint, String value) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setText(value);
        edit.setSingleLine(true);
        edit.setTextColor(RasTheme.c(0xFFFFFFFF));
        edit.setHintTextColor(RasTheme.c(0xFF8B949E));
        return edit;
    }

    /** An empty field leaves its address as it is. */
    private static String textOrNull(EditText edit) {
        String s = edit.getText().toString().trim();
        return s.isEmpty() ? null : s;
    }

    // ---------------------------------------------------------------- view helpers

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static boolean isShown(View v) {
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    private int dp(int dp) {
        // Converts to pixels for the current density and truncates: 12 dp at density 2.0 gives 24
        // px, and at 1.5 gives 18 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private LinearLayout column() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(12), dp(8), dp(12), dp(8));
        return col;
    }

    private GradientDrawable box(int color, int strokeDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(RasTheme.c(color));
        bg.setCornerRadius(dp(10));
        // A stroke of 0 gives a fill with no border.
        if (strokeDp > 0) bg.setStroke(dp(strokeDp), RasTheme.c(0xFF30363D));
        return bg;
    }

    private TextView text(String s, int sp, int color) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(RasTheme.c(color));
        tv.setPadding(dp(4), dp(4), dp(4), dp(4));
        return tv;
    }

    private View header(String title) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Back hides every page over the home WebView, not just this one.
        row.addView(button("← Back", v -> showHome()));
        TextView tv = text(title, 20, 0xFFFFFFFF);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(tv);
        return row;
    }

    /** A text button; selected buttons take the accent fill. */
    private Button button(String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // The text colour is chosen against the default fill, the only state whose colour is fixed
        // here.
        b.setTextColor(RasTheme.textOn(RasTheme.c(0xFF21262D)));
        StateListDrawable states = new StateListDrawable();
        GradientDrawable selected = box(0xFF38BDF8, 0);
        // The drawable uses the first state that matches, so selected wins over pressed, and the
        // empty state, which matches anything, has to come last.
        states.addState(new int[]{android.R.attr.state_selected}, selected);
        states.addState(new int[]{android.R.attr.state_pressed}, box(0xFF30363D, 1));
        states.addState(new int[0], box(0xFF21262D, 1));
        b.setBackground(states);
        // No raised shadow: a raised button would draw above the screens laid over it.
        b.setStateListAnimator(null);
        // The listener may be null; choices sets it after building the button.
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        b.setLayoutParams(lp);
        return b;
    }
}
