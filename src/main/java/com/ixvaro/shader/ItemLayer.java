/*
 * Animates a set of small sprites in scene coordinates and draws them with parallax scaling. setup
 * scatters the items with a random phase and speed factor. Each update moves them by type, wraps
 * them into the scene, maps them to the screen about its centre and draws them. touch maps a
 * screen point back into the scene through the offset the last update saved and pushes close items
 * outward.
 */
package com.ixvaro.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;

/**
 * Layer of items (lights, stars, rain, snow or flowers) moving over the scene
 *
 */
public class ItemLayer implements Layer {

	/** Kinds of items, each with its own motion */
	public enum ItemType {
		LIGHT, STAR, RAIN, SNOW, FLOWER
	}

	/** Items closer than this to a touch, in scene pixels, are pushed out to it */
	static final float PUSH_RADIUS = 120f;

	ItemType type;
	float parallaxScale;
	SpriteBatch batch;
	Texture texture;
	/** Animation frames, or null to draw the texture */
	TextureRegion[] frames;
	float quantity = 100f, size = 1f, speed = 1f;
	float sceneWidth, sceneHeight;
	/** Scene offset of the last update, to map touches into the scene */
	float offsetX, offsetY;
	/** Number of items */
	int count;
	/** Item centres in scene pixels, y up, within 0..sceneWidth and 0..sceneHeight after an update */
	float[] itemX, itemY;
	/** Per item phase in radians (0..2 pi) and speed factor */
	float[] itemPhase, itemRate;

	public ItemLayer(ItemType type, float parallaxScale) {
		this.type = type;
		this.parallaxScale = parallaxScale;
		batch = new SpriteBatch();
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	public void setFrames(TextureRegion[] frames) {
		this.frames = frames;
	}

	/** Takes {quantity, size, speed} */
	public void setParameters(float[] parameters) {
		quantity = parameters[0];
		size = parameters[1];
		speed = parameters[2];
	}

	/** Places quantity items at random over a scene of width x height */
	@Override
	public void setup(int width, int height, Matrix4 transform) {
		batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		sceneWidth = width;
		sceneHeight = height;
		// The quantity is truncated, so 80.6 gives 80 items; the arrays are rebuilt, so earlier
		// positions are lost.
		count = (int) quantity;
		itemX = new float[count];
		itemY = new float[count];
		itemPhase = new float[count];
		itemRate = new float[count];
		for (int i = 0; i < count; i++) {
			itemX[i] = MathUtils.random(sceneWidth);
			itemY[i] = MathUtils.random(sceneHeight);
			itemPhase[i] = MathUtils.random(MathUtils.PI2);
			// Per-item factors keep the items from moving in step.
			itemRate[i] = MathUtils.random(0.7f, 1.3f);
		}
	}

	/** Moves the items and draws them, the scene's centre at the screen's plus (x, y) */
	@Override
	public void update(float x, float y, float delta) {
		offsetX = x;
		offsetY = y;
		float w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight(), step = delta * speed;
		float iw = (frames != null ? frames[0].getRegionWidth() : texture.getWidth()) * size * parallaxScale;
		float ih = (frames != null ? frames[0].getRegionHeight() : texture.getHeight()) * size * parallaxScale;
		batch.begin();
		for (int i = 0; i < count; i++) {
			float alpha = 1f, rate = itemRate[i] * step, phase = itemPhase[i];
			switch (type) {
			case RAIN:
				// Rates are in scene pixels per second, times speed and the item's factor: rain at
				// speed 1 and factor 1 falls 700 px in one second.
				itemY[i] -= 700f * rate;
				break;
			case SNOW:
				itemY[i] -= 50f * rate;
				itemX[i] += MathUtils.sin(phase) * 30f * step;
				break;
			case FLOWER:
				itemY[i] -= 80f * rate;
				itemX[i] += MathUtils.sin(phase) * 40f * step;
				break;
			case STAR:
				alpha = 0.6f + 0.4f * MathUtils.sin(phase * 3f);
				break;
			default:
				itemY[i] += 20f * rate;
				itemX[i] += MathUtils.cos(phase) * 25f * step;
				alpha = 0.7f + 0.3f * MathUtils.sin(phase * 2f);
			}
			// The phase advances 2 radians per second of rate and drives sway, twinkle and the
			// animation frame.
			itemPhase[i] = (phase + 2f * rate) % MathUtils.PI2;
			itemX[i] = wrap(itemX[i], sceneWidth);
			itemY[i] = wrap(itemY[i], sceneHeight);
			// scene to screen, then scaled about the screen's centre
			float sx = (itemX[i] + x - sceneWidth / 2f) * parallaxScale + w / 2f - iw / 2f;
			float sy = (itemY[i] + y - sceneHeight / 2f) * parallaxScale + h / 2f - ih / 2f;
			batch.setColor(1f, 1f, 1f, alpha);
			if (frames != null)
				batch.draw(frames[(int) (itemPhase[i] / MathUtils.PI2 * frames.length) % frames.length], sx, sy, iw, ih);
			else
				batch.draw(texture, sx, sy, iw, ih);
		}
		batch.end();
	}

	/** Pushes the items near screen position (x, y), y from the top, out to PUSH_RADIUS from it */
	@Override
	public void touch(float x, float y) {
		float w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
		float tx = (x - w / 2f) / parallaxScale + sceneWidth / 2f - offsetX;
		// y is flipped because touches count from the top and scene y runs up; this undoes
		// update's mapping, so touching the screen centre hits the scene's centre less the offset.
		float ty = (h / 2f - y) / parallaxScale + sceneHeight / 2f - offsetY;
		for (int i = 0; i < count; i++) {
			float dx = itemX[i] - tx, dy = itemY[i] - ty, d = (float) Math.sqrt(dx * dx + dy * dy);
			if (d >= PUSH_RADIUS) continue;
			// An item exactly at the touch has no direction, so it is sent along +x.
			if (d == 0) dx = d = 1f;
			itemX[i] = tx + dx / d * PUSH_RADIUS;
			itemY[i] = ty + dy / d * PUSH_RADIUS;
		}
	}

	/** Brings v back into 0..max */
	static float wrap(float v, float max) {
		// For example, v = -10 and max = 100: floor(-0.1) = -1, giving 90.
		return v - MathUtils.floor(v / max) * max;
	}

	/** Frees the batch and the item texture, which the layer owns */
	@Override
	public void dispose() {
		batch.dispose();
		(frames != null ? frames[0].getTexture() : texture).dispose();
	}
}
