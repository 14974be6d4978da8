package com.ixvaro.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

/**
 * Base class for a surface of grid cells
 * 
 */
public abstract class GridSurface implements Disposable {

	/** Mesh representing the grid */
	Mesh mesh;
	/** Positions vertex data array */
	float[] vertexData;
	/** Height data array containing z value for each vertex */
	float[][] heights;
	/** width in pixels of this surface */
	float width = 1024;
	/** height in pixels of this surface */
	float height = 1024;
	/** Number of cells in x direction */
	short cellsX = 1;
	/** Number of cells in y direction */
	short cellsY = 1;
	/** Transformation matrix for drawing this surface to the screen */
	Matrix4 transform = new Matrix4();

	/**
	 * A null transform keeps the current one. width and height feed getWorldWidth and
	 * getWorldHeight.
	 */
	public void resize(int width, int height, Matrix4 transform) {
		if (transform != null)
			this.transform = transform;
		this.width = width;
		this.height = height;
	}

	/**
	 * Build an indices array for referencing vertices in the mesh
	 */
	public void buildIndices() {
		// Six indices per cell. Vertices are row-major with cellsX + 1 per row, and short indices
		// limit the grid to 32768 vertices.
		short[] indices = new short[cellsX * cellsY * 6];
		int i = 0;
		for (int y = 0; y < cellsY; y++) {
			short y0 = (short) ((cellsX + 1) * y);
			for (int x = 0; x < cellsX; x++) {
				// Example with cellsX = 2: the first cell uses 4, 3, 0 and 0, 1, 4.
				indices[i++] = (short) (y0 + cellsX + 2);
				indices[i++] = (short) (y0 + cellsX + 1);
				indices[i++] = y0;
				indices[i++] = y0;
				indices[i++] = (short) (y0 + 1);
				indices[i++] = (short) (y0 + cellsX + 2);
				y0++;
			}
		}
		mesh.setIndices(indices);
	}

	/**
	 * Updates the vertex data with new vertex positions based on heights
	 * and uploads it to the mesh
	 * 
	 * @param heights height of each grid point
	 * @param parallaxX horizontal parallax offset
	 * @param parallaxY vertical parallax offset
	 */
	public void updateVertices(float[][] heights, float parallaxX,
			float parallaxY) {
		int i = 0;
		for (int y = 0; y <= cellsY; y++) {
			for (int x = 0; x <= cellsX; x++) {
				float dx = 0;
				float dy = 0;
				// Border vertices keep dx = dy = 0, so the edge stays fixed. Interior vertices
				// read both neighbours, so heights must be at least [cellsX + 1][cellsY + 1].
				if (x > 0 && x < cellsX && y > 0 && y < cellsY) {
					// Difference of the neighbouring heights displaces the vertex
					dx = heights[x - 1][y] - heights[x + 1][y];
					dy = heights[x][y - 1] - heights[x][y +1];

				}
				// Position
				vertexData[i++] = gridToX(x);// Fixed
				vertexData[i++] = gridToY(y);// Fixed
				vertexData[i++] = toWorldX(x+dx)-parallaxX;
				vertexData[i++] = toWorldY(y+dy)+parallaxY;
			}
		}
		mesh.setVertices(vertexData);
	}

	/**
	 * Returns the normalized x coordinate on the fixed grid
	 * 
	 * @param x grid column
	 * @return x in the range -1 to 1
	 */
	public float gridToX(int x) {
		return -1f + 2f * x / cellsX;
	}

	/**
	 * Returns the normalized y coordinate on the fixed grid
	 * 
	 * @param y grid row
	 * @return y in the range 1 to -1
	 */
	public float gridToY(int y) {
		return 1f - 2f * y / cellsY;
	}

	/**
	 * Converts the normalized grid coordinate to a world one
	 * 
	 * @param x grid column
	 * @return world x coordinate
	 */
	public float toWorldX(float x) {
		// Example with cellsX = 4 and a world width of 2: x = 2 gives (0.5 - 0.5) * 2 + 0.5 = 0.5,
		// so the grid centre maps to 0.5.
		return (x / cellsX - 0.5f) * getWorldWidth() + 0.5f;
	}

	/**
	 * Converts the normalized grid coordinate to a world one
	 * 
	 * @param y grid row
	 * @return world y coordinate
	 */
	public float toWorldY(float y) {
		return (y / cellsY - 0.5f) * getWorldHeight() + 0.5f;
	}

	/**
	 * Give world size of the texture
	 * 
	 * @return world width
	 */
	public float getWorldWidth() {
		float scaleX = Gdx.graphics.getWidth()
				/ width;
		float scaleY = Gdx.graphics.getHeight()
				/ height;
		float scale = 1;
		if (scaleX > scaleY)
			scale = scaleX * width;
		else
			scale = scaleY * width;

		return Gdx.graphics.getWidth() / scale;
	}

	/**
	 * Give world size of the texture
	 * 
	 * @return world height
	 */
	public float getWorldHeight() {
		float scaleX = Gdx.graphics.getWidth()
				/ width;
		float scaleY = Gdx.graphics.getHeight()
				/ height;
		float scale = 1;
		if (scaleX > scaleY)
			scale = scaleX * height;
		else
			scale = scaleY * height;

		return Gdx.graphics.getHeight() / scale;
	}

	@Override
	public void dispose() {
		mesh.dispose();
	}

}
