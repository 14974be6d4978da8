/*
 * Renders the background picture on a grid mesh whose vertices follow a height field, giving a
 * water surface. The constructor sizes the two height buffers and the mesh. It compiles a shader
 * holding only the slideshow and colour-filter code the flags ask for. touch and startTransition
 * push heights down. Each update advances the wave by swapping the buffers, passes the heights and
 * scene offset to updateVertices, and draws with the pictures and colour matrix as uniforms.
 */
package com.ixvaro.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;

/**
 * Water surface showing the picture, with optional ripples, slideshow fade and colour filter
 *
 */
public class RippleEffect extends GridSurface {

	/** Depth in grid cells that a drop pushes its centre down */
	static final float DROP_DEPTH = 0.5f;
	/** Share of the wave kept on each step */
	static final float DAMPING = 0.95f;
	/** Number of drops a "multiple" transition starts */
	static final int TRANSITION_DROPS = 5;

	/**
	 * Final because the constructor compiles the shader once from slideshow and colourFilter.
	 */
	final boolean slideshow, colourFilter, ripples;
	/** Shader drawing the grid */
	ShaderProgram program;
	/** Shown picture (unit 0) and next picture (unit 1) */
	Texture texture0, texture1;
	/** Mix of the next picture, 0 to 1 */
	float progress;
	/** Radius of a drop in screen pixels */
	float rippleSize = 30;
	/** Last colour matrix, column-major, applied to (r, g, b, 1) */
	float[] colorMatrix = new Matrix4().val.clone();
	/** Heights of the step before, the second buffer of the wave equation */
	float[][] previous;

	/**
	 * @param slideshow mix in a next picture by the progress
	 * @param colourFilter apply the colour matrix
	 * @param ripples let touches disturb the surface
	 */
	public RippleEffect(boolean slideshow, boolean colourFilter, boolean ripples) {
		this.slideshow = slideshow;
		this.colourFilter = colourFilter;
		this.ripples = ripples;
		// 32x48 cells suit a portrait phone screen: 33 * 49 = 1617 vertices.
		cellsX = 32;
		cellsY = 48;
		heights = new float[cellsX + 1][cellsY + 1];
		previous = new float[cellsX + 1][cellsY + 1];
		vertexData = new float[(cellsX + 1) * (cellsY + 1) * 4];

		// VAOs need GL ES 3, so without Gdx.gl30 the mesh uses client-side vertex arrays; the
		// index room is 6 per cell for two triangles, 32 * 48 * 6 = 9216.
		Mesh.VertexDataType usage =
				Gdx.gl30 != null ? Mesh.VertexDataType.VertexBufferObjectWithVAO : Mesh.VertexDataType.VertexArray;
		// position and texture coordinates, as updateVertices writes them
		mesh = new Mesh(usage, false, (cellsX + 1) * (cellsY + 1), cellsX * cellsY * 6,
				new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"),
				new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"));
		buildIndices();

		// This is a static libGDX flag, so it holds for every later ShaderProgram: setting a
		// uniform that the shader lacks no longer throws.
		ShaderProgram.pedantic = false;
		program = new ShaderProgram(vertexShader(), fragmentShader(slideshow, colourFilter));
		// A broken shader fails here, at construction, with its compile log.
		if (!program.isCompiled())
			throw new IllegalStateException(program.getLog());
	}

	/** Vertex shader: the fixed grid position moved by the transform */
	static String vertexShader() {
		return "attribute vec4 a_position;\n"
				+ "attribute vec2 a_texCoord0;\n"
				+ "uniform mat4 u_transform;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "void main()\n"
				+ "{\n"
				+ "    v_texCoord = a_texCoord0;\n"
				+ "    gl_Position = u_transform * a_position;\n"
				+ "}\n";
	}

	/** Fragment shader declaring only the uniforms the flags use */
	static String fragmentShader(boolean slideshow, boolean colourFilter) {
		return "precision mediump float;\n"
				+ "varying vec2 v_texCoord;\n"
				+ "uniform sampler2D u_texture0;\n"
				+ (slideshow ? "uniform sampler2D u_texture1;\nuniform float u_progress;\n" : "")
				+ (colourFilter ? "uniform mat4 u_colorMatrix;\n" : "")
				+ "void main()\n"
				+ "{\n"
				+ "    vec4 color = texture2D(u_texture0, v_texCoord);\n"
				+ (slideshow ? "    color = mix(color, texture2D(u_texture1, v_texCoord), u_progress);\n" : "")
				+ (colourFilter ? "    color.rgb = (u_colorMatrix * vec4(color.rgb, 1.0)).rgb;\n" : "")
				+ "    gl_FragColor = color;\n"
				+ "}\n";
	}

	/** Shows the texture alone */
	public void setTexture(Texture texture) {
		setTextures(texture, texture);
	}

	/** Sets the shown and the next picture */
	public void setTextures(Texture shown, Texture next) {
		texture0 = shown;
		texture1 = next;
	}

	/** Sets the mix of the next picture, 0 to 1 */
	public void setProgress(float progress) {
		this.progress = progress;
	}

	/** One value is the ripple size in pixels, sixteen are the colour matrix */
	public void setParameters(float[] parameters) {
		// Any other length is ignored; the clone keeps later changes to the caller's array out of
		// the shader.
		if (parameters.length == 1)
			rippleSize = parameters[0];
		else if (parameters.length == 16)
			colorMatrix = parameters.clone();
	}

	/** Sizes the surface to the frame; the transform scales it on the screen */
	public void setViewport(int frameWidth, int frameHeight, Matrix4 transform) {
		resize(frameWidth, frameHeight, transform);
	}

	/**
	 * Pushes the heights down around the grid point under screen position (x, y) in pixels,
	 * (0,0) is the top left corner
	 */
	public void touch(float x, float y) {
		if (!ripples)
			return;
		// Rows run from the top of the screen, as y does.
		float cellW = (float) Gdx.graphics.getWidth() / cellsX;
		float cellH = (float) Gdx.graphics.getHeight() / cellsY;
		// On a 720x1280 screen the cells are 22.5 x 26.7 px, so a touch at (360, 640) hits point
		// (16, 24), and a size of 30 reaches one point each way.
		int gx = Math.round(x / cellW);
		int gy = Math.round(y / cellH);
		int rx = (int) (rippleSize / cellW);
		int ry = (int) (rippleSize / cellH);
		// Border points stay flat, as updateVertices keeps the edge fixed.
		for (int i = Math.max(1, gx - rx); i <= Math.min(cellsX - 1, gx + rx); i++) {
			for (int j = Math.max(1, gy - ry); j <= Math.min(cellsY - 1, gy + ry); j++) {
				float d = (float) Math.hypot((i - gx) * cellW, (j - gy) * cellH);
				// The centre sinks by the full DROP_DEPTH and the dip fades along a cosine to 0 at
				// rippleSize: a neighbour 22.5 px away sinks about 0.073, and a diagonal 34.9 px
				// away is skipped.
				if (d <= rippleSize)
					heights[i][j] -= DROP_DEPTH * (0.5f + 0.5f * MathUtils.cos(MathUtils.PI * d / rippleSize));
			}
		}
	}

	/** The next picture starts to come in; multiple also drops ripples at random points */
	public void startTransition(boolean multiple) {
		// Resets the fade; with ripples off, the drops do nothing.
		progress = 0;
		if (multiple)
			for (int i = 0; i < TRANSITION_DROPS; i++)
				touch(MathUtils.random(Gdx.graphics.getWidth()), MathUtils.random(Gdx.graphics.getHeight()));
	}

	/**
	 * Moves the waves one step and draws the surface
	 *
	 * @param u horizontal scene offset
	 * @param v vertical scene offset
	 * @param delta frame time
	 */
	public void update(float u, float v, float delta) {
		// Stepping first makes this frame draw the new heights.
		if (ripples)
			step();
		updateVertices(heights, u, v);

		program.begin();
		if (slideshow) {
			texture1.bind(1);
			program.setUniformi("u_texture1", 1);
			program.setUniformf("u_progress", progress);
		}
		// Unit 0 is bound last, so it stays the active unit after this method.
		texture0.bind(0);
		program.setUniformi("u_texture0", 0);
		program.setUniformMatrix("u_transform", transform);
		if (colourFilter)
			program.setUniformMatrix4fv("u_colorMatrix", colorMatrix, 0, 16);
		mesh.render(program, GL20.GL_TRIANGLES);
		program.end();
	}

	/** One damped step of the wave equation into the older buffer, which then becomes current */
	void step() {
		// Only interior points are written; neither this method nor touch ever writes the border.
		for (int x = 1; x < cellsX; x++) {
			for (int y = 1; y < cellsY; y++) {
				float sum = heights[x - 1][y] + heights[x + 1][y] + heights[x][y - 1] + heights[x][y + 1];
				// Written over the heights of two steps back: new = (sum of four neighbours / 2 -
				// old) * DAMPING. A lone dip of -0.5 gives each neighbour (-0.25 - 0) * 0.95 =
				// -0.2375 on the next step.
				previous[x][y] = (sum / 2 - previous[x][y]) * DAMPING;
			}
		}
		// The swap makes the buffer just written current and keeps the old current one for the
		// next step, without copying.
		float[][] swap = heights;
		heights = previous;
		previous = swap;
	}

	@Override
	public void dispose() {
		// The pictures are set from outside and are not disposed here.
		super.dispose();
		program.dispose();
	}

}
