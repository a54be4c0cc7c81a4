/*
 * Reads a remote JSON config and, when it names a newer version and an https APK link, shows a
 * full-screen overlay that downloads the APK and hands it to the system installer. All views and
 * flags are held in static fields, so attachToContainer must build the overlay before
 * checkForUpdate's background result reaches showUpdateScreen, which drops the result if no
 * overlay exists. A button tap goes through handleActionClick, which installs an existing
 * download, asks for the install-unknown-apps permission, or calls startDownload. After the
 * permission screen, a polling thread and onResume both watch for the grant, and either may start
 * the download on the UI thread. Network and file work runs off the main thread, and view changes
 * from those threads are posted back with runOnUiThread.
 */
package com.zalvovio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Static-only holder: the views live in static fields, so they stay bound to the activity passed
 * to the most recent attachToContainer call.
 */
public final class AppUpdateManager {

    private static final String TAG = "ZalvoVio_Update";
    // Singleton reference to topmost update overlay layer attached
    private static FrameLayout updateOverlay;

    // UI Elements inside the overlay
    private static TextView tvTitle;
    /**
     * Shows "v<local> ➔ v<remote>", filled in by showUpdateScreen.
     */
    private static TextView tvVersions;
    private static TextView tvMessage;
    /**
     * Range 0..100; switched to indeterminate while the server sends no content length.
     */
    private static ProgressBar progressBar;
    /**
     * Shows MB counts and percent during a download, or only the MB downloaded when the total is
     * unknown.
     */
    private static TextView tvProgressDetails;
    private static TextView tvStatus;
    /**
     * One button serves every step: its label moves through Update & Install, Downloading...,
     * Retry and Install, but each tap is routed by handleActionClick from the flags, not from the
     * label.
     */
    private static Button btnAction;

    // Execution flags and variables
    private static volatile boolean isUpdateBlocking = false;
    /**
     * Set when the settings screen is opened and cleared by whichever of the poller, onResume or
     * startDownload runs first; clearing it also ends the polling loop.
     */
    private static volatile boolean isWaitingForInstallPermission = false;
    /**
     * Kept so that a second permission request does not start a second poller while the first is
     * alive.
     */
    private static Thread permissionPollingThread;
    /**
     * Set by showUpdateScreen; the button, poller and onResume paths all download this stored URL
     * rather than receiving it again.
     */
    private static String currentApkUrl;
    private static String currentRemoteVersion;
    /**
     * Set only after a download finishes without an IOException; handleActionClick reuses it while
     * the file exists, so a later tap reinstalls without downloading again.
     */
    private static File downloadedApkFile;
    /**
     * Guards against overlapping downloads; set on the UI thread in startDownload and cleared on
     * the network callback thread when the download ends or fails.
     */
    private static boolean isDownloading = false;

    private AppUpdateManager() {
    }

    /**
     * Returns true if an update is available and blocking the application flow due to older app version.
     */
    public static boolean isUpdateBlocking() {
        // All three must hold: the flag alone stays true once set, so the overlay's visibility
        // decides whether the app is blocked, and with no overlay attached the result is false.
        return isUpdateBlocking && updateOverlay != null && updateOverlay.getVisibility() == View.VISIBLE;
    }

    /**
     * Checks whether the device has an active network connection with internet capability.
     *
     * @param context Context of the caller
     * @return true if device is online, false if offline
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context counts as offline, as does any exception from the connectivity lookup, so
        // callers skip the update check instead of crashing.
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            // getActiveNetwork returns null when no default network is up, for example in airplane
            // mode.
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            // Only the INTERNET capability is tested, not VALIDATED; when the network proves
            // unusable, the request in checkForUpdate fails and its catch only logs.
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isHttpsUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    private static int dp(Context context, int dp) {
        // Converts dp to pixels using the screen density and truncates; at density 2.0, dp(ctx,
        // 24) gives 48 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Attaches programmatically created UpdateOverlay screen dynamically to the given parent frame location.
     *
     * @param activity Context to use
     * @param parent The FrameLayout to put our overlay on top of
     */
    public static void attachToContainer(Activity activity, FrameLayout parent) {
        // Both are needed: the activity builds every view and the parent receives the overlay.
        if (activity == null || parent == null) {
            return;
        }

        // Wrapper frame layout container to cover full screen
        updateOverlay = new FrameLayout(activity);
        // Each call builds a new overlay and reassigns every static view field, so later updates
        // reach only the views from the latest call.
        updateOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        updateOverlay.setBackgroundColor(RasTheme.c(Color.parseColor("#0D1117"))); // Deep dark elegant background
        updateOverlay.setClickable(true); // Block interaction underneath
        updateOverlay.setFocusable(true);
        updateOverlay.setVisibility(View.GONE); // Default hidden

        // Central vertical LinearLayout for the image, title, progress bar, and buttons
        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int contentPadding = dp(activity, 24);
        contentLayout.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);

        // Card background
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(RasTheme.c(Color.parseColor("#161B22")));
        cardBackground.setCornerRadius(dp(activity, 16));
        cardBackground.setStroke(dp(activity, 1), RasTheme.c(Color.parseColor("#30363D")));
        contentLayout.setBackground(cardBackground);

        // Add Card to Wrapper
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Centers the card on both axes; the 24dp margins keep it off the screen edges.
        cardParams.gravity = Gravity.CENTER;
        int margin = dp(activity, 24);
        cardParams.setMargins(margin, margin, margin, margin);

        // Add Download Indicator icon or simple circle
        LinearLayout imageBox = new LinearLayout(activity);
        imageBox.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                dp(activity, 64),
                dp(activity, 64)
        );
        imageParams.bottomMargin = dp(activity, 16);

        GradientDrawable imageBackground = new GradientDrawable();
        imageBackground.setShape(GradientDrawable.OVAL);
        imageBackground.setColor(RasTheme.c(Color.parseColor("#21262D")));
        imageBackground.setStroke(dp(activity, 2), RasTheme.c(Color.parseColor("#FF7A00")));
        imageBox.setBackground(imageBackground);

        ImageView icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Use the app's ic_download drawable, or the system download icon if it is missing
        int iconRes = activity.getResources().getIdentifier("ic_download", "drawable", activity.getPackageName());
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        } else {
            icon.setImageResource(android.R.drawable.stat_sys_download);
        }
        icon.setColorFilter(RasTheme.c(Color.parseColor("#FF7A00")));
        int iconPadding = dp(activity, 16);
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        // The icon fills the 64dp circle, and its 16dp padding on each side leaves 64 - 2 * 16 =
        // 32dp for the drawn glyph.
        imageBox.addView(icon, new LinearLayout.LayoutParams(dp(activity, 64), dp(activity, 64)));
        
        // imageParams supplies the 64dp box size and the 16dp gap below it; the icon inside was
        // added with its own params.
        contentLayout.addView(imageBox, imageParams);

        // Headline Title
        tvTitle = new TextView(activity);
        tvTitle.setText("New update available!");
        tvTitle.setTextColor(RasTheme.c(Color.WHITE));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleParams.bottomMargin = dp(activity, 8);
        contentLayout.addView(tvTitle, titleParams);

        // Versions TextView (e.g. "v14.1 -> v14.2")
        tvVersions = new TextView(activity);
        tvVersions.setTextColor(RasTheme.c(Color.parseColor("#FF9800"))); // Orange accent text
        tvVersions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvVersions.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        tvVersions.setGravity(Gravity.CENTER);
        tvVersions.setPadding(dp(activity, 12), dp(activity, 4), dp(activity, 12), dp(activity, 4));
        
        GradientDrawable versionsBox = new GradientDrawable();
        versionsBox.setColor(RasTheme.c(Color.parseColor("#261D15")));
        versionsBox.setCornerRadius(dp(activity, 8));
        versionsBox.setStroke(dp(activity, 1), RasTheme.c(Color.parseColor("#663B08")));
        tvVersions.setBackground(versionsBox);
        
        LinearLayout.LayoutParams versionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        versionsParams.bottomMargin = dp(activity, 14);
        contentLayout.addView(tvVersions, versionsParams);

        // Explanation sub text
        tvMessage = new TextView(activity);
        tvMessage.setText("Please update to the latest version to keep the app running smoothly and get new features.");
        tvMessage.setTextColor(RasTheme.c(Color.parseColor("#8B949E")));
        tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setLineSpacing(dp(activity, 2), 1.15f);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageParams.bottomMargin = dp(activity, 16);
        contentLayout.addView(tvMessage, messageParams);

        // Download ProgressBar (hidden by default)
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Percent scale, matching the download callback, which computes downloaded * 100 / total.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 8)
        );
        progressParams.bottomMargin = dp(activity, 6);
        contentLayout.addView(progressBar, progressParams);

        // Detailed progress stats (hidden by default)
        tvProgressDetails = new TextView(activity);
        tvProgressDetails.setTextColor(RasTheme.c(Color.parseColor("#58A6FF")));
        tvProgressDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvProgressDetails.setGravity(Gravity.CENTER);
        tvProgressDetails.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressDetailsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        progressDetailsParams.bottomMargin = dp(activity, 12);
        contentLayout.addView(tvProgressDetails, progressDetailsParams);

        // Status messages
        tvStatus = new TextView(activity);
        tvStatus.setTextColor(RasTheme.c(Color.parseColor("#C9D1D9")));
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvStatus.setGravity(Gravity.CENTER);
        tvStatus.setText("Tap the button below to update");
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        statusParams.bottomMargin = dp(activity, 16);
        contentLayout.addView(tvStatus, statusParams);

        // Download button which switches function/label between Update/Install
        btnAction = new Button(activity);
        btnAction.setText("Update & Install");
        btnAction.setTextColor(RasTheme.c(Color.WHITE));
        btnAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btnAction.setTypeface(Typeface.DEFAULT_BOLD);
        btnAction.setAllCaps(false);
        
        GradientDrawable btnBox = new GradientDrawable();
        btnBox.setColor(RasTheme.c(Color.parseColor("#FF7A00"))); // Premium orange color
        btnBox.setCornerRadius(dp(activity, 10));
        btnAction.setBackground(btnBox);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(activity, 48)
        );
        contentLayout.addView(btnAction, btnParams);

        // The lambda captures this activity, so taps act on the activity given here even if
        // checkForUpdate was later called with another.
        btnAction.setOnClickListener(view -> handleActionClick(activity));

        // Assemble everything
        updateOverlay.addView(contentLayout, cardParams);
        // Added last so it is drawn above the parent's existing children; it stays GONE until
        // showUpdateScreen.
        parent.addView(updateOverlay);
    }

    /**
     * Pings the backend configuration setup in Firebase Realtime Database,
     * reads current app_version and apk_url, and verifies if update is mandatory.
     * Fails gracefully if app is offline.
     */
    public static void checkForUpdate(Activity activity) {
        // A finishing activity is skipped, since the result would be posted to a screen that is
        // going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Strict check: If the phone is not connected to any network, do not check for updates!
        if (!isNetworkAvailable(activity)) {
            Log.d(TAG, "Device is offline. Skipping update check to ensure uninterrupted offline usage.");
            return;
        }

        // The HTTP call blocks, so it runs on a named background thread and hands its result back
        // with runOnUiThread.
        new Thread(() -> {
            try {
                // Short timeouts keep the check from hanging; a timeout lands in the outer catch
                // and is only logged.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(8, TimeUnit.SECONDS)
                        .build();

                // A GET on a Realtime Database path ending in .json returns that node as JSON
                // through the REST API; here the path is the database root.
                String url = "https://your-project-id-default-rtdb.firebaseio.com/.json";
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();

                // try-with-resources closes the response on every exit, including the early
                // returns below.
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        // Network failure or Firebase error, fail gracefully.
                        return;
                    }

                    // string() reads the whole body into memory and may be called only once per
                    // response.
                    String bodyStr = response.body().string();
                    if (bodyStr == null || bodyStr.trim().isEmpty() || bodyStr.equals("null")) {
                        return; // Firebase config does not exist or is null
                    }

                    // Throws JSONException when the body is not a JSON object, such as a bare
                    // number or array; the outer catch logs it.
                    JSONObject root = new JSONObject(bodyStr);
                    
                    // Accept several key names for the version and the APK URL
                    String appVersion = null;
                    String apkUrlStr = null;

                    // The first key present wins even if its value is empty: with app_version set
                    // to "", the other keys are not consulted and the empty check below ends the
                    // check.
                    if (root.has("app_version")) {
                        appVersion = root.optString("app_version");
                    } else if (root.has("version")) {
                        appVersion = root.optString("version");
                    } else if (root.has("version_code")) {
                        appVersion = root.optString("version_code");
                    }

                    if (root.has("apk_url")) {
                        apkUrlStr = root.optString("apk_url");
                    } else if (root.has("update_url")) {
                        apkUrlStr = root.optString("update_url");
                    } else if (root.has("download_url")) {
                        apkUrlStr = root.optString("download_url");
                    }

                    // The URL is validated before the version, so a config without a usable https
                    // link shows no overlay whatever its version says.
                    if (apkUrlStr == null || apkUrlStr.trim().isEmpty() || !isHttpsUrl(apkUrlStr.trim())) {
                        Log.d(TAG, "No valid apk_url configured in Firebase, skipping update prompt.");
                        return;
                    }

                    if (appVersion == null || appVersion.trim().isEmpty()) {
                        // No remote version configured, nothing to compare
                        return;
                    }

                    // Acquire local version information
                    PackageManager packageManager = activity.getPackageManager();
                    // Looks up this app's own package; a NameNotFoundException would reach the
                    // outer catch.
                    PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                    
                    int localVersionCode;
                    // getLongVersionCode exists from API 28; the int cast keeps its low 32 bits,
                    // which hold the plain versionCode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        localVersionCode = (int) packageInfo.getLongVersionCode();
                    } else {
                        localVersionCode = packageInfo.versionCode;
                    }
                    
                    // Fallback used when the package has no versionName, so the name comparison
                    // still has a value.
                    String localVersionName = packageInfo.versionName != null ? packageInfo.versionName : "1.0.0";

                    // Version checking strategy
                    boolean isUpdateRequired = false;
                    boolean isVersionCode = false;
                    // A remote value that parses as a whole number is compared with the local
                    // versionCode: remote "42" against local code 41 requires an update, against
                    // 42 it does not. Anything else, such as "14.2", throws NumberFormatException
                    // and falls through to the name comparison.
                    try {
                        int remoteVersionCodeInt = Integer.parseInt(appVersion.trim());
                        isVersionCode = true;
                        if (remoteVersionCodeInt > localVersionCode) {
                            isUpdateRequired = true;
                        }
                    } catch (NumberFormatException nfe) {
                    }
                    // Otherwise compare against the version name as dotted numbers
                    if (!isVersionCode) {
                        // Remote "v14.2" against local "14.1.9" gives 1, so an update is required;
                        // "1.0" against "1.0.0" gives 0, so none is.
                        int cmp = compareVersions(appVersion.trim(), localVersionName.trim());
                        if (cmp > 0) {
                            isUpdateRequired = true;
                        }
                    }

                    if (isUpdateRequired) {
                        // Copied to final locals so the UI lambda can capture them.
                        final String finalRemoteVersion = appVersion.trim();
                        final String finalLocalVersionName = localVersionName.trim();
                        final String finalApkUrl = apkUrlStr.trim();

                        // showUpdateScreen changes views, so it must run on the UI thread.
                        activity.runOnUiThread(() -> showUpdateScreen(activity, finalRemoteVersion, finalLocalVersionName, finalApkUrl));
                    } else {
                        Log.d(TAG, "App is already up to date (Local: " + localVersionName + " [" + localVersionCode + "], Remote: " + appVersion + ")");
                    }
                }
            } catch (Exception e) {
                // Only log, keep the app usable
                Log.w(TAG, "Update check failed or offline: " + e.getMessage());
            }
        }, "app-update-checker").start();
    }

    /**
     * Brings up the update overlay with the remote version details.
     */
    private static void showUpdateScreen(Activity activity, String remoteVersion, String localVersion, String apkUrl) {
        // Without an overlay, because attachToContainer has not run yet, the result is dropped and
        // no retry is scheduled here.
        if (activity == null || activity.isFinishing() || updateOverlay == null) {
            return;
        }

        // Stored so the button and permission paths can read the URL later.
        currentRemoteVersion = remoteVersion;
        currentApkUrl = apkUrl;
        isUpdateBlocking = true;

        // Resets each part of the card to its idle state, so a later check after a failed download
        // shows a fresh Update & Install button.
        if (tvVersions != null) {
            tvVersions.setText("v" + localVersion + "  ➔  v" + remoteVersion);
        }
        if (tvStatus != null) {
            tvStatus.setText("Tap the button below to update");
            tvStatus.setTextColor(RasTheme.c(Color.parseColor("#C9D1D9")));
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setProgress(0);
        }
        if (tvProgressDetails != null) {
            tvProgressDetails.setVisibility(View.GONE);
        }
        if (btnAction != null) {
            btnAction.setText("Update & Install");
            btnAction.setEnabled(true);
        }

        updateOverlay.setVisibility(View.VISIBLE);
        // bringToFront moves the overlay above any views added to the parent after it.
        updateOverlay.bringToFront();
        
        // Ensure splash screen is dismissed so the user can see and interact with the update screen
        if (activity instanceof MainActivity) {
            // Limited to MainActivity; any exception from dismissing the splash is swallowed so
            // the overlay is still shown.
            try {
                ((MainActivity) activity).dismissSplashScreen();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Handles primary button actions (Update / Install / Permission Request)
     */
    private static void handleActionClick(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Order matters: a finished download is installed first, an active download makes the tap
        // a no-op, then the permission is checked, and only then does a new download start. The
        // !isDownloading test keeps a tap during a new download, whose file at the same path may
        // exist but be partial, from opening the installer.
        if (downloadedApkFile != null && downloadedApkFile.exists() && !isDownloading) {
            installApk(activity, downloadedApkFile);
            return;
        }

        if (isDownloading) {
            // Do nothing while active download occurs
            return;
        }

        // Verify if user has granted REQUEST_INSTALL_PACKAGES on Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls exists from API 26, hence the version check; below that no
            // runtime grant is asked for.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // Permission Denied or not yet authorized, show allow instructions and redirect to settings
                requestInstallPermission(activity);
                return;
            }
        }

        // All set to download!
        startDownload(activity, currentApkUrl);
    }

    /**
     * Helper to launch the App's install unknown apps settings screen.
     */
    private static void requestInstallPermission(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Set before leaving for settings so the poller and onResume both know to start the
        // download once the permission is granted.
        isWaitingForInstallPermission = true;
        Toast.makeText(activity, "Allow the permission and the download will start automatically", Toast.LENGTH_LONG).show();

        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            // The package: URI opens the settings page for this app only; if no activity handles
            // it, the exception leads to the general security settings instead.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                // Alternate path fallback (Security Settings panel)
                Intent fallback = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                activity.startActivity(fallback);
            } catch (Exception ignored) {
            }
        }

        // Launch automatic auto-return watcher thread to detect settings authorization status.
        startPermissionWatcher(activity);
    }

    /**
     * Spawns a background polling thread that checks every 350ms, for up to 2 minutes,
     * whether the user enabled installing unknown packages.
     */
    private static void startPermissionWatcher(Activity activity) {
        // Only one poller runs at a time; a repeated request reuses the live one, which keeps
        // reading the shared flag that requestInstallPermission has just set again.
        if (permissionPollingThread != null && permissionPollingThread.isAlive()) {
            return;
        }
        
        permissionPollingThread = new Thread(() -> {
            int elapsedMs = 0;
            
            // The loop ends when the flag is cleared elsewhere, after about 120 s (343 sleeps of
            // 350 ms take elapsedMs from 0 to 120050), on interrupt, or when the activity
            // finishes.
            while (isWaitingForInstallPermission && elapsedMs < 120000) {
                try {
                    Thread.sleep(350);
                } catch (InterruptedException e) {
                    break;
                }
                elapsedMs += 350;
                
                // isFinishing stops polling once the captured activity is going away, so no
                // download is posted to it.
                if (activity == null || activity.isFinishing()) {
                    break;
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // The flag is cleared before posting, so onResume, which tests the same
                        // flag, does not start a second download.
                        if (activity.getPackageManager().canRequestPackageInstalls()) {
                            isWaitingForInstallPermission = false;
                            
                            // Switch back on the Android UI Thread
                            activity.runOnUiThread(() -> {
                                // Automatically trigger the download!
                                if (!isDownloading && currentApkUrl != null && !currentApkUrl.trim().isEmpty()) {
                                    // Checked again on the UI thread because onResume may already
                                    // have started the download in the meantime.
                                    startDownload(activity, currentApkUrl);
                                }
                                // Bring forward the activity to ensure screen remains focused
                                try {
                                    // REORDER_TO_FRONT brings the existing instance of this
                                    // activity back over the settings screen instead of creating a
                                    // new one; SINGLE_TOP avoids a new instance when it is already
                                    // on top.
                                    Intent brought = new Intent(activity, activity.getClass());
                                    brought.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    activity.startActivity(brought);
                                } catch (Exception ignored) {}
                            });
                            
                            // Leaves after the first successful check, so the download is posted
                            // only once.
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        
        // Daemon so the poller does not hold up process exit; it is bounded by the 120 s limit
        // anyway.
        permissionPollingThread.setDaemon(true);
        permissionPollingThread.start();
    }

    /**
     * Callback for when the activity resumes.
     * Auto-starts the download immediately if we are coming back from install unknown apps settings!
     */
    public static void onResume(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Acts only while a permission request is pending, so ordinary resumes do nothing here.
        if (isWaitingForInstallPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                // Confirmed! Go to downloading state immediately!
                isWaitingForInstallPermission = false;
                // The flag has just been cleared, so the poller's next loop test ends it; the
                // isDownloading test stops a second download if the poller already started one.
                if (!isDownloading) {
                    if (currentApkUrl != null && !currentApkUrl.trim().isEmpty()) {
                        startDownload(activity, currentApkUrl);
                    }
                }
            }
        }
    }

    /**
     * Downloads APK chunks asynchronously using OkHttpClient and updates layout progression.
     */
    private static void startDownload(Activity activity, String apkUrl) {
        // Cleared on every entry, including Retry taps, so a pending poller stops once a download
        // is attempted.
        isWaitingForInstallPermission = false;
        // The URL is checked again because callers pass the stored currentApkUrl; on failure a
        // toast appears and the button state is left unchanged.
        if (apkUrl == null || apkUrl.trim().isEmpty() || !isHttpsUrl(apkUrl.trim())) {
            Toast.makeText(activity, "APK download link not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before any I/O so taps during the download return early in handleActionClick.
        isDownloading = true;
        if (btnAction != null) {
            btnAction.setEnabled(false);
            btnAction.setText("Downloading...");
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
        }
        if (tvProgressDetails != null) {
            tvProgressDetails.setVisibility(View.VISIBLE);
            tvProgressDetails.setText("Starting...");
        }
        if (tvStatus != null) {
            tvStatus.setText("Downloading the new APK, please wait...");
            tvStatus.setTextColor(RasTheme.c(Color.parseColor("#58A6FF")));
        }

        // Pick a cache directory for the downloaded package
        File cacheDir = activity.getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, and the internal
        // cache is used then.
        if (cacheDir == null) {
            cacheDir = activity.getCacheDir();
        }
        File destFile = new File(cacheDir, "zalvovio_update.apk");
        // The file name is fixed, so each download replaces the last; deleting first means no old
        // copy remains for handleActionClick to install if this download fails before writing.
        if (destFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            destFile.delete();
        }

        // Longer timeouts than the config check since an APK is far larger; readTimeout bounds
        // each read, not the whole file. followSslRedirects(false) stops OkHttp following a
        // redirect that switches between https and http, and that redirect response then counts as
        // unsuccessful below.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followSslRedirects(false)
                .build();

        Request request = new Request.Builder()
                .url(apkUrl)
                .build();

        // enqueue runs the call on OkHttp's own threads, so both callbacks run off the UI thread
        // and post view changes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cleared here, on the network thread, so the next tap can start a new download.
                isDownloading = false;
                activity.runOnUiThread(() -> {
                    if (tvStatus != null) {
                        tvStatus.setText("Download failed: " + e.getMessage());
                        tvStatus.setTextColor(RasTheme.c(Color.parseColor("#F85149")));
                    }
                    if (btnAction != null) {
                        btnAction.setEnabled(true);
                        btnAction.setText("Retry");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status closes the response, shows the code and turns the button into
                // Retry; response.code() stays readable after close.
                if (!response.isSuccessful()) {
                    response.close();
                    isDownloading = false;
                    activity.runOnUiThread(() -> {
                        if (tvStatus != null) {
                            tvStatus.setText("Server error (HTTP " + response.code() + ")");
                            tvStatus.setTextColor(RasTheme.c(Color.parseColor("#F85149")));
                        }
                        if (btnAction != null) {
                            btnAction.setEnabled(true);
                            btnAction.setText("Retry");
                        }
                    });
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    isDownloading = false;
                    return;
                }

                // contentLength is -1 when the server sends no length; that value drives the
                // indeterminate bar and the MB-only text below.
                long totalBytes = body.contentLength();
                InputStream inputStream = body.byteStream();
                // Creates destFile or truncates it if it exists.
                FileOutputStream fos = new FileOutputStream(destFile);

                byte[] chunk = new byte[8192];
                int bytesRead;
                long downloaded = 0;
                long lastUpdateTs = 0;

                try {
                    // Reads up to 8 KB at a time; read returns -1 only at end of stream, and each
                    // chunk is written before the counter moves.
                    while ((bytesRead = inputStream.read(chunk)) != -1) {
                        fos.write(chunk, 0, bytesRead);
                        downloaded += bytesRead;

                        // A UI post happens once more than 100 ms have passed since the last, and
                        // lastUpdateTs starts at 0, so the first chunk always posts. The
                        // downloaded == totalBytes test also posts the final 100% inside the 100
                        // ms window, but it never matches when the length is unknown (-1).
                        long now = System.currentTimeMillis();
                        // Throttle UI refresh, update no more than every 100ms or on completions
                        if (now - lastUpdateTs > 100 || downloaded == totalBytes) {
                            lastUpdateTs = now;
                            int percent = -1;
                            if (totalBytes > 0) {
                                // Long arithmetic before the int cast avoids overflow: 5,242,880
                                // of 20,971,520 bytes gives 524,288,000 / 20,971,520 = 25.
                                percent = (int) (downloaded * 100 / totalBytes);
                            }

                            // Copied to effectively final locals because the lambda cannot capture
                            // the changing loop variables.
                            int finalPercent = percent;
                            long finalDownloaded = downloaded;
                            activity.runOnUiThread(() -> {
                                if (progressBar != null) {
                                    if (finalPercent >= 0) {
                                        progressBar.setIndeterminate(false);
                                        progressBar.setProgress(finalPercent);
                                    } else {
                                        progressBar.setIndeterminate(true);
                                    }
                                }
                                if (tvProgressDetails != null) {
                                    // Uses binary megabytes: 20,971,520 bytes shows as 20.0 MB, so
                                    // the example above reads "5.0 MB / 20.0 MB (25%)".
                                    if (totalBytes > 0) {
                                        tvProgressDetails.setText(String.format(Locale.US,
                                                "%.1f MB / %.1f MB (%d%%)",
                                                finalDownloaded / (1024f * 1024f),
                                                totalBytes / (1024f * 1024f),
                                                finalPercent));
                                    } else {
                                        tvProgressDetails.setText(String.format(Locale.US,
                                                "%.1f MB downloaded",
                                                finalDownloaded / (1024f * 1024f)));
                                    }
                                }
                            });
                        }
                    }
                    fos.flush();
                } catch (IOException e) {
                    // A dropped connection or a read timeout fails the download like any other.
                    onFailure(call, e);
                    // Returning here skips the success block below, so downloadedApkFile is not
                    // set to a partial file.
                    return;
                } finally {
                    // Both streams are closed on every path out of the try; close errors are
                    // ignored so they cannot replace the download result.
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }

                // Save file and pop install screen!
                downloadedApkFile = destFile;
                // downloadedApkFile is set before isDownloading is cleared, so a tap that sees
                // isDownloading false finds the file ready to install.
                isDownloading = false;

                // The installer opens automatically; the Install label lets the user reopen it if
                // the installer is dismissed.
                activity.runOnUiThread(() -> {
                    if (tvStatus != null) {
                        tvStatus.setText("Download complete! Opening installer...");
                        tvStatus.setTextColor(RasTheme.c(Color.parseColor("#3FB950")));
                    }
                    if (btnAction != null) {
                        btnAction.setEnabled(true);
                        btnAction.setText("Install");
                    }
                    // Branch straight to install popup!
                    installApk(activity, destFile);
                });
            }
        });
    }

    /**
     * Calls Android package installer using FileProvider URIs.
     */
    private static void installApk(Activity activity, File file) {
        // Returns quietly when the file is gone, for example after the cache was cleared.
        if (activity == null || file == null || !file.exists()) {
            return;
        }

        try {
            Uri apkUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    file
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK starts the installer in its own task; GRANT_READ_URI_PERMISSION lets it
            // read the content URI, which it could not open otherwise.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to start APK installation", ex);
            Toast.makeText(activity, "Could not open the installer: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares two dotted version strings part by part as numbers.
     * Returns a positive value if the first one is newer, negative if older, 0 if equal.
     */
    public static int compareVersions(String v1, String v2) {
        // Null counts as "0", so any version with a non-zero part compares as newer than null.
        if (v1 == null) v1 = "0";
        if (v2 == null) v2 = "0";
        
        // Every character other than digits and dots is removed first, so "v14.2-beta" becomes
        // "14.2"; split drops trailing empty parts, so "1.0." yields two parts.
        String[] parts1 = v1.replaceAll("[^0-9.]", "").split("\\.");
        String[] parts2 = v2.replaceAll("[^0-9.]", "").split("\\.");
        // The shorter version is padded with zeros: "1.2" against "1.2.0" compares 1 with 1, 2
        // with 2, 0 with 0, and returns 0.
        int len = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < len; i++) {
            int val1 = 0;
            // Empty parts, as in "1..2" or an empty string, count as 0, and a part too large for
            // int also becomes 0 through the catch.
            if (i < parts1.length && !parts1[i].trim().isEmpty()) {
                try {
                    val1 = Integer.parseInt(parts1[i].trim());
                } catch (Exception e) {
                    val1 = 0;
                }
            }
            int val2 = 0;
            if (i < parts2.length && !parts2[i].trim().isEmpty()) {
                try {
                    val2 = Integer.parseInt(parts2[i].trim());
                } catch (Exception e) {
                    val2 = 0;
                }
            }
            if (val1 != val2) {
                // Returns the difference of the first unequal parts, not just its sign, and
                // compares numerically: "14.10" against "14.9" returns 10 - 9 = 1. Both values are
                // non-negative ints, so the subtraction cannot overflow.
                return val1 - val2;
            }
        }
        // Reached only when every part matches after padding.
        return 0;
    }
}
