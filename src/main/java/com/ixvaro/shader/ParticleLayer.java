package com.ixvaro.shader;

import com.badlogic.gdx.e_2;
import com.badlogic.gdx.graphics.g2d.f;
import com.badlogic.gdx.graphics.g2d.k;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.a_2;
import com.badlogic.gdx.utils.e;

/**
 * Layer drawing pooled particle effects
 *
 */
public class ParticleLayer implements e, Layer {
	k batch;
    f pool;
    a_2<f.a> activeParticles;
	
	public ParticleLayer() {
		// Load the particle effect and create a pool for it
		com.badlogic.gdx.graphics.g2d.e effect = new com.badlogic.gdx.graphics.g2d.e();
		// Reads the effect from "item/item.p", with its images from the "item" folder.
		effect.a(e_2.e.b("item/item.p"),
				e_2.e.b("item"));
		
		batch = new k();
		pool = new f(effect, 5, 20);
		activeParticles = new a_2<f.a>();
	}
	
	@Override
	public void resize(int width, int height, Matrix4 transform) {
		batch.i().a(0, 0, e_2.b.a(),
                e_2.b.b());
	}
	
	@Override
	public void render(float realAmplitude, float parallax, float delta){
		// Draw particles --------------------
		if (activeParticles.b != 0) {
			batch.f();
			for (f.a particle : activeParticles) {
				particle.a(batch, delta);
				// When b() is true, the particle leaves activeParticles and d() is called on it.
				if (particle.b()) {
					activeParticles.c(particle, true);
					particle.d();
				}
			}
			batch.g();
		}
	}
	
	/**
	 * Add new particle at screen position (x, y) in pixel coordinates, (0,0)
	 * is the top left corner
	 * @param x horizontal position
	 * @param y vertical position
	 */
	@Override
	public void addParticle(float x, float y) {
		f.a particle = pool.c();
		// Input y is measured from the top, so it is subtracted from e_2.b.b(). Example: with 800
		// there, y = 100 becomes 700.
		particle.a(x, e_2.b.b() - y);
		activeParticles.a(particle);
	}
	
	@Override
	public void c() {
		batch.c();
	}

}
