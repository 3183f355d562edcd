/*
 * Runs the play area from a ParticleEmitter record. Attaching copies the deck entries and piece
 * keys out of the record and lays out the grid, and the getters read record fields. Other parts of
 * the scene are reached through find, a scan of the parent's node list for the first binding of a
 * class, so no references to them are stored. onTick advances the clock, the deal cycle and the
 * form cycle; scoring chains, sounds, pauses, input locks, panel focus and the page-saved settings
 * are also kept here.
 */
package app.ui;

import app.applet.Owner;
import app.applet.page.OverlayData;
import app.core.PageListener;
import app.core.Pausable;
import app.grid.Grid;
import app.applet.PageController;
import app.applet.page.PageData;
import app.pool2.BubbleStyle;
import app.pool2.CellEntry;
import app.pool2.EntityData;
import app.pool2.ItemState;
import app.pool2.ParticleEmitter;
import app.scene.SceneBase;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.RenderState;

/**
 * The play area: its mode and deal settings, the deck and piece kinds of its record,
 * the grid layout, input locks and the clock. Record fields: phase = mode (0 link,
 * 1 stack, 2 search), step = deal layout (0 primary, 1 secondary, 2 dual), countA x countB
 * cells of width x height, frameIndex = pieces dealt at start, countC = pieces per deal,
 * mask = deck (CellEntry), sprayer = piece records by key, patterns = keys dealt apart,
 * background = the card record, keel = sound records by key.
 */
public class Board extends BaseView implements Owner, PageListener, Pausable {
    private static TrackedPool pool = new TrackedPool(Board.class);

    /**
     * CellEntry records copied from the record's mask; shuffledDeck reorders this list in place.
     */
    private PooledArrayList deck = null;
    /**
     * The record's sprayer names in table order, duplicated so the board owns them.
     */
    private PooledArrayList keys = null;
    /**
     * Loaded sounds by key, filled lazily by sound; the map keys are duplicates.
     */
    private PooledHashMap sounds = null;
    /**
     * Duplicated keys of the sounds that startLoopSound started and stopLoopSound has not yet
     * stopped.
     */
    private PooledArrayList loops = null;
    /**
     * time is summed from onTick deltas while the board is not paused; inputLocks only ever holds
     * 0 or 1.
     */
    private int marginX, marginY, top, time, inputLocks;
    /**
     * Only reuse sets dealing and finished back to false; dealing turns true on the first deal and
     * finished on the first win.
     */
    private boolean locked, paused, fastMode, finished, dealing;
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
        // Any record type other than ParticleEmitter makes the attach throw, so rec() can cast
        // without a check afterwards.
        if (!(src instanceof ParticleEmitter)) {
            throw new RuntimeException(String.valueOf(src));
        }
        ParticleEmitter r = (ParticleEmitter) src;
        // Entries whose shadow is not a CellEntry are skipped, and the deck keeps the order of the
        // mask table.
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
            // i counts the entries read, so parameterName(i) names the entry just passed; the
            // cursor's values themselves are not used.
            for (int i = 0; it.hasNext(); i++) {
                it.next();
                keys.add(r.sprayer.parameterName(i).duplicate());
            }
            it.delete();
        }
        // Layout runs last so the grid takes the new record's counts and cell size.
        relayout();
    }

    /**
     * A linear scan in node-list order on every call, stopping at the first instance of type and
     * returning null when there is none. The cursor is deleted after the loop either way.
     */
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

    /**
     * phase values 0, 1 and 2 are the three modes; any other value makes all three tests false,
     * and the step tests below work the same way.
     */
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

    public int getStartCount() {
        return rec().frameIndex;
    }

    public int getDealCount() {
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

    /** The board's own hints, while HINTS is on in the menu. */
    public boolean areHintsEnabled() {
        // Both the record's hints flag and the saved toggle must be on; with no saved page, hints
        // are off.
        BubbleStyle b = getBubbleStyle();
        return rec().hints && b != null && b.secondaryToggle;
    }

    /** SOUND in the menu. */
    private boolean isSoundOn() {
        BubbleStyle b = getBubbleStyle();
        return b != null && b.primaryToggle;
    }

    /** The deck, shuffled afresh for each pass of a deal: CellEntry records, row = suit, col = rank. */
    public Cursor shuffledDeck() {
        // Walking from the last index down to 1, the entry at i is swapped with the one at the
        // position HandleRegistry.random(i + 1) returns. Lists of 0 or 1 entries stay as they are,
        // and each call starts from the order the previous call left.
        for (int i = deck.count() - 1; i > 0; i--) {
            deck.set(i, deck.set(HandleRegistry.random(i + 1), deck.get(i)));
        }
        return deck.iterator();
    }

    public Cursor keys() {
        return keys.iterator();
    }

    public boolean isDealtApart(PooledString key) {
        return rec().patterns != null && rec().patterns.lookup(key) != null;
    }

    /**
     * Turns a record binding into a live node. A missing binding, or a shadow that is not a
     * SceneBase, yields null, and any shadow that was fetched is deleted.
     */
    private ResourceBinding bind(ShadowBinding b) {
        BoundMember m = b == null ? null : b.nextShadow();
        if (!(m instanceof SceneBase)) {
            if (m != null) {
                m.delete();
            }
            return null;
        }
        // Cards get the record's frame and shadow faces as soon as they are bound.
        ResourceBinding r = parent.bindRequest((SceneBase) m);
        if (r instanceof BaseSprite) {
            ((BaseSprite) r).setFaces(rec().frame, rec().shadow);
        }
        return r;
    }

    /** The art record of a piece's body key (bodies), null when there is none. */
    public EntityData findBody(PooledString key) {
        // A key missing from bodies, or a body record of another type, gives null; the wrong-type
        // record is deleted.
        ShadowBinding b = rec().bodies == null ? null : (ShadowBinding) rec().bodies.lookup(key);
        BoundMember m = b == null ? null : b.nextShadow();
        if (m != null && !(m instanceof EntityData)) {
            m.delete();
            m = null;
        }
        return (EntityData) m;
    }

    public Sprite findByKey(PooledString key) {
        // Gives null when the record has no sprayer table or the key is not in it.
        return rec().sprayer == null ? null : (Sprite) bind((ShadowBinding) rec().sprayer.lookup(key));
    }

    public Sprite findCardByKey(PooledString key, int suit, int rank) {
        Sprite s = findByKey(key);
        if (s instanceof BaseSprite) {
            ((BaseSprite) s).setCard(suit, rank);
        }
        return s;
    }

    /** A new card of the given suit and rank. */
    public BaseSprite newCard(int suit, int rank) {
        // Every card is bound from the record's single background entry and then given its suit
        // and rank; the result is null if that entry does not bind.
        BaseSprite s = (BaseSprite) bind(rec().background);
        if (s != null) {
            s.setCard(suit, rank);
        }
        return s;
    }

    /**
     * Each change to a margin or to top lays the grid out again at once, so setting all three
     * costs three layouts.
     */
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
        // The grid origin is x = marginX and y = top + marginY, so with top 40 and marginY 10 the
        // rows start at 50. The record's width and height are cut to whole pixels, so 31.8 becomes
        // 31.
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
    public void onPiecesLanded() {
        CardTable t = getCardTable();
        // finished is tested after checkWin, and once it is set the score form does not open again
        // on later landings.
        if (t != null && t.checkWin() && !finished) {
            finished = true;
            openScoreForm();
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
        // A reshuffle happens only when no move is left, a table exists and the controller is not
        // busy; reporting true does nothing.
        if (!available && t != null && !isBusy()) {
            t.reshuffle();
            markChanged();
        }
    }

    /** Points for each piece taken in a chain. */
    static final int POINTS = 10;

    /** Takes a piece off the board; a piece taken in a chain (changed) scores. */
    public void removePiece(Sprite s, boolean changed) {
        // Points are added at the piece's centre before the node is removed. A piece taken by a
        // row (changed false) scores nothing and leaves the selection alone.
        if (changed) {
            addScore(POINTS, s.getCenterX(), s.getCenterY());
        }
        if (s instanceof BaseSprite) {
            ((BaseSprite) s).onTaken(changed ? 1 : 0);
        }
        parent.removeNode(s);
        if (changed) {
            markChanged();
        }
    }

    /** Sends count pieces of the given record in through the queue. */
    public void sendPieces(int count, ShadowBinding piece) {
        ActiveItemQueue q = getActiveQueue();
        // Without a queue no piece is bound. A piece that fails to bind is skipped, so fewer than
        // count pieces may arrive.
        for (int i = 0; q != null && i < count; i++) {
            Sprite s = (Sprite) bind(piece);
            if (s != null) {
                q.add(s);
            }
        }
    }

    private RenderState sound(PooledString key) {
        // A cached sound is returned first. Otherwise the keel entry for the key is loaded once
        // and cached under a duplicate key; a key with no keel entry caches nothing and gives null
        // each time.
        RenderState s = key == null ? null : (RenderState) sounds.get(key);
        ShadowBinding b = key == null || rec().keel == null ? null : (ShadowBinding) rec().keel.lookup(key);
        if (s == null && b != null) {
            s = parent.getRenderer().loadSound(b);
            sounds.put(key.duplicate(), s);
        }
        return s;
    }

    /** Plays the sound of the key once (or looping, as its record says) while SOUND is on; unknown keys are silent. */
    public void playSound(PooledString key) {
        // SOUND is checked before loading, so with sound off nothing is loaded or played.
        RenderState s = isSoundOn() ? sound(key) : null;
        if (s != null) {
            s.play();
        }
    }

    /** Starts the sound of the key while SOUND is on, unless it runs already; it goes on until stopLoopSound. */
    public void startLoopSound(PooledString key) {
        RenderState s = isSoundOn() ? sound(key) : null;
        // A key already in loops is not started twice; the list stores a duplicate, so the caller
        // keeps its own key.
        if (s != null && !loops.contains(key)) {
            loops.add(key.duplicate());
            s.play();
        }
    }

    public void stopLoopSound(PooledString key) {
        // Stopping skips the SOUND check, so a loop started before SOUND went off can still be
        // stopped; the tracked duplicate is removed from loops and deleted.
        RenderState s = sound(key);
        int i = loops.indexOf(key);
        if (i >= 0) {
            ((PooledString) loops.removeAt(i)).delete();
        }
        if (s != null) {
            s.stop();
        }
    }

    public void beginBatch() {
        // Batches nest through the parent's update counter, so each beginBatch needs a matching
        // endBatch.
        parent.beginUpdate();
    }

    public void endBatch(boolean changed) {
        // The parent's update ends first; the selection is cleared afterwards, only when the batch
        // changed pieces.
        parent.endUpdate();
        if (changed) {
            markChanged();
        }
    }

    public void setLocked(boolean b) {
        locked = b;
    }

    // a switch, not a count: the swapper locks on every step of a swap and unlocks once
    public void lockInput() {
        // The lock is a switch, so lockInput twice followed by unlockInput once leaves input free.
        inputLocks = 1;
    }

    public void unlockInput() {
        inputLocks = 0;
    }

    public boolean isLocked() {
        // Any one of three things blocks input: the per-tick lock, the input switch or a finished
        // game.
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
        // Cleared first, so the lock lasts at most until the next tick unless it is set again.
        locked = false;
        if (!paused) {
            // The clock stops while paused, so pieces scored during paused ticks share one clock
            // value and count as one chain.
            time += delta;
        }
        // deal and pollForm run on every tick, paused or not; deal then returns early through
        // canSpawn.
        deal();
        pollForm();
    }

    /** The first level and deal start with the board; each deal that has landed steps the level and deals again. */
    private void deal() {
        // Needs both the controller and the mover; if either is missing, or the game is finished
        // or paused, the tick is skipped.
        BoardSpriteController c = getBoardController();
        UnitMover m = getUnitMover();
        if (c == null || m == null || !canSpawn()) {
            return;
        }
        // One step per tick: the first tick with no current key moves to the first level, the next
        // starts the controller and spawns, and after that every tick whose controller reports
        // finished steps the level forward and spawns again.
        if (m.getCurrentKey() == null) {
            m.moveToNext();
        } else if (!dealing) {
            dealing = true;
            c.start();
            c.spawn();
        } else if (c.isFinished()) {
            m.stepForward();
            c.spawn();
        }
    }

    /** The play area's route: the path selector follows it. */
    public void setValueSource(Object s) {
        source = s;
        PathSelector p = getPathSelector();
        if (p != null) {
            p.refreshSelection();
        }
    }

    public Object getSource() {
        return source;
    }

    /** A page request's overlay (a StepOrder) selects the board's route at once. */
    public void applyOverlay(OverlayData overlay) {
        // The overlay stands in as the source only for the selector's refresh, and the kept source
        // is put back afterwards.
        Object kept = source;
        source = overlay;
        PathSelector p = getPathSelector();
        if (p != null) {
            p.refreshSelection();
        }
        source = kept;
    }

    public void reuse() {
        super.reuse();
        deck = PooledArrayList.create();
        keys = PooledArrayList.create();
        sounds = PooledHashMap.createDefault();
        loops = PooledArrayList.create();
        marginX = marginY = top = time = inputLocks = 0;
        locked = paused = fastMode = finished = dealing = false;
        score = chain = 0;
        // chainTime starts at -1 so the first scoring, at time 0, is not counted as part of an
        // earlier chain.
        chainTime = -1;
    }

    public void recycle() {
        // All four containers are emptied and deleted; source is only dropped.
        deck.clearAndDelete();
        deck.delete();
        keys.clearAndDelete();
        keys.delete();
        sounds.clearAndDelete();
        sounds.delete();
        loops.clearAndDelete();
        loops.delete();
        source = null;
        super.recycle();
    }

    private int score, chain, chainTime = -1;

    /** The score the counter shows; the number display turns to it. */
    public void setScore(int s) {
        score = s;
        NumberDisplay n = (NumberDisplay) find(NumberDisplay.class);
        if (n != null) {
            n.setTargetValue(s);
        }
    }

    public int getCurrentScore() {
        return score;
    }

    /**
     * Scores points at a screen point: the counter adds them with its badge. Pieces scored in one
     * tick are one chain; as the chain sounds count it (2, 3, 4 or more), it switches on x2, x3, x5.
     */
    public void addScore(int points, int x, int y) {
        // Without a Counter, nothing is scored and the chain is not tracked.
        Counter c = (Counter) find(Counter.class);
        if (c != null) {
            c.addScoreWithEffect(points, x, y);
            // A scoring at the same clock value as the last one continues the chain. Three pieces
            // in one tick give chains 1, 2 and 3, with modes x2 then x3; a fourth gives chain 4
            // and mode 5.
            chain = chainTime == time ? chain + 1 : 1;
            chainTime = time;
            if (chain > 1) {
                c.setMode(chain < 4 ? chain : 5);
            }
        }
    }

    public ProgressWidget getProgressWidget() {
        return (ProgressWidget) find(ProgressWidget.class);
    }

    public boolean effectsEnabled() {
        return app.net.BaseScene.effectsEnabled;
    }

    /** Moves the play area on to the level of the given key. */
    public void setLayer(PooledString level) {
        UnitMover m = getUnitMover();
        if (m != null) {
            m.moveTo(level);
        }
    }

    // the forms: one open at a time; the play stops while a panel holds the screen
    private int displays;
    private FormStateController form = null;
    /** Licence bits (1 primary, 2 secondary, 4 tertiary, 8 upgraded): no store stands behind this build, so none is paid; only tests set them. */
    int licence;

    public CommandPanel getCommandPanel() {
        return (CommandPanel) find(CommandPanel.class);
    }

    /** The toggle that is usable while no form holds the screen. */
    public ToggleWidget getStatusIndicator() {
        return (ToggleWidget) find(ToggleWidget.class);
    }

    public void beginDisplay() {
        // Displays nest: only the first beginDisplay pauses and only the last matching endDisplay
        // resumes, so begin, begin, end leaves the board paused. An extra end at zero is ignored.
        if (displays++ == 0) {
            pause();
        }
    }

    public void endDisplay() {
        if (displays > 0 && --displays == 0) {
            resume();
        }
    }

    /** Forgets the open form once it has closed itself. */
    public void updateFocus() {
        // Forgetting a form that hid itself leaves openForm nothing to hide later.
        if (form != null && !form.isVisible()) {
            form = null;
        }
    }

    public void openForm(FormStateController f) {
        if (form != null && form != f) {
            form.hide();
        }
        form = f;
        f.show();
    }

    /** The player's settings live in the saved page. */
    private PageData page() {
        // Null without a PageController or before it has a page; every settings getter below then
        // returns null or false.
        PageController c = (PageController) find(PageController.class);
        return c == null ? null : c.getPage();
    }

    public BubbleStyle getBubbleStyle() {
        PageData p = page();
        return p == null ? null : p.bubbleStyle;
    }

    public void saveBubbleStyle() {
        // Saves the whole page, which carries both the bubble style and the item state.
        PageController c = (PageController) find(PageController.class);
        if (c != null && c.getPage() != null) {
            c.savePage();
        }
    }

    public ItemState getItemState() {
        PageData p = page();
        return p == null ? null : p.itemState;
    }

    public boolean isItemStateEnabled() {
        ItemState s = getItemState();
        return s != null && s.enabled;
    }

    public void saveItemState(ItemState s) {
        PageData p = page();
        // Only the page's own ItemState triggers a save; states from findItemState are not saved
        // by this call.
        if (p != null && p.itemState == s) {
            saveBubbleStyle();
        }
    }

    /** alternateKey names the timed list, whose score is the play time in seconds. */
    public boolean isAlternateKey(PooledString key) {
        return rec().alternateKey != null && rec().alternateKey.equals(key);
    }

    public int getAlternateScore() {
        // Whole seconds from the millisecond clock: 61500 gives 61.
        return time / 1000;
    }

    /**
     * Each status test reads one licence bit; licence 5 has primary and tertiary status only.
     */
    public boolean hasPrimaryStatus() {
        return (licence & 1) != 0;
    }

    public boolean hasSecondaryStatus() {
        return (licence & 2) != 0;
    }

    public boolean hasTertiaryStatus() {
        return (licence & 4) != 0;
    }

    public boolean hasUpgradedStatus() {
        return (licence & 8) != 0;
    }

    // panels: the controller that holds the panel, the state of each choice for the run
    private static PooledHashMap itemStates = PooledHashMap.createDefault();
    private BaseView focusView = null;

    /** The saved state of the choice (first, second), made on first use; the choice in play starts from the page. */
    public ItemState findItemState(PooledString first, PooledString second) {
        if (first == null || second == null) {
            return null;
        }
        // The key is first, a newline, then second, kept in a static map that every board shares
        // for the run.
        neat.pool.TextBuilder b = neat.pool.TextBuilder.obtain();
        b.appendText(first);
        b.appendChar('\n');
        b.appendText(second);
        PooledString key = b.freeze();
        // An existing state is returned and the freshly built key deleted; a new state keeps that
        // key as its map entry.
        ItemState s = (ItemState) itemStates.get(key);
        if (s != null) {
            key.delete();
            return s;
        }
        itemStates.put(key, s = (ItemState) ItemState.newShadow());
        BubbleStyle style = getBubbleStyle();
        // A new state starts from the page's saved state only when first and second equal the
        // saved primaryKey and secondaryKey; otherwise it keeps what newShadow gave it.
        if (style != null && first.equals(style.primaryKey) && second.equals(style.secondaryKey) && getItemState() != null) {
            copyItemState(getItemState(), s);
        }
        return s;
    }

    /** The choice in play: the page keeps its state. */
    public void setItemState(ItemState s) {
        // Copies into the page's own record, creating it when absent. Passing that very record
        // does nothing, and nothing is saved here.
        PageData d = page();
        if (d != null && d.itemState != s) {
            if (d.itemState == null) {
                d.itemState = (ItemState) ItemState.newShadow();
            }
            copyItemState(s, d.itemState);
        }
    }

    private static void copyItemState(ItemState from, ItemState to) {
        to.hidden = from.hidden;
        to.enabled = from.enabled;
        to.selected = from.selected;
        // The old label is deleted and the source label duplicated, so each record owns a separate
        // copy.
        if (to.label != null) {
            to.label.delete();
        }
        to.label = from.label == null ? null : from.label.duplicate();
    }

    /** The label of the choice in play goes to the window's title. */
    public void setLabel(PooledString text) {
        parent.getRenderer().showMessage(text);
    }

    /** Plays the chosen levels from the saved step, or from their first one. */
    public void showFrame(app.pool2.FrameHolder levels, PooledString first, PooledString second, int step) {
        // The old mover is removed first, so find then returns the new one.
        UnitMover old = getUnitMover();
        if (old != null) {
            parent.removeNode(old);
        }
        UnitMover m = (UnitMover) parent.bindRequest(levels);
        // A step of 0 or more jumps straight to that step, and a negative step starts from the
        // first level; if no mover is bound, nothing plays.
        if (m != null && step >= 0) {
            m.moveToStep(step);
        } else if (m != null) {
            m.moveToNext();
        }
    }

    /** A script the panel runs on its own ends. */
    public void endCommand() {
        CommandPanel p = getCommandPanel();
        if (p != null) {
            p.endCommand();
        }
    }

    /** The controller that holds the panel (null: none); the one before and an open form let it go. */
    public void setFocusView(BaseView view) {
        // Any focus change, even to the same view or to null, hides and forgets an open form; only
        // a different AnimationController is stopped.
        BaseView old = focusView;
        focusView = view;
        if (old instanceof AnimationController && old != view) {
            ((AnimationController) old).stop();
        }
        if (form != null) {
            form.hide();
            form = null;
        }
    }

    public void registerAnimation(AnimationController c) {
        // Focus is taken before start, so the previous controller is stopped first.
        setFocusView(c);
        c.start();
    }

    /** Views whose panel has closed itself let it go. */
    public void pollState() {
        // Once the panel is closed, focus is dropped, which also stops an animation controller
        // holding it and hides any form.
        updateFocus();
        CommandPanel p = getCommandPanel();
        if (focusView != null && p != null && !p.isOpen()) {
            setFocusView(null);
        }
    }

    /** The board is in view, no panel over it. */
    public boolean isShowing() {
        return displays == 0;
    }

    /** A script runs in the panel: the pieces take no input until it ends. */
    public void enterModal() {
        lockInput();
    }

    public void leaveModal() {
        unlockInput();
    }

    public PageController getPageController() {
        return (PageController) find(PageController.class);
    }

    /** A finished game's score goes to the form, which ranks it in the list and asks for the name. */
    void openScoreForm() {
        FormStateController f = (FormStateController) find(FormStateController.class);
        if (f != null) {
            // The cancel state and its three flags are set before opening, so the form shows in
            // that state.
            f.setStateFlags(FormStateController.STATE_CANCEL, false, true, true);
            openForm(f);
        }
    }

    /**
     * 0 until the first open, 1 once the form has opened, 2 once it has been seen closed.
     */
    private int formStep;

    /** At start the form registers the player (asking for name and e-mail if unknown); whenever it has closed, a failed list or submit too, it opens on the main menu. */
    private void pollForm() {
        FormStateController f = (FormStateController) find(FormStateController.class);
        // Step 0 waits until a page with settings exists and then opens the form in the searching
        // state once.
        if (f != null && formStep == 0 && getBubbleStyle() != null) {
            formStep = 1;
            f.setState(FormStateController.STATE_SEARCHING);
            openForm(f);
        } else if (f != null && formStep > 0 && !f.isVisible()) {
            // From then on, every tick on which the form is hidden sets it back to idle.
            formStep = 2;
            f.setState(FormStateController.STATE_IDLE);
        }
    }
}
