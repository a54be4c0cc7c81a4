/*
 * Shows a Media3 player in a rounded, borderless window added directly to the WindowManager, with
 * a translucent control layer that hides itself, drag-to-move, a resize handle and a lock mode.
 * show() builds the view tree, creates the window params, places the window from prefs, attaches
 * the player's TextureView and listener, and starts a 500 ms ticker on a main-looper handler.
 * hide() undoes all of that and saves the placement. The rectangle in lp is the one source of
 * size: applySize (aspect-locked) and applyFreeSize (user-dragged) write it, syncContentSize
 * copies it onto root, and applyVideoTransform scales the fixed-size TextureView to cover it. show
 * must run before any other call, because that is where the views and lp are created.
 */
package com.zalvovio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;

import java.util.Locale;

/**
 * Self-contained borderless floating player window. Renders the Media3 Player
 * into its own TextureView (via setVideoTextureView), follows the video aspect,
 * and offers auto-hiding touch controls (including mute) and a bottom-right
 * resize handle.
 */
public final class FloatingPlayerOverlay {

    /**
     * Implemented by the owner. The close and fullscreen buttons only call into it; the overlay
     * never calls hide() itself, so the owner decides when the window goes away.
     */
    public interface Callback {
        /** Seek step in ms. */
        long seekStepMs();
        /** User tapped the close button. */
        void onOverlayClose();
        /** User tapped the fullscreen button. */
        void onOverlayFullscreen();
    }

    /**
     * Always the application context, so the overlay can outlive whatever context was passed to
     * the constructor.
     */
    private final Context ctx;
    private final WindowManager wm;
    /**
     * Every posted task runs on the main looper: the ticker, auto-hide, the delayed fill start and
     * the deferred transforms. hide() clears them all in one removeCallbacksAndMessages(null)
     * call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;

    /**
     * root is the rounded, clipping content view; syncContentSize gives it an explicit size equal
     * to lp. windowRoot is the transparent wrapper that is actually added to and removed from the
     * WindowManager.
     */
    private FrameLayout root;
    private FrameLayout windowRoot;
    private TextureView videoView;
    private FrameLayout controls;
    private LinearLayout topRow, centerRow, bottomRow;
    private TextView titleView, positionView, durationView;
    private SeekBar seekBar;
    private IconView volumeBtn, playBtn, lockBtn;
    /**
     * Created in buildViews, started 150 ms after show, and stopped and nulled in hide. Its crop
     * values feed cropCx/cropCy in applyVideoTransform.
     */
    private VideoFillHelper fill;
    /**
     * Null until the first show(). hide() does not clear it, so a later show() replaces it with
     * fresh params.
     */
    private WindowManager.LayoutParams lp;
    private Player player;
    private boolean showing = false;
    private boolean locked = false;
    private boolean controlsVisible = true;
    private boolean userSeeking = false;
    /**
     * Width/height ratio that applySize uses to derive the window height. It is only ever assigned
     * values in the range 0.4 to 2.6; out-of-range sources keep the previous value.
     */
    private float aspect = 16f / 9f;
    /** Remembers last non-zero volume so the mute button can restore it. */
    private float volumeBeforeMute = 1f;
    /**
     * Compared by the ticker with the current screen width to detect rotation or display changes.
     * show() seeds it so the first tick does not resize.
     */
    private int lastScreenW = 0;
    /** True once the user manually resized the overlay, or restored a
     *  previously saved manual size from prefs. While true, source-aspect
     *  changes do NOT overwrite window bounds. */
    private boolean userSized = false;
    /** Crop factors taken from VideoFillHelper. */
    private float cropCx = 1f, cropCy = 1f;

    /**
     * Registered in show() after the window is added, and removed in hide(). Every callback relies
     * on the null checks in the update methods once the views are cleared.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override public void onIsPlayingChanged(boolean isPlaying) {
            updatePlayIcon();
            // The flag sits on root, so the screen stays on only while this window is attached and
            // the player is actually playing.
            if (root != null) root.setKeepScreenOn(isPlaying);
        }
        @Override public void onPlaybackStateChanged(int state) { updatePlayIcon(); updateProgress(); }
        @Override
        public void onVideoSizeChanged(VideoSize vs) {
            // A new video size starts uncropped; applyVideoTransform below then pulls the helper's
            // current crop back in, and that crop can only lower these values.
            cropCx = 1f; cropCy = 1f;
            if (vs.width > 0 && vs.height > 0) {
                // The display aspect includes the pixel aspect ratio. For example, 1920x1080 with
                // ratio 1.0 gives 1.778; a 720x576 frame with ratio 1.0 gives 1.25.
                float sourceAspect = vs.width * vs.pixelWidthHeightRatio / vs.height;
                // Sizes outside this range leave aspect and the window untouched, but the
                // transform below still runs so the picture is re-fitted.
                if (sourceAspect >= 0.4f && sourceAspect <= 2.6f) {
                    aspect = sourceAspect;
                    if (!userSized) {
                        // Keep the current window width.
                        applySize(lp != null ? lp.width : defaultWidth());
                    }
                }
            }
            applyVideoTransform();
        }
        @Override public void onTracksChanged(Tracks tracks) {
            // Deferred to the next main-loop pass instead of running inline.
            handler.post(() -> applyVideoTransform());
        }
        @Override public void onRenderedFirstFrame() {
            applyVideoTransform();
        }
        @Override public void onCues(CueGroup cueGroup) {
            if (subtitleView != null) subtitleView.setCues(cueGroup.cues);
        }
        @Override public void onVolumeChanged(float volume) { updateVolumeIcon(); }
    };

    /**
     * Runs every 500 ms while showing. It refreshes the time labels and seek bar and reacts to a
     * changed screen width. User-sized windows are re-clamped at their current size through
     * applyFreeSize. Aspect-locked windows are shrunk to the new default width when needed, but
     * never grown past their current width.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override public void run() {
            updateProgress();
            DisplayMetrics dm = screen();
            if (dm.widthPixels != lastScreenW) {
                lastScreenW = dm.widthPixels;
                if (lp != null) {
                    if (userSized) {
                        applyFreeSize(lp.width, lp.height);
                    } else {
                        // Taking the minimum means rotating to a wider screen keeps the current
                        // width, while a narrower screen caps it at the new default. For example,
                        // going from 1080 to 2400 wide keeps 886 px.
                        applySize(Math.min(lp.width, defaultWidth()));
                    }
                }
            }
            // Rescheduling stops as soon as showing is false, and hide() also removes any pending
            // tick.
            if (showing) handler.postDelayed(this, 500);
        }
    };

    /**
     * When locked, only the lock button is hidden; the controls container stays visible so a tap
     * can bring the lock back. When unlocked, controls hide only while the player is playing, so a
     * paused video keeps its controls up until the user taps.
     */
    private final Runnable autoHide = () -> {
        if (locked) {
            if (lockBtn != null) lockBtn.setVisibility(View.GONE);
            return;
        }
        if (player != null && player.isPlaying()) setControlsVisible(false);
    };

    /**
     * Only stores references; no views exist until show() is called.
     */
    public FloatingPlayerOverlay(Context context, Callback callback) {
        this.ctx = context.getApplicationContext();
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        this.callback = callback;
    }

    public boolean isShowing() { return showing; }

    /**
     * Detaches the TextureView from the player if both still exist. Any exception thrown by the
     * player is ignored.
     */
    public void releaseVideo() {
        if (player != null && videoView != null) {
            try { player.clearVideoTextureView(videoView); } catch (Exception ignored) {}
        }
    }

    /**
     * Does nothing if already showing. Order matters: build views, size and place lp, add the
     * window, mark showing, then attach the listener and surface, so that every callback finds
     * views and a live window.
     */
    public void show(Player p, String title) {
        if (showing) return;
        player = p;
        locked = false;
        // Each show starts aspect-locked and uncropped; restorePlacement below may turn userSized
        // back on from saved prefs.
        userSized = false;
        cropCy = 1f; cropCx = 1f;
        // Seeds aspect from whatever size the player already knows, using the same accepted range
        // as the listener, so the first window height already matches the video.
        if (p.getVideoSize().width > 0 && p.getVideoSize().height > 0) {
            float sourceAspect = p.getVideoSize().width * p.getVideoSize().pixelWidthHeightRatio
                    / p.getVideoSize().height;
            if (sourceAspect >= 0.4f && sourceAspect <= 2.6f) aspect = sourceAspect;
        }

        buildViews();
        titleView.setText(title);

        // Uses TYPE_APPLICATION_OVERLAY on Android O and later and TYPE_PHONE before that. Both
        // window types need the draw-over-other-apps permission to be granted before addView
        // succeeds.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE lets keys and the IME keep going to the app underneath.
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges, which
        // clampPosition's half-off-screen range depends on.
        lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, lp.x and lp.y are plain offsets from the screen's top-left,
        // which is what the drag, clamp and default-position math assume.
        lp.gravity = Gravity.TOP | Gravity.START;
        int initW = defaultWidth();
        lp.width = initW;
        // Example: an 886 px default width at 16:9 gives round(886 / 1.778) = 498 px.
        lp.height = Math.round(initW / aspect);

        DisplayMetrics dm = screen();
        // The default position needs lp's size; restorePlacement may then replace both size and
        // position; clamping comes last so it uses the final size.
        applyDefaultPosition(dm);
        restorePlacement();
        clampPosition();
        // Seeding the width here keeps the first ticker run from treating the current screen as a
        // change.
        lastScreenW = dm.widthPixels;
        wm.addView(windowRoot, lp);

        // showing must be true before syncContentSize, because applySize and applyFreeSize, which
        // the transform can reach, return early while it is false.
        showing = true;
        syncContentSize();
        player.addListener(playerListener);
        root.setKeepScreenOn(player.isPlaying());
        updatePlayIcon();
        updateVolumeIcon();
        setControlsVisible(true);
        handler.post(progressTicker);
        // The surface is attached only after the TextureView is in an added window.
        player.setVideoTextureView(videoView);
        // Shows the cues that are already active so subtitles appear at once instead of at the
        // next cue change; failures are ignored.
        try { subtitleView.setCues(player.getCurrentCues().cues); } catch (Exception ignored) {}

        // The helper starts 150 ms later. The lambda re-checks showing and fill because hide() may
        // have run in between and nulled fill.
        if (fill != null) {
            handler.postDelayed(() -> {
                if (!showing || fill == null) return;
                fill.start();
                syncContentSize();
            }, 150);
        }
    }

    /**
     * Only forwards to the owner's close callback; the owner is the one that calls hide().
     */
    public void requestClose() { if (callback != null) callback.onOverlayClose(); }

    /**
     * Can also be called when not showing: it then skips saving and window removal and just clears
     * handler work, listeners and view references.
     */
    public void hide() {
        if (showing) savePlacement();
        handler.removeCallbacksAndMessages(null);
        if (fill != null) { fill.stop(); fill = null; }
        if (player != null) player.removeListener(playerListener);
        releaseVideo();
        if (showing && root != null) {
            // Removes windowRoot at once rather than later; failures such as a window already gone
            // are ignored.
            try { wm.removeViewImmediate(windowRoot); } catch (Exception ignored) {}
        }
        showing = false;
        // The view references are nulled so that late listener or handler callbacks hit their null
        // checks and return. lp is kept.
        root = null;
        windowRoot = null;
        videoView = null;
        player = null;
        subtitleView = null;
    }

    // ---- views ----
    private SubtitleView subtitleView;

    /**
     * Children are stacked bottom to top: video, subtitles, touch catcher, controls. Later
     * children draw on top and get touches first.
     */
    private void buildViews() {
        root = new FrameLayout(ctx);
        // Rounded corners come from outline clipping on root, so the video and controls are cut to
        // the same 16 dp radius as the black background.
        float corner = dp(16);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.BLACK);
        bg.setCornerRadius(corner);
        root.setBackground(bg);
        root.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner);
            }
        });
        root.setClipToOutline(true);
        // The wrapper is what the WindowManager sizes; root inside it is sized explicitly to lp by
        // syncContentSize.
        windowRoot = new FrameLayout(ctx);
        windowRoot.setBackgroundColor(Color.TRANSPARENT);
        windowRoot.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        videoView = new TextureView(ctx);
        videoView.setOpaque(false);
        // A new TextureView has default layout params, so the cache in setVideoLayout must not
        // skip the first call.
        lastVW = Integer.MIN_VALUE; // force setVideoLayout to apply fresh layout params
        root.setClipChildren(true);
        root.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Re-fits the video whenever root's laid-out size actually changes, because the transform
        // is computed from the window size and goes stale after a resize.
        root.addOnLayoutChangeListener((v, l, t, r, b, pl, pt, pr, pb) -> {
            int nw = r - l, nh = b - t;
            int ow = pr - pl, oh = pb - pt;
            if (nw != ow || nh != oh) applyVideoTransform();
        });

        subtitleView = new SubtitleView(ctx);
        subtitleView.setUserDefaultStyle();
        subtitleView.setUserDefaultTextSize();
        root.addView(subtitleView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The Source reads the player and videoView fields at call time, so after hide() the
        // helper sees null rather than an old player.
        fill = new VideoFillHelper(videoView, new VideoFillHelper.Source() {
            @Override public Player player() { return player; }
            @Override public View surface() { return videoView; }
        }, crop -> applyVideoTransform(), /* measureOnly */ true);
        // Re-apply this overlay's own transform whenever the helper's crop changes.
        fill.setCropListener(this::applyVideoTransform);

        // Transparent tap catcher behind the controls — owns drag + tap
        View catcher = new View(ctx);
        // Touches that no control button consumes fall through to this full-size view, including
        // when the controls are GONE, so dragging and tap-to-toggle work everywhere on the window.
        catcher.setOnTouchListener(new DragTouch());
        root.addView(catcher, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Controls container that is shown/hidden
        controls = new FrameLayout(ctx);
        // Translucent scrim (alpha 95 of 255) behind the controls; setControlsVisible swaps it to
        // transparent while locked.
        controls.setBackgroundColor(Color.argb(95, 0, 0, 0));
        root.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        buildTopRow();
        buildCenterRow();
        buildBottomRow();
    }

    /**
     * Left to right: close, title, volume, fullscreen and lock, with 8 dp spacers.
     * setControlsVisible walks these children by index when locking, so the spacers are included
     * in that loop.
     */
    private void buildTopRow() {
        topRow = new LinearLayout(ctx);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        topRow.setPadding(dp(6), dp(6), dp(8), 0);

        IconView closeBtn = icon(IconView.CLOSE, dp(26));
        // Only notifies the owner; the window stays until the owner calls hide().
        closeBtn.setOnClickListener(v -> callback.onOverlayClose());
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(Color.argb(150, 0, 0, 0));
        closeBg.setStroke(Math.max(1, dp(1)), Color.argb(170, 255, 255, 255));
        closeBtn.setBackground(closeBg);
        topRow.addView(closeBtn, new LinearLayout.LayoutParams(dp(26), dp(26)));

        titleView = new TextView(ctx);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setShadowLayer(3, 0, 1, Color.argb(160, 0, 0, 0));
        titleView.setPadding(dp(6), 0, dp(6), 0);
        // A zero width with weight 1 lets the title take the leftover space and ellipsize, pushing
        // the buttons to the right edge.
        topRow.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        volumeBtn = icon(IconView.VOLUME, dp(24));
        volumeBtn.setOnClickListener(v -> toggleMute());
        topRow.addView(volumeBtn, new LinearLayout.LayoutParams(dp(24), dp(24)));

        // Spacer
        View sp1 = new View(ctx);
        topRow.addView(sp1, new LinearLayout.LayoutParams(dp(8), 1));

        IconView fsBtn = icon(IconView.FULLSCREEN, dp(24));
        fsBtn.setOnClickListener(v -> callback.onOverlayFullscreen());
        topRow.addView(fsBtn, new LinearLayout.LayoutParams(dp(24), dp(24)));

        // Spacer
        View sp2 = new View(ctx);
        topRow.addView(sp2, new LinearLayout.LayoutParams(dp(8), 1));

        lockBtn = icon(IconView.UNLOCK, dp(24));
        // Toggling the lock also re-shows the controls in the new mode through setLocked.
        lockBtn.setOnClickListener(v -> setLocked(!locked));
        topRow.addView(lockBtn, new LinearLayout.LayoutParams(dp(24), dp(24)));

        controls.addView(topRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private void buildCenterRow() {
        centerRow = new LinearLayout(ctx);
        centerRow.setOrientation(LinearLayout.HORIZONTAL);
        centerRow.setGravity(Gravity.CENTER);

        IconView rewindBtn = icon(IconView.REWIND, dp(28));
        rewindBtn.setOnClickListener(v -> seekBy(-callback.seekStepMs()));
        centerRow.addView(rewindBtn, new LinearLayout.LayoutParams(dp(28), dp(28)));

        // Starts as PAUSE; updatePlayIcon sets the correct glyph during show().
        playBtn = icon(IconView.PAUSE, dp(34));
        playBtn.setOnClickListener(v -> togglePlay());
        centerRow.addView(playBtn, new LinearLayout.LayoutParams(dp(34), dp(34)));

        IconView forwardBtn = icon(IconView.FORWARD, dp(28));
        forwardBtn.setOnClickListener(v -> seekBy(callback.seekStepMs()));
        centerRow.addView(forwardBtn, new LinearLayout.LayoutParams(dp(28), dp(28)));

        controls.addView(centerRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void buildBottomRow() {
        bottomRow = new LinearLayout(ctx);
        bottomRow.setOrientation(LinearLayout.HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        bottomRow.setPadding(dp(10), 0, dp(6), dp(4));

        positionView = timeText();
        bottomRow.addView(positionView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(ctx);
        // Progress is kept in thousandths of the duration, so the same 0..1000 scale is used for
        // both display and seeking.
        seekBar.setMax(1000);
        seekBar.setPadding(dp(10), dp(6), dp(10), dp(6));
        // Dark red accent (#E61414).
        seekBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(230, 20, 20)));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        seekBar.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    long total = player.getDuration();
                    // While the thumb is dragged, only the label previews the target. For example,
                    // progress 500 of a 120000 ms item shows 01:00; nothing seeks until release.
                    if (total > 0) positionView.setText(format(total * progress / 1000));
                }
            }
            // userSeeking stops updateProgress from moving the thumb under the finger, and the
            // pending auto-hide is cancelled so the controls stay up during the drag.
            @Override public void onStartTrackingTouch(SeekBar sb) { userSeeking = true; handler.removeCallbacks(autoHide); }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                userSeeking = false;
                if (player != null) {
                    long total = player.getDuration();
                    // Seeks once on release, using the same progress-to-time mapping as the
                    // preview.
                    if (total > 0) player.seekTo(total * sb.getProgress() / 1000);
                }
                scheduleAutoHide();
            }
        });
        bottomRow.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        durationView = timeText();
        bottomRow.addView(durationView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The handle sits in the bottom row, so resizing is only possible while the controls are
        // visible and unlocked.
        IconView resizeBtn = icon(IconView.RESIZE, dp(24));
        resizeBtn.setOnTouchListener(new ResizeTouch());
        LinearLayout.LayoutParams rzLp = new LinearLayout.LayoutParams(dp(24), dp(24));
        rzLp.leftMargin = dp(4);
        bottomRow.addView(resizeBtn, rzLp);

        controls.addView(bottomRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Marks the icon clickable so it takes touches before the catcher below; its on-screen size
     * comes from the layout params the caller adds it with.
     */
    private IconView icon(int type, int size) {
        IconView iv = new IconView(ctx, type);
        iv.setClickable(true);
        return iv;
    }

    /**
     * Shared style for the position and duration labels.
     */
    private TextView timeText() {
        TextView tv = new TextView(ctx);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Subtle shadow keeps the timestamps readable against bright video frames.
        tv.setShadowLayer(3, 0, 1, Color.argb(160, 0, 0, 0));
        tv.setText("00:00");
        return tv;
    }

    // ---- controls behaviour ----
    private void setControlsVisible(boolean visible) {
        // The requested state is recorded even before the views exist, so onTap toggles from the
        // last requested value.
        controlsVisible = visible;
        if (controls == null) return;
        // Locked mode keeps the container up so the lock stays reachable. The other top-row
        // children become INVISIBLE rather than GONE, so they keep their space and the lock button
        // does not jump sideways.
        if (locked) {
            // Keep controls container visible so the lock button stays tappable,
            // but hide play/seek/position/duration/other top buttons.
            controls.setVisibility(View.VISIBLE);
            controls.setBackgroundColor(Color.TRANSPARENT);
            topRow.setVisibility(View.VISIBLE);
            for (int i = 0; i < topRow.getChildCount(); i++) {
                View c = topRow.getChildAt(i);
                c.setVisibility(c == lockBtn ? (visible ? View.VISIBLE : View.GONE)
                        : View.INVISIBLE);
            }
            centerRow.setVisibility(View.GONE);
            bottomRow.setVisibility(View.GONE);
        } else {
            // Undoes the per-child visibility that locked mode set.
            for (int i = 0; i < topRow.getChildCount(); i++)
                topRow.getChildAt(i).setVisibility(View.VISIBLE);
            controls.setBackgroundColor(Color.argb(95, 0, 0, 0));
            controls.setVisibility(visible ? View.VISIBLE : View.GONE);
            topRow.setVisibility(View.VISIBLE);
            centerRow.setVisibility(View.VISIBLE);
            bottomRow.setVisibility(View.VISIBLE);
        }
        // Every time the controls are shown, the hide timer restarts, which is why each control
        // action also calls scheduleAutoHide.
        if (visible) scheduleAutoHide();
    }

    private void scheduleAutoHide() {
        handler.removeCallbacks(autoHide);
        // Removing first keeps only one pending hide. The lock button fades after 2 s; the full
        // controls fade after 3.5 s.
        handler.postDelayed(autoHide, locked ? 2000 : 3500);
    }

    /**
     * Redraws the lock glyph and re-applies visibility for the new mode, which also restarts the
     * shorter or longer hide timer.
     */
    private void setLocked(boolean lock) {
        locked = lock;
        lockBtn.setType(lock ? IconView.LOCK : IconView.UNLOCK);
        setControlsVisible(true);
    }

    /**
     * When locked, a tap can only bring the lock button back; it never toggles the rest of the
     * controls.
     */
    private void onTap() {
        if (locked) { setControlsVisible(true); return; }
        setControlsVisible(!controlsVisible);
    }

    /**
     * From ENDED it restarts at 0; from IDLE it prepares first, so play() has media to run.
     */
    private void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) player.pause();
        else {
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
            player.play();
        }
        scheduleAutoHide();
    }

    /**
     * Clamps into 0..duration. For example, 5000 ms with -10000 gives 0, and 58000 ms with +10000
     * on a 60000 ms item gives 60000. With an unknown duration only the lower bound applies.
     */
    private void seekBy(long deltaMs) {
        if (player == null) return;
        long pos = Math.max(0, player.getCurrentPosition() + deltaMs);
        long total = player.getDuration();
        if (total > 0 && pos > total) pos = total;
        player.seekTo(pos);
        updateProgress();
        scheduleAutoHide();
    }

    /**
     * Remembers the volume at the moment of muting. When unmuting it restores that value, or 1.0
     * if none above zero was ever seen.
     */
    private void toggleMute() {
        if (player == null) return;
        float vol = player.getVolume();
        if (vol > 0f) {
            volumeBeforeMute = vol;
            player.setVolume(0f);
        } else {
            player.setVolume(volumeBeforeMute > 0f ? volumeBeforeMute : 1f);
        }
        updateVolumeIcon();
        scheduleAutoHide();
    }

    /**
     * Also reached from the onVolumeChanged callback, so volume changes made elsewhere update the
     * glyph.
     */
    private void updateVolumeIcon() {
        if (volumeBtn == null || player == null) return;
        volumeBtn.setType(player.getVolume() > 0f ? IconView.VOLUME : IconView.MUTE);
    }

    private void updatePlayIcon() {
        if (playBtn == null || player == null) return;
        // Based on playWhenReady, not isPlaying, so buffering still shows PAUSE. Only ENDED and
        // IDLE count as not playing.
        boolean playing = player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED
                && player.getPlaybackState() != Player.STATE_IDLE;
        playBtn.setType(playing ? IconView.PAUSE : IconView.PLAY);
    }

    private void updateProgress() {
        if (player == null || seekBar == null) return;
        long total = player.getDuration();
        // An unset or non-positive duration is treated as live: the bar is pinned full and
        // disabled, and the duration label turns red and reads LIVE.
        boolean live = total == C.TIME_UNSET || total <= 0;
        long pos = Math.max(0, player.getCurrentPosition());
        if (live) {
            seekBar.setEnabled(false);
            seekBar.setProgress(1000);
            positionView.setText(format(pos));
            durationView.setText("LIVE");
            durationView.setTextColor(Color.rgb(255, 90, 90));
            return;
        }
        seekBar.setEnabled(true);
        durationView.setTextColor(Color.WHITE);
        durationView.setText(format(total));
        if (!userSeeking) {
            positionView.setText(format(pos));
            // Example: 30000 ms of 120000 ms gives progress 250. The cap at 1000 absorbs a
            // position that is briefly past the duration.
            seekBar.setProgress((int) Math.min(1000, pos * 1000 / total));
            // Buffer overlay so the user can see how far playback has already buffered.
            long buffered = player.getBufferedPosition();
            // Negative buffered positions count as 0, and the value is capped the same way as the
            // main progress.
            seekBar.setSecondaryProgress((int) Math.min(1000, Math.max(0, buffered) * 1000 / total));
        }
    }

    /**
     * Example: 3725000 ms gives s=3725, h=1, m=2, ss=5, which prints as 1:02:05. Under an hour it
     * prints as mm:ss, e.g. 65000 gives 01:05.
     */
    private static String format(long ms) {
        long s = Math.max(0, ms / 1000);
        long h = s / 3600, m = (s % 3600) / 60, ss = s % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, ss)
                : String.format(Locale.US, "%02d:%02d", m, ss);
    }

    /**
     * Real metrics cover the full display including system bars. If that call throws, the resource
     * metrics are used instead.
     */
    private DisplayMetrics screen() {
        DisplayMetrics dm = new DisplayMetrics();
        try { wm.getDefaultDisplay().getRealMetrics(dm); }
        catch (Exception ignored) { dm = ctx.getResources().getDisplayMetrics(); }
        return dm;
    }

    /**
     * Example on a 1080x2400 screen with the default large size: min(1080, 2400) × 0.82 = 885.6,
     * rounded to 886 px. Using the shorter side keeps the same width in both orientations.
     */
    private int defaultWidth() {
        DisplayMetrics dm = screen();
        // Read the user's preferred float size from prefs (0=small, 1=medium, 2=large).
        int sizeMode = prefs().getInt("setting_float_size", 2);
        float frac = sizeMode == 0 ? 0.55f : sizeMode == 1 ? 0.68f : 0.82f;
        return Math.round(Math.min(dm.widthPixels, dm.heightPixels) * frac);
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("ZalvoVioPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Needs lp.width and lp.height already set. Values 1 to 4 pin the window to a corner with 12
     * dp side padding, 48 dp from the top or 72 dp from the bottom. Any other value centres it
     * horizontally with its middle at 58% of the screen height, but at least 24 dp from the top.
     */
    private void applyDefaultPosition(DisplayMetrics dm) {
        int pos = prefs().getInt("setting_float_position", 0);
        int pad = dp(12);
        int top = dp(48);
        int bottom = dm.heightPixels - lp.height - dp(72);
        switch (pos) {
            case 1: lp.x = pad; lp.y = top; break;
            case 2: lp.x = dm.widthPixels - lp.width - pad; lp.y = top; break;
            case 3: lp.x = pad; lp.y = bottom; break;
            case 4: lp.x = dm.widthPixels - lp.width - pad; lp.y = bottom; break;
            default:
                lp.x = (dm.widthPixels - lp.width) / 2;
                lp.y = Math.max(dp(24), Math.round(dm.heightPixels * 0.58f) - lp.height / 2);
                break;
        }
    }

    /**
     * Writes only when the remember setting is on. The userSized flag is saved with the size so
     * restore knows whether the size was chosen by hand. Errors are swallowed.
     */
    private void savePlacement() {
        if (lp == null) return;
        try {
            if (prefs().getBoolean("setting_float_remember", false)) {
                prefs().edit()
                        .putBoolean("float_saved", true)
                        .putInt("float_saved_x", lp.x)
                        .putInt("float_saved_y", lp.y)
                        .putInt("float_saved_w", lp.width)
                        .putInt("float_saved_h", lp.height)
                        .putBoolean("float_saved_user_sized", userSized)
                        .apply();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Does nothing unless remembering is on and something was saved. The position is always
     * restored; the size only when it was a manual one.
     */
    private void restorePlacement() {
        SharedPreferences p = prefs();
        if (!p.getBoolean("setting_float_remember", false) || !p.getBoolean("float_saved", false)) return;
        // Restore manual size first so the clamp that follows uses the correct bounds.
        if (p.getBoolean("float_saved_user_sized", false)) {
            int sw = p.getInt("float_saved_w", lp.width);
            int sh = p.getInt("float_saved_h", lp.height);
            // A saved size must exceed 100x60 dp to be reused; otherwise the aspect-derived size
            // stays and userSized stays false.
            // The size is bounded to the current screen, which may have turned since it was saved.
            if (sw > dp(100) && sh > dp(60)) {
                DisplayMetrics dm = screen();
                lp.width = Math.min(sw, dm.widthPixels);
                lp.height = Math.min(sh, dm.heightPixels);
                userSized = true;
            }
        }
        lp.x = p.getInt("float_saved_x", lp.x);
        lp.y = p.getInt("float_saved_y", lp.y);
    }

    /**
     * The width lands between 220 dp and min(screen width, target); the height follows aspect. If
     * that height would pass 90% of the screen, the height is capped and the width shrinks to
     * match. Example on 2400x1080 at aspect 0.5625: width 886 gives height 1575, which is over
     * 972, so the result is 547x972.
     */
    private void applySize(int targetWidth) {
        if (lp == null || root == null || !showing) return;
        DisplayMetrics dm = screen();
        int minW = dp(220);
        int maxW = Math.min(dm.widthPixels, targetWidth);
        int width = Math.max(minW, maxW);
        int height = Math.round(width / aspect);
        if (height > dm.heightPixels * 0.90f) {
            height = Math.round(dm.heightPixels * 0.90f);
            width = Math.round(height * aspect);
        }
        lp.width = width;
        lp.height = height;
        clampPosition();
        try { wm.updateViewLayout(windowRoot, lp); } catch (Exception ignored) {}
        syncContentSize();
    }

    /** Drag-resize handler: accepts both W and H from the handle so the user
     *  can fully free-scale the overlay window. */
    private void applyFreeSize(int targetW, int targetH) {
        // Free size ignores aspect. The maximum is measured from the current lp.x/lp.y, so the
        // right and bottom edges stop at the screen edge. For example, x=300 on a 1080 px screen
        // allows at most 780 px width, but never less than 160 dp.
        if (lp == null || root == null || !showing) return;
        DisplayMetrics dm = screen();
        int minW = dp(160);
        int minH = dp(96);
        int maxW = Math.max(minW, dm.widthPixels - lp.x);
        int maxH = Math.max(minH, dm.heightPixels - lp.y);
        lp.width  = Math.max(minW, Math.min(maxW, targetW));
        lp.height = Math.max(minH, Math.min(maxH, targetH));
        clampPosition();
        try { wm.updateViewLayout(windowRoot, lp); } catch (Exception ignored) {}
        syncContentSize();
    }

    /** Keeps the child content equal to the WindowManager rectangle so the
     *  drag handle, video, subtitles and crop share one coordinate system. */
    private void syncContentSize() {
        // New layout params are created only when the size changed. The outline is invalidated so
        // the rounded clip follows the new size.
        if (root == null || lp == null || lp.width <= 0 || lp.height <= 0) return;
        ViewGroup.LayoutParams rlp = root.getLayoutParams();
        if (rlp == null || rlp.width != lp.width || rlp.height != lp.height) {
            root.setLayoutParams(new FrameLayout.LayoutParams(lp.width, lp.height, Gravity.TOP | Gravity.START));
        }
        root.requestLayout();
        root.invalidateOutline();
        root.invalidate();
        applyVideoTransform();
        // Runs once now from lp, and once more after the pending layout pass, when root has its
        // new size.
        handler.post(this::applyVideoTransform);
    }

    /**
     * Scales and centers the fixed-size TextureView so the (cropped) video
     * covers the window.
     */
    private void applyVideoTransform() {
        // lp's size is preferred because root's measured size lags behind window updates until the
        // next layout.
        if (videoView == null || root == null) return;
        int w = lp != null && lp.width > 0 ? lp.width : root.getWidth();
        int h = lp != null && lp.height > 0 ? lp.height : root.getHeight();
        if (w <= 0 || h <= 0) return;

        // Clear any previous transform matrix.
        videoView.setTransform(null);

        float sourceAspect = sourceAspect();
        // Without a usable source aspect the TextureView simply fills the window, with no scale or
        // offset.
        if (sourceAspect <= 0.2f || sourceAspect >= 5.0f) {
            // Unknown or implausible source aspect: show the plain full frame.
            resetVideoScale();
            setVideoLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
            return;
        }

        if (fill != null) {
            // Each factor is clamped to 0.6..1 and then combined with min, so crop only ever
            // tightens. It goes back to 1 only in show() and onVideoSizeChanged.
            cropCx = Math.min(cropCx, Math.max(0.6f, Math.min(1f, fill.cropX())));
            cropCy = Math.min(cropCy, Math.max(0.6f, Math.min(1f, fill.cropY())));
        }

        // Unless the user sized the window, follow the cropped source aspect.
        float targetWindowAspect = sourceAspect * cropCx / cropCy;
        // When the cropped aspect differs from the window by more than 0.01, the window is resized
        // and this call stops. applySize calls syncContentSize, which re-enters here with matching
        // aspects and falls through to the scaling. Example: source 1.778 with cropCx 0.8 gives a
        // target of 1.422.
        if (!userSized && lp != null && targetWindowAspect >= 0.4f
                && targetWindowAspect <= 2.6f
                && Math.abs(targetWindowAspect - aspect) > 0.01f) {
            aspect = targetWindowAspect;
            applySize(lp.width);
            return;
        }

        // The surface size depends only on the video, 640 to 1920 px wide, so window resizes
        // change just the scale and translation and never reallocate the surface.
        int surfaceW = fixedSurfaceWidth();
        int surfaceH = Math.max(1, Math.round(surfaceW / sourceAspect));
        // The surface keeps a fixed size; resizing only changes scale and translation.
        setVideoLayout(surfaceW, surfaceH, 0, 0);

        // Uniform scale around the top-left pivot, then center in the window.
        // Two extra pixels keep transparent edges from showing as thin bars;
        // the clipping parent crops the excess.
        float crossoverBleedPx = 2f;
        // Worked example: a 886x498 window with a 1920x1080 source and no crop gives max(886, 498
        // × 1.778 = 885.3) + 2 = 888. The scale is 888 / 1920 = 0.4625, translationX is (886 −
        // 888) / 2 = −1, and translationY is (498 − 499.5) / 2 = −0.75.
        float normalizedW = Math.max(w / cropCx, h * sourceAspect / cropCy) + crossoverBleedPx;
        float scaleX = normalizedW / surfaceW;
        videoView.setPivotX(0f);
        videoView.setPivotY(0f);
        videoView.setScaleX(scaleX);
        videoView.setScaleY(scaleX);
        videoView.setTranslationX((w - normalizedW) / 2f);
        videoView.setTranslationY((h - surfaceH * scaleX) / 2f);
        root.invalidate();
    }

    /**
     * Prefers ExoPlayer's selected video format and swaps width and height for 90 or 270 degree
     * rotation. A missing pixel ratio counts as 1. Results outside 0.2 to 5 fall through to
     * VideoSize, and −1 means unknown.
     */
    private float sourceAspect() {
        if (player == null) return -1f;
        try {
            Format f = videoFormat();
            if (f != null && f.width > 0 && f.height > 0) {
                int cw = f.width;
                int ch = f.height;
                if (f.rotationDegrees == 90 || f.rotationDegrees == 270) {
                    int tmp = cw;
                    cw = ch;
                    ch = tmp;
                }
                float par = f.pixelWidthHeightRatio > 0f ? f.pixelWidthHeightRatio : 1f;
                float a = cw * par / ch;
                if (a > 0.2f && a < 5f) return a;
            }
        } catch (Exception ignored) {}

        VideoSize vs = player.getVideoSize();
        if (vs.width > 0 && vs.height > 0) {
            int cw = vs.width;
            int ch = vs.height;
            if (vs.unappliedRotationDegrees == 90 || vs.unappliedRotationDegrees == 270) {
                int tmp = cw;
                cw = ch;
                ch = tmp;
            }
            float par = vs.pixelWidthHeightRatio > 0f ? vs.pixelWidthHeightRatio : 1f;
            // This fallback returns without a range check; applyVideoTransform rejects values
            // outside 0.2 to 5 itself.
            return cw * par / ch;
        }
        return -1f;
    }

    /**
     * Only an ExoPlayer exposes the selected video format; any other Player yields null, and the
     * callers then fall back.
     */
    private Format videoFormat() {
        if (player instanceof ExoPlayer) {
            try { return ((ExoPlayer) player).getVideoFormat(); } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Uses the rotated source width clamped to 640..1920, falling back to the default window
     * width. For example, a 3840-wide source gives 1920 and a 480-wide source gives 640.
     */
    private int fixedSurfaceWidth() {
        int cw = 0;
        try {
            Format f = videoFormat();
            if (f != null && f.width > 0 && f.height > 0) {
                cw = f.rotationDegrees == 90 || f.rotationDegrees == 270 ? f.height : f.width;
            }
        } catch (Exception ignored) {}
        if (cw <= 0) cw = defaultWidth();
        return Math.max(640, Math.min(1920, cw));
    }

    /**
     * Clears the scale and offsets left from an earlier fitted frame before the plain full-frame
     * layout is applied.
     */
    private void resetVideoScale() {
        if (videoView == null) return;
        videoView.setScaleX(1f);
        videoView.setScaleY(1f);
        videoView.setTranslationX(0f);
        videoView.setTranslationY(0f);
    }

    /**
     * Cache of the last applied video layout. buildViews resets it with a sentinel so a new
     * TextureView always gets its params.
     */
    private int lastVW = Integer.MIN_VALUE, lastVH;
    private int lastVL, lastVT;
    private void setVideoLayout(int w, int h, int left, int top) {
        if (videoView == null) return;
        // Skipping identical values avoids a relayout on every transform call, since the surface
        // size rarely changes.
        if (w == lastVW && h == lastVH && left == lastVL && top == lastVT) return;
        lastVW = w; lastVH = h; lastVL = left; lastVT = top;
        FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
                w, h, Gravity.TOP | Gravity.START);
        // Margins are applied only for explicit sizes; the full-frame MATCH_PARENT case ignores left
        // and top.
        if (w > 0) { vlp.leftMargin = left; vlp.topMargin = top; }
        videoView.setLayoutParams(vlp);
        videoView.requestLayout();
        if (root != null) root.invalidate();
    }

    /**
     * Allows half the window off each edge. Example: an 886 px wide window on a 1080 px screen
     * gives x between −443 and 1080 − 886 + 443 = 637.
     */
    private void clampPosition() {
        DisplayMetrics dm = screen();
        int halfW = lp.width / 2, halfH = lp.height / 2;
        // Allow half the window to be off-screen in either direction.
        int minX = -halfW;
        int maxX = dm.widthPixels - lp.width + halfW;
        lp.x = Math.max(minX, Math.min(lp.x, maxX));
        int minY = -halfH;
        int maxY = dm.heightPixels - lp.height + halfH;
        lp.y = Math.max(minY, Math.min(lp.y, maxY));
    }

    /**
     * Converts dp to whole pixels using the context's display density.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics()));
    }

    // ---- touch: drag window on the background, tap to toggle controls ----
    private class DragTouch implements View.OnTouchListener {
        /**
         * Moves the window by raw screen deltas from the down point. Raw coordinates are needed
         * because the window itself moves during the gesture, which would shift view-relative
         * ones.
         */
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;
        private final int slop = ViewConfiguration.get(ctx).getScaledTouchSlop();

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (lp == null) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX(); downY = e.getRawY();
                    startX = lp.x; startY = lp.y; dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    // Movement under the system touch slop still counts as a tap; once the slop is
                    // passed the gesture stays a drag until it ends.
                    if (!dragging && (Math.abs(dx) > slop || Math.abs(dy) > slop)) dragging = true;
                    if (dragging) {
                        lp.x = startX + Math.round(dx);
                        lp.y = startY + Math.round(dy);
                        clampPosition();
                        try { wm.updateViewLayout(windowRoot, lp); } catch (Exception ignored) {}
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // A tap toggles the controls. A drag saves the new position and, if the
                    // controls are up, restarts their hide timer, since the drag may have taken a
                    // while.
                    if (!dragging) onTap(); else {
                        savePlacement();
                        if (controlsVisible) scheduleAutoHide();
                    }
                    dragging = false; return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture neither taps nor saves; the window stays wherever the
                    // last move put it.
                    dragging = false; return true;
            }
            return false;
        }
    }

    // ---- touch: bottom-right resize handle ----
    private class ResizeTouch implements View.OnTouchListener {
        /**
         * Resizes from the size at touch-down plus the finger's raw offset, so dragging right or
         * down grows the window. The auto-hide is cancelled while the handle is held.
         */
        private float downX, downY;
        private int startW, startH;

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (lp == null) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX(); downY = e.getRawY();
                    startW = lp.width;
                    startH = lp.height;
                    handler.removeCallbacks(autoHide);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Set on the first move, so later source-aspect changes no longer override the
                    // chosen size, including after a restore from prefs.
                    userSized = true;
                    applyFreeSize(
                            Math.round(startW + (e.getRawX() - downX)),
                            Math.round(startH + (e.getRawY() - downY)));
                    return true;
                // Both an ending and a cancelled gesture keep the new size, save it and restart
                // the hide timer.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    savePlacement();
                    scheduleAutoHide();
                    return true;
            }
            return false;
        }
    }

    // ---- icon view (flat, shadowed white glyphs) ----
    static final class IconView extends View {
        /**
         * Glyph ids for setType. Drawing is done entirely in code from fractions of the view size,
         * with no drawable resources.
         */
        static final int CLOSE = 0, VOLUME = 1, MUTE = 2, FULLSCREEN = 3,
                LOCK = 4, UNLOCK = 5, REWIND = 6, FORWARD = 7, PLAY = 8, PAUSE = 9,
                RESIZE = 10;
        private int type;
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF rect = new RectF();

        IconView(Context c, int type) {
            super(c);
            this.type = type;
            setLayerType(View.LAYER_TYPE_SOFTWARE, null); // software layer so the paint shadows render
            int shadow = Color.argb(150, 0, 0, 0);
            stroke.setColor(Color.WHITE);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            stroke.setShadowLayer(3, 0, 1, shadow);
            fill.setColor(Color.WHITE);
            fill.setStyle(Paint.Style.FILL);
            fill.setShadowLayer(3, 0, 1, shadow);
            // Dark colour for keyhole and play/pause cut-outs.
            dark.setColor(Color.rgb(20, 20, 20));
            dark.setStyle(Paint.Style.FILL);
        }

        /**
         * Redraws only when the glyph actually changes, so the frequent icon updates cost nothing
         * when the state is the same.
         */
        void setType(int t) { if (type != t) { type = t; invalidate(); } }

        /**
         * Map fractions of the view's width or height to pixels, so every glyph scales with the
         * view.
         */
        private float X(float f) { return getWidth() * f; }
        private float Y(float f) { return getHeight() * f; }

        @Override
        protected void onDraw(Canvas canvas) {
            // The stroke width follows the shorter side, e.g. 8.5% of a 24 dp icon, so lines stay
            // proportional at any size.
            float s = Math.min(getWidth(), getHeight());
            stroke.setStrokeWidth(s * 0.085f);
            // One path object is shared by all glyphs, so it is cleared before each draw to drop
            // the previous outline.
            path.reset();
            switch (type) {
                case CLOSE:
                    canvas.drawLine(X(0.25f), Y(0.25f), X(0.75f), Y(0.75f), stroke);
                    canvas.drawLine(X(0.75f), Y(0.25f), X(0.25f), Y(0.75f), stroke);
                    break;
                case VOLUME:
                case MUTE:
                    // Flat speaker body
                    path.moveTo(X(0.14f), Y(0.38f));
                    path.lineTo(X(0.30f), Y(0.38f));
                    path.lineTo(X(0.50f), Y(0.20f));
                    path.lineTo(X(0.50f), Y(0.80f));
                    path.lineTo(X(0.30f), Y(0.62f));
                    path.lineTo(X(0.14f), Y(0.62f));
                    path.close();
                    canvas.drawPath(path, fill);
                    // Two arcs of 100° centred on the right side form the sound waves; MUTE
                    // replaces them with a cross.
                    if (type == VOLUME) {
                        rect.set(X(0.36f), Y(0.36f), X(0.64f), Y(0.64f));
                        canvas.drawArc(rect, -50, 100, false, stroke);
                        rect.set(X(0.28f), Y(0.22f), X(0.86f), Y(0.78f));
                        canvas.drawArc(rect, -50, 100, false, stroke);
                    } else {
                        canvas.drawLine(X(0.62f), Y(0.38f), X(0.86f), Y(0.62f), stroke);
                        canvas.drawLine(X(0.86f), Y(0.38f), X(0.62f), Y(0.62f), stroke);
                    }
                    break;
                case FULLSCREEN:
                    canvas.drawLine(X(0.24f), Y(0.40f), X(0.24f), Y(0.24f), stroke);
                    canvas.drawLine(X(0.24f), Y(0.24f), X(0.40f), Y(0.24f), stroke);
                    canvas.drawLine(X(0.60f), Y(0.24f), X(0.76f), Y(0.24f), stroke);
                    canvas.drawLine(X(0.76f), Y(0.24f), X(0.76f), Y(0.40f), stroke);
                    canvas.drawLine(X(0.24f), Y(0.60f), X(0.24f), Y(0.76f), stroke);
                    canvas.drawLine(X(0.24f), Y(0.76f), X(0.40f), Y(0.76f), stroke);
                    canvas.drawLine(X(0.60f), Y(0.76f), X(0.76f), Y(0.76f), stroke);
                    canvas.drawLine(X(0.76f), Y(0.76f), X(0.76f), Y(0.60f), stroke);
                    break;
                case RESIZE:
                    // Bottom-right L-corner: right edge + bottom edge meeting at the
                    // corner, with a smaller inner L-corner.
                    canvas.drawLine(X(0.80f), Y(0.30f), X(0.80f), Y(0.80f), stroke);
                    canvas.drawLine(X(0.80f), Y(0.80f), X(0.30f), Y(0.80f), stroke);
                    canvas.drawLine(X(0.60f), Y(0.48f), X(0.60f), Y(0.60f), stroke);
                    canvas.drawLine(X(0.60f), Y(0.60f), X(0.48f), Y(0.60f), stroke);
                    break;
                case LOCK:
                case UNLOCK:
                    // Padlock: white body + shackle + dark keyhole.
                    rect.set(X(0.34f), Y(0.16f), X(0.66f), Y(0.50f));
                    // The closed shackle is a half-arc with legs down into the body; the open one
                    // is shifted right and up, with a short right leg and a longer left leg.
                    if (type == LOCK) {
                        canvas.drawArc(rect, 180, 180, false, stroke);
                        canvas.drawLine(X(0.34f), Y(0.33f), X(0.34f), Y(0.46f), stroke);
                        canvas.drawLine(X(0.66f), Y(0.33f), X(0.66f), Y(0.46f), stroke);
                    } else {
                        // Open shackle: same arc translated up-right
                        rect.offset(X(0.14f), -Y(0.04f));
                        canvas.drawArc(rect, 180, 180, false, stroke);
                        canvas.drawLine(X(0.80f), Y(0.29f), X(0.80f), Y(0.36f), stroke);
                        canvas.drawLine(X(0.48f), Y(0.29f), X(0.48f), Y(0.46f), stroke);
                    }
                    // The body is drawn after the shackle, so it covers the shackle's lower ends,
                    // and the dark keyhole goes on top.
                    rect.set(X(0.24f), Y(0.44f), X(0.76f), Y(0.86f));
                    canvas.drawRoundRect(rect, s * 0.07f, s * 0.07f, fill);
                    canvas.drawCircle(X(0.50f), Y(0.64f), s * 0.065f, dark);
                    break;
                case REWIND:
                case FORWARD:
                    // Two filled triangles point left for REWIND and right for FORWARD; both live
                    // in the one path and are filled in a single draw.
                    if (type == REWIND) {
                        path.moveTo(X(0.50f), Y(0.28f)); path.lineTo(X(0.50f), Y(0.72f)); path.lineTo(X(0.18f), Y(0.50f)); path.close();
                        path.moveTo(X(0.84f), Y(0.28f)); path.lineTo(X(0.84f), Y(0.72f)); path.lineTo(X(0.52f), Y(0.50f)); path.close();
                    } else {
                        path.moveTo(X(0.16f), Y(0.28f)); path.lineTo(X(0.16f), Y(0.72f)); path.lineTo(X(0.48f), Y(0.50f)); path.close();
                        path.moveTo(X(0.50f), Y(0.28f)); path.lineTo(X(0.50f), Y(0.72f)); path.lineTo(X(0.82f), Y(0.50f)); path.close();
                    }
                    canvas.drawPath(path, fill);
                    break;
                case PLAY:
                case PAUSE:
                    // Filled white circle; bars (pause) or triangle (play) drawn in the dark colour.
                    canvas.drawCircle(X(0.50f), Y(0.50f), s * 0.46f, fill);
                    // The pause bars and the play triangle are painted in the dark colour over the
                    // white disc, so they read as cut-outs.
                    if (type == PAUSE) {
                        rect.set(X(0.37f), Y(0.33f), X(0.45f), Y(0.67f));
                        canvas.drawRoundRect(rect, s * 0.02f, s * 0.02f, dark);
                        rect.set(X(0.55f), Y(0.33f), X(0.63f), Y(0.67f));
                        canvas.drawRoundRect(rect, s * 0.02f, s * 0.02f, dark);
                    } else {
                        path.moveTo(X(0.41f), Y(0.31f));
                        path.lineTo(X(0.41f), Y(0.69f));
                        path.lineTo(X(0.70f), Y(0.50f));
                        path.close();
                        canvas.drawPath(path, dark);
                    }
                    break;
            }
        }
    }
}
