/*
 * Keeps an offline copy of SNTT HTML pages in a private SharedPreferences store and refreshes that
 * copy from a remote JSON list. downloadAll runs on one background thread. It fetches the list
 * from the configured URL, or from the built-in URL if that fails, then fetches each item's link
 * through fetch and stores the body under the item's name. Every step is posted to a Callback on
 * the main thread. The per-item outcomes are saved as JSON in a second store, which
 * getSavedRecords reads back, while loadHome and getValue read pages from the first store.
 */
package com.zalvovio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SNTT-এর offline database।
 *
 * ১) একটা JSON থেকে ডাউনলোড তালিকা আনে
 *    ({"TinyDB Name": "...", "File Link": "..."} ফর্ম্যাটে)
 * ২) প্রতিটা link থেকে ডাউনলোড করে নিজস্ব offline database-এ
 *    (SharedPreferences — "Ship Calibration.html",
 *     "All Tank Calibration.html", "SNTT HOME UI.html" সব এখানে হুবহু
 *     একই নামে সংরক্ষণ হয়)
 * ৩) পুরো প্রক্রিয়ার প্রতিটা ধাপ Callback দিয়ে UI-কে জানানো হয়
 */
final class SnttHome {
    private SnttHome() {}

    // ===== list source =====
    static final String JSON_LIST_URL =
            "https://files.example/zalvovio/SNTT%20JSON%20DOWNLOAD.json";

    // ===== offline database keys =====
    static final String HOME_TAG = "SNTT HOME UI.html";
    static final String CALIBRATION_TAG = "Ship Calibration.html";
    static final String ALL_TANK_TAG = "All Tank Calibration.html";

    /**
     * Store for the downloaded pages, keyed by the names in the list; every getPrefs call opens
     * this one file.
     */
    private static final String PREFS = "SnttStore";
    /**
     * Separate store that holds only the records_json entry with the last run's outcomes, so that
     * entry never shows up in allTags.
     */
    private static final String META_PREFS = "SnttMeta";

    /**
     * One worker thread serves every download, so two downloadAll calls run one after the other
     * instead of writing the store at the same time.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Every Callback method is posted through this handler, so UI code receives the calls on the
     * main thread in the order they were posted.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * These values are stored as ints in records_json, so changing them changes how records saved
     * earlier are read back.
     */
    static final int STATE_OK = 1;
    static final int STATE_FAILED = 2;
    static final int STATE_SKIPPED = 3;

    /**
     * One row of a run's outcome; a null date or note becomes an empty string, so the JSON writer
     * and the UI never see null.
     */
    static class ItemRecord {
        public final String name;
        public final int state;
        public final long bytes;
        public final String formattedDate;
        public final String note;

        public ItemRecord(String n, int s, long b, String d, String no) {
            name = n;
            state = s;
            bytes = b;
            formattedDate = d != null ? d : "";
            note = no != null ? no : "";
        }
    }

    /**
     * A run either calls onFinished alone with an error message when the list fails, or calls
     * onListReady, then onItemStart, any number of onItemProgress and onItemDone for each index
     * from 0 up, and finally onFinished with the counts and a null message.
     */
    interface Callback {
        void onListReady(String[] names);

        void onItemStart(int index, String name);

        void onItemProgress(int index, long bytes, long total);

        void onItemDone(int index, int state, long bytes, String note);

        void onFinished(int okCount, int failedCount, int skippedCount, String errorMessage);
    }

    /**
     * HTML-টা SNTT হোম পেজের মতো কিনা দেখে
     * (ship-card, toolTrack, openTool ... ইত্যাদি চিহ্ন)।
     * Live/playback পেজের markup থাকলে বাদ দেয়।
     */
    static boolean isSnttHomeHtml(String html) {
        // Null or blank HTML is never accepted, so loadHome returns an empty string for it.
        if (html == null || html.trim().isEmpty()) return false;
        // Live-page markers reject the page even when home markers are also present; for example,
        // a page with both ship-card and live-header gives false.
        if (html.contains("live-slider-container") || html.contains("live-header")) return false;
        // Any single marker is enough, so a page that contains only the word SNTT passes.
        return html.contains("Summit") || html.contains("ship-card")
                || html.contains("toolTrack") || html.contains("openTool") || html.contains("SNTT");
    }

    /**
     * offline database থেকে সংরক্ষিত SNTT হোম HTML আনে;
     * বৈধ কিছু না থাকলে খালি স্ট্রিং দেয়।
     */
    static String loadHome(Context context) {
        // Tries the .html key first and falls back to the key without the extension; downloadAll
        // fills both keys when the list names the home page either way.
        String html = getValue(context, HOME_TAG, "");
        if (!isSnttHomeHtml(html)) html = getValue(context, "SNTT HOME UI", "");
        if (isSnttHomeHtml(html)) return html;
        return "";
    }

    /** key-এর সংরক্ষিত মান, না থাকলে defaultValue। */
    static String getValue(Context context, String key, String defaultValue) {
        // Using null as the default separates a missing key from a stored empty string, which is
        // returned unchanged.
        String v = getPrefs(context).getString(key, null);
        return v == null ? defaultValue : v;
    }

    static void putValue(Context context, String key, String value) {
        // Null is stored as an empty string, so hasTag is true afterwards.
        getPrefs(context).edit().putString(key, value == null ? "" : value).apply();
    }

    static boolean hasTag(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    /** এখন পর্যন্ত offline database-এ যা আছে তার নাম। */
    static Set<String> allTags(Context context) {
        // Covers every key in the page store, including both home-page aliases once they have been
        // written.
        return getPrefs(context).getAll().keySet();
    }

    /** শেষবার ডাউনলোড/আপডেট চালালে প্রতিটা আইটেমের কী অবস্থা হয়েছিল তার রেকর্ড। */
    static List<ItemRecord> getSavedRecords(Context context) {
        List<ItemRecord> list = new ArrayList<>();
        SharedPreferences meta = context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE);
        // This entry is written only at the end of downloadAll, so before the first full run it is
        // null and the fallback below is used.
        String json = meta.getString("records_json", null);
        if (json != null && !json.trim().isEmpty()) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // Missing fields take defaults, so a record without a state counts as OK.
                    list.add(new ItemRecord(o.optString("name", ""), o.optInt("state", STATE_OK),
                            o.optLong("bytes", 0), o.optString("formattedDate", ""), o.optString("note", "")));
                }
                return list;
            } catch (Exception ignored) {}
        }
        // fallback: কোনো রেকর্ডই নেই, কেবল যা-যা টাগ database-এ আছে তাই তালিকায় দেখাই
        Map<String, ?> all = getPrefs(context).getAll();
        // Every stored key becomes an OK record with no date; its size is the UTF-8 byte length of
        // the value, and values that are not strings report 0.
        for (String tag : all.keySet()) {
            if (tag == null || tag.isEmpty()) continue;
            Object v = all.get(tag);
            long size = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8).length : 0;
            list.add(new ItemRecord(tag, STATE_OK, size, "", ""));
        }
        return list;
    }

    static void downloadAll(Context context, Callback callback) {
        // The application context is kept because the task outlives the caller, and the prefs
        // handle is captured once for all writes in the run.
        Context app = context.getApplicationContext();
        SharedPreferences prefs = getPrefs(app);
        EXEC.execute(() -> {
            // ---- first: fetch the JSON list itself ----
            List<String[]> entries = new ArrayList<>();
            String listUrl = AppConfig.getSnttJsonUrl(app);
            try {
                String json;
                try {
                    // Any failure of the configured URL, such as an HTTP error or a bad address,
                    // triggers one retry with JSON_LIST_URL; if the retry also throws, the outer
                    // catch reports it.
                    json = fetch(listUrl, 0, null);
                } catch (Exception e) {
                    // primary link failed — fall back to the built-in list URL
                    json = fetch(JSON_LIST_URL, 0, null);
                }
                // An empty body, invalid JSON or a list with no usable names all end the run here
                // through onFinished(0, 0, 0, message), and onListReady is never called.
                if (json == null || json.trim().isEmpty()) throw new Exception("List is empty");
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    String name = o.optString("TinyDB Name", "").trim();
                    String link = o.optString("File Link", "").trim();
                    // Entries without a TinyDB Name are dropped, but an empty File Link is kept so
                    // the item is reported as skipped later.
                    if (!name.isEmpty()) entries.add(new String[]{name, link});
                }
                if (entries.isEmpty()) throw new Exception("No items in the list");
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "Could not fetch the list";
                MAIN.post(() -> callback.onFinished(0, 0, 0, msg));
                return;
            }

            final int total = entries.size();
            final String[] names = new String[total];
            for (int i = 0; i < total; i++) names[i] = entries.get(i)[0];
            MAIN.post(() -> callback.onListReady(names));

            // ---- then: download each item into the offline database ----
            List<ItemRecord> records = new ArrayList<>();
            // One timestamp is taken for the whole run, so every record from this run shows the
            // same date.
            String formattedDate = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(new Date());
            int ok = 0, failed = 0, skipped = 0;
            for (int i = 0; i < total; i++) {
                final int index = i;
                final String name = entries.get(i)[0];
                String link = entries.get(i)[1];
                MAIN.post(() -> callback.onItemStart(index, name));

                // Single-element arrays let the progress lambda update values that the loop reads
                // after fetch returns; lastBytes stays 0 when nothing was read.
                final long[] lastBytes = {0};
                final long[] lastNotify = {0};
                ByteProgress byteProgress = (progressBytes, expectedTotal) -> {
                    lastBytes[0] = progressBytes;
                    long now = System.currentTimeMillis();
                    // UI flood-এ না তুলে ~120ms অন্তর-অন্তর live নম্বর দেখাই
                    if (progressBytes >= expectedTotal || now - lastNotify[0] >= 120) {
                        lastNotify[0] = now;
                        MAIN.post(() -> callback.onItemProgress(index, progressBytes, expectedTotal));
                    }
                };

                int state;
                String note = "";
                // A blank link, or the word none in any letter case, counts as skipped and sends
                // no request.
                if (link.isEmpty() || link.equalsIgnoreCase("none")) {
                    state = STATE_SKIPPED;
                    skipped++;
                    note = "No download link";
                } else {
                    // The state starts as failed, so an exception or an empty body leaves it that
                    // way.
                    state = STATE_FAILED;
                    try {
                        String url = link.replaceAll("\\s+", "");
                        if (url.startsWith("Https://")) url = "https://" + url.substring("Https://".length());
                        String html = fetch(url, 0, byteProgress);
                        if (html != null && !html.isEmpty()) {
                            // commit writes synchronously, so the page is stored before onItemDone
                            // is posted; a value already stored under the same name is
                            // overwritten.
                            prefs.edit().putString(name, html).commit();
                            // The home page is stored under both key spellings, so loadHome finds
                            // it whichever name the list used.
                            if ("SNTT HOME UI".equalsIgnoreCase(name) || "SNTT HOME UI.html".equalsIgnoreCase(name)) {
                                prefs.edit().putString("SNTT HOME UI.html", html)
                                        .putString("SNTT HOME UI", html).commit();
                            }
                            state = STATE_OK;
                            ok++;
                        } else {
                            failed++;
                            note = "File is empty";
                        }
                    } catch (Exception e) {
                        failed++;
                        note = e.getMessage() != null ? e.getMessage() : "Unknown error";
                    }
                }
                // For a failed item this is however many bytes arrived before the error.
                long bytes = lastBytes[0];
                records.add(new ItemRecord(name, state, bytes, formattedDate, note));
                final int finalState = state;
                final String finalNote = note;
                MAIN.post(() -> callback.onItemDone(index, finalState, bytes, finalNote));
                // Pauses after every item, including the last, which also delays onFinished.
                try { Thread.sleep(150); } catch (InterruptedException ignored) {}
            }

            // শেষবারের ফলাফল রেকর্ড করে রাখি, getSavedRecords() এখান থেকে পড়ে
            try {
                // This fully replaces the previous run's records, so items missing from the new
                // list drop out of getSavedRecords even though their pages stay stored.
                JSONArray arr = new JSONArray();
                for (ItemRecord r : records) {
                    JSONObject o = new JSONObject();
                    o.put("name", r.name);
                    o.put("state", r.state);
                    o.put("bytes", r.bytes);
                    o.put("formattedDate", r.formattedDate);
                    o.put("note", r.note);
                    arr.put(o);
                }
                app.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)
                        .edit().putString("records_json", arr.toString()).apply();
            } catch (Exception ignored) {}

            final int finalOk = ok, finalFailed = failed, finalSkipped = skipped;
            // A null error message marks a run whose list loaded, even if every item failed.
            MAIN.post(() -> callback.onFinished(finalOk, finalFailed, finalSkipped, null));
        });
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * bytes is the running total read so far, and total is the Content-Length or -1 when it is
     * unknown.
     */
    interface ByteProgress {
        void onBytes(long bytes, long total);
    }

    private static String fetch(String urlString, int hop, ByteProgress progress) throws Exception {
        // hop counts the redirects this method has followed: hops 1 through 5 are allowed, and a
        // sixth redirect throws.
        if (hop > 5) throw new Exception("Too many redirects");
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            // HttpURLConnection follows only same-protocol redirects on its own, so the manual
            // handling below covers the 301, 302 and 303 responses it still returns.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile; rv:120.0)");
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_SEE_OTHER) {
                String next = conn.getHeaderField("Location");
                // A redirect without a Location header falls through to the status check and
                // throws, for example "HTTP 302".
                if (next != null) return fetch(next, hop + 1, progress);
            }
            // Any other status, including 2xx codes other than 200, throws with the code in the
            // message.
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + code);
            long expected = conn.getContentLength(); // -1 হলে total অজানা
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] chunk = new byte[16384];
                long downloaded = 0;
                int read;
                // The whole body is held in memory before it is decoded.
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    downloaded += read;
                    if (progress != null) progress.onBytes(downloaded, expected);
                }
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs even after a redirect return or an exception; each hop closes its own
            // connection.
            conn.disconnect();
        }
    }
}
