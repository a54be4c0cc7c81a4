/*
 * Static one-line wrappers around framework calls added in newer API levels, mostly marked with
 * @RequiresApi so each caller must check the SDK version first. FloatingPlayerService shows the
 * pattern: it tests SDK_INT >= 29 before the typed startForeground and >= 24 before
 * stopForeground(int). The other wrappers cover picture-in-picture, display cutout layout, gesture
 * exclusion on a DefaultTimeBar, and surface transactions and sync groups.
 */
package com.zalvovio;

import android.app.Notification;
import android.app.PictureInPictureParams;
import android.graphics.Rect;
import android.view.SurfaceControl;
import android.view.WindowManager;
import android.window.SurfaceSyncGroup;

import androidx.annotation.RequiresApi;
import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

/**
 * Small compatibility helpers for newer framework APIs.
 */
public final class ApiCompat {

    @RequiresApi(api = 26)
    public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    @RequiresApi(api = 26)
    public static void setPictureInPictureParams(MainActivity a, PictureInPictureParams p) {
        a.setPictureInPictureParams(p);
    }

    @RequiresApi(api = 26)
    public static boolean enterPictureInPictureMode(MainActivity a, PictureInPictureParams p) {
        return a.enterPictureInPictureMode(p);
    }

    @RequiresApi(api = 24)
    public static boolean isInPictureInPictureMode(MainActivity a) {
        return a.isInPictureInPictureMode();
    }

    public static void noOp() {
        // intentionally empty
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }

    public static void setSystemGestureExclusionRects(DefaultTimeBar view, List<Rect> rects) {
        view.setSystemGestureExclusionRects(rects);
    }

    /**
     * The type is a ServiceInfo.FOREGROUND_SERVICE_TYPE_* value; FloatingPlayerService passes the
     * media playback type.
     */
    @RequiresApi(api = 29)
    public static void startForeground(FloatingPlayerService s, int id, Notification n, int type) {
        s.startForeground(id, n, type);
    }

    /**
     * Takes the int-flag form, where STOP_FOREGROUND_REMOVE also removes the notification.
     */
    @RequiresApi(api = 24)
    public static void stopForeground(FloatingPlayerService s, int flags) {
        s.stopForeground(flags);
    }

    @RequiresApi(api = 29)
    public static SurfaceControl.Transaction newSurfaceControlTransaction() {
        return new SurfaceControl.Transaction();
    }

    /**
     * SurfaceSyncGroup exists only from API 34, hence the stricter annotation.
     */
    @RequiresApi(api = 34)
    public static SurfaceSyncGroup newSurfaceSyncGroup(String name) {
        return new SurfaceSyncGroup(name);
    }
}
