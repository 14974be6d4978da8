/*
 * Checks the ripple layer that Scene.ripple returns while WallpaperHost drives the wallpaper: its
 * height grid after touches, its sound, its colour matrix and the frames it keeps for picture
 * filters. Each settings change is followed by host.resize before anything is checked, and the
 * ripple is fetched again after that, so every check reads the state built after the resize.
 */
package com.ixvaro.shader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Texture;
import com.ixvaro.alpha.Scene;
import com.ixvaro.alpha.WallpaperHost;
import com.ixvaro.texture.ColorFilter;
import com.ixvaro.texture.TextureProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The water surface: ripples, the colour filter and the picture filters
 */
@RunWith(RobolectricTestRunner.class)
public class SurfaceTest {

    /** Grid points pushed down */
    static int disturbed(RippleEffect ripple) {
        // Only heights below zero are counted, so the result is the number of cells a touch pushed
        // down; untouched cells stay at exactly 0, and raised cells are not counted.
        int count = 0;
        for (float[] column : ripple.heights)
            for (float height : column)
                if (height < 0) count++;
        return count;
    }

    @Test
    public void touchAndDragDisturbTheSurfaceWhereTheyLand() {
        WallpaperHost host = WallpaperHost.start();
        RippleEffect ripple = Scene.ripple(host);
        // the screen centre is grid point (16, 24) of the 32x48 cells
        host.touchDown(360, 640);
        assertTrue(ripple.heights[16][24] < 0);
        // A cell 16 rows below the touch is still exactly zero, so the disturbance stays near the
        // touch.
        assertEquals(0f, ripple.heights[16][40], 0f);
        // The area of one touch at the default ripple size, kept to compare with the larger size
        // below.
        int small = disturbed(ripple);
        // y 900 maps through the parallax scale 1.15 to 866, row 32
        host.drag(360, 900);
        assertTrue(ripple.heights[16][32] < 0);

        host.settings("settings_ripple_size_key", "90");
        host.resize(720, 1280);
        // Fetched again after the resize, so the count below comes from the ripple in use now.
        ripple = Scene.ripple(host);
        host.touchDown(360, 640);
        // With a ripple size of 90, one touch must push down more than four times as many cells as
        // at the default size.
        assertTrue(disturbed(ripple) > 4 * small);

        host.settings("settings_ripple_key", "false");
        host.resize(720, 1280);
        host.touchDown(360, 640);
        host.render(3);
        // With ripples switched off, a touch followed by three frames leaves no cell pushed down.
        assertEquals(0, disturbed(Scene.ripple(host)));
    }

    @Test
    public void rippleSoundPlaysOnTouch() {
        String[][] cases = {{"1", "sound/drop1.ogg"}, {"2", "sound/drop2.ogg"}, {"3", "sound/pan.ogg"}, {"4", null}};
        for (String[] sound : cases) {
            // A new host for each case, so getSounds holds only this touch's sound; value 4
            // expects an empty list.
            WallpaperHost host = WallpaperHost.start("settings_ripple_sound_select", sound[0]);
            host.touchDown(100, 100);
            assertEquals(sound[1] == null ? List.of() : List.of(sound[1]), host.getSounds());
        }
    }

    @Test
    public void colourSettingsReachTheRippleShader() {
        WallpaperHost host = WallpaperHost.start("settings_color_select_key", "2", "settings_invert_color_key", "true");
        host.render(1);
        assertTrue(Scene.ripple(host).colourFilter);
        // Colour 2 with inversion must give exactly the matrix that ColorFilter.build makes with a
        // false third argument.
        assertArrayEquals(ColorFilter.build(2, true, false), Scene.ripple(host).colorMatrix, 0f);

        host.settings("settings_color_select_key", "6", "settings_invert_color_key", "false");
        host.resize(720, 1280);
        host.render(1);
        assertArrayEquals(ColorFilter.build(6, false, true), Scene.ripple(host).colorMatrix, 0f);

        host.settings("settings_color_select_key", "0");
        host.resize(720, 1280);
        assertFalse(Scene.ripple(host).colourFilter);
    }

    /** The matrix applied to (r, g, b, 1), column-major */
    static float[] apply(float[] m, float r, float g, float b) {
        // Element (row, column) sits at m[4 * column + row], so m[12 + row] is the constant added
        // to each channel, and the alpha row is not computed; the identity matrix returns r, g, b
        // unchanged.
        float[] out = new float[3];
        for (int row = 0; row < 3; row++)
            out[row] = m[row] * r + m[4 + row] * g + m[8 + row] * b + m[12 + row];
        return out;
    }

    @Test
    public void colourFilterRules() {
        float[] colour = {0.2f, 0.5f, 0.8f};
        assertArrayEquals(colour, apply(ColorFilter.build(0, false, false), 0.2f, 0.5f, 0.8f), 1e-6f);
        // Inversion maps each channel x to 1 - x, so 0.2, 0.5, 0.8 becomes 0.8, 0.5, 0.2.
        assertArrayEquals(new float[]{0.8f, 0.5f, 0.2f}, apply(ColorFilter.build(0, true, false), 0.2f, 0.5f, 0.8f), 1e-6f);
        // each tint is its own, and none leaves the colour as it is
        float[][] tints = new float[5][];
        for (int c = 1; c <= 5; c++) {
            tints[c - 1] = apply(ColorFilter.build(c, false, false), 0.2f, 0.5f, 0.8f);
            assertFalse(Arrays.equals(colour, tints[c - 1]));
            // Each tint is compared with every tint before it, so all five must differ pairwise.
            for (int other = 0; other < c - 1; other++) assertFalse(Arrays.equals(tints[other], tints[c - 1]));
        }
        float[] grey = apply(ColorFilter.build(6, false, true), 0.2f, 0.5f, 0.8f);
        // Colour 6 with a true third argument gives equal channels, a grey.
        assertEquals(grey[0], grey[1], 1e-6f);
        assertEquals(grey[0], grey[2], 1e-6f);
        float[] inverted = apply(ColorFilter.build(6, true, true), 0.2f, 0.5f, 0.8f);
        assertEquals(1f - grey[0], inverted[0], 1e-6f);
    }

    @Test
    public void eachFilterRendersEachPictureOnceIntoACachedFrame() {
        String[] filters = {"comicbook", "broken", "predator", "crosshatching", "crossstitching", "sobel",
                "lichtensteinesque", "knitting", "lego", "rainbow"};
        WallpaperHost host = WallpaperHost.start();
        for (String filter : filters) {
            host.settings("settings_filters_select", filter);
            host.resize(720, 1280);
            host.render(1);
            Texture frame = Scene.ripple(host).texture0;
            // texture0 must be a frame of its own, 1024 wide, and not a texture whose data is a
            // TextureProvider.
            assertFalse(filter, frame.getTextureData() instanceof TextureProvider);
            assertEquals(filter, 1024, frame.getWidth());
            assertNotEquals(filter, Scene.ripple(host).texture1, frame);
            host.render(1);
            // A second render must hand back the same Texture object, so the result is reused
            // rather than rendered again.
            assertSame(filter, frame, Scene.ripple(host).texture0);
        }
        // a settings change drops the cache; high quality on a screen over 1024 renders the enlarged picture
        Texture frame = Scene.ripple(host).texture0;
        host.settings("settings_filter_hd_select", "high");
        host.resize(720, 1280);
        host.render(1);
        assertNotSame(frame, Scene.ripple(host).texture0);
        // The 1280-pixel screen is over 1024, so high quality gives a 2944-wide frame instead of a
        // 1024-wide one.
        assertEquals(2944, Scene.ripple(host).texture0.getWidth());
    }
}
