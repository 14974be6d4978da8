package com.ixvaro.shader;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

/**
 * A layer drawn over the scene; dispose() frees what it holds
 */
public interface Layer extends Disposable {

	/** Sizes the layer; a null transform keeps the current one */
	void setup(int width, int height, Matrix4 transform);

	/** Moves and draws the layer, shifted by the scene offset (x, y) */
	void update(float x, float y, float delta);

	/** Touch at screen position (x, y) in pixels, (0,0) is the top left corner */
	void touch(float x, float y);
}
