/*
 * Robolectric tests of the layers above the picture, reached through Scene. Each test starts a
 * WallpaperHost with settings, drives frames, touches and drags, and reads the layer's fields.
 * Turning a setting off and resizing must drop the layer, which shows as Scene returning null.
 */
package com.ixvaro.shader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvaro.alpha.Scene;
import com.ixvaro.alpha.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Layers over the scene: items, particles, ice frame, foreground, and the sounds
 */
@RunWith(RobolectricTestRunner.class)
public class LayersTest {

    @Test
    public void eachItemTypeBuildsItsLayerFromSettingsAndMovesItsItems() {
        for (ItemLayer.ItemType type : ItemLayer.ItemType.values()) {
            // Each type gets its own host, so no layer carries over from an earlier type.
            WallpaperHost host = WallpaperHost.start("settings_items_key", "true", "settings_items_type", type.name().toLowerCase(),
                    "settings_items_quantity", "50", "settings_items_size", "2", "settings_items_speed", "1.5");
            ItemLayer items = Scene.items(host);
            assertSame(type, items.type);
            assertEquals(50, items.count);
            assertEquals(2f, items.size, 0f);
            assertEquals(1.5f, items.speed, 0f);
            // Only flowers are drawn from animation frames.
            assertEquals(type == ItemLayer.ItemType.FLOWER, items.frames != null);
            float[] x = items.itemX.clone(), y = items.itemY.clone(), phase = items.itemPhase.clone();
            host.render(5);
            // Stars only twinkle, so their phases must change; every other type must move.
            if (type == ItemLayer.ItemType.STAR) assertFalse(Arrays.equals(phase, items.itemPhase));
            else assertFalse(Arrays.equals(y, items.itemY) && Arrays.equals(x, items.itemX));
        }
    }

    @Test
    public void touchPushesNearItemsAwayAndSettingsKeepTheLayer() {
        WallpaperHost host = WallpaperHost.start("settings_items_key", "true", "settings_items_type", "star");
        ItemLayer items = Scene.items(host);
        host.render(1);
        // the screen centre shows the scene's centre less the scene offset
        float x = items.sceneWidth / 2 - items.offsetX, y = items.sceneHeight / 2 - items.offsetY;
        items.itemX[0] = x;
        items.itemY[0] = y + 10;
        items.itemX[1] = x + 500;
        items.itemY[1] = y;
        // Touching the centre of the 720x1280 screen maps to (x, y) in the scene. Item 0, 10 px
        // away, is pushed out to exactly PUSH_RADIUS, and item 1, 500 px away, stays where it is.
        host.touchDown(360, 640);
        assertEquals(ItemLayer.PUSH_RADIUS, Math.hypot(items.itemX[0] - x, items.itemY[0] - y), 0.01);
        assertEquals(x + 500, items.itemX[1], 0f);

        host.settings("settings_items_quantity", "80");
        host.resize(720, 1280);
        // A new quantity reuses the layer and runs setup again; a new type builds a new layer.
        assertSame(items, Scene.items(host));
        assertEquals(80, items.count);
        host.settings("settings_items_type", "rain");
        host.resize(720, 1280);
        assertNotSame(items, Scene.items(host));
    }

    @Test
    public void dragStartsParticlesThatFinishAndReturnToThePool() {
        WallpaperHost host = WallpaperHost.start();
        ParticleLayer particles = Scene.particles(host);
        host.touchDown(100, 100);
        host.drag(300, 300);
        host.drag(320, 320);
        // Each of the two drag moves starts one particle.
        assertEquals(2, particles.activeParticles.size);
        host.render(60);
        assertEquals(0, particles.activeParticles.size);
        // After 60 frames both particles have ended and sit free in the pool.
        assertEquals(2, particles.pool.getFree());

        host.settings("settings_particle_key", "false");
        host.resize(720, 1280);
        assertNull(Scene.particles(host));
    }

    @Test
    public void iceFrameAndForegroundTurnOnAndOffAndADragWipes() {
        WallpaperHost host = WallpaperHost.start("settings_ice_frame_key", "true", "settings_fg_key", "true");
        assertNotNull(Scene.iceFrame(host));
        ForegroundLayer foreground = Scene.foreground(host);
        host.touchDown(100, 100);
        host.drag(100, 600);
        host.render(1);
        // screen to mask: x * 1024 / 720, y * 1024 / 1280
        assertEquals(0, foreground.wipeMask.getPixel(142, 480) & 0xff);
        // Mask pixel (600, 900) lies far from the drag, so it keeps its full alpha of 255, held in
        // the low byte.
        assertEquals(255, foreground.wipeMask.getPixel(600, 900) & 0xff);
        host.pause();
        host.resume();
        assertEquals(0.618f, foreground.amount, 0f);

        host.settings("settings_ice_frame_key", "false", "settings_fg_key", "false");
        host.resize(720, 1280);
        // Both layers are dropped at the resize.
        assertNull(Scene.iceFrame(host));
        assertNull(Scene.foreground(host));
    }

    @Test
    public void soundModes() {
        WallpaperHost host = WallpaperHost.start("settings_sound_select", "tap");
        for (int i = 0; i < 3; i++) host.touchDown(100, 100);
        // Tap mode plays one of t1 to t4 on every touch.
        assertEquals(3, host.getSounds().size());
        for (String sound : host.getSounds()) assertTrue(sound, sound.matches("sound/t[1-4]\\.ogg"));

        host = WallpaperHost.start("settings_sound_select", "play");
        host.touchDown(100, 100);
        host.render(240);
        // Play mode waits: nothing after 240 frames, one sound by 260.
        assertEquals(List.of(), host.getSounds());
        host.render(20);
        assertEquals(1, host.getSounds().size());

        host = WallpaperHost.start("settings_sound_select", "mute");
        host.touchDown(100, 100);
        host.render(260);
        // Mute plays nothing.
        assertEquals(List.of(), host.getSounds());
    }
}
