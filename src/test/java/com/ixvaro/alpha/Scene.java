/*
 * Sits in the renderer's package so that tests in com.ixvaro.shader can read the renderer's layer
 * fields through it; each method returns one field of the host's renderer, which is null when that
 * layer is off.
 */
package com.ixvaro.alpha;

import com.ixvaro.shader.ForegroundLayer;
import com.ixvaro.shader.IceFrameLayer;
import com.ixvaro.shader.ItemLayer;
import com.ixvaro.shader.ParticleLayer;
import com.ixvaro.shader.RippleEffect;

/**
 * Hands the tests in other packages the layers that the renderer holds
 */
public class Scene {

    public static RippleEffect ripple(WallpaperHost host) {
        return host.getRenderer().rippleEffect;
    }

    public static ParticleLayer particles(WallpaperHost host) {
        // A null field passes the cast, so a disabled layer comes back as null.
        return (ParticleLayer) host.getRenderer().particleLayer;
    }

    public static ItemLayer items(WallpaperHost host) {
        return host.getRenderer().itemLayer;
    }

    public static IceFrameLayer iceFrame(WallpaperHost host) {
        return host.getRenderer().iceFrame;
    }

    public static ForegroundLayer foreground(WallpaperHost host) {
        return host.getRenderer().foregroundLayer;
    }
}
