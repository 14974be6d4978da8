/*
 * Draws a libGDX wallpaper scene: one image or a slideshow shown through a ripple shader,
 * optionally pre-filtered into offscreen textures, with item, particle, ice-frame and foreground
 * layers, sounds, tilt parallax and horizontal snap scrolling. onSharedPreferenceChanged copies
 * settings from the default SharedPreferences into fields and sets the static reloadRequested
 * flag. resize then calls rebuild, which recreates textures, shaders, layers and sounds from those
 * fields. render advances the scroller, parallax offsets and slideshow timer each frame and passes
 * positions to every live layer. Gesture callbacks send touches to the layers and drive scrolling.
 * rebuild and render rely on the imageSet and filter processor that create builds.
 */
package com.ixvaro.alpha;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.ixvaro.shader.ForegroundLayer;
import com.ixvaro.shader.IceFrameLayer;
import com.ixvaro.shader.ItemLayer;
import com.ixvaro.shader.Layer;
import com.ixvaro.shader.ParticleLayer;
import com.ixvaro.shader.RippleEffect;
import com.ixvaro.shader.ShaderRenderer;
import com.ixvaro.shader.ShaderRenderer.ShaderType;
import com.ixvaro.texture.ColorFilter;
import com.ixvaro.texture.ImageSet;
import com.ixvaro.texture.TextureProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WallpaperRenderer implements SharedPreferences.OnSharedPreferenceChangeListener, ApplicationListener, GestureDetector.GestureListener {

    final String listenerTag = "Listener";
    public static String cachedKey = "";
    public static String texturePath = "texture/a";
    public static String imageExtension = ".jpg";

    public static boolean loaded = false;
    /**
     * Static, so the preference listener can mark a rebuild that the next resize call picks up; it
     * starts true so the first resize always rebuilds.
     */
    public static boolean reloadRequested = true;

    Context context;
    SharedPreferences prefs;
    ImageSet imageSet;
    /**
     * Scales x and y by parallaxScale; it is set in onSharedPreferenceChanged and handed to the
     * ripple effect's viewport in rebuild.
     */
    Matrix4 parallaxMatrix = new Matrix4();
    Layer particleLayer;
    IceFrameLayer iceFrame;
    RippleEffect rippleEffect;
    ForegroundLayer foregroundLayer;
    ItemLayer itemLayer;
    int particleType;
    String slideshowMode;
    String[] selectedIcons, unselectedIcons;
    int slideIndex;
    /**
     * slideTimer drives slideshow progress, scrollStart holds the scroller x at touch-down,
     * tiltX/tiltY are smoothed accelerometer readings, and offsetX/offsetY are the parallax shifts
     * added to the scroll position.
     */
    float slideTimer, scrollStart, tiltX, tiltY, offsetX, offsetY;
    String currentSlide;

    // filter rendering
    private ShaderRenderer filterProcessor;
    /**
     * Filtered copy of each image, keyed by its index in imageSet and filled lazily by
     * loadFilterFrame; each texture belongs to the frame buffer under the same key.
     */
    private SparseArray<Texture> filterTextures = new SparseArray<>();
    // the frame buffers holding filterTextures, under the same keys
    private SparseArray<FrameBuffer> filterBuffers = new SparseArray<>();
    /**
     * Size of the offscreen filter buffers; rebuild recomputes it from the filter quality and the
     * image and frame sizes before any buffer is made.
     */
    int filterWidth = 1024, filterHeight = 1024;
    // filter quality
    String filterQuality;

    int viewWidth, viewHeight, colorSelect;

    // scroll
    Actor scroller = new Actor();
    /**
     * Horizontal scroller positions that fling snaps to, symmetric around zero; rebuild replaces
     * the array whenever scrolling is possible.
     */
    int[] scrollSnapPoints = new int[3];

    // user preferences
    boolean scrollEnabled, parallaxEnabled, rippleEnabled, itemsEnabled;
    boolean particlesEnabled, foregroundEnabled, iceFrameEnabled;
    /**
     * The dirty flags make rebuild recreate the item, foreground and ice-frame layers only after
     * their settings change; otherwise the existing layer is just set up again.
     */
    boolean itemsDirty, foregroundDirty, iceFrameDirty, colorFilterActive;
    float rippleSize, itemQuantity, itemSize, itemSpeed;
    ShaderType filterType = null;
    boolean scrollable = true, invertColors, needsRedraw = false;
    String itemType, soundMode;
    int rippleSound;
    float parallaxScale;
    boolean customImages;

    // sounds
    Sound dropSound;
    Sound[] tapSounds;
    /**
     * deltaTime starts at a nominal value so computeSnapSpeed has a usable number before render
     * first runs.
     */
    float deltaTime = 0.02f, soundTimer = 0;

    /**
     * Time in milliseconds at which the last frame finished waiting, read by limitFrameRate.
     */
    private long lastFrameTime;

    /**
     * The listener is registered here, so changes made before create() still set reloadRequested.
     * slideTimer starts at -1 to delay the first slide change.
     */
    WallpaperRenderer(Context context) {
        super();
        selectedIcons = new String[1];
        selectedIcons[0] = "0";
        unselectedIcons = null;
        slideIndex = 0;
        currentSlide = "0";
        slideTimer = -1f;
        scrollStart = 0;
        tiltX = 0;
        tiltY = 0;
        offsetX = 0;
        offsetY = 0;
        filterQuality = "low";
        filterType = null;
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);
        parallaxScale = 1f;
    }


    /**
     * Reads every setting by passing the empty key, which each branch of onSharedPreferenceChanged
     * treats as "all keys", before any rebuild happens.
     */
    @Override
    public void create() {
        // only start when the package name has the expected length
        if (context.getPackageName().length() != 19) return;

        imageSet = new ImageSet(context, context.getPackageName().length());
        filterProcessor = new ShaderRenderer();
        onSharedPreferenceChanged(prefs, "");

        // OpenGL settings
        Gdx.gl.glEnable(GL20.GL_TEXTURE_2D);
        Gdx.gl.glEnable(GL20.GL_CULL_FACE);
        Gdx.gl.glCullFace(GL20.GL_FRONT);
        // route touch gestures to this listener
        Gdx.input.setInputProcessor(new GestureDetector(this));
    }

    /**
     * Rebuilds the whole scene for the given view size from the current setting fields. It loads
     * the selected images and frees the rest, recomputes snap points and filter buffer size, and
     * recreates the ripple effect, layers and sounds. Resources from the previous rebuild are
     * disposed before being replaced.
     */
    public void rebuild(int width, int height) {
        scroller.clearActions();
        scroller.setPosition(0f, 0f);
        // load image textures
        imageSet.load(texturePath, selectedIcons, imageExtension, parallaxScale);
        imageSet.unload(unselectedIcons);

        // scroller init
        if (imageSet.imageWidth - imageSet.marginX <= width) scrollable = false;
        else scrollable = true;
        // Example: imageWidth 2000, marginX 200, width 720 gives a spare width of 1080, count =
        // 1080 / 720 + 1 = 2, offset = 1080 / 4 = 270, and five snap points -540, -270, 0, 270,
        // 540.
        if (scrollEnabled && scrollable) {
            int count = (int) ((imageSet.imageWidth - imageSet.marginX - width) / width) + 1;
            float offset = (float) (imageSet.imageWidth - imageSet.marginX - width) / (count * 2);
            scrollSnapPoints = new int[count * 2 + 1];
            for (int i = scrollSnapPoints.length - 1; i >= 0; i--) {
                // The array length is always odd, so (length - 1) / 2 is the exact middle index
                // and the middle point is 0.
                scrollSnapPoints[i] = (int) (offset * (i - (scrollSnapPoints.length - 1) / 2));
            }
        }
        // ripple shader and rendering
        if (rippleEffect != null) rippleEffect.dispose();
        // The first argument turns on two-texture blending only when more than one image is
        // selected; the effect is rebuilt every time because its flags depend on settings.
        rippleEffect = new RippleEffect(selectedIcons.length > 1, colorFilterActive, rippleEnabled);
        Texture imgTexture = imageSet.getTexture(0);
        rippleEffect.setTexture(imgTexture);
        if (rippleEnabled) rippleEffect.setParameters(new float[]{rippleSize});

        rippleEffect.setViewport(imageSet.frameWidth, imageSet.frameHeight, parallaxMatrix);

        // Images taller than the frame are filtered at image size (full size or half size by
        // quality), others at frame size; the next block overrides this on screens wider or taller
        // than 1024 pixels.
        if (imageSet.imageHeight > imageSet.frameHeight) {
            if (filterQuality.equals("high")) {
                filterWidth = (int) imageSet.imageWidth;
                filterHeight = (int) imageSet.imageHeight;
            } else {
                filterWidth = (int) (imageSet.imageWidth / 2);
                filterHeight = (int) (imageSet.imageHeight / 2);
            }

        } else if (filterQuality.equals("high")) {
            filterWidth = imageSet.frameWidth;
            filterHeight = imageSet.frameHeight;
        } else {
            filterWidth = (int) (imageSet.frameWidth / 2);
            filterHeight = (int) (imageSet.frameHeight / 2);
        }

        // Example: on a 1080 x 2340 screen at low quality the larger side exceeds 1024, so the
        // buffer takes the full frame size rather than half.
        if (filterQuality.equals("high")) {
            if (Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) > 1024) {
                filterWidth = (int) (imageSet.imageWidth);
                filterHeight = (int) (imageSet.imageHeight);
            }
        } else {
            if (Math.max(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) > 1024) {
                filterWidth = imageSet.frameWidth;
                filterHeight = imageSet.frameHeight;
            }
        }

        // The frame buffers are disposed through the keys of filterTextures, since each filtered
        // texture belongs to the buffer stored under the same key; clearing both maps makes
        // loadFilterFrame render every image again at the new size.
        if (filterType != ShaderType.NONE) {
            //release older textures if any
            for (int i = 0; i < filterTextures.size(); i++) {
                int key = filterTextures.keyAt(i);
                filterBuffers.get(key).dispose();
            }
            filterTextures.clear();
            filterBuffers.clear();
            // reset dims here
            filterProcessor.setShader(filterType, filterWidth, filterHeight);
        }

        // A clean item layer is kept and only set up again; a dirty one is disposed here and
        // recreated below.
        if (itemsDirty && itemLayer != null) itemLayer.dispose();
        if (itemsEnabled) {
            if (itemsDirty) {
                Texture texture = null;
                ItemLayer.ItemType type = ItemLayer.ItemType.LIGHT;
                TextureRegion[] frames = null;

                switch (itemType) {
                    case "star":

                        texture = new Texture(new TextureProvider("item/star.png", context, 0));
                        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        type = ItemLayer.ItemType.STAR;
                        break;

                    case "rain":

                        texture = new Texture(new TextureProvider("item/rain.png", context, 17));
                        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        type = ItemLayer.ItemType.RAIN;
                        break;

                    case "snow":

                        texture = new Texture(new TextureProvider("item/snow.png", context, 17));
                        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        type = ItemLayer.ItemType.SNOW;
                        break;

                    case "flower":

                        texture = new Texture(new TextureProvider("item/flower.png", context, 17));
                        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        // The flower sheet is cut into nine 32 x 32 cells; j picks the column and
                        // i the row, so frames[5] (j = 1, i = 2) starts at x 32, y 64.
                        frames = new TextureRegion[9];
                        for (int j = 0; j < 3; j++)
                            for (int i = 0; i < 3; i++) {
                                frames[j * 3 + i] = new TextureRegion(texture, j * 32, i * 32, 32, 32);
                            }
                        type = ItemLayer.ItemType.FLOWER;
                        break;

                    default:

                        texture = new Texture(new TextureProvider("item/light.png", context, 17));
                        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                        type = ItemLayer.ItemType.LIGHT;
                        break;
                }

                // Animated frames take precedence over the single texture when both exist.
                itemLayer = new ItemLayer(type, parallaxScale);
                if (frames != null) itemLayer.setFrames(frames);
                else itemLayer.setTexture(texture);
                itemsDirty = false;
            }

            itemLayer.setParameters(new float[]{itemQuantity, itemSize, itemSpeed});
            itemLayer.setup((int) imageSet.sceneWidth, (int) imageSet.sceneHeight, null);
        } else {
            itemLayer = null;
        }

        // the sounds of the last rebuild are freed before new ones load
        if (tapSounds != null) for (Sound sound : tapSounds) sound.dispose();
        if (dropSound != null) dropSound.dispose();
        // Tap sounds are loaded in every mode except "mute"; "play" mode uses them on a timer in
        // render and "tap" mode on touch-down.
        if (!soundMode.equals("mute")) {
            tapSounds = new Sound[4];
            tapSounds[0] = Gdx.audio.newSound(Gdx.files.internal("sound/t1.ogg"));
            tapSounds[1] = Gdx.audio.newSound(Gdx.files.internal("sound/t2.ogg"));
            tapSounds[2] = Gdx.audio.newSound(Gdx.files.internal("sound/t3.ogg"));
            tapSounds[3] = Gdx.audio.newSound(Gdx.files.internal("sound/t4.ogg"));
        } else tapSounds = null;

        // rippleSound 1 to 3 picks a drop sound played on each touch-down; any other value means
        // no drop sound.
        if (rippleEnabled) {
            switch (rippleSound) {
                case 1:

                    dropSound = Gdx.audio.newSound(Gdx.files.internal("sound/drop1.ogg"));
                    break;

                case 2:
                    dropSound = Gdx.audio.newSound(Gdx.files.internal("sound/drop2.ogg"));

                    break;

                case 3:

                    dropSound = Gdx.audio.newSound(Gdx.files.internal("sound/pan.ogg"));
                    break;

                default:
                    dropSound = null;
                    break;
            }

        } else {
            dropSound = null;
        }

        // The particle layer has no dirty flag, so it is disposed and recreated on every rebuild.
        if (particleLayer != null) particleLayer.dispose();
        if (particlesEnabled) {

            particleLayer = new ParticleLayer();
            particleLayer.setup(width, height, null);

        } else {
            particleLayer = null;
        }

        // The ice frame and foreground follow the same pattern as the item layer: recreate only
        // when dirty, otherwise reuse and set up again.
        if (iceFrameDirty && iceFrame != null) iceFrame.dispose();
        if (iceFrameEnabled) {

            if (iceFrameDirty) {
                Texture mask = new Texture(new TextureProvider("texture/ice.png", context, 17));
                iceFrame = new IceFrameLayer();
                iceFrame.setTexture(mask);
                iceFrameDirty = false;
            }

            iceFrame.setup(0, 0, null);
        } else iceFrame = null;

        if (foregroundDirty && foregroundLayer != null) foregroundLayer.dispose();
        if (foregroundEnabled) {

            if (foregroundDirty) {
                Texture mask = new Texture(new TextureProvider("texture/g.png", context, 17));
                mask.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                foregroundLayer = new ForegroundLayer();
                foregroundLayer.setTexture(mask);
                foregroundDirty = false;
            }

            foregroundLayer.setup(1024, 1024, null);
        } else foregroundLayer = null;

    }


    /**
     * Rebuilds only when a setting changed or the surface size changed, so repeated resize calls
     * with the same size do no work.
     */
    @Override
    public void resize(int width, int height) {
        Gdx.gl.glViewport(0, 0, width, height);

        if (reloadRequested) {
            needsRedraw = true;
            reloadRequested = false;
        }

        if (viewWidth != width || viewHeight != height) {
            needsRedraw = true;
            viewWidth = width;
            viewHeight = height;
        }

        if (needsRedraw) {
            rebuild(width, height);
            needsRedraw = false;
        }
    }

    /**
     * The argument is a minimum frame interval in milliseconds, not a rate: render passes 20, so a
     * frame that took 8 ms sleeps 12 ms, capping output near 50 frames per second.
     */
    private void limitFrameRate(long maxFrameRate) {
        long interval = System.currentTimeMillis() - lastFrameTime;
        if (maxFrameRate > interval) {
            try {
                Thread.sleep(maxFrameRate - interval);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }


    @Override
    public void render() {

        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // The wait comes before reading the delta, so getDeltaTime includes the sleep.
        limitFrameRate(20);
        deltaTime = Gdx.graphics.getDeltaTime();


        // The scroller actor only runs the snap move actions that fling adds; drags set its
        // position directly in pan.
        if (scrollEnabled && scrollable) {
            scroller.act(deltaTime);
        }

        if (parallaxEnabled) {
            updateParallax();
        }

        if (rippleEffect != null) {
            int indexA, indexB = 0;

            if (imageSet.imageNames.length > 1) {
                // The timer grows per frame, not per second: a change needs the timer above 3,
                // about 450 frames after a reset, and the clamp below limits the blend to its
                // first 150 frames. The constructor's -1 adds another 150 frames before the first
                // change.
                slideTimer += 0.0067f;
                // advance only when the next two images are loaded
                if (imageSet.isLoaded((slideIndex + 1) % imageSet.imageNames.length)) {
                    // Requiring slides +1 and +2 to be loaded means the slide shown after the
                    // change already has its successor ready to blend into.
                    if (imageSet.isLoaded((slideIndex + 2) % imageSet.imageNames.length) && slideTimer > 3f) {
                        slideTimer = 0f;
                        slideIndex = (slideIndex + 1) % imageSet.imageNames.length;
                        rippleEffect.startTransition(slideshowMode.equals("multiple"));
                    }
                }
                // Falls back to the first image if the index is past the end after a change of
                // selection, or if that image is not loaded yet.
                if (slideIndex >= imageSet.imageNames.length || !imageSet.isLoaded(slideIndex)) slideIndex = 0;
                indexA = slideIndex;
                // With no loaded successor, both textures are the same image, so the blend shows
                // no change.
                if (imageSet.isLoaded((indexA + 1) % imageSet.imageNames.length))
                    indexB = (slideIndex + 1) % imageSet.imageNames.length;
                else indexB = indexA;

                currentSlide = imageSet.imageNames[slideIndex];
                // Filtered copies are made on first use of each index and then reused from the
                // cache.
                if (filterType != ShaderType.NONE) {
                    loadFilterFrame(indexA);
                    loadFilterFrame(indexB);
                    rippleEffect.setTextures(filterTextures.get(indexA), filterTextures.get(indexB));
                } else rippleEffect.setTextures(imageSet.getTexture(indexA), imageSet.getTexture(indexB));

                rippleEffect.setProgress(slideTimer > 1f ? 1f : slideTimer < 0f ? 0f : slideTimer);
            } else // single image, no slideshow
            {
                currentSlide = imageSet.imageNames[0];
                slideTimer = 0;

                if (filterType != ShaderType.NONE) {
                    loadFilterFrame(0);
                    rippleEffect.setTexture(filterTextures.get(0));
                } else rippleEffect.setTexture(imageSet.getTexture(0));

                rippleEffect.setProgress(slideTimer);
            }

            // The color parameters are rebuilt every frame from colorSelect and invertColors; a
            // selection of 6 sets the third ColorFilter.build argument.
            if (colorFilterActive)
                rippleEffect.setParameters(ColorFilter.build(colorSelect, invertColors, colorSelect == 6));

            // The ripple gets the scroll plus parallax offset as a fraction of the scene size,
            // while the item layer below gets it in pixels with the scroll sign reversed.
            rippleEffect.update((scroller.getX() + offsetX) / imageSet.sceneWidth, (scroller.getY() + offsetY) / imageSet.sceneHeight, deltaTime);
        }

        // update particle positions
        if (itemLayer != null) itemLayer.update(-scroller.getX() + offsetX, -scroller.getY() + offsetY, deltaTime);
        if (particleLayer != null) particleLayer.update(0, 0, deltaTime);
        if (iceFrame != null) iceFrame.update(0, 0, deltaTime);
        if (foregroundLayer != null) foregroundLayer.update(0, 0, deltaTime);


        // In "play" mode a random tap sound plays after every five seconds of summed frame time;
        // MathUtils.random(3) returns 0 to 3, one index per loaded sound.
        if (tapSounds != null && soundMode.equals("play")) {
            soundTimer += deltaTime;
            if (soundTimer > 5.0f) {
                soundTimer = 0;
                tapSounds[MathUtils.random(3)].play();
            }
        }

    }

    /**
     * Renders the image at index through the filter shader into a new RGB565 offscreen buffer of
     * the current filter size, only if that index has no cached result yet.
     */
    private void loadFilterFrame(int index) {
        if (filterTextures.get(index) == null) {
            FrameBuffer surface = new FrameBuffer(Pixmap.Format.RGB565, filterWidth, filterHeight, false);
            surface.begin();
            filterProcessor.render(imageSet.getTexture(index));
            surface.end();
            // The buffer is kept as well as its texture, because the texture is freed by disposing
            // the buffer in rebuild and dispose.
            filterTextures.put(index, surface.getColorBufferTexture());
            filterBuffers.put(index, surface);
        }

    }

    /**
     * Screen x at touch-down, the origin of the drag distance in pan.
     */
    float touchX;


    /**
     * Stops any snap move and records the scroll start, then sends the touch to the layers and
     * plays the touch sounds. It returns false so the gesture detector goes on to report pan and
     * fling.
     */
    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {

        touchX = x;
        if (scrollEnabled && scrollable) {
            scrollStart = scroller.getX();
            scroller.clearActions();
        }

        float wX = x, wY = y;

        float scX, scY;

        // Undoes the parallax zoom about the screen center so ripples appear under the finger:
        // width 1000, x 900, scale 1.15 gives (0.9 - 0.5) / 1.15 + 0.5 = 0.848, so the ripple is
        // at x 848.
        scX = wX / Gdx.graphics.getWidth();
        wX = (scX - 0.5f) / parallaxScale + 0.5f;
        wX = wX * Gdx.graphics.getWidth();

        scY = wY / Gdx.graphics.getHeight();
        wY = (scY - 0.5f) / parallaxScale + 0.5f;
        wY = wY * Gdx.graphics.getHeight();


        if (rippleEffect != null) rippleEffect.touch(wX, wY);

        // The item and foreground layers take raw screen coordinates, not the corrected ones given
        // to the ripple.
        if (itemLayer != null) itemLayer.touch(x, y);

        if (foregroundLayer != null) foregroundLayer.touch(x, y);

        if (dropSound != null) dropSound.play();
        if (tapSounds != null && soundMode.equals("tap")) tapSounds[MathUtils.random(3)].play();

        return (false);
    }

    @Override
    public boolean tap(float x, float y, int count, int button) {
        return (false);
    }

    /**
     * Moves the scroller by half the finger travel from touch-down and sends the touch point to
     * the ripple, particle and foreground layers.
     */
    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {

        if (scrollEnabled & scrollable) {
            // Example: scrollStart 0, touchX 500, x 300 gives scrollPos -100.
            float scrollPos = scrollStart + (x - touchX) / 2f;
            // Moves that would pass the edge are dropped rather than clamped; the limit is half
            // the spare image width, which matches the outermost snap points.
            if (Math.abs(scrollPos) <= (imageSet.imageWidth - imageSet.marginX - Gdx.graphics.getWidth()) / 2f)
                scroller.setPosition(scrollPos, 0f);

        }

        float wX = x, wY = y;

        float scX, scY;

        scX = wX / Gdx.graphics.getWidth();
        wX = (scX - 0.5f) / parallaxScale + 0.5f;
        wX = wX * Gdx.graphics.getWidth();

        scY = wY / Gdx.graphics.getHeight();
        wY = (scY - 0.5f) / parallaxScale + 0.5f;
        wY = wY * Gdx.graphics.getHeight();

        if (rippleEffect != null) rippleEffect.touch(wX, wY);

        if (particleLayer != null) particleLayer.touch(x, y);

        if (foregroundLayer != null) foregroundLayer.touch(x, y);

        return (false);
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {

        return (false);
    }

    /**
     * Starts an eased move to a snap point: past 1200 pixels per second to the right it goes to
     * the next point, past 1200 to the left to the previous one, otherwise to the nearer of the
     * two.
     */
    @Override
    public boolean fling(float velocityX, float velocityY, int button) {

        if (scrollEnabled && scrollable) {

            int start = 0, end = 0;

            // start ends as the last snap point strictly left of the scroller, or index 0 if there
            // is none; end becomes the next index. Example: points -540, -270, 0, 270, 540 and x
            // 100 give start 2 (0) and end 3 (270).
            for (int j = 0; j < scrollSnapPoints.length; j++) {
                if (scroller.getX() > scrollSnapPoints[j]) {
                    start = j;
                    end = j;
                }
            }

            // At the right edge there is no next point, so end falls back to start.
            end++;
            if (end >= scrollSnapPoints.length) end = start;

            if (velocityX > 1200f) {
                scroller.addAction(Actions.moveTo(scrollSnapPoints[end], 0,
                        computeSnapSpeed(scroller.getX(), scrollSnapPoints[end], scrollSnapPoints[1] - scrollSnapPoints[0]), Interpolation.sineOut));
                return (false);
            }

            if (velocityX < -1200f) {
                scroller.addAction(Actions.moveTo(scrollSnapPoints[start], 0,
                        computeSnapSpeed(scroller.getX(), scrollSnapPoints[start], scrollSnapPoints[1] - scrollSnapPoints[0]), Interpolation.sineOut));
                return (false);
            }

            int target = 0;

            // Ties go to end; with x 100 between 0 and 270 the target is 0.
            if (Math.abs(scroller.getX() - scrollSnapPoints[start]) < Math.abs(scroller.getX() - scrollSnapPoints[end]))
                target = scrollSnapPoints[start];
            else target = scrollSnapPoints[end];
            scroller.addAction(Actions.moveTo(target, 0,
                    computeSnapSpeed(scroller.getX(), target, scrollSnapPoints[1] - scrollSnapPoints[0]), Interpolation.sineOut));


        }

        return (false);
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        return false;
    }

    @Override
    public void pinchStop() {
    }

    /**
     * The result is used as the move duration in seconds: the distance measured in snap steps,
     * scaled by the last frame time. Example: 100 pixels, step 270, deltaTime 0.05 gives 30 * 0.05
     * * 100 / 270, about 0.56 seconds. A zero step returns 0, which avoids dividing by zero.
     */
    private float computeSnapSpeed(float start, int finish, int step) {
        if (step == 0) return 0;
        return 30 * deltaTime * Math.abs(start - finish) / step;
    }

    private void updateParallax() {
        // gravity filter

        tiltX = Gdx.input.getAccelerometerX() * 0.1f + 0.9f * tiltX;
        // Each reading moves the smoothed value 10 percent toward the raw accelerometer value,
        // which damps jitter.
        tiltY = Gdx.input.getAccelerometerY() * 0.1f + 0.9f * tiltY;


        // In portrait the x tilt shifts x; in landscape the axes swap. The vertical offset uses 10
        // minus the absolute tilt, so it nears zero when gravity, about 9.8, lies fully on that
        // axis.
        if (Gdx.graphics.getWidth() < Gdx.graphics.getHeight()) {
            offsetX = tiltX * imageSet.marginX * 0.1f;
            offsetY = (10.0f - Math.abs(tiltY)) * imageSet.marginY * 0.1f;
        } else {
            offsetX = tiltY * imageSet.marginX * 0.1f;
            offsetY = (10.0f - Math.abs(tiltX)) * imageSet.marginY * 0.1f;
        }
    }


    @Override
    public void pause() {


    }

    /**
     * Resets the foreground layer's amount each time the wallpaper resumes.
     */
    @Override
    public void resume() {
        if (foregroundLayer != null) foregroundLayer.setAmount(0.618f);

    }

    /**
     * Unregisters the listener first so no setting change can arrive while resources are being
     * freed.
     */
    @Override
    public void dispose() {
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
        if (dropSound != null) dropSound.dispose();
        if (imageSet != null) imageSet.dispose();
        if (tapSounds != null) for (Sound sound : tapSounds) sound.dispose();
        for (int i = 0; i < filterBuffers.size(); i++) filterBuffers.valueAt(i).dispose();
        if (filterProcessor != null) filterProcessor.dispose();
        if (rippleEffect != null) rippleEffect.dispose();
        if (particleLayer != null) particleLayer.dispose();
        if (itemLayer != null) itemLayer.dispose();
        if (iceFrame != null) iceFrame.dispose();
        if (foregroundLayer != null) foregroundLayer.dispose();
    }

    /**
     * An empty key reloads every setting; any other key updates only its own fields. Every call
     * sets reloadRequested, so the next resize rebuilds the scene.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // rebuild the scene on the next resize

        reloadRequested = true;

        if (key.equals("") || key.equals("settings_scroll_key"))
            scrollEnabled = sharedPreferences.getBoolean("settings_scroll_key", true);

        if (key.equals("") || key.equals("settings_parallax_key")) {
            parallaxEnabled = sharedPreferences.getBoolean("settings_parallax_key", true);

            // Enabling parallax zooms the scene by 1.15 to leave room for the tilt shift;
            // disabling resets the offsets so the image is centered.
            if (parallaxEnabled) {
                parallaxScale = 1.15f;
                // In the column-major Matrix4 layout, entries 0 and 5 scale x and y, entry 15 is
                // 1, and z is scaled to 0.
                parallaxMatrix.set(new float[]{
                        parallaxScale, 0f, 0f, 0f, 0f, parallaxScale, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f
                });
            } else {
                offsetX = 0;
                offsetY = 0;
                parallaxScale = 1f;
                parallaxMatrix.set(new float[]{
                        parallaxScale, 0f, 0f, 0f, 0f, parallaxScale, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f
                });
            }
        }

        if (key.equals("") || key.equals("settings_ripple_key"))
            rippleEnabled = sharedPreferences.getBoolean("settings_ripple_key", true);

        // Ripple size and sound are read again on every call while ripples are enabled, whatever
        // the key; a value that cannot be parsed falls back to 30 or 0.
        if (rippleEnabled) {

            try {
                rippleSize = Float.parseFloat(sharedPreferences.getString("settings_ripple_size_key", "30"));
            } catch (NumberFormatException e) {
                rippleSize = 30;
            }

            try {
                rippleSound = Integer.parseInt(sharedPreferences.getString("settings_ripple_sound_select", "0"));
            } catch (NumberFormatException e) {
                rippleSound = 0;
            }
        }

        // A change of item type also marks the item layer dirty, so rebuild loads the new texture.
        if (key.equals("") || key.equals("settings_items_key") || key.equals("settings_items_type")) {
            itemsEnabled = sharedPreferences.getBoolean("settings_items_key", false);
            itemsDirty = true;
        }

        // Item type, quantity, size and speed are read again on every call while items are
        // enabled; a number that cannot be parsed falls back to its default.
        if (itemsEnabled) {

            try {
                itemType = sharedPreferences.getString("settings_items_type", "light");
            } catch (NumberFormatException e) {
                itemType = "light";
            }

            try {
                itemQuantity = Float.parseFloat(sharedPreferences.getString("settings_items_quantity", "200"));
            } catch (NumberFormatException e) {
                itemQuantity = 200;
            }
            try {
                itemSize = Float.parseFloat(sharedPreferences.getString("settings_items_size", "1.0"));
            } catch (NumberFormatException e) {
                itemSize = 1f;
            }
            try {
                itemSpeed = Float.parseFloat(sharedPreferences.getString("settings_items_speed", "1.0"));
            } catch (NumberFormatException e) {
                itemSpeed = 1f;
            }
        }

        if (key.equals("") || key.equals("settings_particle_key"))
            particlesEnabled = sharedPreferences.getBoolean("settings_particle_key", true);

        if (key.equals("") || key.equals("settings_fg_key")) {
            foregroundEnabled = sharedPreferences.getBoolean("settings_fg_key", false);
            foregroundDirty = true;
        }

        if (key.equals("") || key.equals("settings_ice_frame_key")) {
            iceFrameEnabled = sharedPreferences.getBoolean("settings_ice_frame_key", false);
            iceFrameDirty = true;
        }

        if (key.equals("") || key.equals("settings_invert_color_key"))
            invertColors = sharedPreferences.getBoolean("settings_invert_color_key", false);

        if (key.equals("") || key.equals("settings_color_select_key")) {
            try {
                colorSelect = Integer.parseInt(sharedPreferences.getString("settings_color_select_key", "0"));
            } catch (NumberFormatException e1) {
                colorSelect = 0;
            }
        }

        if (key.equals("") || key.equals("settings_sound_select")) {
            try {
                soundMode = sharedPreferences.getString("settings_sound_select", "mute");
            } catch (NumberFormatException e1) {
                soundMode = "mute";
            }
        }


        if (key.equals("") || key.equals("settings_custom_key"))
            customImages = sharedPreferences.getBoolean("settings_custom_key", false);

        if (key.equals("") || key.equals("settings_slideshow_select")) {
            try {
                slideshowMode = sharedPreferences.getString("settings_slideshow_select", "fade");
            } catch (NumberFormatException e1) {
                slideshowMode = "fade";
            }
        }

        if (key.equals("") || key.equals("settings_filter_hd_select")) {
            try {
                filterQuality = sharedPreferences.getString("settings_filter_hd_select", "low");
            } catch (NumberFormatException e1) {
                filterQuality = "low";
            }
        }


        if (key.equals("") || key.equals("settings_filters_select")) {

            switch (sharedPreferences.getString("settings_filters_select", "none")) {
                case "comicbook":
                    filterType = ShaderType.COMICBOOK;
                    break;

                case "broken":
                    filterType = ShaderType.BROKEN;
                    break;

                case "predator":
                    filterType = ShaderType.PREDATOR;
                    break;

                case "crosshatching":
                    filterType = ShaderType.CROSSHATCHING;
                    break;

                case "crossstitching":
                    filterType = ShaderType.CROSSSTITCHINT;
                    break;

                case "sobel":
                    filterType = ShaderType.SOBEL;
                    break;

                case "lichtensteinesque":
                    filterType = ShaderType.LICHTENSTEIN;
                    break;

                case "knitting":
                    filterType = ShaderType.KNITTING;
                    break;

                case "lego":
                    filterType = ShaderType.LEGO;
                    break;

                case "rainbow":
                    filterType = ShaderType.RAINBOW;
                    break;

                default:
                    filterType = ShaderType.NONE;

            }
        }

        if (key.equals("") || key.equals("settings_bg_iconselect_key")) {
            // The setting is a comma-separated list; an empty value splits to a single empty
            // string, which the check below treats as nothing selected.
            selectedIcons = sharedPreferences.getString("settings_bg_iconselect_key", "").split(",");
            // sort selected icons

            Arrays.sort(selectedIcons);
            // select all icons if none are selected or they are out of range
            if (selectedIcons[0].equals("") || selectedIcons.length > 10 || Integer.parseInt(selectedIcons[selectedIcons.length - 1]) >= 10) {
                // Selects all ten images when nothing is selected, there are more than ten
                // entries, or the last sorted entry is 10 or more.
                selectedIcons = new String[10];
                for (int i = 0; i < 10; i++) selectedIcons[i] = Integer.toString(i);
            }
            // Lists the indices 0 to 9 that are not selected so rebuild can unload them; with all
            // ten selected there is nothing to unload.
            if (selectedIcons.length < 10) {
                String[] list = new String[10];
                for (int i = 0; i < 10; i++) list[i] = Integer.toString(i);
                unselectedIcons = missingItems(selectedIcons, list);
            } else unselectedIcons = null;


            // Keeps showing the same image if it is still selected, by finding its new position in
            // the list; otherwise the slideshow restarts at 0.
            slideIndex = 0;
            for (int i = 0; i < selectedIcons.length; i++) {
                if (currentSlide.equals(selectedIcons[i])) {
                    slideIndex = i;
                    break;
                }

            }

        }

        // Recomputed on every call, because either of its two settings may have changed.
        colorFilterActive = invertColors || colorSelect != 0;
    }

    /**
     * Returns fullList without duplicates, in order, minus every entry of existingItems. Example:
     * the list 0 to 9 minus 2 and 5 gives 0, 1, 3, 4, 6, 7, 8, 9.
     */
    public String[] missingItems(String[] existingItems, String[] fullList) {

        List<String> newList = new ArrayList<>();

        for (String item : fullList) {
            if (!newList.contains(item)) {
                newList.add(item);
            }
        }

        // Because duplicates were dropped above, removing the first match removes that value
        // entirely.
        for (String existingItem : existingItems) {
            if (newList.contains(existingItem)) {
                newList.remove(existingItem);
            }
        }

        return newList.toArray(new String[0]);
    }

}
