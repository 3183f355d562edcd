/*
 * Drives a stepwise move along the ordered entries of the FrameHolder's anchor and frames it with
 * an interaction area on the grid. Each entry contributes sortOrder steps; startMove binds a
 * TweenedTransform for one entry, records its key and absolute step offset, and hands it the
 * following entry. stepForward, moveToStep and moveToNext travel through that sequence. Attaching
 * a scene runs begin with its MoveCommand to set up the base layer, an optional overlay buffer,
 * border blockers outside the bounds and highlight canvases, and clearOrder tears all of these
 * down. Mouse events and ticks map screen points into the grid to show or hide ListNavigator
 * entries under the cursor.
 */
package app.ui;

import app.core.LifecycleListener;
import app.core.MouseButtonListener;
import app.core.MouseMotionListener;
import app.core.PageListener;
import engine.binding.ResourceBinding;
import app.grid.Grid;
import app.pool2.Bounds;
import app.pool2.FrameHolder;
import app.pool2.MoveCommand;
import app.pool2.OverlayTimerState;
import app.pool2.TableShadow;
import app.ui.ValueSource;
import app.scene.SceneBase;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.Cursor;
import neat.pool.EmptyIterator;
import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.applet.PooledMouseDrag;
import neat.system.applet.PooledMouseMove;
import neat.system.applet.PooledMousePress;
import neat.system.applet.PooledMouseRelease;
import neat.system.graphics.renderer.Buffer;
import neat.system.graphics.renderer.Canvas;

public class UnitMover extends BaseView implements PageListener, LifecycleListener, MouseButtonListener, MouseMotionListener,  TableResources
{
	private static TrackedPool pool = new TrackedPool(UnitMover.class);

	/**
	 * currentKey is an owned duplicate of the entry being moved and ownerKey an owned duplicate of
	 * the bound transform's node key; both are null when no move is active.
	 */
	private PooledString currentKey = null, ownerKey = null;
	/**
	 * stepOffset is the absolute step, the steps of all earlier entries plus the step inside the
	 * current one; stepIndex is the step inside the current entry.
	 */
	private int stepOffset, stepIndex;
	private MoveCommand order = null;
	private Buffer overlay = null;
	private PooledArrayList highlights = null;
	/**
	 * Last pointer position; resetHover sets both to -1, which no real event position repeats.
	 */
	private int hoverX, hoverY;

	private void applyTarget() 
	{
		// If the holder names a value source, its next shadow must be a ValueSource, and it
		// becomes the board's value source.
		FrameHolder h = (FrameHolder) getSpec();
		if (h.valueSource != null) 
		{
			BoundMember t = h.valueSource.nextShadow();
			if (!(t instanceof ValueSource)) throw new RuntimeException(decodeString("") + t);
			getBoard().setValueSource((ValueSource) t);
		}
	}

	// steps the cursor on and gives the name of the level it passed
	private PooledString nextName(Cursor it) 
	{
		it.next();
		return ((FrameHolder) getSpec()).anchor.parameterName(it.nextIndex());
	}

	/**
	 * Returns the key that follows currentKey in the anchor's parameter order, or null when
	 * currentKey is last or absent; the cursor is deleted on both paths.
	 */
	private PooledString findNextKey() 
	{
		FrameHolder m = (FrameHolder) getSpec();
		boolean n = false;
		Cursor it = m.anchor.parameterCursor();
		while (it.hasNext()) 
		{
			PooledString k = nextName(it);
			if (n) 
			{
				it.delete();
				return k;
			}
			if (k.equals(currentKey)) n = true;
		}
		it.delete();
		return null;
	}

	/**
	 * The binding is unbound after its shadow is read; callers here delete the returned entry once
	 * they have read sortOrder.
	 */
	private TableShadow lookupEntry(PooledString k) 
	{
		FrameHolder m = (FrameHolder) getSpec();
		if (m.anchor == null) return null;
		ShadowBinding b = (ShadowBinding) m.anchor.lookup(k);
		if (b == null) return null;
		BoundMember ref = b.nextShadow();
		if (!(ref instanceof TableShadow)) throw new RuntimeException(decodeString("") + b);
		b.unbind();
		return (TableShadow) ref;
	}

	/**
	 * Adds the sortOrder of every entry listed before k; with orders 3, 4 and 2, the third key
	 * gives 7, and a key that is not present gives the sum of all entries.
	 */
	private int sumStepsBefore(PooledString k) 
	{
		int t = 0;
		Cursor it = ((FrameHolder) getSpec()).anchor.parameterCursor();
		while (it.hasNext()) 
		{
			PooledString ck = nextName(it);
			if (ck.equals(k)) break;
			TableShadow e = lookupEntry(ck);
			if (e != null) 
			{
				t += e.sortOrder;
				e.delete();
			}
		}
		it.delete();
		return t;
	}

	/**
	 * Keeps a running total a and returns the first key whose range from a to a plus sortOrder
	 * contains s. With orders 3, 4 and 2 and s = 5, the first entry gives d = 3, which is not
	 * above 5, so a = 3; the second gives d = 7, so its key is returned. A step past the total
	 * returns the last key, and an empty anchor returns null.
	 */
	private PooledString findKeyAtStep(int s) 
	{
		Cursor it = ((FrameHolder) getSpec()).anchor.parameterCursor();
		if (!it.hasNext()) return null;
		int a = 0;
		PooledString k;
		do 
		{
			k = nextName(it);
			TableShadow e = lookupEntry(k);
			if (e != null) 
			{
				int d = a + e.sortOrder;
				e.delete();
				if (d > s) 
				{
					it.delete();
					return k;
				}
				a = d;
			}
		} 
		while (it.hasNext());
		it.delete();
		return k;
	}

	public void moveToNext() 
	{
		FrameHolder m = (FrameHolder) getSpec();
		if (m.joint == null) throw new RuntimeException(decodeString("") + m);
		moveTo(m.joint);
	}

	public boolean stepForward() 
	{
		if (currentKey == null) throw new RuntimeException(decodeString(""));
		TableShadow e = lookupEntry(currentKey);
		int n = e.sortOrder;
		e.delete();
		PooledString k = null;
		int s = stepIndex + 1;
		// When the next step would reach the entry's sortOrder, the move jumps to step 0 of the
		// following entry, and false is returned when there is none.
		if (s >= n) 
		{
			PooledString next = findNextKey();
			if (next == null) return false;
			startMove(next, 0);
		}
		else 
		{
			// startMove calls reset, which deletes currentKey, so a copy is passed in and deleted
			// afterwards.
			k = currentKey.duplicate();
			startMove(k, s);
			k.delete();
		}
		return true;
	}

	public void moveTo(PooledString k) 
	{
		startMove(k, 0);
	}

	public void moveToStep(int s) 
	{
		PooledString k = findKeyAtStep(s);
		// Continuing the example, s = 5 picks the second key and starts it at step 5 - 3 = 2.
		if (k != null) startMove(k, s - sumStepsBefore(k));
	}

	public void startMove(PooledString k, int s) 
	{
		// The earlier transform and keys are released first, so only one transform is bound at a
		// time.
		reset();
		applyTarget();
		TableShadow e = lookupEntry(k);
		if (e == null) throw new RuntimeException(decodeString("") + k);
		TweenedTransform transform = (TweenedTransform) parent.bindRequest(e);
		if (transform == null) throw new RuntimeException(decodeString("") + e);
		currentKey = k.duplicate();
		ownerKey = transform.getSpec().getKey().duplicate();
		// For the third entry at step 1 with orders 3, 4 and 2, stepOffset becomes 7 + 1 = 8.
		stepOffset = sumStepsBefore(k);
		stepOffset += s;
		stepIndex = s;
		PooledString next = findNextKey();
		// The transform receives the following entry along with the current step; the last entry
		// gets no source.
		if (next != null) transform.setSource(lookupEntry(next), s);
	}

	public void reset() 
	{
		TweenedTransform transform = getTransform();
		// The transform is removed while ownerKey is still set, because getTransform needs that
		// key; stepIndex is left unchanged.
		if (transform != null) parent.removeNode(transform);
		if (currentKey != null) 
		{
			currentKey.delete();
			currentKey = null;
		}
		if (ownerKey != null) 
		{
			ownerKey.delete();
			ownerKey = null;
		}
		stepOffset = 0;
	}

	public PooledString getCurrentKey() 
	{
		return currentKey;
	}

	public TweenedTransform getTransform() 
	{
		if (ownerKey == null) return null;
		return (TweenedTransform) parent.getNodeByKey(ownerKey);
	}

	public int getStepOffset() 
	{
		return stepOffset;
	}

	private void begin(MoveCommand order) 
	{
		// Blockers, overlay, highlights and the earlier order are released before the new order is
		// stored.
		clearOrder();
		this.order = order;
		if (order.baseLayer == null) throw new RuntimeException(decodeString("") + order);
		parent.bindRequest((SceneBase) order.baseLayer.nextShadow());
		if (order.bufferRef != null) 
		{
			BoundMember b = order.bufferRef.nextShadow();
			if (b == null) throw new RuntimeException(decodeString("") + order.bufferRef);
			overlay = parent.buildImage(b);
		}
		Grid g = HandleRegistry.getGrid();
		int tw = g.getColumns();
		int th = g.getRows();
		// Without bounds, the whole grid becomes the working range.
		if (order.bounds == null) 
		{
			order.bounds = Bounds.obtain();
			order.bounds.left = 0;
			order.bounds.top = 0;
			order.bounds.width = tw;
			order.bounds.height = th;
		}
		// Closed masks around four edges using the working range
		for (int e = 0; e < 4; e++) 
		{
			int x = 0, y = 0, w = tw, h = th;
			// Edge 0 is a full-height strip left of the bounds, 1 is right of them, 2 is a
			// full-width strip above and 3 is below. On a 10x8 grid with left 2, top 1, width 5
			// and height 4, the strips are x 0 w 2, x 7 w 3, h 1, and y 5 h 3, so each corner is
			// covered twice.
			switch (e) 
			{
				case 0: 
					w = order.bounds.left;
					break;
				case 1: 
					x = order.bounds.left + order.bounds.width;
					w = tw - x;
					break;
				case 2: 
					h = order.bounds.top;
					break;
				case 3: 
					y = order.bounds.top + order.bounds.height;
					h = th - y;
					break;
			}
			// Strips with no area are skipped, so bounds starting at column 0 produce no left
			// blocker.
			if (w > 0 && h > 0) 
			{
				OverlayTimerState sp = OverlayTimerState.obtainOverlay();
				// The shared name lets clearOrder find and remove every blocker through
				// getNodesByKey.
				sp.setName(TableResources.borderBlocker);
				sp.typeId = getElementId() + 1;
				sp.x = g.columnToX(x);
				sp.y = g.rowToY(y);
				sp.width = g.toWidth(w);
				sp.height = g.toHeight(h);
				parent.bindRequest(sp);
			}
		}
		if (order.widgetOrder != null) 
		{
			getBoard().setValueSource(order.widgetOrder.nextShadow());
		}
		// Highlights
		if (order.highlightRefs != null) 
		{
			// Each highlight reference must resolve to a canvas node, and the list is kept so
			// clearOrder can remove each one.
			highlights = PooledArrayList.create();
			Cursor it = order.highlightRefs.parameterCursor();
			while (it.hasNext()) 
			{
				ShadowBinding b = (ShadowBinding) it.next();
				Canvas c = parent.getCanvasNode(b);
				if (c == null) throw new RuntimeException(decodeString("") + it.previous());
				highlights.add(c);
			}
			it.delete();
		}
		// Clearing the hover makes the next pointer event refresh, even at the same point as
		// before.
		resetHover();
	}

	private void clearOrder() 
	{
		onClear();
		Cursor bl = parent.getNodesByKey(TableResources.borderBlocker);
		while (bl != null && bl.hasNext()) parent.removeNode((ResourceBinding) bl.next());
		if (bl != null) bl.delete();
		if (overlay != null) 
		{
			parent.releaseBuffer(overlay);
			overlay = null;
		}
		if (order != null) 
		{
			order.delete();
			order = null;
		}
		if (highlights != null) 
		{
			Cursor it = highlights.iterator();
			while (it.hasNext()) 
			{
				parent.removeText((Canvas) it.next());
			}
			it.delete();
			highlights.delete();
			highlights = null;
		}
	}

	public Buffer getOverlay() 
	{
		return overlay;
	}

	/**
	 * Returns the bounds width in columns, or 0 when there is no order or no bounds.
	 */
	public int getTotalSteps() 
	{
		if (order == null) return 0;
		if (order.bounds == null) return 0;
		return order.bounds.width;
	}

	public int screenToMapX(int sx) 
	{
		// The four conversions need begin to have set order and are inverses of each other. With
		// overlay x 100 and originX 20, screen 50 maps to 130 and mapToScreenX(130) gives 50;
		// without an overlay only the origin applies.
		if (overlay == null) return sx - order.originX;
		return sx + overlay.getX() - order.originX;
	}

	public int screenToMapY(int sy) 
	{
		if (overlay == null) return sy - order.originY;
		return sy + overlay.getY() - order.originY;
	}

	public int mapToScreenX(int mx) 
	{
		if (overlay == null) return mx + order.originX;
		return mx - overlay.getX() + order.originX;
	}

	public int mapToScreenY(int my) 
	{
		if (overlay == null) return my + order.originY;
		return my - overlay.getY() + order.originY;
	}

	public boolean overlapsRect(int x1, int y1, int w1, int h1) 
	{
		Grid g = HandleRegistry.getGrid();
		int mx = g.columnToX(order.bounds.left);
		int my = g.rowToY(order.bounds.top);
		int mw = g.toWidth(order.bounds.width);
		int mh = g.toHeight(order.bounds.height);
		// Edges are half-open, so a rectangle that only touches the bounds does not overlap them.
		return x1 + w1 > mx && x1 < mx + mw && y1 + h1 > my && y1 < my + mh;
	}

	public boolean containsPoint(int mx, int my) 
	{
		Grid g = HandleRegistry.getGrid();
		int ax = g.columnToX(order.bounds.left);
		int ay = g.rowToY(order.bounds.top);
		int aw = g.toWidth(order.bounds.width);
		int ah = g.toHeight(order.bounds.height);
		// The right and bottom pixel edges are excluded.
		return mx >= ax && mx < ax + aw && my >= ay && my < ay + ah;
	}

	public boolean isLastRowVisible(int sx, int sy) 
	{
		Grid g = HandleRegistry.getGrid();
		// Only sy is used; with top 1 and height 4, rows 4 and greater return true.
		int rr = g.yToRow(sy);
		return rr >= order.bounds.top + order.bounds.height - 1;
	}

	private void resetHover() 
	{
		hoverX = -1;
		hoverY = -1;
	}

	private void onClear() 
	{
	}

	// Interaction
	private void clickAt(int sx, int sy) 
	{
		Cursor it = entitiesAt(sx, sy);
		while (it.hasNext()) 
		{
			ResourceBinding ent = (ResourceBinding) it.next();
			// Only ListNavigator entries count; the first one that canMove is hidden and the scan
			// stops.
			if (!(ent instanceof ListNavigator)) continue;
			ListNavigator nav = (ListNavigator) ent;
			if (nav.canMove(sx, sy)) 
			{
				nav.hide();
				break;
			}
		}
		it.delete();
	}

	private void hoverAt(int sx, int sy) 
	{
		// Repeated events at the same point skip the refresh; onTick still refreshes on every
		// tick.
		if (sx == hoverX && sy == hoverY) return;
		hoverX = sx;
		hoverY = sy;
		refreshHover();
	}

	private void refreshHover() 
	{
		Cursor it = entitiesAt(hoverX, hoverY);
		while (it.hasNext()) 
		{
			ResourceBinding r = (ResourceBinding) it.next();
			if (r instanceof ListNavigator) 
			{
				ListNavigator n = (ListNavigator) r;
				if (n.canMove(hoverX, hoverY)) n.show();
			}
		}
		it.delete();
	}

	private Cursor entitiesAt(int sx, int sy) 
	{
		int mx = screenToMapX(sx);
		int my = screenToMapY(sy);
		// Points inside the bounds use their grid cell. Other points fall back to the entries of
		// the path selector's route, and only when that cursor has entries; callers delete
		// whatever cursor is returned.
		if (containsPoint(mx, my)) 
		{
			Grid g = HandleRegistry.getGrid();
			int ci = g.indexOf(mx, my);
			if (ci < 0) return EmptyIterator.EMPTY;
			return g.cellEntries(ci);
		}
		PathSelector r = getBoard().getPathSelector();
		if (r != null) 
		{
			Cursor it = r.getEntriesAt(sx, sy);
			if (it.hasNext()) return it;
			it.delete();
		}
		return EmptyIterator.EMPTY;
	}

	// Lifecycle
	protected void onSourceAttached(SceneBase scene) 
	{
		super.onSourceAttached(scene);
		// The scene must be a FrameHolder whose strut shadow is a MoveCommand; applyTarget runs
		// before begin, which may set the value source again from widgetOrder.
		if (!(scene instanceof FrameHolder)) throw new RuntimeException(decodeString("") + scene);
		FrameHolder m = (FrameHolder) scene;
		applyTarget();
		if (m.strut == null) throw new RuntimeException(decodeString("") + m);
		BoundMember ob = m.strut.nextShadow();
		if (ob == null) throw new RuntimeException(decodeString("") + m);
		if (!(ob instanceof MoveCommand)) throw new RuntimeException(decodeString("") + ob);
		begin((MoveCommand) ob);
	}

	public void draw() 
	{
	}

	public void onTick(int ms) 
	{
		// show is applied again on every tick, even without pointer movement.
		refreshHover();
	}

	public void pause() 
	{
	}

	public void resume() 
	{
	}

	// Input
	public boolean onMousePress(PooledMousePress ev) 
	{
		hoverAt(ev.x, ev.y);
		// Hover is updated on every press, but only button 1 triggers a click.
		if (ev.button1Down) clickAt(ev.x, ev.y);
		return false;
	}

	public boolean onMouseRelease(PooledMouseRelease ev) 
	{
		hoverAt(ev.x, ev.y);
		return false;
	}

	public boolean onMouseDrag(PooledMouseDrag ev) 
	{
		hoverAt(ev.x, ev.y);
		return false;
	}

	public boolean onMouseMove(PooledMouseMove ev) 
	{
		hoverAt(ev.x, ev.y);
		return false;
	}

	// Factory
	public static UnitMover getInstance() 
	{
		return (UnitMover) pool.acquire();
	}

	public void delete() 
	{
		pool.release(this);
	}

	public void reuse() 
	{
		super.reuse();
		stepOffset = 0;
		stepIndex = 0;
	}

	public void recycle() 
	{
		// The transform and keys are released first, then the order's resources, then the base
		// state.
		reset();
		clearOrder();
		onClear();
		super.recycle();
	}

	static Class classForName(String name) 
	{
		try 
		{
			return Class.forName(name);
		} 
		catch (ClassNotFoundException ex) 
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	// XORs each character with a key that cycles with the index
	private static String decodeString(String input) 
	{
		// XOR with the same key is its own inverse, so applying this twice returns the input
		// unchanged.
		char[] chars = input.toCharArray();
		int k;
		int n = chars.length;
		int j = 0;
		while (j < n) 
		{
			char cc = chars[j];
			switch (j % 5) 
			{
				case 0: k = 73; break;
				case 1: k = 19; break;
				case 2: k = 62; break;
				case 3: k = 26; break;
				default: k = 19;
			}
			cc = (char) (cc ^ k);
			chars[j] = cc;
			j++;
		}
		return new String(chars);
	}
}
