package elements;

/**
 * Position and visibility of a sprite; x and y are its top-left corner.
 */
public abstract class SpriteBase {
	protected int x = 0;
	protected int y = 0;
	protected int width = 0;
	protected int height = 0;
	protected boolean visible = true;

	protected SpriteBase(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
