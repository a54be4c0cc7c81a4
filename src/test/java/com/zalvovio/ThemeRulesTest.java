package com.zalvovio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.graphics.ColorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void dark() {
        RasTheme.load(context);
    }

    private static float[] hsl(int color) {
        float[] out = new float[3];
        ColorUtils.colorToHSL(color, out);
        return out;
    }

    @Test
    public void lightModeRemapsLightnessInThreeBands() {
        assertEquals(0xFF121826, RasTheme.c(0xFF121826)); // dark is the identity
        RasTheme.setLight(context, true);
        // A saturated mid tone keeps its hue and is deepened.
        float[] brand = hsl(RasTheme.c(0xFF38BDF8));
        assertEquals(hsl(0xFF38BDF8)[0], brand[0], 1f);
        assertEquals(0.426f, brand[2], 0.01f);
        // A dark surface is lifted, light ink darkened; alpha stays.
        assertEquals(1f - hsl(0xFF121826)[2] * 0.6f, hsl(RasTheme.c(0xFF121826))[2], 0.01f);
        assertEquals(0.10f, hsl(RasTheme.c(0xFFFFFFFF))[2], 0.01f);
        assertEquals(0x80, RasTheme.c(0x80FFFFFF) >>> 24);
        assertEquals(0xFF000000, RasTheme.c(0xFF000000));
        assertEquals(0x00FFFFFF, RasTheme.c(0x00FFFFFF));
        assertTrue(context.getSharedPreferences(RasTheme.PREFS, 0).getBoolean(RasTheme.KEY_LIGHT, false));
    }

    @Test
    public void customAccentRetintsByCategory() {
        int accent = 0xFFF97316;
        RasTheme.setCustom(context, accent);
        assertTrue(RasTheme.isCustom());
        assertEquals("#f97316", RasTheme.accentHex());
        float accentHue = hsl(accent)[0];
        // A saturated cool fill takes the accent's hue.
        assertEquals(accentHue, hsl(RasTheme.c(0xFF38BDF8))[0], 1f);
        // A neutral dark shade becomes a container tone of the accent's hue.
        assertEquals(accentHue, hsl(RasTheme.c(0xFF121826))[0], 1f);
        // White ink becomes the ink that reads on the container.
        int ink = RasTheme.c(0xFFFFFFFF);
        assertTrue(ink == 0xFFFFFFFF || ink == 0xFF0F172A);
        // A warm colour close to the accent is pushed away in lightness; a distant one stays.
        int near = 0xFFF0701A;
        assertTrue(Math.abs(hsl(RasTheme.c(near))[2] - hsl(near)[2]) > 0.05f);
        assertEquals(0xFF4C0519, RasTheme.c(0xFF4C0519));
        assertEquals(0xFF000000, RasTheme.c(0xFF000000));
        // A new start reads the custom accent back.
        RasTheme.setLight(context, false);
        context.getSharedPreferences(RasTheme.PREFS, 0).edit().putBoolean(RasTheme.KEY_CUSTOM, true).commit();
        RasTheme.load(context);
        assertEquals(accent, RasTheme.getAccent());
        assertTrue(RasTheme.isCustom());
    }

    @Test
    public void textOnFillsFollowsTheModeAndLuminance() {
        assertEquals(0xFFFFFFFF, RasTheme.textOn(0xFFFFFFFF)); // dark mode: always white
        RasTheme.setLight(context, true);
        assertEquals(0xFF0F172A, RasTheme.textOn(0x40000000)); // see-through fill: the mode's ink
        assertEquals(0xFFFFFFFF, RasTheme.textOn(0xFF0F172A));
        assertEquals(0xFF0F172A, RasTheme.textOn(0xFFF8FAFC));
    }

    @Test
    public void previewPaletteLeavesTheModeAsItWas() {
        RasTheme.setLight(context, true);
        int before = RasTheme.c(0xFF233043);
        int[] palette = RasTheme.previewPalette(0xFF22C55E);
        assertEquals(6, palette.length);
        assertTrue(RasTheme.isLight());
        assertFalse(RasTheme.isCustom());
        assertEquals("", RasTheme.accentHex());
        assertEquals(before, RasTheme.c(0xFF233043));
        RasTheme.setCustom(context, 0xFF22C55E);
        assertArrayEquals(palette, new int[]{RasTheme.c(0xFF121826), RasTheme.c(0xFF233043), RasTheme.c(0xFFFFFFFF),
                RasTheme.c(0xFF94A3B8), RasTheme.c(0xFF38BDF8), RasTheme.textOn(RasTheme.c(0xFF38BDF8))});
    }
}
