/*
 * Robolectric tests that go through MainActivity. Tapping a media link in the home WebView opens
 * the in-app PlayerView. The player's buttons are clicked by label, and results are read from the
 * activity's player, fill and brightness fields, window attributes, started intents and posted
 * notifications. The floating test follows one player through the activity, the overlay window and
 * FloatingPlayerService, whose notification actions are replayed as start commands. The float test
 * runs inside a StubServer that the try block closes.
 */
package com.zalvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.zalvovio.stubs.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Launches the activity, takes the root's first child as the home WebView and requires that
     * tapping the URL is reported as handled.
     */
    private static MainActivity openClip(String url) {
        MainActivity activity = TestSupport.launch().get();
        WebView home = (WebView) TestSupport.root(activity).getChildAt(0);
        assertTrue(TestSupport.tapLink(home, url));
        return activity;
    }

    private static PlayerView playerView(MainActivity activity) {
        // The first PlayerView found under the activity root.
        return TestSupport.all(TestSupport.root(activity), PlayerView.class).get(0);
    }

    @Test
    public void videoLinkPlaysWithFillBrightnessFullscreenPipAndClose() {
        // The query string is kept; the media item's URI must match the full link.
        String url = "https://config.example/media/clip-two.mp4?from=home";
        MainActivity activity = openClip(url);
        View screen = TestSupport.root(activity);
        // The playlist page link is reported as not handled, unlike a media link.
        assertFalse(TestSupport.tapLink((WebView) TestSupport.root(activity).getChildAt(0), "https://config.example/pages/playlist.html"));
        PlayerView view = playerView(activity);
        assertTrue(TestSupport.shown(view));
        assertSame(activity.player, view.getPlayer());
        assertEquals(url, activity.player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(activity.player.getPlayWhenReady());
        // Fill is on as soon as a clip opens.
        assertTrue(activity.fill.isActive());

        TestSupport.withText(screen, "Fill").performClick();
        assertFalse(activity.fill.isActive());
        TestSupport.withText(screen, "Fill").performClick();
        assertTrue(activity.fill.isActive());

        TestSupport.withText(screen, "Brightness").performClick();
        // The brightness control is the first SeekBar that is shown.
        SeekBar level = TestSupport.all(screen, SeekBar.class).stream().filter(TestSupport::shown).findFirst().get();
        level.setProgress(150);
        // Progress 150 maps to level 0.5.
        assertEquals(0.5f, activity.brightness.getLevel(), 1e-6);

        TestSupport.withText(screen, "Fullscreen").performClick();
        // Fullscreen locks to sensor landscape and lets the video extend into the short-edge
        // cutouts; a second click releases the orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        TestSupport.withText(screen, "Fullscreen").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        TestSupport.withText(screen, "PiP").performClick();
        assertTrue(activity.isInPictureInPictureMode());
        // Robolectric does not deliver this callback itself, so the test calls it to let the
        // activity hide its controls.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertFalse(TestSupport.shown(TestSupport.withText(screen, "Close")));

        // performClick still works on the hidden button; closing stops the player, clears its
        // items and stops the fill.
        TestSupport.withText(screen, "Close").performClick();
        assertFalse(TestSupport.shown(view));
        assertEquals(Player.STATE_IDLE, activity.player.getPlaybackState());
        assertEquals(0, activity.player.getMediaItemCount());
        assertFalse(activity.fill.isActive());
    }

    @Test
    public void backClosesThePlayerBeforeLeaving() {
        MainActivity activity = openClip("https://config.example/media/clip-one.mp4");
        activity.onBackPressed();
        assertFalse(TestSupport.shown(playerView(activity)));
        // The first back press only closes the player; the activity stays.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void floatingWindowAndItsNotificationControlThePlayer() throws Exception {
        try (StubServer server = StubServer.startDefault()) {
            floatAndControl();
        }
    }

    private void floatAndControl() throws Exception {
        MainActivity activity = openClip("https://config.example/media/clip-one.mp4");
        View screen = TestSupport.root(activity);
        // Without overlay permission, Float opens the system permission screen for this package.
        ShadowSettings.setCanDrawOverlays(false);
        TestSupport.withText(screen, "Float").performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:com.zalvovio", ask.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.withText(screen, "Float").performClick();
        List<View> windows = TestSupport.windows();
        View window = windows.get(windows.size() - 1);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        // With permission the newest window is an application overlay, and the in-app player view
        // is hidden.
        assertFalse(TestSupport.shown(playerView(activity)));

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingPlayerService.class.getName(), start.getComponent().getClassName());
        // The service is built from the intent Float started, so it receives the same arguments.
        FloatingPlayerService service = Robolectric.buildService(FloatingPlayerService.class, start)
                .create().startCommand(0, 1).get();
        // The served bytes are no video, so the player settles idle; from here on the main looper
        // stays still, so each command sees the state the one before it left.
        TestSupport.waitFor(() -> activity.player.getPlaybackState() == Player.STATE_IDLE);
        Notification n = notification(service);
        // The notification title is the last path segment of the clip URL.
        assertEquals("clip-one.mp4", n.extras.getString(Notification.EXTRA_TITLE));
        // Action 0 toggles play/pause and action 1 closes.
        Intent toggle = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        Intent close = shadowOf(n.actions[1].actionIntent).getSavedIntent();

        service.onStartCommand(toggle, 0, 2);
        // From idle, the toggle prepares the player and sets play-when-ready.
        assertEquals(Player.STATE_BUFFERING, activity.player.getPlaybackState());
        assertTrue(activity.player.getPlayWhenReady());
        service.onStartCommand(toggle, 0, 3);
        assertFalse(activity.player.getPlayWhenReady());
        assertEquals("ZalvoVio • Paused", notification(service).extras.getString(Notification.EXTRA_TEXT));
        service.onStartCommand(toggle, 0, 4);
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals("ZalvoVio • Playing", notification(service).extras.getString(Notification.EXTRA_TEXT));

        // Close pauses, removes the overlay window and stops the service.
        service.onStartCommand(close, 0, 5);
        assertFalse(activity.player.getPlayWhenReady());
        assertFalse(TestSupport.windows().contains(window));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void overlayOpenBringsTheSamePlayerBack() {
        MainActivity activity = openClip("https://config.example/media/clip-one.mp4");
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.withText(TestSupport.root(activity), "Float").performClick();
        int windows = TestSupport.windows().size();

        // The overlay's open intent removes the floating window and shows the in-app view again
        // with the same player, still playing the same clip.
        activity.onNewIntent(new Intent(activity, MainActivity.class).setAction(MainActivity.ACTION_OVERLAY_OPEN));
        assertNotEquals(windows, TestSupport.windows().size());
        PlayerView view = playerView(activity);
        assertTrue(TestSupport.shown(view));
        assertSame(activity.player, view.getPlayer());
        assertTrue(activity.player.getPlayWhenReady());
        assertEquals("clip-one.mp4", activity.player.getCurrentMediaItem().localConfiguration.uri.getLastPathSegment());
    }

    private static Notification notification(FloatingPlayerService service) {
        // Copies the posted notifications and returns the latest.
        List<Notification> all = new ArrayList<>(shadowOf(service.getSystemService(NotificationManager.class)).getAllNotifications());
        return all.get(all.size() - 1);
    }
}
