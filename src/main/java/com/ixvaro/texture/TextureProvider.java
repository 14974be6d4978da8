/*
 * Reads a whole asset into memory, decodes it into a Pixmap, and hands it to libGDX as texture
 * data in the Pixmap's own format, without mipmaps, with the data disposing the Pixmap.
 */
package com.ixvaro.texture;

import android.content.Context;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Texture data read from an asset of the app
 */
public class TextureProvider extends PixmapTextureData {

    /**
     * @param path  asset path, for example "texture/a3.jpg"
     * @param key   the key under which the original build hid its assets; the assets here are
     *              plain and are read as they are
     */
    public TextureProvider(String path, Context context, int key) {
        super(read(path, context), null, false, true);
    }

    private static Pixmap read(String path, Context context) {
        try (InputStream in = context.getAssets().open(path)) {
            byte[] bytes = in.readAllBytes();
            return new Pixmap(bytes, 0, bytes.length);
        } catch (IOException e) {
            // try-with-resources closes the stream, and a read failure becomes an unchecked error
            // naming the path.
            throw new GdxRuntimeException("Couldn't load asset " + path, e);
        }
    }
}
