/*
 * A sprite whose frames are child sprites: frame picks a child by index, and paint draws that
 * child's surface and source at this canvas's position, size and scale, cut by this canvas's clip
 * and turned by its angle. The children are kept in a pooled list that reuse creates before the
 * base reuse runs, because the base reuse calls clear and clear empties that list.
 */
package neat.system.graphics.renderer;

import neat.pool.PooledArrayList;

/**
 * A sprite whose frames are child sprites: the current one is drawn in its
 * place, cut to the clip.
 */
public abstract class Canvas extends Buffer {

	private PooledArrayList children;
	private int frame;
	private int angle;

	public void addChild(Buffer child) {
		children.add(child);
		// The first child sizes a canvas that is still zero wide.
		if (getWidth() == 0) setSize(child.getWidth(), child.getHeight());
	}

	public boolean isAttached() {
		return !children.isEmpty();
	}

	/**
	 * Drops children from the end until from of them remain, so 0 empties the list and a from at
	 * or above the count removes nothing.
	 */
	public void detachAll(int from) {
		while (children.count() > from) children.removeLast();
	}

	public int getFrameCount() { return children.count(); }

	public void setFrame(int frame) { this.frame = frame; }

	public int getFrame() { return frame; }

	// the part of the frame shown, from the frame's corner
	public void setClip(int x, int y, int width, int height) {
		clip.set(x, y, width, height);
	}

	public void setRotation(int angle, float x, float y) {
		this.angle = angle;
	}

	// result = src * sprite + dst * screen; (1, 0) draws opaque
	public void setBlend(float src, float dst) {
		// Mode -1, opaque, only for src at least 1 with dst at most 0; a negative src gives mode
		// 1, anything else 0. The level is |src| capped at 1 times 255, so 0.5 gives 127.
		mode = src >= 1f && dst <= 0f ? -1 : src < 0f ? 1 : 0;
		level = (int)(Math.min(1f, Math.abs(src)) * 255f);
	}

	Buffer frame() {
		// A frame index outside the children falls back to the canvas itself.
		return frame >= 0 && frame < children.count() ? (Buffer)children.get(frame) : this;
	}

	int angle() { return angle; }

	public void resetTransform() {
		super.resetTransform();
		angle = 0;
	}

	public void clear() {
		super.clear();
		detachAll(0);
		frame = 0;
	}

	/**
	 * children must exist before super.reuse calls clear, which runs detachAll on it.
	 */
	public void reuse() {
		children = PooledArrayList.create();
		super.reuse();
	}

	public void recycle() {
		super.recycle();
		children.clear();
		children.delete();
		children = null;
	}
}
