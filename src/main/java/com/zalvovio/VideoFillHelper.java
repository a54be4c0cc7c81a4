/*
 * Keeps a video view's picture filling its parent frame while trimming black bars that are part of
 * the video itself. A delayed sampler on the main thread grabs a 64x64 downscale of the current
 * frame. It reads a TextureView directly, or uses PixelCopy with a background HandlerThread for a
 * SurfaceView, and turns the dark edge runs into per-edge crop counts. Once three samples are
 * stored, the agreed count per axis becomes the applied crop. applyLayout then enlarges and
 * offsets the view so only the uncropped region covers the parent, and reports the resulting
 * aspect. Player events and parent size changes reset or re-run this, and everything is gated on
 * active, which only start and stop change.
 */
package com.zalvovio;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

/**
 * Shared "fill-to-fit" scale+crop logic for a video view hosted in a FrameLayout.
 *
 * Frames are sampled periodically; black letterbox/pillarbox bars found along the edges are
 * cropped away by enlarging and offsetting the video view inside its parent, and the resulting
 * displayed content aspect is reported to the {@link Listener}.
 *
 * Contract:
 *  - Caller creates one instance, calls start() to begin (samples frames, lays out), and stop()
 *    to fully release listeners/threads/views.
 *  - Optionally call relayoutFor(w, h) after external layout changes (e.g. landscape toggle).
 */
public final class VideoFillHelper {

    /**
     * Reports are compared with the last reported value, which resetCrop and stop never clear, so
     * an unchanged aspect after a media change or restart is not reported again.
     */
    public interface Listener {
        /**
         * Called whenever the effective displayed aspect (source aspect * content crop ratio)
         * changes by more than a small tolerance.
         */
        void onContentAspect(float aspect);
    }

    /** Abstracts player + render surface access so PlayerView and classic SurfaceView hosts share logic. */
    public interface Source {
        /**
         * Queried on every layout and sample rather than cached, so a host that swaps its player
         * is picked up by the next attachPlayer call.
         */
        Player player();
        View surface(); // TextureView/SurfaceView/other video surface, may be null while unavailable
    }

    /**
     * Frames are analysed as a GRID x GRID cell image, so every crop value is counted in cells;
     * one cell is 1/64 of the frame on that axis.
     */
    private static final int GRID = 64;
    private static final int BAR_LUMA = 38;       // 0-255; pixels at or below this count as "letterbox bar"
    private static final int MIN_CROP = 2;        // require at least this many cells on an edge to crop it (noise guard)
    private static final int MAX_CROP = 20;       // never crop more than this many cells on any edge (sanity guard)
    private static final int HISTORY = 3;         // rolling window of recent samples used for the vote

    /**
     * The view that is resized and offset; its parent is the box whose size the visible region
     * must cover.
     */
    private final View playerView;
    private final Source source;
    private final Listener listener;
    private final boolean measureOnly;
    /**
     * Sampling, layout and PixelCopy results all run through this main-thread handler, so stop can
     * clear every pending message at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Created lazily on the first SurfaceView sample, only to receive PixelCopy callbacks; stop
     * quits it and the next SurfaceView sample creates a new one.
     */
    private HandlerThread copyThread;
    private Handler copyHandler;
    /**
     * Target for every PixelCopy request, kept for the helper's lifetime, unlike TextureView
     * bitmaps which are recycled after each sample.
     */
    private Bitmap sampleBmp;
    /**
     * Pixel buffer reused across analyse calls instead of allocating 4096 ints per sample.
     */
    private final int[] px = new int[GRID * GRID];
    /**
     * The ring slot is historyCount % HISTORY and historyCount keeps growing, so after three
     * samples each new one overwrites the oldest.
     */
    private final int[][] history = new int[HISTORY][4]; // per-sample {top,bottom,left,right} crop in cells
    private int historyCount = 0;

    private int cTop, cBottom, cLeft, cRight; // currently-applied crop in cells (symmetric per axis)
    private boolean active;
    /**
     * Counts analysed frames since the last reset; it only drives nextDelay.
     */
    private long samples;
    /**
     * -1 makes the first valid aspect always differ by more than the tolerance, so it is reported.
     */
    private float lastAspect = -1f;

    private int boxW, boxH; // authoritative container size; 0 -> fall back to parent.getWidth/Height()
    /**
     * Cache of the last applied layout params, so unchanged geometry skips setLayoutParams. lastW
     * of -2 marks that the MATCH_PARENT fallback is in place, and -1 or MIN_VALUE force the next
     * computed layout to be applied.
     */
    private int lastW = -1, lastH = -1, lastL = Integer.MIN_VALUE, lastT = Integer.MIN_VALUE;

    private Runnable cropListener; // notified after each layout pass in measure-only mode

    /**
     * @param measureOnly when true, skip resizing/ViewGroup.LayoutParams changes on {@code view}
     *                    and only report the content aspect.
     */
    public VideoFillHelper(View view, Source source, Listener listener, boolean measureOnly) {
        this.playerView = view;
        this.source = source;
        this.listener = listener;
        this.measureOnly = measureOnly;
    }

    /**
     * Wraps the PlayerView's own player and surface getters as the Source. It always lays the view
     * out, because it delegates to the constructor that passes measureOnly as false.
     */
    public VideoFillHelper(PlayerView pv, Listener listener) {
        this(pv, new Source() {
            @Override public Player player() { return pv.getPlayer(); }
            @Override public View surface() { return pv.getVideoSurfaceView(); }
        }, listener);
    }

    /** Convenience ctor that lays out {@code view} (not measure-only). */
    public VideoFillHelper(View view, Source source, Listener listener) {
        this(view, source, listener, false);
    }

    public void setCropListener(Runnable r) { this.cropListener = r; }
    /**
     * Fraction of the frame width left after cropping; with cLeft = cRight = 8 it is (64 - 16) /
     * 64 = 0.75. Both fractions stay 1 until a crop is voted.
     */
    public float cropX() { return (float)(GRID - cLeft - cRight) / GRID; }
    public float cropY() { return (float)(GRID - cTop - cBottom) / GRID; }

    /**
     * Only a PlayerView has a resize mode; other views keep whatever scaling they do themselves.
     */
    private void setResize(int mode) {
        if (playerView instanceof PlayerView) ((PlayerView) playerView).setResizeMode(mode);
    }

    /**
     * Overrides the parent's reported size with an explicit one, and clears the layout cache so
     * new params are set even if the numbers match. Passing 0 for either value falls back to the
     * parent's size.
     */
    public void relayoutFor(int w, int h) {
        boxW = w; boxH = h;
        lastW = -1; lastH = -1; lastL = Integer.MIN_VALUE; lastT = Integer.MIN_VALUE;
        applyLayout();
        // Second pass once the pending layout has settled.
        main.post(this::applyLayout);
    }

    public boolean isActive() { return active; }

    /** Begin live frame sampling + layout. Idempotent; safe to call while already active. */
    public void start() {
        // Without a view nothing starts and active stays false.
        if (active || playerView == null) return;
        active = true;
        // The crop always restarts from zero, so the full frame shows until three new samples are
        // stored.
        resetCrop();
        ViewGroup box = box();
        if (box != null) box.addOnLayoutChangeListener(boxListener);
        attachPlayer();
        setResize(AspectRatioFrameLayout.RESIZE_MODE_FIT); // keep entire frame visible
        applyLayout();
        // The first sample is delayed so the surface and video size can become available; later
        // ones follow nextDelay or a retry delay.
        scheduleSample(300);
    }

    /** Stop listening and release player/thread/listener resources. Safe to call repeatedly. */
    public void stop() {
        if (!active) return;
        active = false;
        // Clears the pending sampler, posted layouts and posted PixelCopy results together; a copy
        // callback that still arrives afterwards is dropped by its active check.
        main.removeCallbacksAndMessages(null);
        ViewGroup box = box();
        if (box != null) box.removeOnLayoutChangeListener(boxListener);
        if (listenedPlayer != null) {
            try { listenedPlayer.removeListener(playerListener); } catch (Exception ignored) {}
            listenedPlayer = null;
        }
        if (copyThread != null) {
            // quitSafely lets callbacks already queued on the copy thread run; their posts to main
            // are then ignored because active is false.
            copyThread.quitSafely();
            copyThread = null; copyHandler = null;
        }
        if (!measureOnly && playerView != null && playerView.getParent() instanceof FrameLayout) {
            // Leave the view sized to the box rather than hidden/zero-sized on exit.
            playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Invalidates the layout cache so the first applyLayout after a restart always sets
        // params.
        lastW = lastH = -1;
        lastT = lastL = Integer.MIN_VALUE;
    }

    private ViewGroup box() {
        // Null when the view is detached, which makes applyLayout and the listener registration in
        // start and stop skip.
        return (playerView != null && playerView.getParent() instanceof ViewGroup) ? (ViewGroup) playerView.getParent() : null;
    }

    /**
     * Only size changes matter here, so pure position moves are ignored. The layout is posted
     * rather than run inline, so setLayoutParams is not called from inside the parent's layout
     * pass.
     */
    private final View.OnLayoutChangeListener boxListener = (v, l, t, r, b, ol, ot, orr, ob) -> {
        if ((r - l == orr - ol) && (b - t == ob - ot)) return;
        main.post(this::applyLayout);
    };

    private Player listenedPlayer;
    private final Player.Listener playerListener = new Player.Listener() {
        @Override public void onVideoSizeChanged(VideoSize vs) {
            resetCrop(); // previous sample window no longer represents the new source aspect
            applyLayout();
            scheduleSample(400);
        }
        // A new item may have different bars, so the vote restarts, with a longer delay before the
        // first sample of the new item.
        @Override public void onMediaItemTransition(MediaItem item, int reason) {
            resetCrop();
            applyLayout();
            scheduleSample(800);
        }
    };

    /** Attach our own Player.Listener (in addition to any the host has itself registered). */
    private void attachPlayer() {
        Player p = source.player();
        // The same instance, including both being null, does nothing, so this can run on every
        // sample without adding duplicate listeners.
        if (p == listenedPlayer) return;
        if (listenedPlayer != null) {
            // Any exception from removal is ignored so the switch to the new player still happens.
            try { listenedPlayer.removeListener(playerListener); } catch (Exception ignored) {}
        }
        listenedPlayer = p;
        if (p != null) p.addListener(playerListener);
    }

    private void resetCrop() {
        cTop = cBottom = cLeft = cRight = 0;
        // Zeroing historyCount means three fresh samples are needed before any crop, and zeroing
        // samples returns nextDelay to the 500 ms interval.
        historyCount = 0;
        samples = 0;
    }

    /** Source video content aspect ratio (accounting for rotation / pixel-aspect), or -1 if unknown. */
    private float videoAspect() {
        Player p = source.player();
        if (p == null) return -1f;
        VideoSize vs = p.getVideoSize();
        if (vs.width <= 0 || vs.height <= 0) return -1f;
        int vw = vs.width, vh = vs.height;
        // Swap for rotations the decoder did not apply; for example 1920x1080 at 90 degrees gives
        // 1080 / 1920 = 0.5625.
        if (vs.unappliedRotationDegrees == 90 || vs.unappliedRotationDegrees == 270) { int t = vw; vw = vh; vh = t; }
        // An unknown or non-positive pixel ratio counts as square.
        float par = vs.pixelWidthHeightRatio > 0 ? vs.pixelWidthHeightRatio : 1f;
        float a = (vw * par) / vh;
        // Aspects outside 0.2 to 5 are treated as unknown, which sends layout to the MATCH_PARENT
        // fallback.
        return (a > 0.2f && a < 5f) ? a : -1f;
    }

    private void applyLayout() {
        if (!active) return;
        // In measure-only mode the view is never touched. The host reads cropX and cropY in
        // cropListener, which runs on every pass even when the aspect is unchanged or unknown.
        if (measureOnly) {
            float vAspect = videoAspect();
            if (vAspect > 0f && listener != null) {
                float displayed = vAspect * cropX() / cropY();
                if (Math.abs(displayed - lastAspect) > 0.01f) {
                    lastAspect = displayed;
                    listener.onContentAspect(displayed);
                }
            }
            if (cropListener != null) cropListener.run();
            return;
        }
        ViewGroup box = box();
        if (box == null || !(playerView.getParent() instanceof FrameLayout)) return;
        int w = boxW > 0 ? boxW : box.getWidth();
        int h = boxH > 0 ? boxH : box.getHeight();
        float vAspect = videoAspect();
        if (w <= 0 || h <= 0 || vAspect <= 0f) {
            // Geometry unknown yet -> let the view fill its box and have the PlayerView zoom.
            setResize(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            // The fallback params are applied once; -2 suppresses repeated setLayoutParams calls
            // until real geometry is computed.
            if (lastW != -2) {
                playerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                lastW = -2;
            }
            return;
        }
        setResize(AspectRatioFrameLayout.RESIZE_MODE_FIT); // crop is handled purely by layout size/offset below
        float visibleFracX = (GRID - cLeft - cRight) / (float) GRID;
        float visibleFracY = (GRID - cTop - cBottom) / (float) GRID;
        // Scale the full frame so that its visible crop region covers the panel.
        float fullW = Math.max(w / visibleFracX, h * vAspect / visibleFracY);
        float fullH = fullW / vAspect;
        // Center of the visible region in cells; with the symmetric crop analyse applies this is
        // always 32.
        float centerFracX = cLeft + (GRID - cLeft - cRight) / 2f;
        float centerFracY = cTop + (GRID - cTop - cBottom) / 2f;
        float offsetX = (centerFracX / GRID) * fullW;
        float offsetY = (centerFracY / GRID) * fullH;
        // ~1px overdraw on each edge.
        int lp_w = Math.round(fullW) + 2;
        int lp_h = Math.round(fullH) + 2;
        // Puts that center at the box center. In the 2000x1000 example the left margin is 500 -
        // 1000 - 1 = -501, so with width 2002 the view overhangs 501 px on each side.
        int lp_l = Math.round(w / 2f - offsetX) - 1;
        int lp_t = Math.round(h / 2f - offsetY) - 1;
        // Params are set only when a value changed, avoiding a layout request on every sample.
        if (lp_w != lastW || lp_h != lastH || lp_l != lastL || lp_t != lastT) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(lp_w, lp_h, Gravity.TOP | Gravity.START);
            lp.leftMargin = lp_l;
            lp.topMargin = lp_t;
            playerView.setLayoutParams(lp);
            lastW = lp_w; lastH = lp_h; lastL = lp_l; lastT = lp_t;
        }
        // Aspect of the visible region; with aspect 16/9 and cTop = cBottom = 8 it is 1.778 * 1 /
        // 0.75, about 2.37.
        float displayed = vAspect * visibleFracX / visibleFracY;
        if (listener != null && Math.abs(displayed - lastAspect) > 0.01f) {
            lastAspect = displayed;
            listener.onContentAspect(displayed);
        }
    }

    /**
     * A single Runnable instance lets removeCallbacks in scheduleSample find and replace any
     * pending sample.
     */
    private final Runnable sampler = this::sampleFrame;

    private void scheduleSample(long delayMs) {
        if (!active) return;
        // At most one sample stays pending; a new schedule replaces the old delay rather than
        // starting a second loop.
        main.removeCallbacks(sampler);
        main.postDelayed(sampler, delayMs);
    }

    private void sampleFrame() {
        if (!active) return;
        attachPlayer(); // the source may have received a rebuilt player instance since last sample
        applyLayout();  // also catches size changes (rotation / landscape toggle) between frames
        Player p = source.player();
        // Without a player or a known video size there is nothing to measure, so retry slowly.
        if (p == null || videoAspect() <= 0f) { scheduleSample(1200); return; }
        // Pause/buffer frames are near-uniform colour and must not poison the edge-run analysis.
        if (!p.isPlaying()) { scheduleSample(1200); return; }
        View surface = source.surface();
        try {
            if (surface instanceof TextureView) {
                TextureView tv = (TextureView) surface;
                if (tv.isAvailable()) {
                    // Returns a new 64x64 bitmap scaled from the view's content, which is recycled
                    // right after analysis.
                    Bitmap b = tv.getBitmap(GRID, GRID); // cheap downscale from TextureView itself
                    if (b != null) { analyse(b); b.recycle(); }
                }
                scheduleSample(nextDelay());
            } else if (surface instanceof SurfaceView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SurfaceView sv = (SurfaceView) surface;
                // An invalid surface cannot be copied from, so wait and retry.
                if (sv.getHolder() == null || sv.getHolder().getSurface() == null || !sv.getHolder().getSurface().isValid()) {
                    scheduleSample(1200); return;
                }
                if (copyThread == null) {
                    copyThread = new HandlerThread("ZalvoVioFill");
                    copyThread.start();
                    copyHandler = new Handler(copyThread.getLooper());
                }
                if (sampleBmp == null) sampleBmp = Bitmap.createBitmap(GRID, GRID, Bitmap.Config.ARGB_8888);
                final Bitmap b = sampleBmp;
                // The copy scales the surface into the 64x64 bitmap. The callback arrives on the
                // copy thread and is moved to main, where the crop state is read and written.
                PixelCopy.request(sv, b, result -> main.post(() -> {
                    if (!active) return;
                    if (result == PixelCopy.SUCCESS) analyse(b);
                    // b is reused by the next request, never recycled here.
                    scheduleSample(nextDelay());
                }), copyHandler);
            } else {
                // Host didn't expose a usable surface (e.g. not laid out yet, or <API24 SurfaceView
                // we can't sample without PixelCopy). Keep whatever crop is currently applied and
                // re-check later rather than spinning.
                scheduleSample(3000);
            }
        } catch (Throwable ignored) {
            // Any failure while sampling keeps the current crop and retries after 3 s.
            scheduleSample(3000);
        }
    }

    /** Sample more often at the start, settle down afterward. */
    private long nextDelay() { return samples < 6 ? 500 : 2000; }

    /**
     * Turns one 64x64 frame into per-edge dark run lengths and stores them in the history ring.
     * Once three are stored, it votes and applies a new symmetric crop if it differs from the
     * current one.
     */
    private void analyse(Bitmap b) {
        samples++;
        b.getPixels(px, 0, GRID, 0, 0, GRID, GRID);
        int[] rowMax = new int[GRID], colMax = new int[GRID];
        int brightCells = 0;
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                int c = px[y * GRID + x];
                // Integer luma with weights 3:6:1 over ten, so pure white is 2550 / 10 = 255 and
                // black is 0. Using row and column maxima means a single bright cell makes its
                // whole row and column count as picture.
                int luma = (((c >> 16) & 0xFF) * 3 + ((c >> 8) & 0xFF) * 6 + (c & 0xFF)) / 10;
                if (luma > rowMax[y]) rowMax[y] = luma;
                if (luma > colMax[x]) colMax[x] = luma;
                if (luma > BAR_LUMA) brightCells++;
            }
        }
        // Skip mostly dark frames (fades, black frames): require at least a sixth of the cells
        // to be brighter than the bar threshold before proposing any crop at all.
        if (brightCells < GRID * GRID / 6) return;

        // Counts consecutive dark rows from each edge; the bottom scan stops where the top scan
        // ended, so the two runs never overlap. Columns work the same way.
        int rt = 0; while (rt < GRID && rowMax[rt] <= BAR_LUMA) rt++;
        int rb = 0; while (rb < GRID - rt && rowMax[GRID - 1 - rb] <= BAR_LUMA) rb++;
        int cl = 0; while (cl < GRID && colMax[cl] <= BAR_LUMA) cl++;
        int cr = 0; while (cr < GRID - cl && colMax[GRID - 1 - cr] <= BAR_LUMA) cr++;
        // If the bars on an axis would cover more than 60% of it, treat the sample as unreliable.
        if ((rt + rb) > GRID * 0.6f || (cl + cr) > GRID * 0.6f) return;

        // Only plausible samples reach the ring: an axis with 39 or more dark cells, which exceeds
        // 60% of 64 = 38.4, was dropped above.
        int[] cand = history[historyCount % HISTORY];
        cand[0] = rt; cand[1] = rb; cand[2] = cl; cand[3] = cr;
        historyCount++;
        // No crop is applied until three samples exist.
        if (historyCount < HISTORY) return;

        // Minimum vote: only crop an edge if EVERY recent sample agreed on at least
        // that much black — a transient dark frame (fade, credits, one odd sample) can only
        // *lower* the vote, never raise what's cropped, so it won't produce flicker.
        int[] voted = new int[]{GRID, GRID, GRID, GRID};
        for (int i = 0; i < HISTORY; i++)
            for (int j = 0; j < 4; j++) if (history[i][j] < voted[j]) voted[j] = history[i][j];
        for (int j = 0; j < 4; j++) {
            // Edges voted below MIN_CROP are not cropped; the others take one extra cell, capped
            // at MAX_CROP. For example, tops of 5, 6, 5 vote 5 and crop 6 cells, a vote of 1 crops
            // nothing, and 25 is capped at 20.
            if (voted[j] < MIN_CROP) voted[j] = 0; else voted[j] = Math.min(MAX_CROP, voted[j] + 1);
        }
        // Crop each axis symmetrically, using the smaller of its two edges, so the picture
        // stays centred.
        int vertical = Math.min(voted[0], voted[1]);
        // A top of 6 and a bottom of 4 give 4 on both edges, leaving some black on the larger
        // side.
        int horizontal = Math.min(voted[2], voted[3]);
        // An unchanged crop skips layout, so steady frames cause no relayout.
        if (vertical == cTop && vertical == cBottom && horizontal == cLeft && horizontal == cRight) return;
        cTop = cBottom = vertical;
        cLeft = cRight = horizontal;
        // Applied right away on main, so the view updates and a new aspect may be reported during
        // this sample.
        applyLayout();
    }
}
