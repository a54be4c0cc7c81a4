/*
 * Holds the app-wide colour mode as static state and maps colours authored for the dark design
 * into that mode. load or setLight/setCustom set the mode flags and, through setAccentInternal, a
 * cached HSL frame derived from the accent. c() and v() then read that frame on every call,
 * sending colours through customize() or the light remap in map(). previewPalette briefly swaps
 * the same statics to a candidate accent and then restores them. Because of this, every colour
 * lookup depends on whichever mode was last set in this process.
 */
package com.zalvovio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/**
 * Central theme state for the shell + tools.
 *
 * Supports three modes:
 *  - DARK  (default) : app's native dark palette; colors pass through unchanged.
 *  - LIGHT          : a light theme derived from the dark design in HSL space (not a raw
 *                     invert) — hue and alpha are kept, dark surfaces are lifted to light
 *                     ones, light ink is darkened, saturated mid tones keep their hue.
 *  - CUSTOM         : the user picks a single accent; the dark palette is re-derived
 *                     from that accent (see customize()). previewPalette() swatches with
 *                     the SAME transform, so previews match the applied result.
 */
public final class RasTheme {

    public static final String PREFS = "ZalvoVioPrefs";
    public static final String KEY_LIGHT = "app_theme_light";
    public static final String KEY_CUSTOM = "app_theme_custom";
    public static final String KEY_ACCENT = "app_theme_accent";
    public static final int DEFAULT_ACCENT = 0xFF38BDF8; // Ocean sky


    /**
     * light and custom can both be true: in custom mode light only records whether the accent
     * container is light, and map() checks custom first.
     */
    private static boolean light = false;
    private static boolean custom = false;
    private static int accent = DEFAULT_ACCENT;

    private static final float DESIGN_BASE_L = 0.10f;
    // Cached accent frame; filled by setAccentInternal().
    private static float bgH = 198f, bgS = 0.93f, bgL = 0.60f;   // identity: accent hue/sat + container lightness
    private static boolean bgDark = false;        // accent container sits dark (else light)
    private static int textColor = 0xFFFFFFFF;    // on-container ink (light on dark, dark on light)
    private static float accH = 198f, accS = 0.90f, accL = 0.70f;// saturated accent frame for fills/CTAs

    private RasTheme() {}

    public static void load(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        custom = prefs.getBoolean(KEY_CUSTOM, false);
        setAccentInternal(prefs.getInt(KEY_ACCENT, DEFAULT_ACCENT));
        // A custom accent decides light/dark from its own luminance.
        light = custom ? !bgDark : prefs.getBoolean(KEY_LIGHT, false);
    }

    public static boolean isLight() { return light; }
    public static boolean isCustom() { return custom; }
    public static int getAccent() { return accent; }

    /** Persist + apply an explicit light/dark mode. Clears custom. */
    public static void setLight(Context ctx, boolean lightMode) {
        light = lightMode;
        custom = false;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_LIGHT, lightMode)
                .putBoolean(KEY_CUSTOM, false)
                .apply();
    }

    /** Persist + apply a custom accent theme. */
    public static void setCustom(Context ctx, int argb) {
        custom = true;
        setAccentInternal(argb);
        // Ink mode from the mapped container tone so the shell + tools stay legible.
        light = !bgDark;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_CUSTOM, true)
                .putInt(KEY_ACCENT, accent)
                .apply();
    }

    /**
     * Alpha is forced to 0xFF so the stored and persisted accent is always opaque. Everything
     * cached here is derived from that opaque colour.
     */
    private static void setAccentInternal(int argb) {
        accent = ColorUtils.setAlphaComponent(argb, 0xFF);
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(accent, hsl);
        bgH = hsl[0];
        bgS = hsl[1];
        bgL = hsl[2]; // container lightness tracks the CHOSEN accent, not a constant
        // 0.42 is the relative-luminance cut-off used again in textOn. DEFAULT_ACCENT has
        // luminance ≈0.44, so it counts as light and gets the dark ink 0xFF0F172A.
        bgDark = ColorUtils.calculateLuminance(accent) < 0.42;
        textColor = bgDark ? 0xFFFFFFFF : 0xFF0F172A;

        // Saturated frame for fills/CTA/active states: keep hue + saturation, re-anchor
        // lightness. Dark accents land light (badges, active rows); bright accents land
        // deep (button fills). Desaturation keeps monochrome accents truly neutral.
        accH = bgH;
        // Example: an accent with saturation 0.30 is raised to 0.55. Pure grey (saturation 0)
        // stays at 0 because of the next line.
        accS = Math.max(0.55f, bgS);
        if (bgS < 0.08f) accS = bgS; // achromatic accent stays achromatic
        // Black accent: bgL 0, so max(0.38, 0.66) = 0.66 is inside [0.55, 0.86] and accL = 0.66.
        if (bgDark) {
            // Floor so a DARKEST accent (e.g. black) still yields a distinguishable
            // active badge / filled CTA instead of tying with the container.
            accL = clamp(Math.max(bgL + 0.38f, 0.66f), 0.55f, 0.86f);
        } else {
            // Cap so a LIGHTEST accent (e.g. white/cream) can't make the saturated CTA
            // fill vanish into a light container — keep it clearly above the base but
            // still a real, saturated color.
            accL = clamp(Math.min(bgL - 0.38f, 0.36f), 0.14f, 0.45f);
        }
    }

    /** Hex string for the current accent. Empty unless a custom accent is active. */
    public static String accentHex() {
        if (!custom) return "";
        // The mask drops alpha and %06x pads with zeros in lowercase, so DEFAULT_ACCENT prints as
        // "#38bdf8".
        return String.format("#%06x", accent & 0xFFFFFF);
    }

    // ---------------------------------------------------------------- previews

    /**
     * Compute a small preview palette for a candidate accent WITHOUT applying it
     * (so the picker can swatch with the exact same transform c() uses).
     * Returns {bg, card, ink, muted, accent fill, text on accent fill}.
     */
    public static int[] previewPalette(int candidateAccent) {
        // Temporarily swap cached theme state to the candidate, map, then restore.
        boolean wasCustom = custom;
        // custom and light are captured because the candidate overwrites the shared statics. Any
        // c() call made before the restore below sees the candidate palette.
        boolean wasLight = light;
        int wasAccent = accent;

        custom = true;
        setAccentInternal(candidateAccent);

        int[] out = new int[6];
        // Representative anchors: a deep bg, a raised card, ink, muted, accent fill, text on the fill.
        out[0] = c(0xFF121826 /* bg */);
        out[1] = c(0xFF233043 /* card */);
        out[2] = c(0xFFFFFFFF /* ink */);
        out[3] = c(0xFF94A3B8 /* muted */);
        out[4] = c(0xFF38BDF8 /* brand anchor — exercises the fill */);
        // custom is true here, so textOn ignores light. It chooses ink from the fill's luminance,
        // or textColor if the fill alpha is under 100.
        out[5] = textOn(out[4]);

        // Restore
        custom = wasCustom;
        light = wasLight;
        // The saved accent is already opaque, so recomputing from it rebuilds exactly the frame
        // that was cached before.
        setAccentInternal(wasAccent);
        return out;
    }

    // ---------------------------------------------------------------- mapping

    /**
     * Map a dark-family color into the CURRENT theme.
     *  - DARK   : identity (resources are authored dark)
     *  - CUSTOM : accent-derived retint (see customize())
     *  - LIGHT  : HSL lightness remap with hue and alpha preserved (see map())
     */
    public static int c(int color) {
        return map(color, false);
    }

    /** Variant of c(); currently maps identically. */
    public static int v(int color) {
        return map(color, true);
    }

    public static int textOn(int fill) {
        // In dark mode every fill gets white ink. Otherwise, fills with alpha under 100 take the
        // mode's default ink, because the surface behind them shows through. Opaque fills go
        // through the 0.42 luminance test.
        if (!light && !custom) return 0xFFFFFFFF;
        if (Color.alpha(fill) < 100) return custom ? textColor : (light ? 0xFF0F172A : 0xFFFFFFFF);
        return ColorUtils.calculateLuminance(ColorUtils.setAlphaComponent(fill, 0xFF)) < 0.42
                ? 0xFFFFFFFF : 0xFF0F172A;
    }

    /** Colors drawn over video are left unchanged in every mode. */
    public static int onVideo(int color) {
        return color;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** WCAG contrast ratio between two colors (alpha ignored). 1.0 = identical, 21 = max. */
    private static double contrast(int c1, int c2) {
        double l1 = ColorUtils.calculateLuminance(ColorUtils.setAlphaComponent(c1, 0xFF));
        double l2 = ColorUtils.calculateLuminance(ColorUtils.setAlphaComponent(c2, 0xFF));
        // Adding 0.05 to each luminance keeps the ratio finite when one colour is black. Black
        // against white gives (1.05) / (0.05) = 21.
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    /**
     * Single-accent custom transform. The category of the original pixel decides
     * what it becomes:
     *  - saturated cool fill (hue 180–250)     → accent hue/saturation around accL
     *  - neutral or cool dark shade            → accent container tone relative to bgL
     *  - neutral or cool light ink             → on-container ink blended toward the accent
     *  - other opaque color too close to the
     *    accent                                → lightness pushed away from the container
     *  - anything else                         → returned unchanged
     * Alpha is always preserved.
     */
    private static int customize(int color) {
        int alpha = Color.alpha(color);
        if (alpha == 0) return color;
        // The RGB channels are read as if the colour were opaque, so a translucent colour is
        // categorised by its hue alone. The alpha re-applied later always comes from the input.
        int rgb = color | 0xFF000000;
        int r = Color.red(rgb), g = Color.green(rgb), b = Color.blue(rgb);
        if (r == 0 && g == 0 && b == 0) return color; // true black never tints

        float[] hsl = new float[3];
        ColorUtils.RGBToHSL(r, g, b, hsl);
        float h = hsl[0], s = hsl[1], l = hsl[2];

        boolean neutral = (r == g && g == b) || s < 0.10f;

        // Cool (blue/cyan) hue range of the dark design.
        boolean cool = h >= 180f && h <= 250f;

        // Saturated cool fill — re-tinted with the accent hue.
        if (!neutral && cool && s >= 0.45f && l >= 0.28f && l <= 0.82f) {
            float nl = clamp(accL + (l - 0.60f) * 0.35f, 0.08f, 0.92f);
            return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(new float[]{accH, accS, nl}), alpha);
        }

        // Neutral or cool pixels: dark shades become container tones, light ones become ink.
        if (neutral || cool) {
            if (l <= 0.50f) {
                // The offset from the 0.10 design base is added when the container is at or below
                // 0.72 lightness and subtracted above it. With the default frame (bgL ≈ 0.596), bg
                // 0xFF121826 (l ≈ 0.11) maps to ≈ 0.605, and card 0xFF233043 (l 0.20) maps to ≈
                // 0.686. Raised surfaces therefore keep their step away from the base.
                float nl = clamp(bgL + (bgL <= 0.72f ? 1 : -1) * (l - DESIGN_BASE_L) * 0.9f, 0.02f, 0.98f);
                return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(new float[]{bgH, bgS, nl}), alpha);
            }
            // Accent-tinted BRAND ink: very light pixels become clean ink, while mids keep
            // enough of the selected accent to be visually themeable.
            float whiteness = clamp((1.0f - l) / 0.50f, 0f, 1f);
            // Pure white (l 1.0) gives a mix of 0 and becomes textColor. The muted anchor
            // 0xFF94A3B8 (l ≈ 0.65) gives whiteness ≈ 0.70, so ≈ 29% of the accent is blended in.
            float accentMix = 0.42f * whiteness;
            return ColorUtils.setAlphaComponent(ColorUtils.blendARGB(textColor, accent, accentMix), alpha);
        }

        // Other colors keep their identity unless they would blend into the accent; then
        // their lightness moves toward the light/dark opposite of the accent container.
        if (alpha >= 120 && contrast(color, accent) < 2.2) {
            // Only lightness moves, and only away from the container. On a dark container it rises
            // to at least min(0.85, bgL + 0.42). On a light one it falls to at most max(0.18, bgL
            // − 0.42).
            float nl = bgDark ? Math.max(l, Math.min(0.85f, bgL + 0.42f)) : Math.min(l, Math.max(0.18f, bgL - 0.42f));
            return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(new float[]{h, s, nl}), alpha);
        }
        return color;
    }

    /**
     * Theme mapping shared by c() and v(). Custom delegates to customize(); light remaps
     * lightness in HSL space (hue, saturation and alpha preserved); dark is identity.
     */
    private static int map(int color, boolean preferDarkInk) {
        if (custom) return customize(color);
        if (!light) return color;

        // The light remap works on one of three bands of HSL lightness, chosen by saturation and
        // lightness.
        int alpha = Color.alpha(color);
        if (alpha == 0) return color;
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        if (r == 0 && g == 0 && b == 0) return color;

        float[] hsl = new float[3];
        ColorUtils.RGBToHSL(r, g, b, hsl);
        float s = hsl[1], l = hsl[2];

        // Saturated mid tones keep their hue. For example, 0xFF38BDF8 at l ≈ 0.596 becomes
        // max(0.36, 0.426) = 0.426.
        if (s >= 0.45f && l >= 0.30f && l <= 0.72f) {
            // Saturated mid tones keep their hue; the brighter ones are deepened for a light canvas.
            if (l > 0.50f) l = Math.max(0.36f, l - 0.17f);
        } else if (l <= 0.50f) {
            // Dark surfaces/shades become light surfaces.
            l = 1.0f - l * 0.6f;
        } else {
            // Light ink becomes dark ink.
            l = Math.max(0.10f, 1.10f - l);
        }
        hsl[2] = Math.min(0.98f, Math.max(0f, l));
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), alpha);
    }
}
