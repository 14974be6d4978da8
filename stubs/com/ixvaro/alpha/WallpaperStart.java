// The start through the stand-in for the phone's wallpaper engine and GPU (WallpaperHost, GlStub):
//   mvn -q test -Dtest=WallpaperStart -Dsettings=settings_filters_select=sobel,settings_items_key=true
// starts the wallpaper at 720x1280 with those settings (none = the defaults), runs ten seconds of
// frames with touches, a drag and a fling, and prints once a second what the wallpaper shows.
package com.ixvaro.alpha;

import com.ixvaro.shader.ShaderRenderer.ShaderType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

    @Test
    public void start() {
        WallpaperHost host = WallpaperHost.start(settings(System.getProperty("settings", "")));
        int heard = 0;
        for (int second = 1; second <= 10; second++) {
            if (second == 2) {                      // a tap
                host.touchDown(200, 400);
                host.lift(200, 400);
            } else if (second == 4) {               // a slow drag to the right
                host.touchDown(200, 700);
                for (int x = 240; x <= 600; x += 40) {
                    host.render(2);
                    host.drag(x, 700);
                }
                host.lift(600, 700);
            } else if (second == 6) {               // a fling to the left
                host.fling(600, 900, 100, 900);
            }
            host.render(second == 4 ? 30 : 50);
            List<String> sounds = host.getSounds();
            System.out.println(second + " s: " + shows(host.getRenderer()) + ", sounds " + sounds.subList(heard, sounds.size()));
            heard = sounds.size();
        }
        host.dispose();
    }

    /** "a=1,b=true,settings_bg_iconselect_key=1,3" as key, value pairs; a piece without '=' continues the value before it. */
    static String[] settings(String text) {
        List<String> pairs = new ArrayList<>();
        for (String piece : text.split(",")) {
            int eq = piece.indexOf('=');
            if (eq > 0) {
                pairs.add(piece.substring(0, eq));
                pairs.add(piece.substring(eq + 1));
            } else if (!pairs.isEmpty()) pairs.set(pairs.size() - 1, pairs.get(pairs.size() - 1) + "," + piece);
        }
        return pairs.toArray(new String[0]);
    }

    static String shows(WallpaperRenderer r) {
        String[] names = r.imageSet.imageNames;
        String next = names[(r.slideIndex + 1) % names.length];
        float progress = Math.max(0f, Math.min(1f, r.slideTimer));
        String layers = (r.rippleEffect != null && r.rippleEnabled ? " ripples" : "")
                + (r.particleLayer != null ? " particles" : "")
                + (r.itemLayer != null ? " items" : "")
                + (r.iceFrame != null ? " ice-frame" : "")
                + (r.foregroundLayer != null ? " foreground" : "");
        String filter = r.filterType == ShaderType.NONE ? "none" : r.filterType + " " + r.filterWidth + "x" + r.filterHeight;
        return String.format("picture a%s -> a%s at %d%%, scroll %.0f, layers%s, filter %s",
                r.currentSlide, next, Math.round(progress * 100), r.scroller.getX(), layers.isEmpty() ? " none" : layers, filter);
    }
}
