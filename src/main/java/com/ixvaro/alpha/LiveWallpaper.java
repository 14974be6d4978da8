/*
 * Starts the live wallpaper: when the service creates its application, it hands libGDX a new
 * WallpaperRenderer, given this service, with a default configuration.
 */
package com.ixvaro.alpha;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

/**
 * The wallpaper service: hands the renderer to libGDX
 */
public class LiveWallpaper extends AndroidLiveWallpaperService {

    @Override
    public void onCreateApplication() {
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        initialize(new WallpaperRenderer(this), config);
    }
}
