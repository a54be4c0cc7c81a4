/*
 * Robolectric unit tests for rules that read a Player: how VideoFillHelper votes on crops,
 * VideoBrightnessEffect's colour matrix, FloatingPlayerOverlay's size, placement and seek buttons,
 * and FloatingPlayerService's play/pause toggle and notification text. Frames and time are fed by
 * hand. A TextureView subclass hands out bitmaps queued in a deque, and advance idles the main
 * looper so that each scheduled sample runs. Floating sizes are checked against Robolectric's
 * default 320x470 px screen at density 1, with settings written into the shared preferences before
 * each show.
 */
package com.zalvovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.common.Player;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 64x64 frame: white picture with black bars of the given rows and columns. */
    private static Bitmap frame(int top, int bottom, int left, int right) {
        // The tests below count rows of this 64-pixel side; frame(8, 8, 0, 0) blacks rows 0–7 and
        // 56–63 and leaves 48 white rows.
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                boolean bar = y < top || y >= 64 - bottom || x < left || x >= 64 - right;
                b.setPixel(x, y, bar ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }

    private static void advance(long ms) {
        // idleFor runs every main-looper task that falls due within the window, including delayed
        // sampler tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void fillHelperCropsOnlyBarsThatEveryRecentSampleShows() {
        FakePlayer player = new FakePlayer();
        Deque<Bitmap> frames = new ArrayDeque<>();
        // isAvailable is forced true so the helper samples. getBitmap takes the next queued frame,
        // and poll returns null once the deque is empty.
        TextureView surface = new TextureView(context) {
            @Override public boolean isAvailable() { return true; }
            @Override public Bitmap getBitmap(int width, int height) { return frames.poll(); }
        };
        List<Float> aspects = new ArrayList<>();
        // aspects::add records each aspect ratio the helper reports, in order.
        VideoFillHelper fill = new VideoFillHelper(surface, new VideoFillHelper.Source() {
            @Override public Player player() { return player; }
            @Override public View surface() { return surface; }
        }, aspects::add, true);

        frames.add(frame(8, 8, 0, 0));
        frames.add(frame(8, 8, 0, 0));
        // The first aspect is reported on start from the fake's 1920x1080 size, before any frame
        // is read.
        fill.start();
        assertEquals(16f / 9f, aspects.get(0), 1e-4);
        advance(300);
        advance(500);
        assertEquals(1f, fill.cropY(), 0f); // two samples are not yet a vote
        // A third matching sample completes the vote the next advance acts on.
        frames.add(frame(8, 8, 0, 0));
        advance(500);
        // The expected value matches 64 − 2 × (8 + 1) = 46 rows kept.
        assertEquals(46f / 64f, fill.cropY(), 1e-6); // 8 dark rows each side, plus one cell
        assertEquals(1f, fill.cropX(), 0f);
        // The reported aspect widens by the inverse of the vertical crop: 16/9 × 64/46 ≈ 2.473.
        assertEquals(16f / 9f * 64f / 46f, aspects.get(aspects.size() - 1), 1e-3);

        frames.add(frame(4, 6, 0, 0)); // one thinner sample lowers the vote; the smaller edge rules
        advance(500);
        // The smaller edge, 4, is applied to both sides: 64 − 2 × (4 + 1) = 54.
        assertEquals(54f / 64f, fill.cropY(), 1e-6);
        Bitmap dark = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.BLACK);
        frames.add(dark); // a black frame is no evidence
        // These bars cover 48 of 64 rows, 75%.
        frames.add(frame(24, 24, 0, 0)); // bars over 60% of the height are not trusted
        // Each advance takes one of the two queued frames; neither changes the crop.
        advance(500);
        advance(500);
        assertEquals(54f / 64f, fill.cropY(), 1e-6);

        // Side bars of 10 columns, then a 1-column sample; the vote follows the thinnest recent
        // sample, and the newest ones have no rows to crop.
        frames.add(frame(0, 0, 10, 10));
        frames.add(frame(0, 0, 10, 10));
        frames.add(frame(0, 0, 1, 1));
        advance(2000); // after six samples the sampler slows down
        advance(2000);
        advance(2000);
        // Both axes are back to uncropped.
        assertEquals(1f, fill.cropY(), 0f);
        assertEquals(1f, fill.cropX(), 0f); // a one-cell edge is noise
        fill.stop();
        // After stop the helper reports itself inactive.
        assertFalse(fill.isActive());
    }

    @Test
    public void brightnessScalesChannelsAndClampsItsLevel() {
        VideoBrightnessEffect effect = new VideoBrightnessEffect();
        // At the default level of 0 the matrix is the 4x4 identity.
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, effect.getMatrix(0, false), 0f);
        effect.setLevel(0.5f);
        float[] bright = effect.getMatrix(0, false);
        // At level 0.5 the red and blue scales are 1.8, and index 12, in the last column of the
        // column-major matrix, adds 0.05 to red; index 15 stays 1.
        assertEquals(1.8f, bright[0], 1e-6);
        assertEquals(1.8f, bright[10], 1e-6);
        assertEquals(0.05f, bright[12], 1e-6);
        assertEquals(1f, bright[15], 0f);
        effect.setLevel(-3f);
        // Levels below -1 are clamped to -1.
        assertEquals(-1f, effect.getLevel(), 0f);
        float[] dark = effect.getMatrix(0, false);
        // At -1 green scales to 0.15 and index 13 adds no offset.
        assertEquals(0.15f, dark[5], 1e-6);
        assertEquals(0f, dark[13], 0f);
    }

    /**
     * Shows the overlay with a fresh FakePlayer and returns the layout params of the newest
     * window, the one the overlay just added.
     */
    private WindowManager.LayoutParams showOverlay(FloatingPlayerOverlay overlay) {
        overlay.show(new FakePlayer(), "Clip");
        List<View> views = TestSupport.windows();
        return (WindowManager.LayoutParams) views.get(views.size() - 1).getLayoutParams();
    }

    @Test
    public void overlaySizeAndPlacementFollowTheFloatSettings() {
        FloatingPlayerOverlay.Callback callback = new FloatingPlayerOverlay.Callback() {
            @Override public long seekStepMs() { return 10_000; }
            @Override public void onOverlayClose() {}
            @Override public void onOverlayFullscreen() {}
        };
        // The settings and saved placement are read from this preferences file.
        SharedPreferences prefs = context.getSharedPreferences("ZalvoVioPrefs", Context.MODE_PRIVATE);
        // The default screen is 320x470 px at density 1: small is 55% of the short side.
        prefs.edit().putInt("setting_float_size", 0).putInt("setting_float_position", 2).commit();
        FloatingPlayerOverlay overlay = new FloatingPlayerOverlay(context, callback);
        WindowManager.LayoutParams lp = showOverlay(overlay);
        // 55% of the 320 px short side is 176; the height 99 is 176 × 9 / 16 rounded down.
        assertEquals(176, lp.width);
        assertEquals(99, lp.height);
        // Position 2 puts the window at the right edge with a 12 px margin and 48 px from the top.
        assertEquals(320 - 176 - 12, lp.x);
        assertEquals(48, lp.y);
        overlay.hide();
        // With remember off, hide stores no placement.
        assertFalse(prefs.contains("float_saved"));

        prefs.edit().putInt("setting_float_size", 2).putInt("setting_float_position", 3)
                .putBoolean("setting_float_remember", true).commit();
        lp = showOverlay(overlay);
        // Size 2 gives a 262 px width; the y assertion implies a height of 147, 262 × 9 / 16
        // rounded down.
        assertEquals(262, lp.width);
        assertEquals(12, lp.x);
        // Position 3 is bottom left: 12 px from the left and 72 px above the bottom.
        assertEquals(470 - 147 - 72, lp.y);
        overlay.hide();
        // With remember on, hide stores the window's x.
        assertEquals(12, prefs.getInt("float_saved_x", -1));

        // A saved, user-sized placement overrides both the position setting and the size setting.
        prefs.edit().putInt("setting_float_position", 0).putInt("float_saved_x", 30).putInt("float_saved_y", 40)
                .putBoolean("float_saved_user_sized", true).putInt("float_saved_w", 200).putInt("float_saved_h", 150).commit();
        lp = showOverlay(overlay);
        assertEquals(200, lp.width);
        assertEquals(150, lp.height);
        assertEquals(30, lp.x);
        assertEquals(40, lp.y);
        overlay.hide();
    }

    @Test
    public void overlaySeekButtonsStepByTheOwnersStepWithinTheClip() {
        FloatingPlayerOverlay overlay = new FloatingPlayerOverlay(context, new FloatingPlayerOverlay.Callback() {
            @Override public long seekStepMs() { return 10_000; }
            @Override public void onOverlayClose() {}
            @Override public void onOverlayFullscreen() {}
        });
        FakePlayer player = new FakePlayer();
        // Starts 5 s in, so a 10 s rewind would go below zero.
        player.positionMs = 5_000;
        overlay.show(player, "Clip");
        List<View> views = TestSupport.windows();
        // The newest window's first child is the overlay root; its fourth child's second child
        // holds the controls, with rewind at index 0 and forward at index 2.
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) views.get(views.size() - 1)).getChildAt(0);
        android.view.ViewGroup centre = (android.view.ViewGroup) ((android.view.ViewGroup) root.getChildAt(3)).getChildAt(1);
        centre.getChildAt(0).performClick();
        // The rewind is clamped at 0 rather than going to −5000.
        assertEquals(0, player.getCurrentPosition());
        player.seekTo(58_000);
        centre.getChildAt(2).performClick();
        // 58 000 + 10 000 is clamped to the 60 s clip end.
        assertEquals(60_000, player.getCurrentPosition());
        centre.getChildAt(0).performClick();
        // Rewinding from the end gives 60 000 − 10 000.
        assertEquals(50_000, player.getCurrentPosition());
        overlay.hide();
    }

    private static String text(FloatingPlayerService service) {
        // Returns the text of the last posted notification.
        List<Notification> all = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
        return all.get(all.size() - 1).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void serviceTogglesByPlayWhenReadyAndNamesTheState() {
        // start only records a service intent; the test then builds the service from it by hand.
        FloatingPlayerService.start(context, "Clip");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FloatingPlayerService service = Robolectric.buildService(FloatingPlayerService.class, start)
                .create().startCommand(0, 1).get();
        assertEquals("ZalvoVio • Playing", text(service)); // no player counts as playing

        FakePlayer player = new FakePlayer();
        player.playbackState = Player.STATE_BUFFERING;
        // A blank title with a player attached; the fourth argument is passed as null.
        FloatingPlayerService.start(context, " ", player, null);
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        List<Notification> all = shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("Clip", all.get(0).extras.getString(Notification.EXTRA_TITLE)); // a blank title keeps the last
        // The notification's first action carries the toggle intent, replayed here as a start
        // command.
        Intent toggle = shadowOf(all.get(0).actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(toggle, 0, 3); // buffering with play-when-ready counts as playing
        assertFalse(player.getPlayWhenReady());
        assertEquals("ZalvoVio • Paused", text(service));

        // Puts the fake player at the end with play-when-ready on.
        player.set(Player.STATE_ENDED, true);
        assertEquals("ZalvoVio • Paused", text(service)); // ended counts as paused
        // Toggling from ended sets play-when-ready and, through FakePlayer's seek, returns to
        // buffering.
        service.onStartCommand(toggle, 0, 4);
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState()); // restarted from the start
    }
}
