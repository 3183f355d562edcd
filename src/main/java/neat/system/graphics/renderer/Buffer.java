/*
 * A drawable sprite: a surface, a source rectangle, a clip, a screen position and size, a scale
 * and transparency settings, which paint turns into one drawImage call on the target. reuse
 * obtains the pooled source and clip rectangles and recycle returns them, so attach, setRect and
 * clear only work between those two calls. Subclasses choose which sprite supplies the surface,
 * source and tint through frame, and the rotation through angle, while position, size, scale, clip
 * and mode stay this sprite's own.
 */
package neat.system.graphics.renderer;

import neat.system.Poolable;

/**
 * A sprite: a region of a surface drawn at a place on the screen. The
 * renderer draws the visible ones by layer, the highest first.
 */
public abstract class Buffer implements Poolable {

	private Surface surface;
	private boolean visible;
	private int layer;
	private int x, y, width, height;
	private float scaleX, scaleY;
	private int tint;
	/**
	 * The transparency mode and level that paint passes to the surface; setAlpha always sets mode
	 * 0, and Canvas.setBlend can set others.
	 */
	int mode, level;
	Bounds source;
	Bounds clip;

	// around each draw: the back end binds its sprite to the surface drawn
	protected abstract void attachToRenderer();

	protected abstract void detachFromRenderer();

	/**
	 * The source is cleared so the whole surface is drawn, and the sprite takes the surface's
	 * size; surface must not be null.
	 */
	public void attach(Surface surface) {
		this.surface = surface;
		source.clear();
		setSize(surface.getWidth(), surface.getHeight());
	}

	public Surface getSurface() { return surface; }

	public void setVisible(boolean visible) { this.visible = visible; }

	public boolean isVisible() { return visible; }

	public void setLayer(int layer) { this.layer = layer; }

	public int getLayer() { return layer; }

	public void setPosition(int x, int y) { this.x = x; this.y = y; }

	public void setSize(int width, int height) { this.width = width; this.height = height; }

	public void setBounds(int x, int y, int width, int height) {
		setPosition(x, y);
		setSize(width, height);
	}

	public int getX() { return x; }

	public int getY() { return y; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	// the region of the surface shown, sizing the sprite to it
	public void setRect(int left, int top, int width, int height) {
		source.set(left, top, width, height);
		setSize(width, height);
	}

	public Bounds getSourceBounds() { return source; }

	public void setScale(float scaleX, float scaleY) { this.scaleX = scaleX; this.scaleY = scaleY; }

	public void resetTransform() { setScale(1f, 1f); }

	// 0 transparent .. 255 opaque, over the surface's own alpha
	public void setAlpha(int alpha) { mode = 0; level = alpha; }

	// colour key: pixels of this RGB are not drawn; -1 none
	public void setTint(int rgb) { tint = rgb; }

	/**
	 * Layer, tint, transparency and scale are left as they are; only the surface, visibility,
	 * source, clip and bounds are reset.
	 */
	public void clear() {
		surface = null;
		visible = false;
		source.clear();
		clip.clear();
		setBounds(0, 0, 0, 0);
	}

	// the sprite whose surface and region are drawn
	Buffer frame() { return this; }

	int angle() { return 0; }

	/**
	 * The destination is scaled from the sprite's size, e.g. width 32 at x 10 with scaleX 2 ends
	 * at x1 = 10 + 64 = 74.
	 */
	void paint(RenderTarget target) {
		Buffer f = frame();
		Surface s = f.surface;
		int x1 = x + (int)(width * scaleX), y1 = y + (int)(height * scaleY);
		// Nothing is drawn while hidden, without a surface, or when a scaled size truncates to
		// zero or below, e.g. width 1 at scale 0.5.
		if (!visible || s == null || x1 <= x || y1 <= y) return;
		int sx = 0, sy = 0, sw = s.getWidth(), sh = s.getHeight();
		// Without a valid source the whole surface is read; the source is taken from the frame
		// sprite, not from this one.
		if (f.source.isValid()) { sx = f.source.x; sy = f.source.y; sw = f.source.width; sh = f.source.height; }
		// The clip is offset from the source corner and replaces its size: source (64,0,32,32)
		// with clip (4,4,8,8) reads x 68 to 76 and y 4 to 12.
		if (clip.isValid()) { sx += clip.x; sy += clip.y; sw = clip.width; sh = clip.height; }
		int sx1 = sx + sw, sy1 = sy + sh;
		// A half turn swaps the source edges on both axes, so drawImage maps them in reverse; any
		// other angle draws unrotated.
		if (angle() == 180) { int t = sx; sx = sx1; sx1 = t; t = sy; sy = sy1; sy1 = t; }
		// The transparency is written onto the surface just before each draw, so sprites sharing a
		// surface each draw with their own mode and level, and with the frame's tint.
		s.setTransparency(mode, level, f.tint);
		f.attachToRenderer();
		target.drawImage(s, x, y, x1, y1, sx, sy, sx1, sy1);
		f.detachFromRenderer();
	}

	/**
	 * Both rectangles must be obtained before clear, which writes into them.
	 */
	public void reuse() {
		source = Bounds.obtain();
		clip = Bounds.obtain();
		clear();
		layer = 0;
		tint = -1;
		setAlpha(255);
		resetTransform();
	}

	public void recycle() {
		surface = null;
		source.delete();
		source = null;
		clip.delete();
		clip = null;
	}
}
