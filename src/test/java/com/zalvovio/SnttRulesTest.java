/*
 * Checks the rules of SnttHome's download-all run, its stored pages and records, and SnttBridge's
 * forwarding and storage, under Robolectric against a local StubServer. The download helper hands
 * SnttHome.downloadAll a Callback that writes each report into a map, then blocks in
 * TestSupport.waitFor until onFinished marks the run done. Within a test, every call goes through
 * the same application context, so pages and tags stored by one step are read back by later steps,
 * including a second run made after the server has closed.
 */
package com.zalvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvovio.stubs.StubServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnttRulesTest {
    /**
     * The Robolectric application, through which SnttHome and SnttBridge store and read pages,
     * tags and records.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what the bridge hands its host. */
    private static final class Calls implements SnttBridge.Host {
        /**
         * Each host call appends one string, in call order, so one list comparison shows both what
         * was forwarded and that rejected calls added nothing.
         */
        final List<String> log = new ArrayList<>();
        @Override public void openTool(String id) { log.add("tool " + id); }
        @Override public void openShip(String json) { log.add("ship " + json); }
        @Override public void startDownload() { log.add("download"); }
        @Override public void goHome() { log.add("home"); }
        @Override public void showToast(String msg) { log.add("toast " + msg); }
        @Override public void saveImage(String dataUrl, String fileName) { log.add("save " + fileName); }
        @Override public void shareImage(String dataUrl, String fileName) { log.add("share " + fileName); }
    }

    /** Runs downloadAll and returns its onFinished arguments and the outcome of each item. */
    private static Map<String, Object> download(Context context) throws Exception {
        Map<String, Object> out = new HashMap<>();
        SnttHome.downloadAll(context, new SnttHome.Callback() {
            // The names are joined with "|" so that the whole list, in its order, can be checked
            // with one string comparison.
            @Override public void onListReady(String[] names) { out.put("names", String.join("|", names)); }
            @Override public void onItemStart(int index, String name) {}
            @Override public void onItemProgress(int index, long bytes, long total) {}
            // Keyed by position, with the state and note joined by a space, for example "item3"
            // maps to STATE_SKIPPED followed by " No download link".
            @Override public void onItemDone(int index, int state, long bytes, String note) { out.put("item" + index, state + " " + note); }
            @Override public void onFinished(int ok, int failed, int skipped, String error) {
                out.put("counts", ok + "/" + failed + "/" + skipped);
                out.put("error", error);
                // Set after the counts and the error, so once waitFor sees "done", every entry
                // that onFinished writes is already present.
                out.put("done", true);
            }
        });
        // Runs the main looper in 20 ms passes and fails the test if onFinished has not arrived
        // within 20 seconds.
        TestSupport.waitFor(() -> out.containsKey("done"));
        return out;
    }

    @Test
    public void listFallsBackToTheBuiltInUrlAndSkipsItemsWithoutLink() throws Exception {
        // Unsynced, the configured list address is a default that the server does not have.
        try (StubServer server = StubServer.startDefault()) {
            Map<String, Object> run = download(context);
            assertEquals("SNTT HOME UI|Ship Calibration.html|All Tank Calibration.html|Draft Survey|Cargo Plan.html",
                    run.get("names"));
            // Read as ok/failed/skipped: of the five listed names, three were stored, item4 failed
            // with HTTP 404 and item3 was skipped for having no link.
            assertEquals("3/1/1", run.get("counts"));
            assertNull(run.get("error"));
            assertEquals(SnttHome.STATE_SKIPPED + " No download link", run.get("item3"));
            assertEquals(SnttHome.STATE_FAILED + " HTTP 404", run.get("item4"));
            // The redirect is followed to the page it names.
            assertTrue(SnttHome.getValue(context, "All Tank Calibration.html", "").contains("<h1>All Tank Calibration</h1>"));
        }
        // Both names of the home page are stored; the one with .html is read first.
        assertEquals(SnttHome.getValue(context, "SNTT HOME UI", ""), SnttHome.loadHome(context));
        assertTrue(SnttHome.hasTag(context, SnttHome.HOME_TAG));
        List<SnttHome.ItemRecord> records = SnttHome.getSavedRecords(context);
        // One record for each listed name, the skipped item included.
        assertEquals(5, records.size());
        assertEquals(SnttHome.STATE_SKIPPED, records.get(3).state);
        // Records written by a run carry a formatted date, unlike the records reported when no run
        // has saved any.
        assertFalse(records.get(0).formattedDate.isEmpty());

        // The try block has closed the server, so this run cannot fetch the list: it reports no
        // items at all and returns an error instead.
        Map<String, Object> offline = download(context);
        assertEquals("0/0/0", offline.get("counts"));
        assertNotNull(offline.get("error"));
    }

    @Test
    public void homeDetectionAndRecordsWithoutARun() {
        // Blank text, or ship-card and live-header markup on its own, does not count as the home
        // page; text containing SNTT does, and other text does not.
        assertFalse(SnttHome.isSnttHomeHtml("  "));
        assertFalse(SnttHome.isSnttHomeHtml("<div class=ship-card></div><div class=live-header></div>"));
        assertTrue(SnttHome.isSnttHomeHtml("<p>SNTT</p>"));
        assertFalse(SnttHome.isSnttHomeHtml("<p>Playlist</p>"));

        SnttHome.putValue(context, "SNTT HOME UI.html", "<p>live-slider-container SNTT</p>");
        SnttHome.putValue(context, "SNTT HOME UI", "<p>toolTrack</p>");
        // With both names stored and holding different pages, loadHome returns the one stored
        // under the plain name here.
        assertEquals("<p>toolTrack</p>", SnttHome.loadHome(context));
        // One Bengali letter, which is three bytes in UTF-8, so the expected size of 3 rather than
        // 1 shows that bytes are counted, not characters.
        SnttHome.putValue(context, "Notes", "ক");
        // No run has saved records: every stored page counts as OK with its UTF-8 size.
        SnttHome.ItemRecord notes = SnttHome.getSavedRecords(context).stream()
                .filter(r -> r.name.equals("Notes")).findFirst().get();
        assertEquals(SnttHome.STATE_OK, notes.state);
        assertEquals(3, notes.bytes);
        // No run date exists for a record derived from a stored page, so its formatted date is the
        // empty string.
        assertEquals("", notes.formattedDate);
    }

    @Test
    public void bridgeForwardsShipsKeepsStringsAndReportsTags() throws Exception {
        Calls calls = new Calls();
        SnttBridge bridge = new SnttBridge(context, calls);
        // An empty or null tool id leaves no entry in the log, while an empty ship selection is
        // still forwarded as "ship " with empty JSON.
        bridge.openTool("");
        bridge.openTool(null);
        bridge.onShipSelected("");
        // Only the JSON that has a "Ship Name" key is forwarded as a ship; plain text and other
        // JSON are only kept.
        bridge.setWebViewString("plain text");
        bridge.setWebViewString("{\"Ship Name\": \"A\"}");
        bridge.setWebViewString("{\"Tank\": 1}");
        assertEquals(List.of("ship ", "ship {\"Ship Name\": \"A\"}"), calls.log);
        // The last string set is kept whether or not it was forwarded.
        assertEquals("{\"Tank\": 1}", bridge.getWebViewString());
        bridge.setWebViewString(null);
        // A null string is stored and read back as "".
        assertEquals("", bridge.getWebViewString());

        // Storing a null value still creates the tag, and reading it returns "" rather than the
        // default, which is returned only when the tag is missing.
        bridge.storeValue("Ship Calibration.html", null);
        assertTrue(bridge.hasTag("Ship Calibration.html"));
        assertEquals("", bridge.getValue("Ship Calibration.html", "x"));
        assertEquals("x", bridge.getValue("Missing", "x"));
        assertEquals("[\"Ship Calibration.html\"]", bridge.getAllTags());
        // With only Ship Calibration.html stored, the status JSON counts one tag, reports no home
        // page and reports calibration present.
        org.json.JSONObject status = new org.json.JSONObject(bridge.getStatus());
        assertEquals(1, status.getInt("tagCount"));
        assertFalse(status.getBoolean("hasHomeUI"));
        assertTrue(status.getBoolean("hasCalibration"));

        bridge.setModalOpen(true);
        bridge.setPopupOpen(false);
        // setPopupOpen(false) clears what setModalOpen(true) set: isModalOpen reads false
        // afterwards.
        assertFalse(bridge.isModalOpen());
    }
}
