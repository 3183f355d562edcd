package app.net;

import neat.system.Poolable;
import neat.system.TrackedPool;
import neat.system.graphics.ShadowBounds;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Buffer;
import neat.system.graphics.renderer.Canvas;
import neat.system.graphics.renderer.Surface;

/**
 * View of a sprite. Wraps a renderer canvas and offers bounds and transform
 * methods for it.
 */
public class SpriteView implements Poolable {
	private static TrackedPool pool = new TrackedPool(SpriteView.class);
	//
	private Canvas sprite = null;
	// metrics
	private int width, height;

	/**
	 * Registers canvas instance and prepares it for drawing, according to
	 * metrics.
	 */
	void attach(BaseScene scene, ShadowBounds frame) {
		// reattach canvas
		detach(scene);
		// new canvas
		sprite = scene.getRenderer().createCanvas();
		sprite.setBounds(frame.left, frame.top,
				frame.right - frame.left,
				frame.bottom - frame.top);
		width = frame.right - frame.left;
		height = frame.bottom - frame.top;
		sprite.setVisible(false);
	}

	/**
	 * Releases the canvas back to the renderer and forgets about such
	 * instance.
	 */
	void detach(BaseScene scene) {
		if (sprite != null) {
			scene.getRenderer().releaseCanvas(sprite);
			sprite = null;
		}
	}

	/**
	 * Sets the texture of the sprite. If a size is known it is applied too,
	 * otherwise the size is not modified.
	 */
	void drawTexture(Surface texture) {
		sprite.attach(texture);
		if (width > 0 && height > 0) {
			sprite.setSize(width, height);
		}
	}

	void setVisible(boolean value) {
		if (sprite != null) {
			sprite.setVisible(value);
		}
	}

	void setBlend(float src, float dst) {
		if (sprite != null) {
			sprite.setBlend(src, dst);
		}
	}

	void setLayer(int layer) {
		if (sprite != null) {
			sprite.setLayer(layer);
		}
	}

	/**
	 * Updates canvas position.
	 */
	void setOffset(int x, int y) {
		if (sprite != null) {
			sprite.setPosition(x, y);
		}
	}

	/**
	 * Shifts current position by given offset. Does not modify instance data
	 * but sprite.
	 */
	void moveBy(int dx, int dy) {
		if (sprite != null) {
			sprite.setPosition(sprite.getX() + dx, sprite.getY() + dy);
		}
	}

	/**
	 * Changes size of an attached sprite. The canvas is resized only when it
	 * has a texture.
	 */
	void resize(int width, int height) {
		if (sprite != null) {
			this.width = width;
			this.height = height;
			// check required
			if (sprite.getSurface() != null) {
				sprite.setSize(width, height);
			}
		}
	}

	/**
	 * Updates sprite scale or rotation.
	 */
	void applyTransform(boolean rotate, int angle, float x, float y) {
		if (sprite != null) {
			if (rotate) {
				sprite.setRotation(angle, x, y);
			} else {
				sprite.setScale(x, y);
			}
		}
	}

	void setBuffer(Buffer buffer) {
		if (sprite != null) {
			sprite.addChild(buffer);
		}
	}

	/**
	 * Returns a bounds object holding the sprite position and size. Without a
	 * sprite the bounds are not set.
	 */
	Bounds getBounds() {
		Bounds result = Bounds.obtain();
		if (sprite != null) {
			result.set(sprite.getX(), sprite.getY(),
					sprite.getWidth(), sprite.getHeight());
		}
		return result;
	}

	/**
	 * Draws sprite onto target surface clipping rectangle according to its
	 * position on a different surface. Clipped area is width and height under
	 * given on-surface coordinates.
	 */
	void drawClipped(Surface target, int width, int height, int clippedX, int clippedY) {
		// check
		if (sprite == null) {
			return;
		}
		// clipped area
		final int x = 0;
		final int y = 0;
		final int x2 = x + width;
		final int y2 = y + height;
		// get sprite source bounds
		int sourceLeft = sprite.getSourceBounds().getX();
		int sourceTop = sprite.getSourceBounds().getY();
		int sourceRight = sourceLeft + sprite.getSourceBounds().getWidth();
		int sourceBottom = sourceTop + sprite.getSourceBounds().getHeight();
		// source inside enclosing clip area
		int left = sprite.getX() - clippedX;
		int top = sprite.getY() - clippedY;
		int right = left + sprite.getWidth();
		int bottom = top + sprite.getHeight();
		// region must be drawn with exact same number of pixels in source and
		// target
		if (right - left != sourceRight - sourceLeft || bottom - top != sourceBottom - sourceTop) {
			throw new RuntimeException(decode(""));
		}
		// no source pixels visible
		if (left >= x2 || right <= x || top >= y2 || bottom <= y) {
			return;
		}
		// shift left ?
		if (left < x) {
			sourceLeft += x - left;
			left = x;
		}
		// shift top ?
		if (top < y) {
			sourceTop += y - top;
			top = y;
		}
		// shift right ?
		if (right > x2) {
			sourceRight += x2 - right;
			right = x2;
		}
		// shift bottom ?
		if (bottom > y2) {
			sourceBottom += y2 - bottom;
			bottom = y2;
		}
		// no source pixels visible
		if (left >= right || top >= bottom || sourceLeft >= sourceRight || sourceTop >= sourceBottom) {
			return;
		}
		// draw image by clipped rectangle
		Surface canvasTexture = sprite.getSurface();
		target.drawImage(canvasTexture, left, top, right, bottom,
				sourceLeft, sourceTop, sourceRight, sourceBottom);
	}

	/**
	 * Takes an instance from the pool of this class.
	 */
	static public SpriteView obtain() {
		return (SpriteView) pool.acquire();
	}

	/**
	 * Returns instance back to pools of this class.
	 */
	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		width = 0;
		height = 0;
	}

	public void recycle() {
		sprite = null;
	}

	/**
	 * Reverses the scrambling of string literals used by this class.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int index = 0; index < length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 18;
				break;
			case 2:
				key = 103;
				break;
			case 3:
				key = 52;
				break;
			default:
				key = 40;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars);
	}
}
