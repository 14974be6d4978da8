/*
 * Robolectric tests that start the wallpaper through WallpaperHost, drive it with frames,
 * settings, resizes, touches and tilt, and check the renderer's fields. Settings take effect only
 * at the next resize, so most tests change a setting and then resize to 720x1280, the screen size
 * that the numbers here assume.
 */
package com.ixvaro.alpha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The service, the start, settings, the life cycle, and the pictures: slideshow, scroll, parallax
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    @Test
    public void serviceStartsTheRendererThatBuildsAndDrawsTheScene() {
        WallpaperHost host = WallpaperHost.start();
        WallpaperRenderer r = host.getRenderer();
        assertSame(WallpaperRenderer.class, r.getClass());
        assertNotNull(r.rippleEffect);
        assertNotNull(r.particleLayer);
        assertNull(r.itemLayer);
        assertEquals(10, r.imageSet.imageNames.length);
        // a 1024x512 picture covers 720x1280 as 2560x1280, enlarged 1.15 for parallax
        assertEquals(2560f, r.imageSet.sceneWidth, 0.01f);
        assertEquals(2944f, r.imageSet.imageWidth, 0.01f);
        // Seven snap points span plus and minus half the overhang, (2560 - 720) / 2 = 920, in
        // steps of 920 / 3, about 306.7, truncated toward zero.
        assertArrayEquals(new int[]{-920, -613, -306, 0, 306, 613, 920}, r.scrollSnapPoints);
        host.render(5);
        assertEquals("0", r.currentSlide);
        assertTrue(r.slideTimer > -1f);
    }

    @Test
    public void settingsTakeEffectAtTheNextResize() {
        WallpaperHost host = WallpaperHost.start();
        WallpaperRenderer r = host.getRenderer();
        host.settings("settings_items_key", "true");
        // Frames alone do not apply the new setting.
        host.render(2);
        assertNull(r.itemLayer);
        host.resize(720, 1280);
        assertNotNull(r.itemLayer);
    }

    @Test
    public void disposeStopsSettingsAndFreesPictures() {
        WallpaperHost host = WallpaperHost.start();
        WallpaperRenderer r = host.getRenderer();
        host.pause();
        host.resume();
        host.render(2);
        // The pause and resume before this leave the pictures loaded.
        assertTrue(r.imageSet.isLoaded(0));
        host.dispose();
        assertFalse(r.imageSet.isLoaded(0));
        // After dispose, settings no longer reach the renderer.
        host.settings("settings_items_key", "true");
        assertFalse(r.itemsEnabled);
    }

    @Test
    public void rebuildsAndDisposeFreeWhatTheyReplace() {
        WallpaperHost host = WallpaperHost.start("settings_items_key", "true", "settings_fg_key", "true",
                "settings_ice_frame_key", "true", "settings_filters_select", "sobel",
                "settings_sound_select", "tap", "settings_ripple_sound_select", "1");
        host.render(2);
        // Counts the GL objects of the full setup, to compare after turning layers off, changing
        // the item type and turning them on again.
        int glObjects = host.getGlObjects();
        assertEquals(5, host.getSoundsLoaded());
        host.settings("settings_fg_key", "false", "settings_ice_frame_key", "false");
        host.resize(720, 1280);
        host.settings("settings_items_type", "snow", "settings_fg_key", "true", "settings_ice_frame_key", "true");
        host.resize(720, 1280);
        host.render(2);
        // The count is the same after the rebuilds, so each rebuild frees what it replaces.
        assertEquals(glObjects, host.getGlObjects());
        assertEquals(5, host.getSoundsLoaded());
        host.dispose();
        assertEquals(0, host.getGlObjects());
        assertEquals(0, host.getSoundsLoaded());
    }

    @Test
    public void slideshowAdvancesAndFadesInTheNextPicture() {
        // Selects three of the ten pictures by name, in that order.
        WallpaperHost host = WallpaperHost.start("settings_bg_iconselect_key", "2,5,7");
        WallpaperRenderer r = host.getRenderer();
        assertArrayEquals(new String[]{"2", "5", "7"}, r.imageSet.imageNames);
        host.render(300);
        assertEquals("2", r.currentSlide);
        host.render(300);
        assertEquals("5", r.currentSlide);
        host.render(75);
        // 75 more frames put the slide timer about halfway.
        assertTrue(r.slideTimer > 0.4f && r.slideTimer < 0.6f);

        // shrinking the selection keeps the shown picture and unloads the others
        host.settings("settings_bg_iconselect_key", "5,7");
        host.resize(720, 1280);
        host.render(1);
        assertEquals("5", r.currentSlide);
        // The ten names less the selected 5 and 7.
        assertArrayEquals(new String[]{"0", "1", "2", "3", "4", "6", "8", "9"}, r.unselectedIcons);
    }

    @Test
    public void selectionRules() {
        WallpaperHost host = WallpaperHost.start("settings_bg_iconselect_key", "4");
        WallpaperRenderer r = host.getRenderer();
        host.render(10);
        // one picture: no transition
        assertEquals(0f, r.slideTimer, 0f);
        // With a single picture selected, it stays shown and the timer stays at 0.
        assertEquals("4", r.currentSlide);
        // An empty selection and "12" both fall back to all ten pictures, with no unselected list.
        for (String selection : new String[]{"", "12"}) {
            host.settings("settings_bg_iconselect_key", selection);
            host.resize(720, 1280);
            assertEquals(10, r.imageSet.imageNames.length);
            assertNull(r.unselectedIcons);
        }
    }

    @Test
    public void dragScrollsHalfTheFingerWithinHalfTheOverhangAndSnaps() {
        WallpaperHost host = WallpaperHost.start();
        WallpaperRenderer r = host.getRenderer();
        host.touchDown(200, 700);
        host.render(5);
        host.drag(400, 700);
        // The finger moved 200 px and the scene moved 100, half as far.
        assertEquals(100f, r.scroller.getX(), 0f);
        // 1100 would pass half the overhang, (2560 - 720) / 2 = 920: the scene stays where it was
        host.render(5);
        host.drag(2400, 700);
        // The scene keeps 100 rather than stopping at the 920 limit.
        assertEquals(100f, r.scroller.getX(), 0f);
        host.render(5);
        host.lift(2400, 700);
        host.render(50);
        // Lifting moves the scene from 100 to the snap point 306, the next one in the direction of
        // the drag, not the nearer 0.
        assertEquals(306f, r.scroller.getX(), 1f);

        // a fast fling to the left goes to the next snap point on that side
        host.fling(600, 900, 100, 900);
        host.render(50);
        // From 306, the leftward fling lands on 0.
        assertEquals(0f, r.scroller.getX(), 1f);
    }

    @Test
    public void scrollOffKeepsTheSceneStill() {
        WallpaperHost host = WallpaperHost.start("settings_scroll_key", "false");
        host.fling(600, 900, 100, 900);
        host.render(50);
        assertEquals(0f, host.getRenderer().scroller.getX(), 0f);
    }

    @Test
    public void tiltMovesTheSceneUnlessParallaxIsOff() {
        WallpaperHost host = WallpaperHost.start();
        WallpaperRenderer r = host.getRenderer();
        host.tilt(2f, 0f);
        host.render(100);
        // the filtered tilt 2 times a tenth of the 384 px margin; flat on y, the full 192 px margin
        assertEquals(76.8f, r.offsetX, 0.1f);
        assertEquals(192f, r.offsetY, 0.1f);
        host.settings("settings_parallax_key", "false");
        host.resize(720, 1280);
        host.render(10);
        // With parallax off the image is the scene itself, so there is no margin to move in.
        assertEquals(0f, r.offsetX, 0f);
        assertEquals(0f, r.offsetY, 0f);
        assertEquals(r.imageSet.sceneWidth, r.imageSet.imageWidth, 0f);
    }
}
