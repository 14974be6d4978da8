/*
 * Builds a column-major 4x4 colour matrix from a diagonal channel scale or from luminance rows,
 * then optionally inverts it.
 */
package com.ixvaro.texture;

/**
 * Builds the colour matrix of the ripple shader
 *
 */
public class ColorFilter {

	/** Channel scales of colours 1 to 5: red, green, blue, yellow and sepia */
	static final float[][] TINTS = {
			{1f, 0.6f, 0.6f},
			{0.6f, 1f, 0.6f},
			{0.6f, 0.6f, 1f},
			{1f, 1f, 0.6f},
			{1f, 0.8f, 0.6f}};

	/**
	 * Returns a 4x4 matrix, 16 floats column-major as GLSL's mat4 takes them, applied to (r, g, b, 1)
	 *
	 * @param colour 0 none, 1 to 5 a tint; any other value none
	 * @param invert turn each channel c into 1 - c after the colour
	 * @param grey turn the picture grey by its luminance (colour 6)
	 * @return the colour matrix
	 */
	public static float[] build(int colour, boolean invert, boolean grey) {
		float[] m = new float[16];
		m[15] = 1;
		if (grey) {
			for (int row = 0; row < 3; row++) {
				// m[row], m[4 + row] and m[8 + row] are the r, g and b weights of an output row,
				// so every channel gets 0.299r + 0.587g + 0.114b.
				m[row] = 0.299f;
				m[4 + row] = 0.587f;
				m[8 + row] = 0.114f;
			}
		} else {
			// Indices 0, 5 and 10 form the diagonal; colour 1 gives r, 0.6g, 0.6b.
			for (int row = 0; row < 3; row++)
				m[row * 5] = colour >= 1 && colour <= 5 ? TINTS[colour - 1][row] : 1;
		}
		// With no colour, the diagonal 1 becomes -1 and the translation becomes 1, so r turns into
		// 1 - r.
		if (invert) {
			// diag(-1, -1, -1, 1) with translation (1, 1, 1) times m: each row r < 3 becomes row 3 - row r.
			for (int col = 0; col < 4; col++)
				for (int row = 0; row < 3; row++)
					m[col * 4 + row] = m[col * 4 + 3] - m[col * 4 + row];
		}
		return m;
	}
}
