/*
 * Brightens or darkens video frames by scaling the red, green and blue channels by one shared
 * factor, adding a small offset when brightening, through a media3 RgbMatrix.
 */
package com.zalvovio;

import androidx.media3.effect.RgbMatrix;

/**
 * Manual brightness control for video.
 *
 * Negative → darken, positive → brighten, scaling every color channel equally
 * so the color balance is kept. Implemented as an {@link RgbMatrix} (not as a
 * custom shader), so it composes with the library's own media-effects
 * pipeline.
 */
public final class VideoBrightnessEffect implements RgbMatrix {

    /**
     * -1 (very dark) ~ 0 (normal) ~ 1 (very bright). May be written and read
     * from different threads, so it is volatile.
     */
    private volatile float level = 0f;

    public VideoBrightnessEffect() {}

    /**
     * Out-of-range input is clamped; for example, 3 becomes 1.
     */
    public void setLevel(float value) {
        if (value < -1f) value = -1f;
        if (value > 1f) value = 1f;
        level = value;
    }

    public float getLevel() {
        return level;
    }

    @Override
    public float[] getMatrix(long presentationTimeUs, boolean useHdr) {
        float s;
        float off;
        // The level is read once so both branches use the same value even if setLevel runs at the
        // same time.
        float l = level;
        if (l < 0f) {
            // -1 → ~0.15x ... 0 → 1x   (down to 15% at the darkest)
            s = 1f + l * 0.85f;
            off = 0f;
        } else {
            // 0 → 1x ... +1 → 2.6x plus a small constant offset
            s = 1f + l * 1.6f;
            off = l * 0.10f;
        }
        // The 4x4 matrix is column-major: the diagonal scales each channel and the last entries
        // add off. For example, level 0.5 gives s 1.8 with off 0.05, and level -1 gives s 0.15.
        return new float[] {
                s, 0, 0, 0,
                0, s, 0, 0,
                0, 0, s, 0,
                off, off, off, 1f
        };
    }
}
