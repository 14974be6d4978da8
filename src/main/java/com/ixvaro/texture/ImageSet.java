/*
 * Keeps background textures by name and derives the sizes that the renderer scrolls and tilts
 * over. load adds missing textures, replaces the current order and sizes everything from the first
 * picture. getTexture and isLoaded look textures up by position in that order, and unload and
 * dispose free them.
 */
package com.ixvaro.texture;

import android.content.Context;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;

import java.util.HashMap;
import java.util.Map;

/**
 * The background pictures and the sizes they are drawn at
 */
public class ImageSet {

    Context context;
    int key;
    /**
     * Textures stay here across loads until unload or dispose, even when a later load leaves their
     * names out.
     */
    Map<String, Texture> textures = new HashMap<>();

    /** Names of the pictures in slideshow order; index i of getTexture and isLoaded means imageNames[i] */
    public String[] imageNames = new String[0];
    /** Pixel size of the first picture */
    public int frameWidth, frameHeight;
    /** The picture scaled to cover the screen */
    public float sceneWidth, sceneHeight;
    /** The scene enlarged by the parallax scale, and by how much */
    public float imageWidth, imageHeight, marginX, marginY;

    public ImageSet(Context context, int key) {
        this.context = context;
        this.key = key;
    }

    /**
     * Loads the pictures path + name + extension that are not loaded yet and sizes the scene
     */
    public void load(String path, String[] names, String extension, float parallaxScale) {
        for (String name : names) {
            if (!textures.containsKey(name)) {
                Texture texture = new Texture(new TextureProvider(path + name + extension, context, key));
                texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                textures.put(name, texture);
            }
        }
        // names must hold at least one entry, since the first picture sizes the scene.
        imageNames = names;

        frameWidth = getTexture(0).getWidth();
        frameHeight = getTexture(0).getHeight();
        // the scene covers the screen
        float scale = Math.max((float) Gdx.graphics.getWidth() / frameWidth, (float) Gdx.graphics.getHeight() / frameHeight);
        sceneWidth = frameWidth * scale;
        sceneHeight = frameHeight * scale;
        imageWidth = sceneWidth * parallaxScale;
        imageHeight = sceneHeight * parallaxScale;
        marginX = imageWidth - sceneWidth;
        marginY = imageHeight - sceneHeight;
    }

    /** Disposes and forgets the textures of these names; null does nothing */
    public void unload(String[] names) {
        if (names == null) return;
        for (String name : names) {
            Texture texture = textures.remove(name);
            if (texture != null) texture.dispose();
        }
    }

    public Texture getTexture(int index) {
        // Returns null for a name unloaded since the last load; an index outside the order throws.
        return textures.get(imageNames[index]);
    }

    public boolean isLoaded(int index) {
        return index >= 0 && index < imageNames.length && textures.get(imageNames[index]) != null;
    }

    public void dispose() {
        for (Texture texture : textures.values()) texture.dispose();
        textures.clear();
    }
}
