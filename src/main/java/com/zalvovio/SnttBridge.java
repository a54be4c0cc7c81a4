/*
 * Exposes methods that JavaScript in the app's WebViews can call. Navigation, download, toast and
 * image actions are forwarded to a Host. Key–value storage and tag lookups are delegated to
 * SnttHome. The bridge itself keeps only two pieces of state, the last string JavaScript handed
 * over and a modal-open flag, which the page writes and other code can read back.
 */
package com.zalvovio;

import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript bridge exposed to the app's WebViews for popups, navigation and data access.
 */
final class SnttBridge {
    private final Context context;
    private final Host host;
    /**
     * WebView invokes JavascriptInterface methods on a background thread. volatile makes writes
     * from that thread visible to readers on other threads.
     */
    private volatile String lastWebViewString = "";
    private volatile boolean modalOpen = false;

    interface Host {
        void openTool(String id);
        void openShip(String json);
        void startDownload();
        void goHome();
        void showToast(String msg);
        void saveImage(String dataUrl, String fileName);
        void shareImage(String dataUrl, String fileName);
    }

    SnttBridge(Context context, Host host) {
        this.context = context;
        this.host = host;
    }

    @JavascriptInterface
    public void openTool(String toolId) {
        // Null or empty ids are dropped. onShipSelected drops only null, so an empty string still
        // reaches openShip.
        if (toolId != null && !toolId.isEmpty()) host.openTool(toolId);
    }

    @JavascriptInterface
    public void onShipSelected(String shipJson) {
        if (shipJson != null) host.openShip(shipJson);
    }

    @JavascriptInterface
    public void setWebViewString(String value) {
        // The value is always stored, with null saved as "". A string that starts with "{" and
        // contains "Ship Name" is also forwarded to openShip, just as onShipSelected would do.
        lastWebViewString = value != null ? value : "";
        if (value != null && value.startsWith("{") && value.contains("Ship Name")) {
            host.openShip(value);
        }
    }

    @JavascriptInterface
    public String getWebViewString() {
        return lastWebViewString;
    }

    @JavascriptInterface
    public String getValue(String key) {
        return SnttHome.getValue(context, key, "");
    }

    @JavascriptInterface
    public String getValue(String key, String def) {
        return SnttHome.getValue(context, key, def);
    }

    @JavascriptInterface
    public void storeValue(String key, String value) {
        SnttHome.putValue(context, key, value);
    }

    @JavascriptInterface
    public boolean hasTag(String tagName) {
        return SnttHome.hasTag(context, tagName);
    }

    @JavascriptInterface
    public String getAllTags() {
        JSONArray arr = new JSONArray();
        // The tags come back as one JSON array string, such as ["a","b"], because the bridge
        // passes strings rather than Java collections to JavaScript.
        for (String name : SnttHome.allTags(context)) arr.put(name);
        return arr.toString();
    }

    @JavascriptInterface
    public String getStatus() {
        try {
            // JSONObject.put declares a checked JSONException. If building the object fails,
            // callers get "{}" instead of an exception.
            JSONObject o = new JSONObject();
            o.put("tagCount", SnttHome.allTags(context).size());
            o.put("hasHomeUI", SnttHome.hasTag(context, "SNTT HOME UI.html"));
            o.put("hasCalibration", SnttHome.hasTag(context, "Ship Calibration.html"));
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void startDownload() { host.startDownload(); }

    @JavascriptInterface
    public void goHome() { host.goHome(); }

    @JavascriptInterface
    public void showToast(String message) { host.showToast(message); }

    @JavascriptInterface
    public void saveImage(String dataUrl, String fileName) { host.saveImage(dataUrl, fileName); }

    @JavascriptInterface
    public void shareImage(String dataUrl, String fileName) { host.shareImage(dataUrl, fileName); }

    /**
     * setPopupOpen writes the same field, so whichever of the two setters ran last decides what
     * isModalOpen returns.
     */
    @JavascriptInterface
    public void setModalOpen(boolean open) { modalOpen = open; }

    // Alias of setModalOpen()
    @JavascriptInterface
    public void setPopupOpen(boolean open) { modalOpen = open; }

    @JavascriptInterface
    public boolean isModalOpen() { return modalOpen; }
}
