/*
 * Owned by an Actor, which attachTo adds it to as a child. redraw turns the text into one pooled
 * SpriteView per glyph, placed by the actor's position, the node's position and a pen, and keeps
 * the union of the glyph bounds. release gives the glyphs back but keeps the text. update redraws
 * only when glyphs exist, so after pause nothing shows until commit or redraw. reuse takes fresh
 * lists and bounds from their pools; recycle deletes those and the text but does not detach glyph
 * views, so detach or release comes first.
 */
package app.net;

import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.system.Poolable;
import neat.system.TrackedPool;
import neat.system.graphics.ShadowBounds;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Surface;

/**
 * A node of an actor on the scene: its text laid out in lines with the actor's
 * glyphs. Each character is the actor's frame and texture of that name, placed
 * at the pen; lines break at '\n' and where the area's width is full.
 */
public class PageLayout implements Poolable {
	public static final PooledString OWNER_FRAME = PooledString.fromString("owner");
	private static TrackedPool pool = new TrackedPool(PageLayout.class);
	//
	private Actor actor = null;
	private PooledString text = null;
	private PooledArrayList views = null; // of glyph sprite views
	private PooledArrayList tags = null;
	/**
	 * Union of the glyph bounds; cleared on release and shifted in place by translate.
	 */
	private Bounds bounds = null;
	private int x, y;
	/**
	 * Width from the node's x to the area's right edge. A value of zero or less, such as the -1
	 * set in reuse, means no wrapping.
	 */
	private int areaWidth;
	private int layer, depth;
	private float scaleX, scaleY;
	private boolean visible;

	/**
	 * Takes an instance from the pool of this class.
	 */
	static public PageLayout obtain() {
		return (PageLayout) pool.acquire();
	}

	public void attachTo(BaseScene scene, Actor actor) {
		this.actor = actor;
		actor.addChild(this);
	}

	/**
	 * Releases the glyphs before leaving the actor, then drops the actor reference.
	 */
	public void detach(BaseScene scene) {
		release(scene);
		actor.removeChild(this);
		actor = null;
	}

	/**
	 * Gives the glyphs back to the renderer; the text stays for a redraw.
	 */
	public void release(BaseScene scene) {
		// Each view is detached from the scene and returned to its pool; the list and bounds are
		// emptied but kept for reuse.
		Cursor cursor = views.iterator();
		while (cursor.hasNext()) {
			SpriteView view = (SpriteView) cursor.next();
			view.detach(scene);
			view.delete();
		}
		cursor.delete();
		views.clear();
		bounds.clear();
	}

	public void pause(BaseScene scene) {
		release(scene);
	}

	public void update(BaseScene scene) {
		// With no glyphs, a changed field waits for the next redraw or commit.
		if (!views.isEmpty()) {
			redraw(scene);
		}
	}

	public void setLayer(BaseScene scene, int layer) {
		this.layer = layer;
		update(scene);
	}

	public void setDepth(BaseScene scene, int depth) {
		this.depth = depth;
		update(scene);
	}

	public void clearDepth(BaseScene scene) {
		setDepth(scene, 0);
	}

	public void setScale(BaseScene scene, float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		update(scene);
	}

	// result = src * glyph + dst * screen, for every glyph
	public void setBlend(BaseScene scene, float src, float dst) {
		Cursor cursor = views.iterator();
		while (cursor.hasNext()) {
			((SpriteView) cursor.next()).setBlend(src, dst);
		}
		cursor.delete();
	}

	/**
	 * Old tags are deleted and the new list holds duplicates; the source cursor is left for the
	 * caller to delete.
	 */
	public void setTags(BaseScene scene, Cursor source) {
		tags.clearAndDelete();
		while (source.hasNext()) {
			tags.add(((PooledString) source.next()).duplicate());
		}
	}

	public void setPosition(BaseScene scene, int x, int y) {
		// Turned into a delta, so the glyphs move without a redraw.
		translate(scene, x - this.x, y - this.y);
	}

	public void translate(BaseScene scene, int dx, int dy) {
		x += dx;
		y += dy;
		Cursor cursor = views.iterator();
		while (cursor.hasNext()) {
			((SpriteView) cursor.next()).moveBy(dx, dy);
		}
		cursor.delete();
		// An invalid bounds, as when there are no glyphs, is left untouched.
		if (bounds.isValid()) {
			bounds.set(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());
		}
	}

	/**
	 * Lines break at the right edge of the area around the node.
	 */
	public void setArea(BaseScene scene, int x, int y, int width, int height) {
		// Measured from the node's own x: area x 100, width 200 and node x 120 give 180. y and
		// height are not used.
		areaWidth = x + width - this.x;
	}

	public void setText(BaseScene scene, PooledString text) {
		if (this.text != null) {
			this.text.delete();
		}
		// Stores a duplicate, so the caller keeps ownership of its string; null clears the text.
		this.text = text == null ? null : text.duplicate();
		update(scene);
	}

	public PooledString getContent() {
		return text;
	}

	public void commit(BaseScene scene) {
		// Unlike update, this redraws even when no glyphs exist, which brings the text back after
		// pause.
		redraw(scene);
	}

	public void setVisible(BaseScene scene, boolean visible) {
		this.visible = visible;
		Cursor cursor = views.iterator();
		while (cursor.hasNext()) {
			((SpriteView) cursor.next()).setVisible(visible);
		}
		cursor.delete();
	}

	/**
	 * Lays the text out again in new glyphs.
	 */
	public void redraw(BaseScene scene) {
		// Always starts from no glyphs; without text or a loaded actor it stops there.
		release(scene);
		if (text == null || actor == null || !actor.isLoaded()) {
			return;
		}
		int penX = 0;
		int penY = 0;
		// The line height is the actor's frame height and is used both for '\n' and for wrapping.
		int line = actor.getFrameHeight();
		for (int i = 0; i < text.size(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				penX = 0;
				penY += line;
				continue;
			}
			PooledString name = PooledString.fromChar(c);
			ShadowBounds frame = actor.lookupFrame(name);
			Surface texture = actor.findTextureFor(name);
			name.delete();
			// A character with no frame of that name is skipped and does not move the pen.
			if (frame == null) {
				continue;
			}
			int width = frame.right - frame.left;
			// Wraps only after something is on the line, so a glyph wider than the area still goes
			// alone at the line's start. Example: areaWidth 20 and glyphs 8 wide: the third starts
			// at 16, and 16+8 > 20, so it moves to the next line.
			if (areaWidth > 0 && penX > 0 && penX + width > areaWidth) {
				penX = 0;
				penY += line;
			}
			SpriteView view = SpriteView.obtain();
			view.attach(scene, frame);
			view.drawTexture(texture);
			// The screen offset is the actor position plus the node position plus the pen, plus
			// the frame's own left and top.
			view.setOffset((int) actor.x + x + penX + frame.left, (int) actor.y + y + penY + frame.top);
			// depth is added on top of layer, so clearDepth leaves glyphs on the plain layer.
			view.setLayer(layer + depth);
			view.applyTransform(false, 0, scaleX, scaleY);
			view.setVisible(visible);
			views.add(view);
			Bounds glyph = view.getBounds();
			// The first glyph sets the bounds and later ones widen it; each glyph's bounds copy is
			// deleted after use.
			if (bounds.isValid()) {
				bounds.union(glyph);
			} else {
				bounds.copyFrom(glyph);
			}
			glyph.delete();
			penX += width;
		}
	}

	/**
	 * Measures how much of the text fits on one line of the area: returns its
	 * width and appends the characters that fit to the given builder.
	 */
	public int fitText(PooledString candidate, TextBuilder overflow) {
		// Stops at the first character that would pass areaWidth. Characters without a frame count
		// as 0 wide and are kept, and with no area limit the whole text fits. Example: areaWidth
		// 20 and widths 8, 8, 8 appends two characters and returns 16. Needs an attached actor.
		int width = 0;
		for (int i = 0; i < candidate.size(); i++) {
			PooledString name = PooledString.fromChar(candidate.charAt(i));
			ShadowBounds frame = actor.lookupFrame(name);
			name.delete();
			int w = frame == null ? 0 : frame.right - frame.left;
			if (areaWidth > 0 && width + w > areaWidth) {
				break;
			}
			overflow.appendChar(candidate.charAt(i));
			width += w;
		}
		return width;
	}

	public Bounds getBounds() {
		return bounds;
	}

	public Actor getActor() {
		return actor;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	/**
	 * Returns instance back to pools of this class.
	 */
	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		// Fresh pooled lists and bounds each time an instance is taken; wrapping starts off and
		// glyphs start hidden.
		views = PooledArrayList.create();
		tags = PooledArrayList.create();
		bounds = Bounds.obtain();
		x = y = 0;
		areaWidth = -1;
		layer = depth = 0;
		scaleX = scaleY = 1;
		visible = false;
	}

	public void recycle() {
		// Deletes only the list; the views in it must already have been released.
		views.delete();
		views = null;
		tags.clearAndDelete();
		tags.delete();
		tags = null;
		bounds.delete();
		bounds = null;
		if (text != null) {
			text.delete();
			text = null;
		}
		actor = null;
	}
}
