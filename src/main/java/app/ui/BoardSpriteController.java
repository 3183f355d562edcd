package app.ui;

import app.core.LifecycleListener;
import app.core.PageListener;
import app.core.Pausable;
import engine.binding.ResourceBinding;
import app.grid.Grid;
import app.pool2.CellEntry;
import app.pool2.PooledFill;
import app.pool2.PooledLine;
import app.scene.SceneBase;
import neat.pool.Cursor;
import neat.pool.DualIndexMap;
import neat.pool.IntHolder;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.system.Disposable;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

// Pooled controller that queues board events, prepares sprites in slots and
// drops them onto free grid cells, in a single-slot or a dual-slot mode.
public class BoardSpriteController
		extends BaseView
		implements TableResources, PageListener, LifecycleListener, Pausable, Disposable, Callback {

    // Strip state constants
    private static final int STATE_NONE = 0;
    private static final int STATE_SINGLE = 1;  // one prepared slot
    private static final int STATE_DUAL = 2;    // reserve, secondary and primary slots with overlay

    // =========================================================
    // Pool
    // =========================================================

    private static TrackedPool pool = new TrackedPool(BoardSpriteController.class);

    // =========================================================
    // Instance state
    // =========================================================

    // Visuals
    // primaryLayer   – frame-animated layer
    // secondaryLayer – overlay bar whose height shows the timing progress in dual mode
    private Canvas primaryLayer = null;
    private Canvas secondaryLayer = null;

    // Base position and height of secondaryLayer, read when it is loaded
    private int secondaryBaseY;
    private int secondaryHeight;

    // Current state
    private int state = STATE_NONE;

    private int eventCount;

    // Queued CommandSlot entries, seeded by spawn(), consumed by nextEvent()
    private PooledArrayList eventQueue = null;
    public int pendingCount;                         // extra events added on the next spawn()

    // Sprite slots
    // STATE_SINGLE: slot 0 holds the prepared sprite
    // STATE_DUAL:   slot 2 = reserve, slot 1 = secondary, slot 0 = primary
    private Node[] slots = new Node[3];

    // Drop cell found by findFreeCell(), used by dropPiece()
    private int cellX, cellY;

    // Cell index buffer [cols * rows], shuffled by findFreeCell() in dual mode
    private int[] shuffleOrder = null;

    private boolean paused;
    private int delayRemaining;  // tick counter; 0 = ready to drop

    // Sprites that are still moving to their drop cell
    private PooledArrayList activeSprites = null;

    // Phase and timing state
    private boolean phaseStarted;
    private int elapsed;
    private int frameCounter;

    private boolean timing;
    private boolean flashing;
    private int phaseTime;
    private int phaseDuration;
    private boolean looping;

    // Accumulated remainders per key (units of 1000 make one queued item)
    private PooledHashMap countMap = null;
    private int focusCount;

	public void reset() {
		state = STATE_NONE;
		pendingCount = 0;
		eventCount = 0;
		eventQueue.clearAndDelete();

		// Slots — release prepared sprites
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				parent.removeNode(slots[i]);
				slots[i] = null;
			}
		}
		paused = true;
		delayRemaining = 0;

		// Active sprites — release all
		Cursor it = activeSprites.iterator();
		while (it.hasNext()) {
			Node o = (Node) it.next();
			parent.removeNode(o);
		}
		it.delete();
		activeSprites.clear();

		phaseStarted = false;
		elapsed = 0;

		// Overlay is hidden while idle
		if (secondaryLayer != null) {
			secondaryLayer.setVisible(false);
		}
		timing = false;
		countMap.clearAndDelete();
		focusCount = 0;
		stopLoop();
	}

	public void start() {
		reset();

		prepareScene();

		// Set state from the board type
		Board board = getBoard();

		if (board.isPrimaryOnly() || board.isSecondaryOnly()) {
			state = STATE_SINGLE;
		} else if (board.isDualLayout()) {
			state = STATE_DUAL;
		} else {
			state = STATE_NONE;
			return;
		}

		pendingCount = board.getStartCount();

		// Initialize visuals
		loadLayers();
	}

	public void spawn() {

		prepareScene();

		Board board = getBoard();

		TweenedTransform rt = board.getTransform();
		if (rt == null) return;

		PooledLine sd = (PooledLine) getSpec();

		int totalNeeded = board.getDealCount() + pendingCount;
		pendingCount = 0;

		// Queue one entry per board event, cycling the events until enough are queued
		int sprites = 0;
		do {
			Cursor it = board.shuffledDeck();
			while (it.hasNext() && sprites < totalNeeded) {
				CellEntry entry = (CellEntry) it.next();
				CommandSlot event = CommandSlot.obtain();
				event.row = entry.row;
				event.col = entry.col;
				eventQueue.add(event);
				sprites++;
			}
			it.delete();
		} while (sprites != 0 && sprites < totalNeeded);

		// Distribute keys — remainders carry over between spawns
		int totalAssigned = 0;
		DualIndexMap snapshot = rt.buildValues();
		int n = snapshot.size();
		for (int i = 0; i < n; i++) {
			PooledString key = (PooledString) snapshot.leftAt(i);
			int weight = ((IntHolder) snapshot.rightAt(i)).getValue();
			if (key.equals(sd.strokePaint)) focusCount = weight;

			int carried = getCount(key);
			// Carried remainder is capped at 1000
			if (carried > 1000) carried = 1000;

			int sum = weight + carried;
			int frac = sum % 1000;

			int items = sum / 1000;
			// The fraction becomes one more item with matching probability
			if (HandleRegistry.random(1000) < frac) {
				items++;
				frac -= 1000;
			}
			setCount(key, frac);

			// The fill paint is skipped unless the board is locked
			if (sd.fillPaint == null || board.isLocked() || !sd.fillPaint.equals(key)) {
				// Keys with a pattern get their own new entries
				if (board.isDealtApart(key)) {
					for (int m = 0; m < items; m++) {
						CommandSlot event = CommandSlot.obtain();
						event.command = key.duplicate();
						eventQueue.add(event);
					}
					continue;
				}

				// Put each item into a random free entry
				for (int j = 0; j < items && totalAssigned < totalNeeded && !eventQueue.isEmpty(); j++) {
					int remaining = eventQueue.count();
					int idx = HandleRegistry.random(eventQueue.count());
					while (true) {
						CommandSlot event = (CommandSlot) eventQueue.get(idx);
						if (event.command == null) {
							event.command = key.duplicate();
							totalAssigned++;
							break;
						}
						idx++;
						if (idx >= eventQueue.count()) idx = 0;
						remaining--;
						if (remaining <= 0) break;
					}
				}
			}
		}
		snapshot.clearAndDelete();
		snapshot.delete();

		// Final shuffle: 3 swaps per entry
		int plen = eventQueue.count();
		int iters = plen * 3;
		for (int i = 0; i < iters; i++) {
			int s1 = HandleRegistry.random(plen);
			int s2 = HandleRegistry.random(plen);
			if (s1 == s2 && plen > 1) {
				int m = plen / 2;
				s2 = (s2 + HandleRegistry.random(m) + 1) % plen;
			}
			CommandSlot t1 = (CommandSlot) eventQueue.get(s1);
			CommandSlot t2 = (CommandSlot) eventQueue.get(s2);
			eventQueue.set(s1, t2);
			eventQueue.set(s2, t1);
		}

		fillSlot();
	}

	public boolean isFinished() {
		// Queue exhausted
		if (!eventQueue.isEmpty()) {
			return false;
		}
		// No active sprites moving
		if (!activeSprites.isEmpty()) {
			return false;
		}
		// All slots empty
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				return false;
			}
		}
		return true;
	}

	public void drainEvents() {
		while (true) {
			CommandSlot event = nextEvent();
			if (event == null) {
				break;
			}
			event.delete();
		}
		// Slots — release prepared sprites
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) {
				parent.removeNode(slots[i]);
				slots[i] = null;
			}
		}
	}

	// Pops the next queued event. In dual layout, every phase threshold ticks the
	// first event the card table ranks against the queue's front item is taken instead.
	private CommandSlot nextEvent() {
		++frameCounter;
		Board board = getBoard();
		if (board.isDualLayout() && frameCounter >= board.getPhaseThreshold()) {
			frameCounter = 0;

			ActiveItemQueue queue = board.getActiveQueue();
			CardTable table = board.getCardTable();
			if (queue != null && table != null) {
				Sprite front = queue.peek();
				if (front instanceof SelectionModel && !(front instanceof Bullet)) {
					Cursor it = eventQueue.iterator();
					while (it.hasNext()) {
						CommandSlot event = (CommandSlot) it.next();
						if (table.rankCompare((SelectionModel) front, event.row, event.col, 0, 1) != 0) {
							// Match found — remove and return it
							it.remove();
							it.delete();
							return event;
						}
					}
					it.delete();
				}
			}
		}

		return (CommandSlot) eventQueue.pop();
	}

	// Prepare the next sprite for the slot the current state fills
	// (slot 0 in single mode, slot 2 in dual mode); no-op while it is occupied.
	private void fillSlot() {
		PooledLine sd = (PooledLine) getSpec();

		Board board = getBoard();

		if (state == STATE_SINGLE) {
			// Already have a prepared sprite
			if (slots[0] != null) return;

			Node piece = null;
			CommandSlot event = nextEvent();
			if (event == null) {
				return;
			}
			// Stroke paint: when more chargers are active than the focus count allows,
			// drop the key and carry it over to the next spawn
			if (event.command != null && sd.strokePaint != null && event.command.equals(sd.strokePaint)) {
				int idle = 0;
				Cursor hi = parent.getNodeList();
				while (hi.hasNext()) {
					ResourceBinding b = (ResourceBinding) hi.next();
					if (b instanceof Charger && ((Charger) b).isUsable()) {
						idle++;
					}
				}
				hi.delete();
				if (idle > focusCount / 1000) {
					event.command.delete();
					event.command = null;
					int q = getCount(sd.strokePaint);
					q = q + 1000;
					setCount(sd.strokePaint, q);
				}
			}

			if (event.command != null) {
				if (event.row != -1 && event.col != -1) {
					piece = (Node) board.findCardByKey(event.command, event.row, event.col);
				} else {
					piece = (Node) board.findByKey(event.command);
				}
			} else {
				piece = board.newCard(event.row, event.col);
			}
			if (piece == null) return;
			piece.setHolder(this);
			piece.setPosition(getBoard().toPixelX(sd.startX), getBoard().toPixelY(sd.startY));
			piece.setVisible(false);
			piece.setFacing(false);
			piece.setActive(false);
			piece.setTouchable(true);
			slots[0] = piece;
			event.delete();

		} else if (state == STATE_DUAL) {
			// Already have a reserve sprite
			if (slots[2] != null) return;

			Node piece = null;
			CommandSlot event = nextEvent();
			if (event == null) {
				return;
			}
			if (event.command != null) {
				if (event.row != -1 && event.col != -1) {
					piece = (Node) board.findCardByKey(event.command, event.row, event.col);
				} else {
					piece = (Node) board.findByKey(event.command);
				}
			} else {
				piece = board.newCard(event.row, event.col);
			}
			if (piece == null) return;
			piece.setHolder(this);
			piece.setPosition(getBoard().toPixelX(sd.reserveX), getBoard().toPixelY(sd.reserveY));
			piece.setVisible(false);
			piece.setFacing(true);
			piece.setActive(false);
			piece.setTouchable(true);
			slots[2] = piece;
			event.delete();
		}
	}

	// Take the prepared sprite out of slot 0 (single mode only).
	public Node takeSlot() {
		if (state == STATE_SINGLE && slots[0] != null) {
			Node m = slots[0];
			slots[0] = null;
			m.clearHolder(this);
			return m;
		}
		return null;
	}

	private void advance(int dt) {
		// Nothing advances while a bound transition is running
		Transition transition = getBoard().getTransition();
		if (transition != null && transition.isBound()) return;

		// Spawn delay: decrement by dt; 0 = ready to drop
		if (delayRemaining > 0) {
			delayRemaining -= dt;
			if (delayRemaining < 0) delayRemaining = 0;
		}

		if (timing) {
			phaseTime += dt;
		}

		PooledLine sd = (PooledLine) getSpec();

		if (state == STATE_SINGLE) {
			// Drop the prepared sprite once the delay has run out
			if (slots[0] != null && delayRemaining == 0) {
				paused = false;
				if (findFreeCell()) {
					dropPiece(0, getCellX(), getCellY());
					paused = true;
				}
				int rd = sd.endX;
				if (rd > 0) {
					// Fast mode: delay cut to 1/3
					if (getBoard().isFastMode()) {
						rd = rd / 3;
					}
					setDelay(rd);
				}
			}
			if (slots[0] == null) fillSlot();

		} else if (state == STATE_DUAL) {

			// Secondary done moving and primary free → promote to primary
			if (slots[1] != null) {
				Node pm = slots[1];
				if (!pm.isMoving() && slots[0] == null) {
					slots[1] = null;
					// Fast mode: place the sprite at the target at once
					if (getBoard().isFastMode()) {
						pm.setPosition(getBoard().toPixelX(sd.primaryX),
								getBoard().toPixelY(sd.primaryY));
					}
					pm.moveTo(
							getBoard().toPixelX(sd.primaryX),
							getBoard().toPixelY(sd.primaryY),
							0, sd.moveDuration);
					slots[0] = pm;
				}
			}

			// Reserve ready and secondary free → promote reserve to secondary
			if (slots[2] != null && slots[1] == null) {
				Node pa = slots[2];
				slots[2] = null;
				// Fast mode: place the sprite at the target at once
				if (getBoard().isFastMode()) {
					pa.setPosition(getBoard().toPixelX(sd.secondaryX),
							getBoard().toPixelY(sd.secondaryY));
				}
				pa.moveTo(
						getBoard().toPixelX(sd.secondaryX),
						getBoard().toPixelY(sd.secondaryY),
						0, sd.moveDuration);
				pa.setZOrder(-5);
				slots[1] = pa;
			}

			if (slots[2] == null) fillSlot();

			int activeCount = 0;
			if (slots[0] != null && !slots[0].isMoving()) activeCount++;

			// No primary sprite at rest: the phase stops
			if (activeCount == 0) {
				phaseStarted = false;
			} else {
				// First tick of a phase: arm the delay and start the timer
				if (!phaseStarted) {
					armPhase();
					startTimer();
				}

				// Delay expired → drop primary and secondary on free cells
				if (delayRemaining <= 0) {
					armPhase();

					boolean flipsRunning = false;
					if (findFreeCell()) {
						dropPiece(0, getCellX(), getCellY());
						flipsRunning = true;
					}
					if (slots[1] != null && !slots[1].isMoving() && findFreeCell()) {
						dropPiece(1, getCellX(), getCellY());
						flipsRunning = true;
					}
					paused = flipsRunning;
					setFlashing(!flipsRunning);
				}
			}

		}

		// Sprites that reached their cell: show, activate and release them
		boolean needAlign = !activeSprites.isEmpty();
		Cursor it = activeSprites.iterator();
		while (it.hasNext()) {
			Node ab = (Node) it.next();
			if (!ab.isMoving()) {
				it.remove();
				ab.setVisible(true);
				ab.setZOrder(0);
				ab.setActive(true);
				ab.clearHolder(this);
			}
		}
		it.delete();
		if (needAlign && activeSprites.isEmpty()) getBoard().onPiecesLanded();
	}

	// true when the effect exists and does not block the cell
	private boolean isCellFree(int gx, int gy) {
		Effect marker = (Effect) parent.getNodeByKey(TableResources.dealerMarker);
		if (marker == null) return false;
		return !marker.isBlocked(gx, gy, true);
	}

	// Centers the effect at minus ten times the grid size
	private void updateCamera() {
		Effect marker = (Effect) parent.getNodeByKey(TableResources.dealerMarker);
		if (marker == null) return;
		Grid grid = HandleRegistry.getGrid();
		marker.setCenter(grid.getColumns() * -10, grid.getRows() * -10);
	}

	// Replaces the effect binding with a new one
	private void prepareScene() {
		Effect effect = (Effect) parent.getNodeByKey(TableResources.dealerMarker);
		if (effect != null) {
			parent.removeNode(effect);
		}
		PooledFill de = PooledFill.obtain();
		de.setName(TableResources.dealerMarker);
		de.typeId = getElementId() + 1;
		parent.bindRequest(de);

		updateCamera();
	}

	public boolean isBusy() {
		return paused || !activeSprites.isEmpty();
	}

	public boolean isDone() {
		return activeSprites.isEmpty();
	}

	// Finds a free cell (not blocked, not targeted by an active sprite) into cellX/cellY.
	// STATE_SINGLE: per column, the lowest row of the bottom-most free run; highest such row wins.
	// STATE_DUAL:   first free cell in a shuffled order.
	// Rows 0 and the last one are never used.
	private boolean findFreeCell() {
		Board board = getBoard();
		if (board.isLocked()) return false;

		if (!board.canSpawn()) return false;

		Grid grid = HandleRegistry.getGrid();
		int cols = grid.getColumns();
		int rows = grid.getRows() - 2;

		boolean found = false;
		if (state == STATE_SINGLE) {
			cellY = 0;

			for (int cx = 0; cx < cols; cx++) {
				int bestGy = -1;

				// Scan from bottom to top
				for (int gy = rows; gy >= 1; gy--) {
					int px = grid.columnToX(cx);
					int py = grid.rowToY(gy);

					boolean free = false;
					if (isCellFree(px, py)) {
						// No active sprite in this cell
						boolean occupied = false;
						Cursor it = activeSprites.iterator();
						while (it.hasNext()) {
							Node mn = (Node) it.next();
							int btGx = grid.xToColumn(mn.getGridX());
							int btGy = grid.yToRow(mn.getGridY());
							if (btGx == cx && btGy == gy) {
								occupied = true;
								break;
							}
						}
						it.delete();
						if (!occupied) {
							free = true;
						}
					}
					if (free) {
						if (bestGy < 0) bestGy = gy; // lowest cell of the current free run
					} else {
						// Run broken: the bottom-most free run ends here
						if (bestGy >= 0) break;
					}
				}

				if (bestGy >= 0 && bestGy > cellY) {
					found = true;
					cellX = cx;
					cellY = bestGy;
				}
			}
			return found;
		}

		if (state == STATE_DUAL) {
			int total = cols * rows;
			if (shuffleOrder == null || shuffleOrder.length < total) {
				shuffleOrder = new int[total];
			}
			for (int i = 0; i < total; i++) {
				shuffleOrder[i] = i;
			}

			// Random swaps, two per entry
			for (int i = 0; i < total * 2; i++) {
				int s1 = HandleRegistry.random(total);
				int s2 = HandleRegistry.random(total);
				int tmp = shuffleOrder[s1];
				shuffleOrder[s1] = shuffleOrder[s2];
				shuffleOrder[s2] = tmp;
			}

			for (int i = 0; i < total; i++) {
				int gap = shuffleOrder[i];
				int cx = gap % cols;
				int cy = gap / cols + 1; // skip row 0

				int px = grid.columnToX(cx);
				int py = grid.rowToY(cy);

				boolean free = false;
				if (isCellFree(px, py)) {
					// No active sprite in this cell
					boolean occupied = false;
					Cursor it = activeSprites.iterator();
					while (it.hasNext()) {
						Node fr = (Node) it.next();
						int fvCol = grid.xToColumn(fr.getGridX());
						int fvRow = grid.yToRow(fr.getGridY());
						if (fvCol == cx && fvRow == cy) {
							occupied = true;
							break;
						}
					}
					it.delete();
					if (!occupied) free = true;
				}

				if (free) {
					found = true;
					cellX = cx;
					cellY = cy;
					break;
				}
			}
			return found;
		}
		return found;
	}

	private int getCellX() {
		return cellX;
	}

	private int getCellY() {
		return cellY;
	}

	private void dropPiece(int slotIndex, int gridX, int gridY) {
		PooledLine sd = (PooledLine) getSpec();
		Node sprite = slots[slotIndex];
		slots[slotIndex] = null;

		// Move duration by state mode
		// STATE_SINGLE → endY
		// STATE_DUAL   → dualFlipDuration
		int flipDur = 0;
		if (state == STATE_SINGLE) {
			flipDur = sd.endY;
		} else if (state == STATE_DUAL) {
			flipDur = sd.dualFlipDuration;
		}

		if (getBoard().isFastMode()) {
			sprite.setFacing(true);
			flipDur /= 3; // fast mode: duration cut to 1/3
		} else {
			sprite.flipTo(true);
		}
		sprite.moveTo(getBoard().toPixelX(HandleRegistry.getGrid().columnToX(gridX)), getBoard().toPixelY(HandleRegistry.getGrid().rowToY(gridY)), 0, flipDur);
		sprite.setZOrder(-5);
		activeSprites.add(sprite);
	}

	// Adds time; while a phase runs, the remaining delay is extended up to the board's maximum.
	public void addTime(int frameDt) {
		elapsed += frameDt;
		if (phaseStarted && delayRemaining > 0) {
			int nd = delayRemaining + frameDt;
			int mapMax = getBoard().getMaxDelay();
			if (nd > mapMax) nd = mapMax;
			// While timing, the phase duration grows by the same amount
			int oldDelay = delayRemaining;
			setDelay(nd);
			if (timing && nd > oldDelay) {
				phaseDuration += nd - oldDelay;
			}
		}
	}

	private void armPhase() {
		phaseStarted = true;
		int sd = getBoard().getRestartDelay();
		// Use the elapsed time when it is larger than the restart delay
		if (sd < elapsed) sd = elapsed;
		setDelay(sd);
		elapsed = getBoard().getRestartDelay();
	}

	private void setDelay(int dur) {
		delayRemaining = dur;
	}

	public int getActiveCount() {
		if (state == STATE_NONE) return -1;
		int count = eventQueue.count();
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null) count++;
		}
		return count;
	}

	private void startTimer() {
		timing = true;
		flashing = false;
		phaseTime = 0;
		phaseDuration = delayRemaining;
		looping = false;
	}

	private void setFlashing(boolean flag) {
		flashing = flag;
	}

	public void stopLoop() {
		PooledLine sd = (PooledLine) getSpec();
		if (sd.shader != null) {
			getBoard().stopLoopSound(sd.shader);
		}
	}

	// Updates overlay height and visibility, the primary frame and the loop sound (dual mode only)
	private void updateLayers() {
		if (state != STATE_DUAL) return;
		if (primaryLayer == null || secondaryLayer == null) return;

		int qVis;
		int vy;
		int fkey = 0;
		boolean wasLooping = looping;
		looping = false;

		PooledLine sd = (PooledLine) getSpec();
		if (timing) {
			if (phaseTime >= phaseDuration) {
				fkey = 1;
				// Flashing: cycle frames every flashFrameTime ticks, loop after the first cycle
				if (flashing) {
					int ft = phaseTime - phaseDuration;
					fkey = (ft / sd.flashFrameTime) % primaryLayer.getFrameCount();
					if (phaseTime >= phaseDuration + sd.flashFrameTime) looping = true;
				}
				qVis = fkey == 0 ? 1 : 0;
				vy = secondaryHeight;
			} else {
				// Overlay grows with the phase progress
				qVis = 1;
				vy = secondaryHeight * phaseTime / phaseDuration;
			}
		} else {
			qVis = 0;
			vy = secondaryHeight;
		}

		if (vy <= 0) {
			vy = secondaryHeight;
			qVis = 0;
		}

		// Keep the overlay bottom-anchored
		if (secondaryLayer.getHeight() != vy) {
			secondaryLayer.setPosition(secondaryLayer.getX(), secondaryBaseY + secondaryHeight - vy);
			secondaryLayer.setSize(secondaryLayer.getWidth(), vy);
		}

		if (secondaryLayer.isVisible() != (qVis == 1)) {
			secondaryLayer.setVisible(qVis == 1);
		}

		if (primaryLayer.getFrame() != fkey) {
			primaryLayer.setFrame(fkey);
		}

		// Start/stop the loop sound only when looping changes
		if (looping != wasLooping && sd.shader != null) {
			if (looping) {
				getBoard().startLoopSound(sd.shader);
			} else {
				getBoard().stopLoopSound(sd.shader);
			}
		}
	}

	// Accumulated remainder for a key; 0 when none is stored.
	private int getCount(PooledString key) {
		if (key == null) return 0;
		IntHolder r = (IntHolder) countMap.get(key);
		if (r == null) return 0;
		return r.getValue();
	}

	private void setCount(PooledString key, int value) {
		if (key == null) return;
		IntHolder r = (IntHolder) countMap.get(key);
		if (r == null) {
			r = IntHolder.of(0);
			countMap.put(key.duplicate(), r);
		}
		r.setValue(value);
	}

	protected void onSourceAttached(SceneBase fd) {
		super.onSourceAttached(fd);
		if (!(fd instanceof PooledLine)) {
			throw new RuntimeException(textOf("") + fd);
		}
	}

	public void onStop() {}

	public void onTick(int dt) {
		advance(dt);
	}

	public void pause() {}

	public void resume() {}

	public void draw() {
		updateLayers();
	}

	public void apply(Sprite c) {
		// slot clear
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == c) {
				slots[i] = null;
			}
		}
		// Remove from active sprites
		Cursor it = activeSprites.iterator();
		while (it.hasNext()) {
			if ((Sprite) it.next() == c) {
				it.remove();
			}
		}
		it.delete();
	}

	public static BoardSpriteController obtain() {
		return (BoardSpriteController) pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		eventCount = 0;
		eventQueue = PooledArrayList.create();
		activeSprites = PooledArrayList.create();
		countMap = PooledHashMap.createDefault();
	}

	public void recycle() {
		reset();
		releaseRenderers();
		countMap.clearAndDelete();
		countMap.delete();
		countMap = null;
		eventQueue.delete();
		eventQueue = null;
		activeSprites.delete();
		activeSprites = null;
		super.recycle();
	}

	// ======================= Renderer lifecycle =======================

	private void loadLayers() {
		releaseRenderers();
		PooledLine sd = (PooledLine) getSpec();
		if (state == STATE_SINGLE) {
			if (sd.singleLayer != null) {
				primaryLayer = parent.getCanvasNode(sd.singleLayer);
				if (primaryLayer == null) {
					throw new RuntimeException(textOf("") + sd.singleLayer);
				}
				primaryLayer.setVisible(true);
			}
		} else if (state == STATE_DUAL) {
			if (sd.dualLayer != null) {
				primaryLayer = parent.getCanvasNode(sd.dualLayer);
				if (primaryLayer == null) {
					throw new RuntimeException(textOf("") + sd.dualLayer);
				}
				primaryLayer.setVisible(true);
			}
			if (sd.dualSecondaryLayer != null) {
				secondaryLayer = parent.getCanvasNode(sd.dualSecondaryLayer);
				if (secondaryLayer == null) {
					throw new RuntimeException(textOf("") + sd.dualSecondaryLayer);
				}
				secondaryLayer.setVisible(false);
				secondaryBaseY = secondaryLayer.getY();
				secondaryHeight = secondaryLayer.getHeight();
			}
		}
	}

	private void releaseRenderers() {
		if (primaryLayer != null) {
			parent.removeText(primaryLayer);
			primaryLayer = null;
		}
		if (secondaryLayer != null) {
			parent.removeText(secondaryLayer);
			secondaryLayer = null;
		}
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

    // XOR each character with a repeating five-value key.
    private static String textOf(String code) {
        char[] c = code.toCharArray();
        int n = c.length;
        int i = 0;
        while (i < n) {
            char ch = c[i];
            char cipher;
            switch (i % 5) {
                case 0: cipher = 109; break;
                case 1: cipher = 84; break;
                case 2: cipher = 2; break;
                case 3: cipher = 48; break;
                default: cipher = 5; break;
            }
            c[i] = (char)(ch ^ cipher);
            ++i;
        }
        return new String(c);
    }
}
