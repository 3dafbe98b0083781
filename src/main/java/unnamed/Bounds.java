/*
 * Holds x, y, width and height in mutable public fields; the two-argument constructor gives a
 * zero-sized rectangle at a point, and set replaces all four values at once.
 */
package unnamed;

/**
 * A screen rectangle: the position and size of a sprite or a bar.
 */
public final class Bounds {
	public int x, y, width, height;

	public Bounds(int x, int y) {
		this(x, y, 0, 0);
	}

	public Bounds(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public final void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
