/*
 * Fetches a remote JSON object of URLs and update details, keeps the recognised fields in a
 * private preferences file, and hands them back through static getters. The only writers are
 * syncFromFirebase and updateUrls. Both go through getPrefs, so every method shares the same
 * stored state. Getters never touch the network: they return whatever a past sync or updateUrls
 * stored, or else a built-in default (null for the version and APK URL). A sync before reading is
 * optional, but without one callers see only the defaults.
 */
package com.zalvovio;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds only static members, and the private constructor blocks instances, so all state lives in
 * shared preferences rather than in fields.
 */
public final class AppConfig {
    private static final String TAG = "ZalvoVio_AppConfig";
    /**
     * Every method reads and writes this one preferences file, so a value written by a sync is
     * visible to all later getter calls.
     */
    private static final String PREFS_NAME = "zalvovio_app_config";
    public static final String FIREBASE_DATABASE_URL = "https://YOUR_PROJECT_ID-default-rtdb.firebaseio.com/.json";

    private static final String KEY_HOME_UI_URL = "key_home_ui_url";
    private static final String KEY_PLAYLIST_URL = "key_playlist_url";
    private static final String KEY_BASE_URL = "key_base_url";
    private static final String KEY_SNTT_HOME_UI_URL = "key_sntt_home_ui_url";
    private static final String KEY_SNTT_JSON_URL = "key_sntt_json_url";
    private static final String KEY_APP_VERSION = "key_app_version";
    private static final String KEY_APK_URL = "key_apk_url";
    private static final String KEY_FACEBOOK_URL = "key_facebook_url";
    private static final String KEY_TELEGRAM_URL = "key_telegram_url";
    private static final String KEY_WHATSAPP_URL = "key_whatsapp_url";

    // Default safe fallbacks in case the network check fails
    public static final String DEFAULT_HOME_UI_URL = "https://config.example/app-data/ZalvoVio%20Home%20UI.html";
    public static final String DEFAULT_PLAYLIST_URL = "https://config.example/app-data/Playlist.html";
    public static final String DEFAULT_BASE_URL = "https://sntt.local/";
    public static final String DEFAULT_SNTT_HOME_UI_URL = "https://config.example/app-data/SNTT%20HOME%20UI.html";
    public static final String DEFAULT_SNTT_JSON_URL = "https://config.example/app-data/SNTT%20JSON%20DOWNLOAD.json";
    public static final String DEFAULT_FACEBOOK_URL = "https://facebook.example/share/placeholder/";
    public static final String DEFAULT_TELEGRAM_URL = "https://telegram.example/placeholder_channel";
    public static final String DEFAULT_WHATSAPP_URL = "https://whatsapp.example/channel/placeholder";

    private AppConfig() {}

    /**
     * Opens the file in private mode on each call and caches no handle, so any Context of the app
     * works.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sends a synchronous GET through execute(), which blocks the calling thread until a response
     * or an error arrives, and Android does not allow that on the main thread. Failures are logged
     * and swallowed, and stored values stay as they were.
     */
    public static void syncFromFirebase(Context context, OkHttpClient client) {
        // Returns quietly, sending no request, when either argument is null.
        if (context == null || client == null) return;
        Request request = new Request.Builder()
                .url(FIREBASE_DATABASE_URL)
                .get()
                .build();

        // try-with-resources closes the response, and its body with it, on every path, including
        // when parsing throws.
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String json = response.body().string();
                // A blank body or the literal text null means there is nothing to store. Such
                // input is skipped here instead of being handed to JSONObject, which would throw
                // on it.
                if (json != null && !json.trim().isEmpty() && !json.equals("null")) {
                    JSONObject obj = new JSONObject(json);
                    // All puts go into one editor and are applied together further down. If
                    // parsing throws first, the editor is never applied, so a sync stores either
                    // every recognised field or none of them.
                    SharedPreferences.Editor editor = getPrefs(context).edit();

                    // Home UI URL mapping
                    if (obj.has("ZalvoVio Home UI")) {
                        // Aliases are tried in order and only the first one present is used, so a
                        // body holding both "ZalvoVio Home UI" and "event_html_url" stores the
                        // former. When no alias is present the key is not touched, so an earlier
                        // cached value survives.
                        editor.putString(KEY_HOME_UI_URL, obj.optString("ZalvoVio Home UI"));
                    } else if (obj.has("home_ui_url")) {
                        editor.putString(KEY_HOME_UI_URL, obj.optString("home_ui_url"));
                    } else if (obj.has("event_html_url")) {
                        editor.putString(KEY_HOME_UI_URL, obj.optString("event_html_url"));
                    }

                    // Playlist URL mapping
                    if (obj.has("Playlist")) {
                        editor.putString(KEY_PLAYLIST_URL, obj.optString("Playlist"));
                    } else if (obj.has("playlist_url")) {
                        editor.putString(KEY_PLAYLIST_URL, obj.optString("playlist_url"));
                    }

                    // SNTT Home UI HTML URL mapping
                    if (obj.has("SNTT HOME UI")) {
                        editor.putString(KEY_SNTT_HOME_UI_URL, obj.optString("SNTT HOME UI"));
                    } else if (obj.has("SNTT Home UI")) {
                        editor.putString(KEY_SNTT_HOME_UI_URL, obj.optString("SNTT Home UI"));
                    } else if (obj.has("sntt_home_ui_url")) {
                        editor.putString(KEY_SNTT_HOME_UI_URL, obj.optString("sntt_home_ui_url"));
                    }

                    // SNTT JSON LIST URL mapping
                    if (obj.has("SNTT DOWNLOAD JSON LIST")) {
                        editor.putString(KEY_SNTT_JSON_URL, obj.optString("SNTT DOWNLOAD JSON LIST"));
                    } else if (obj.has("sntt_json_url")) {
                        editor.putString(KEY_SNTT_JSON_URL, obj.optString("sntt_json_url"));
                    }

                    // Base URL mapping
                    if (obj.has("base_url")) {
                        // A key that is present is stored even when its value is empty. The getter
                        // then returns that empty string instead of DEFAULT_BASE_URL, because
                        // defaults apply only to keys never written.
                        editor.putString(KEY_BASE_URL, obj.optString("base_url"));
                    } else if (obj.has("content_base_url")) {
                        editor.putString(KEY_BASE_URL, obj.optString("content_base_url"));
                    }

                    // App version mapping
                    if (obj.has("app_version")) {
                        // optString turns a numeric value into text, so a version of 12 is stored
                        // as "12" and read back later as a String.
                        editor.putString(KEY_APP_VERSION, obj.optString("app_version"));
                    } else if (obj.has("version")) {
                        editor.putString(KEY_APP_VERSION, obj.optString("version"));
                    } else if (obj.has("version_code")) {
                        editor.putString(KEY_APP_VERSION, obj.optString("version_code"));
                    }

                    // APK URL mapping
                    if (obj.has("apk_url")) {
                        editor.putString(KEY_APK_URL, obj.optString("apk_url"));
                    } else if (obj.has("update_url")) {
                        editor.putString(KEY_APK_URL, obj.optString("update_url"));
                    } else if (obj.has("download_url")) {
                        editor.putString(KEY_APK_URL, obj.optString("download_url"));
                    }

                    // Facebook URL mapping
                    if (obj.has("Facebook")) {
                        editor.putString(KEY_FACEBOOK_URL, obj.optString("Facebook"));
                    } else if (obj.has("facebook")) {
                        editor.putString(KEY_FACEBOOK_URL, obj.optString("facebook"));
                    } else if (obj.has("facebook_url")) {
                        editor.putString(KEY_FACEBOOK_URL, obj.optString("facebook_url"));
                    }

                    // Telegram URL mapping
                    if (obj.has("Telegram")) {
                        editor.putString(KEY_TELEGRAM_URL, obj.optString("Telegram"));
                    } else if (obj.has("telegram")) {
                        editor.putString(KEY_TELEGRAM_URL, obj.optString("telegram"));
                    } else if (obj.has("telegram_url")) {
                        editor.putString(KEY_TELEGRAM_URL, obj.optString("telegram_url"));
                    }

                    // WhatsApp URL mapping
                    if (obj.has("WhatsApp")) {
                        editor.putString(KEY_WHATSAPP_URL, obj.optString("WhatsApp"));
                    } else if (obj.has("whatsapp")) {
                        editor.putString(KEY_WHATSAPP_URL, obj.optString("whatsapp"));
                    } else if (obj.has("whatsapp_url")) {
                        editor.putString(KEY_WHATSAPP_URL, obj.optString("whatsapp_url"));
                    }

                    // apply updates the in-memory values at once and writes to disk in the
                    // background, so getters called right after this see the new values.
                    editor.apply();
                    Log.d(TAG, "Firebase configuration synced successfully: " + json);
                }
            }
        } catch (Exception e) {
            // Network, response-body and JSON errors all land here alike, and a failed sync never
            // clears values stored earlier.
            Log.w(TAG, "Firebase sync failed, using cached or default URLs: " + e.getMessage());
        }
    }

    /**
     * Reads only the cache and returns the default until a sync or updateUrls has written this
     * key.
     */
    public static String getHomeUiUrl(Context context) {
        return getPrefs(context).getString(KEY_HOME_UI_URL, DEFAULT_HOME_UI_URL);
    }

    public static String getPlaylistUrl(Context context) {
        return getPrefs(context).getString(KEY_PLAYLIST_URL, DEFAULT_PLAYLIST_URL);
    }

    public static String getBaseUrl(Context context) {
        return getPrefs(context).getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    public static String getSnttHomeUiUrl(Context context) {
        return getPrefs(context).getString(KEY_SNTT_HOME_UI_URL, DEFAULT_SNTT_HOME_UI_URL);
    }

    public static String getSnttJsonUrl(Context context) {
        return getPrefs(context).getString(KEY_SNTT_JSON_URL, DEFAULT_SNTT_JSON_URL);
    }

    /**
     * A null argument leaves its stored value unchanged, so a caller can update one URL by passing
     * null for the others. Nothing here checks the format of a non-null value.
     */
    public static void updateUrls(Context context, String homeUrl, String playlistUrl, String baseUrl) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (homeUrl != null) editor.putString(KEY_HOME_UI_URL, homeUrl);
        if (playlistUrl != null) editor.putString(KEY_PLAYLIST_URL, playlistUrl);
        if (baseUrl != null) editor.putString(KEY_BASE_URL, baseUrl);
        editor.apply();
    }

    public static String getAppVersion(Context context) {
        // Unlike the URL getters there is no default here. Null means no sync has yet stored a
        // version under any of its aliases, and callers must handle that case.
        return getPrefs(context).getString(KEY_APP_VERSION, null);
    }

    public static String getApkUrl(Context context) {
        // Follows the same null rule as getAppVersion: the result stays null until a sync finds
        // one of apk_url, update_url or download_url.
        return getPrefs(context).getString(KEY_APK_URL, null);
    }

    public static String getFacebookUrl(Context context) {
        // The sync applies the same first-alias rule to the social links, so "Facebook" wins over
        // "facebook_url" when both are present.
        return getPrefs(context).getString(KEY_FACEBOOK_URL, DEFAULT_FACEBOOK_URL);
    }

    public static String getTelegramUrl(Context context) {
        return getPrefs(context).getString(KEY_TELEGRAM_URL, DEFAULT_TELEGRAM_URL);
    }

    public static String getWhatsappUrl(Context context) {
        return getPrefs(context).getString(KEY_WHATSAPP_URL, DEFAULT_WHATSAPP_URL);
    }
}
