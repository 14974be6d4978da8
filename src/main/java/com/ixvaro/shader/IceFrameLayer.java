/*
 * Stretches one texture over a fixed rectangle from the screen's bottom-left corner on every
 * frame, ignoring the scene offset and touches.
 */
package com.ixvaro.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

/**
 * Layer drawing an ice mask over the whole screen as a frame
 *
 */
public class IceFrameLayer implements Layer {
	SpriteBatch batch = new SpriteBatch(1);
	Texture texture;
	/** Drawn size of the mask */
	int width, height;

	public void setTexture(Texture mask) {
		texture = mask;
	}

	/** A width or height of 0 takes the screen's */
	@Override
	public void setup(int width, int height, Matrix4 transform) {
		// For example, setup(0, 0, t) on a 720x1280 screen draws at 720x1280; other sizes may
		// overhang the screen or leave part of it bare.
		this.width = width == 0 ? Gdx.graphics.getWidth() : width;
		this.height = height == 0 ? Gdx.graphics.getHeight() : height;
		batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
	}

	@Override
	public void update(float x, float y, float delta) {
		batch.begin();
		// x and y are unused, so the frame stays put while the scene scrolls.
		batch.draw(texture, 0, 0, width, height);
		batch.end();
	}

	@Override
	public void touch(float x, float y) {
	}

	/** Frees the batch and the mask, which the layer owns */
	@Override
	public void dispose() {
		batch.dispose();
		texture.dispose();
	}
}
