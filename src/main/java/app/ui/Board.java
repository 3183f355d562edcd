package app.ui;

import app.applet.Owner;
import app.core.PageListener;
import app.core.Pausable;
import app.grid.Grid;
import app.pool2.CellEntry;
import app.pool2.ParticleEmitter;
import app.scene.SceneBase;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/**
 * The play area: its mode and deal settings, the deck and piece kinds of its record,
 * the grid layout, input locks and the clock. Record fields: phase = mode (0 link,
 * 1 stack, 2 search), step = deal layout (0 primary, 1 secondary, 2 dual), countA x countB
 * cells of width x height, frameIndex = pieces dealt at start, countC = pieces per deal,
 * mask = deck (CellEntry), sprayer = piece records by key, hull = keys dealt apart,
 * background = the card record.
 */
public class Board extends BaseView implements Owner, PageListener, Pausable {
    private static TrackedPool pool = new TrackedPool(Board.class);

    private PooledArrayList deck = null;
    private PooledArrayList keys = null;
    private int marginX, marginY, top, time, inputLocks;
    private boolean locked, paused, fastMode, finished;
    private Object source = null;

    public static Board obtain() {
        return (Board) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    private ParticleEmitter rec() {
        return (ParticleEmitter) getSpec();
    }

    protected void onSourceAttached(SceneBase src) {
        super.onSourceAttached(src);
        if (!(src instanceof ParticleEmitter)) {
            throw new RuntimeException(String.valueOf(src));
        }
        ParticleEmitter r = (ParticleEmitter) src;
        if (r.mask != null) {
            Cursor it = r.mask.parameterCursor();
            while (it.hasNext()) {
                BoundMember e = ((ShadowBinding) it.next()).nextShadow();
                if (e instanceof CellEntry) {
                    deck.add(e);
                }
            }
            it.delete();
        }
        if (r.sprayer != null) {
            Cursor it = r.sprayer.parameterCursor();
            for (int i = 0; it.hasNext(); i++) {
                it.next();
                keys.add(r.sprayer.parameterName(i).duplicate());
            }
            it.delete();
        }
        relayout();
    }

    private ResourceBinding find(Class type) {
        ResourceBinding found = null;
        Cursor it = parent.getNodeList();
        while (found == null && it.hasNext()) {
            Object b = it.next();
            if (type.isInstance(b)) {
                found = (ResourceBinding) b;
            }
        }
        it.delete();
        return found;
    }

    public CardTable getCardTable() {
        return (CardTable) find(CardTable.class);
    }

    public ActiveItemQueue getActiveQueue() {
        return (ActiveItemQueue) find(ActiveItemQueue.class);
    }

    public BoardSpriteController getBoardController() {
        return (BoardSpriteController) find(BoardSpriteController.class);
    }

    public Transition getTransition() {
        return (Transition) find(Transition.class);
    }

    public PathSelector getPathSelector() {
        return (PathSelector) find(PathSelector.class);
    }

    public TileSequenceScreen getSequenceScreen() {
        return (TileSequenceScreen) find(TileSequenceScreen.class);
    }

    public ComboTracker getComboTracker() {
        return (ComboTracker) find(ComboTracker.class);
    }

    public ButtonHandler getButtonHandler() {
        return (ButtonHandler) find(ButtonHandler.class);
    }

    public UnitMover getUnitMover() {
        return (UnitMover) find(UnitMover.class);
    }

    public TweenedTransform getTransform() {
        return (TweenedTransform) find(TweenedTransform.class);
    }

    public boolean isLinkMode() {
        return rec().phase == 0;
    }

    public boolean isStackMode() {
        return rec().phase == 1;
    }

    public boolean isSearchMode() {
        return rec().phase == 2;
    }

    public boolean isPrimaryOnly() {
        return rec().step == 0;
    }

    public boolean isSecondaryOnly() {
        return rec().step == 1;
    }

    public boolean isDualLayout() {
        return rec().step == 2;
    }

    public int getStartY() {
        return rec().frameIndex;
    }

    public int getDelayCount() {
        return rec().countC;
    }

    public int getPhaseThreshold() {
        return rec().phaseThreshold;
    }

    public int getMaxDelay() {
        return rec().maxDelay;
    }

    public int getRestartDelay() {
        return rec().restartDelay;
    }

    public boolean isUnlimited() {
        return rec().unlimited;
    }

    public boolean areHintsEnabled() {
        return rec().hints;
    }

    /** The deck: CellEntry records, row = suit, col = rank. */
    public Cursor eventCursor() {
        return deck.iterator();
    }

    public Cursor keys() {
        return keys.iterator();
    }

    public boolean hasPattern(PooledString key) {
        return rec().hull != null && rec().hull.lookup(key) != null;
    }

    private ResourceBinding bind(ShadowBinding b) {
        BoundMember m = b == null ? null : b.nextShadow();
        if (!(m instanceof SceneBase)) {
            if (m != null) {
                m.delete();
            }
            return null;
        }
        return parent.bindRequest((SceneBase) m);
    }

    public Sprite findByKey(PooledString key) {
        return rec().sprayer == null ? null : (Sprite) bind((ShadowBinding) rec().sprayer.lookup(key));
    }

    public Sprite findSlotAt(PooledString key, int suit, int rank) {
        Sprite s = findByKey(key);
        if (s instanceof BaseSprite) {
            ((BaseSprite) s).setCard(suit, rank);
        }
        return s;
    }

    /** A new card of the given suit and rank. */
    public BaseSprite getSlot(int suit, int rank) {
        BaseSprite s = (BaseSprite) bind(rec().background);
        if (s != null) {
            s.setCard(suit, rank);
        }
        return s;
    }

    public void setVerticalMargin(int m) {
        marginY = m;
        relayout();
    }

    public void setHorizontalMargin(int m) {
        marginX = m;
        relayout();
    }

    public void setTop(int t) {
        top = t;
        relayout();
    }

    private void relayout() {
        ParticleEmitter r = rec();
        HandleRegistry.getGrid().setup(r.countA, r.countB, (int) r.width, (int) r.height, marginX, top + marginY);
        refreshAll();
    }

    /** Screen position of map x. */
    public int toPixelX(int x) {
        return HandleRegistry.getGrid().toScreenX(x);
    }

    public int toPixelY(int y) {
        return HandleRegistry.getGrid().toScreenY(y);
    }

    /** Lays every piece out again. */
    public void refreshAll() {
        Cursor it = parent.getNodeList();
        while (it.hasNext()) {
            Object b = it.next();
            if (b instanceof Sprite) {
                ((Sprite) b).markChanged();
            }
        }
        it.delete();
    }

    /** Pieces landed: a filled board wins. */
    public void layoutSprites() {
        CardTable t = getCardTable();
        if (t != null && t.checkWin()) {
            finished = true;
        }
        markChanged();
    }

    /** The pieces changed: the swapper searches anew. */
    public void markChanged() {
        TileSwapper s = (TileSwapper) find(TileSwapper.class);
        if (s != null) {
            s.clearSelection();
        }
    }

    /** No move left: the pieces are shuffled. */
    public void setMoveAvailable(boolean available) {
        CardTable t = getCardTable();
        if (!available && t != null && !isBusy()) {
            t.deselectAll();
            markChanged();
        }
    }

    /** Takes a piece off the board. */
    public void updateItem(Sprite s, boolean changed) {
        parent.removeNode(s);
        if (changed) {
            markChanged();
        }
    }

    public void beginBatch() {
        parent.beginUpdate();
    }

    public void endBatch(boolean changed) {
        parent.endUpdate();
        if (changed) {
            markChanged();
        }
    }

    public void setLocked(boolean b) {
        locked = b;
    }

    public void lockInput() {
        inputLocks++;
    }

    public void unlockInput() {
        if (inputLocks > 0) {
            inputLocks--;
        }
    }

    public boolean isLocked() {
        return locked || inputLocks > 0 || finished;
    }

    public boolean isDragging() {
        return inputLocks > 0;
    }

    public boolean isInteractive() {
        return !isLocked() && !paused;
    }

    public boolean isBusy() {
        BoardSpriteController c = getBoardController();
        return c != null && c.isBusy();
    }

    public boolean isAnimating() {
        boolean moving = false;
        Cursor it = parent.getNodeList();
        while (!moving && it.hasNext()) {
            Object b = it.next();
            moving = b instanceof Sprite && ((Sprite) b).isFlipping();
        }
        it.delete();
        return moving;
    }

    public boolean canSpawn() {
        return !finished && !paused;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isFastMode() {
        return fastMode;
    }

    public void onToggle() {
        fastMode = !fastMode;
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public int getTime() {
        return time;
    }

    /** A taken chain locks the board for the rest of its tick. */
    public void onTick(int delta) {
        locked = false;
        if (!paused) {
            time += delta;
        }
    }

    public void setValueSource(Object s) {
        source = s;
    }

    public Object getSource() {
        return source;
    }

    public void reuse() {
        super.reuse();
        deck = PooledArrayList.create();
        keys = PooledArrayList.create();
        marginX = marginY = top = time = inputLocks = 0;
        locked = paused = fastMode = finished = false;
    }

    public void recycle() {
        deck.clearAndDelete();
        deck.delete();
        keys.clearAndDelete();
        keys.delete();
        source = null;
        super.recycle();
    }
}
