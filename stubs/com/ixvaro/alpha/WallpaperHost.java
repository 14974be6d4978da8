// Stand-in for the phone's wallpaper engine and screen: Robolectric builds the project's own
// LiveWallpaper, and this class drives the listener it hands to initialize() as the engine would,
// with libGDX's globals set to a screen, touch input, accelerometer, the app's assets and sounds,
// and GlStub in place of the GPU (Robolectric has no EGL or OpenGL ES).
package com.ixvaro.alpha;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.DefaultAndroidAudio;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;

import org.robolectric.Robolectric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WallpaperHost {

    /** The project's service; initialize() keeps the listener instead of starting libGDX's Android backend. */
    public static class Service extends LiveWallpaper {
        ApplicationListener listener;

        @Override
        public void initialize(ApplicationListener listener, AndroidApplicationConfiguration config) {
            this.listener = listener;
        }
    }

    private static final long FRAME_NANOS = 20_000_000L;   // 1/50 s

    private final Service service;
    private final List<String> sounds = new ArrayList<>();
    private final Set<Integer> glObjects = new HashSet<>();
    private int soundsLoaded;
    private int width = 720, height = 1280;
    private float accelerometerX, accelerometerY;
    private long eventTime = 1_000_000_000L;                // clock of touch events, in ns, as Input.getCurrentEventTime()
    private InputProcessor processor;

    public WallpaperHost() {
        service = Robolectric.buildService(Service.class).create().get();
        service.onCreateApplication();

        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.updatesPerSecond = -1;                       // no render loop of its own
        Gdx.app = new HeadlessApplication(new ApplicationAdapter() {
        }, config);
        // the HeadlessApplication set its own mocks; these replace them
        Gdx.files = new DefaultAndroidFiles(service.getAssets(), service, false);
        Gdx.audio = recording(new DefaultAndroidAudio(service, new AndroidApplicationConfiguration()));
        Gdx.graphics = new MockGraphics() {
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public int getBackBufferWidth() { return width; }
            @Override public int getBackBufferHeight() { return height; }
            // Every frame lasts exactly 1/50 s here, whereas libGDX measures the time between real
            // frames.
            @Override public float getDeltaTime() { return FRAME_NANOS / 1e9f; }
        };
        Gdx.input = new MockInput() {
            @Override public float getAccelerometerX() { return accelerometerX; }
            @Override public float getAccelerometerY() { return accelerometerY; }
            // The event time moves on only in render and fling, so touches between two frames
            // share one time; on Android each event carries its own time.
            @Override public long getCurrentEventTime() { return eventTime; }
            @Override public void setInputProcessor(InputProcessor p) { processor = p; }
            @Override public InputProcessor getInputProcessor() { return processor; }
        };
        Gdx.gl = Gdx.gl20 = GlStub.create(glObjects);
        Gdx.gl30 = null;
    }

    /** The wallpaper created at 720x1280 with the given settings (key, value pairs), as a phone starts it. */
    public static WallpaperHost start(String... settings) {
        WallpaperHost host = new WallpaperHost();
        host.settings(settings);
        host.create();
        host.resize(720, 1280);
        return host;
    }

    /** Writes key, value pairs as a settings screen would: "true"/"false" as booleans, the rest as strings. */
    public void settings(String... keyValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(service).edit();
        for (int i = 0; i + 1 < keyValue.length; i += 2) {
            String value = keyValue[i + 1];
            if (value.equals("true") || value.equals("false")) editor.putBoolean(keyValue[i], Boolean.parseBoolean(value));
            else editor.putString(keyValue[i], value);
        }
        editor.commit();
    }

    public void create() {
        service.listener.create();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        service.listener.resize(width, height);
    }

    /** Renders n frames, 1/50 s apart. */
    public void render(int frames) {
        for (int i = 0; i < frames; i++) {
            eventTime += FRAME_NANOS;
            service.listener.render();
        }
    }

    public void touchDown(int x, int y) {
        // Touches go straight to the last processor set, with pointer 0 and button 0, and are
        // handled at once rather than queued for the next frame as libGDX's Android input does.
        processor.touchDown(x, y, 0, 0);
    }

    public void drag(int x, int y) {
        processor.touchDragged(x, y, 0);
    }

    public void lift(int x, int y) {
        processor.touchUp(x, y, 0, 0);
    }

    /** A fast swipe: down, three moves 10 ms apart, up; the GestureDetector turns it into pan, panStop and fling. */
    public void fling(int fromX, int fromY, int toX, int toY) {
        touchDown(fromX, fromY);
        for (int i = 1; i <= 3; i++) {
            eventTime += 10_000_000L;
            drag(fromX + (toX - fromX) * i / 3, fromY + (toY - fromY) * i / 3);
        }
        lift(toX, toY);
    }

    /** Sets the accelerometer (m/s², as Input.getAccelerometerX/Y); 0, 0 is a phone lying flat. */
    public void tilt(float x, float y) {
        accelerometerX = x;
        accelerometerY = y;
    }

    public void pause() {
        service.listener.pause();
    }

    public void resume() {
        service.listener.resume();
    }

    public void dispose() {
        service.listener.dispose();
    }

    public WallpaperRenderer getRenderer() {
        return (WallpaperRenderer) service.listener;
    }

    /** The asset path of each sound played, in order, for example "sound/t1.ogg". */
    public List<String> getSounds() {
        return sounds;
    }

    /** The number of textures, framebuffers, shaders and programs made on the GPU and not yet deleted. */
    public int getGlObjects() {
        return glObjects.size();
    }

    /** The number of sounds loaded and not yet disposed. */
    public int getSoundsLoaded() {
        return soundsLoaded;
    }

    public Service getService() {
        return service;
    }

    /** libGDX's Android audio, with each Sound wrapped to record its file on play(). */
    private Audio recording(Audio audio) {
        return (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[]{Audio.class}, (p, m, a) -> {
            Object result = call(m, audio, a);
            if (!m.getName().equals("newSound")) return result;
            String path = ((FileHandle) a[0]).path();
            soundsLoaded++;
            return Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[]{Sound.class}, (sp, sm, sa) -> {
                if (sm.getName().equals("play")) sounds.add(path);
                if (sm.getName().equals("dispose")) soundsLoaded--;
                return call(sm, result, sa);
            });
        });
    }

    private static Object call(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
