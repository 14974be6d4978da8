/*
 * Draws one full-screen texture through a shader that multiplies its alpha by a mask, so touched
 * spots show what lies beneath. touch punches circles into a CPU-side Pixmap and flags it. The
 * next update uploads the Pixmap to the mask texture on unit 1, then draws the foreground on unit
 * 0, and both textures are read with the same coordinates.
 */
package com.ixvaro.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;

/**
 * Layer drawing a foreground over the screen that the finger wipes away
 *
 */
public class ForegroundLayer implements Layer {
	/** SpriteBatch's vertex shader */
	static final String VERTEX = "attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n"
			+ "uniform mat4 u_projTrans;\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\n"
			+ "void main() {\n\tv_color = a_color;\n\tv_color.a = v_color.a * (255.0 / 254.0);\n"
			+ "\tv_texCoords = a_texCoord0;\n\tgl_Position = u_projTrans * a_position;\n}\n";
	/** Multiplies the foreground's alpha by the wipe mask's */
	static final String FRAGMENT = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
			+ "varying vec4 v_color;\nvarying vec2 v_texCoords;\nuniform sampler2D u_texture;\nuniform sampler2D u_mask;\n"
			+ "void main() {\n\tvec4 c = v_color * texture2D(u_texture, v_texCoords);\n"
			+ "\tgl_FragColor = vec4(c.rgb, c.a * texture2D(u_mask, v_texCoords).a);\n}\n";
	/** Radius of a wiped spot in mask pixels */
	static final int RADIUS = 48;

	SpriteBatch batch;
	ShaderProgram shader;
	Texture texture, maskTexture;
	/** Wipe mask covering the screen, alpha 255 where the foreground shows and 0 where wiped */
	Pixmap wipeMask;
	/**
	 * Set by touch and cleared once update has uploaded the Pixmap again, so several touches
	 * between frames cost a single upload.
	 */
	boolean maskDirty;
	/** Opacity of the foreground */
	float amount = 1f;

	public ForegroundLayer() {
		shader = new ShaderProgram(VERTEX, FRAGMENT);
		batch = new SpriteBatch(1, shader);
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	/** Makes an unwiped mask of width x height; a mask of that size already made is kept */
	@Override
	public void setup(int width, int height, Matrix4 transform) {
		// The projection follows the screen, not width and height, which only size the mask;
		// update stretches the mask over the whole screen.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		if (wipeMask != null && wipeMask.getWidth() == width && wipeMask.getHeight() == height) return;
		wipeMask = new Pixmap(width, height, Pixmap.Format.Alpha);
		// Without blending, the alpha-0 colour set below overwrites mask pixels; with blending,
		// drawing a transparent colour would leave them unchanged.
		wipeMask.setBlending(Pixmap.Blending.None);
		wipeMask.setColor(0, 0, 0, 1);
		wipeMask.fill();
		wipeMask.setColor(0, 0, 0, 0);
		// managed, so a lost context uploads the mask again
		maskTexture = new Texture(new PixmapTextureData(wipeMask, null, false, false, true));
		maskTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
	}

	@Override
	public void update(float x, float y, float delta) {
		if (maskDirty) {
			maskTexture.load(maskTexture.getTextureData());
			maskDirty = false;
		}
		// Binding to unit 1 leaves unit 1 active, so unit 0 is made active again before the batch
		// binds the foreground without naming a unit.
		maskTexture.bind(1);
		Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
		batch.begin();
		// Set after begin, which binds the shader; the value is the unit the mask was bound to.
		shader.setUniformi("u_mask", 1);
		batch.setColor(1, 1, 1, amount);
		batch.draw(texture, 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		batch.end();
	}

	/** Wipes a round spot under screen position (x, y), y from the top like the mask's rows */
	@Override
	public void touch(float x, float y) {
		// Screen to mask pixels: on a 720-wide screen with a 1024-wide mask, x = 100 lands on
		// column 142.
		wipeMask.fillCircle((int) (x * wipeMask.getWidth() / Gdx.graphics.getWidth()),
				(int) (y * wipeMask.getHeight() / Gdx.graphics.getHeight()), RADIUS);
		maskDirty = true;
	}

	/** Frees the batch, its shader, the foreground, which the layer owns, and the wipe mask */
	@Override
	public void dispose() {
		batch.dispose();
		shader.dispose();
		texture.dispose();
		if (wipeMask != null) {
			wipeMask.dispose();
			maskTexture.dispose();
		}
	}
}
