package com.ixvaro.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

/**
 * Layer drawing pooled particle effects
 *
 */
public class ParticleLayer implements Disposable, Layer {
	SpriteBatch batch;
	ParticleEffect effect;
    ParticleEffectPool pool;
    Array<ParticleEffectPool.PooledEffect> activeParticles;
	
	public ParticleLayer() {
		// Load the particle effect and create a pool for it
		effect = new ParticleEffect();
		// Reads the effect from "item/item.p", with its images from the "item" folder.
		effect.load(Gdx.files.internal("item/item.p"),
				Gdx.files.internal("item"));
		
		batch = new SpriteBatch();
		pool = new ParticleEffectPool(effect, 5, 20);
		activeParticles = new Array<ParticleEffectPool.PooledEffect>();
	}
	
	@Override
	public void setup(int width, int height, Matrix4 transform) {
		batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(),
                Gdx.graphics.getHeight());
	}
	
	@Override
	public void update(float x, float y, float delta){
		// Draw particles --------------------
		if (activeParticles.size != 0) {
			batch.begin();
			for (int i = 0; i < activeParticles.size; i++) {
				ParticleEffectPool.PooledEffect particle = activeParticles.get(i);
				particle.draw(batch, delta);
				// When isComplete() is true, the particle leaves activeParticles and free() is called on it.
				if (particle.isComplete()) {
					activeParticles.removeValue(particle, true);
					i--;
					particle.free();
				}
			}
			batch.end();
		}
	}
	
	/**
	 * Add new particle at screen position (x, y) in pixel coordinates, (0,0)
	 * is the top left corner
	 * @param x horizontal position
	 * @param y vertical position
	 */
	@Override
	public void touch(float x, float y) {
		ParticleEffectPool.PooledEffect particle = pool.obtain();
		// Input y is measured from the top, so it is subtracted from Gdx.graphics.getHeight(). Example: with 800
		// there, y = 100 becomes 700.
		particle.setPosition(x, Gdx.graphics.getHeight() - y);
		activeParticles.add(particle);
	}
	
	@Override
	public void dispose() {
		batch.dispose();
		// the pooled particles share the effect's images
		effect.dispose();
	}

}
