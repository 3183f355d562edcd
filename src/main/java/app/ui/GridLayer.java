/*
 * Manages a row of card slots, one per rank, that takes cards of a single suit into slot rank
 * minus one; once every slot holds a facing card, it counts down, removes the whole row and raises
 * a repeat counter. ItemQueue callbacks (accepts, onEnqueued, onActivate) go through canAccept,
 * insertItem and placeItem, onTick drives advanceTimer, and draw pushes the counter to an optional
 * canvas. An optional button, looked up by key in the parent, steps the counter back through
 * dismiss. Instances come from a class-wide pool: reuse creates the slot list, recycle frees it,
 * and onStart binds the spec's button and canvas.
 */
package app.ui;

import app.applet.ElementListener;
import app.pool2.ButtonGroup;
import app.core.LifecycleListener;
import app.core.PageListener;
import app.core.Pausable;
import app.scene.SceneBase;
import app.pool2.PooledStroke;
import neat.pool.Cursor;
import neat.pool.ObjectList;
import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

public class GridLayer extends ItemQueue
    implements PageListener, Pausable, LifecycleListener, ElementListener {
    /**
     * Shared by every GridLayer; obtain takes an instance from it and delete returns one.
     */
    private static TrackedPool pool = new TrackedPool(GridLayer.class);

    /**
     * Set whenever the counter or the active flag changes; flushRedraw clears it on the next draw,
     * so the canvas is updated once per draw however many changes came first.
     */
    private boolean redrawRequested;
    /**
     * Pooled copy of the bound button's key, owned here and deleted on release; null means no
     * button is bound.
     */
    private PooledString boundResourceKey = null;
    private Canvas canvas = null;
    private boolean active;
    private boolean selectable;
    private boolean locked;
    /**
     * One entry per slot, slot i holding the card of rank i + 1 or a placeholder; created in reuse
     * with room for 13 and freed in recycle.
     */
    private ObjectList children = null;
    /**
     * True while every slot holds a facing card; it blocks further accepts and arms the removal
     * countdown.
     */
    private boolean consumed;
    /**
     * Time left before a full row is removed, reloaded from the spec's end value when the row
     * becomes full.
     */
    private int idleTicks;
    /**
     * Set once the spec's bubble has been shown, so later removals of the row do not show it
     * again.
     */
    private boolean peakSlots;
    /**
     * Repeat counter, raised up to the spec's count; 0 hides the canvas and disables the button.
     */
    private int request;

    /**
     * Releases any earlier binding first, so repeated calls leave one listener registered. The
     * button receives the current active, pressed and locked flags, so state set before binding
     * still shows.
     */
    public void attachResources() {
        releaseResources();
        PooledStroke def = (PooledStroke)getSpec();
        BoundMember bound;
        if (def.button != null) {
            bound = def.button.nextShadow();
            if (!(bound instanceof ButtonGroup)) {
                // A button reference that does not resolve to a ButtonGroup is treated as a spec
                // error and aborts setup.
                throw new RuntimeException(new StringBuffer(decryptString("")).append(bound).toString());
            }

            // Duplicated because the key is pooled and this copy is deleted on its own in
            // releaseResources or onEntityRemoved.
            boundResourceKey = bound.getKey().duplicate();
            CardSprite button = (CardSprite)parent.bindRequest((ButtonGroup)bound);
            if (button != null) {
                button.addListener(this);
                button.setActive(active);
                button.setPressed(selectable);
                button.setLocked(locked);
            }
        }

        if (def.canvas != null) {
            canvas = parent.getCanvasNode(def.canvas);
            if (canvas == null) {
                // A named canvas the parent cannot find is treated as a spec error.
                throw new RuntimeException(new StringBuffer(decryptString("")).append(def.canvas).toString());
            }
        }

        // Forces the next draw to push the current counter to the newly bound canvas.
        redrawRequested = true;
    }

    /**
     * Undoes attachResources: the button loses this listener and leaves the parent, and the canvas
     * text is removed; both fields end null, so a second call does nothing.
     */
    public void releaseResources() {
        if (boundResourceKey != null) {
            CardSprite button = (CardSprite)parent.getNodeByKey(boundResourceKey);
            if (button != null) {
                button.removeListener(this);
                parent.removeNode(button);
            }

            boundResourceKey.delete();
            boundResourceKey = null;
        }

        if (canvas != null) {
            parent.removeText(canvas);
            canvas = null;
        }
    }

    /**
     * The button is enabled only when this layer is active and the counter is above zero; an
     * active layer with request 0 shows a disabled button.
     */
    private void applyState() {
        if (boundResourceKey != null) {
            CardSprite button = (CardSprite)parent.getNodeByKey(boundResourceKey);
            if (button != null) {
                button.setActive(request > 0 && active);
            }
        }

        redrawRequested = true;
    }

    // Pushes the pending repeat count to the canvas; frame index is request - 1.
    private void flushRedraw() {
        if (redrawRequested) {
            redrawRequested = false;
            if (canvas != null) {
                if (request == 0) {
                    canvas.setVisible(false);
                } else {
                    canvas.setVisible(true);
                    canvas.setFrame(request - 1);
                }
            }

        }
    }

    public void activate() {
        if (!active) {
            active = true;
            applyState();
        }
    }

    public void deactivate() {
        if (active) {
            active = false;
            applyState();
        }
    }

    /**
     * The flag is stored even with no button bound, so attachResources can pass it on later.
     */
    public void setLocked(boolean locked) {
        if (this.locked != locked) {
            this.locked = locked;
            if (boundResourceKey != null) {
                CardSprite button = (CardSprite)parent.getNodeByKey(boundResourceKey);
                if (button != null) {
                    button.setLocked(locked);
                }
            }

        }
    }

    /**
     * Only an active layer responds to its button: it unlocks the button, steps the counter back
     * and marks the board changed.
     */
    private void dismiss() {
        if (active) {
            setLocked(false);
            stepBack();
            getBoard().markChanged();
        }
    }

    public boolean isRepeating() {
        return !active ? false : request > 0;
    }

    /**
     * Removes every child from the list and from the parent, then returns the pooled cursor;
     * consumed is cleared as well.
     */
    private void clearChildren() {
        Cursor it = children.iterator();
        while (it.hasNext()) {
            Sprite entry = (Sprite)it.next();
            it.remove();
            parent.removeNode(entry);
        }

        it.delete();
        consumed = false;
    }

    /**
     * Rebuilds the row: after clearing, each slot gets a fresh non-touchable placeholder card one
     * layer above the slot's own layer. This happens only while the board is neither finished nor
     * unlimited; otherwise the row is left empty.
     */
    private void layoutChildren() {
        clearChildren();
        if (!getBoard().isFinished() && !getBoard().isUnlimited()) {
            PooledStroke def = (PooledStroke)getSpec();
            Board board = getBoard();
            for(int i = 0; i < children.size(); ++i) {
                BaseSprite sprite = board.newCard(1, 1);
                if (sprite != null) {
                    children.set(i, sprite);
                    sprite.setHolder(this);
                    sprite.setTouchable(false);
                    sprite.setHighlighted(false);
                    sprite.setTouchable(false);
                    sprite.setPosition(this.computeX(i), this.computeY(i));
                    // The last slot gets no inset, so only cards followed by another slot are
                    // inset by the slot width.
                    if (i < children.size() - 1) {
                        sprite.setInset(def.size, 0);
                    }

                    sprite.setLayer(this.computeLayer(i) + 1);
                    sprite.setVisible(true);
                }
            }
        }
    }

    /**
     * Maps a card to its slot by rank minus one, so rank 1 is slot 0; with 13 slots, rank 13 maps
     * to 12, while rank 14 or a card that is not a BaseSprite gives -1.
     */
    private int indexOf(Sprite sprite) {
        if (!(sprite instanceof BaseSprite)) {
            return -1;
        } else {
            int index = ((BaseSprite)sprite).getRank() - 1;
            return index >= 0 && index < children.size() ? index : -1;
        }
    }

    /**
     * Layers step by depth per slot; with baseLayer 10 and depth -2, slot 3 is on layer 4, so a
     * negative depth puts earlier slots on top.
     */
    private int computeLayer(int index) {
        PooledStroke def = (PooledStroke)getSpec();
        return def.baseLayer + index * def.depth;
    }

    /**
     * Slots are spaced by size pixels from the spec's offset; if the offset converts to 100 pixels
     * and size is 20, slot 3 sits at x 160.
     */
    private int computeX(int index) {
        PooledStroke def = (PooledStroke)getSpec();
        return getBoard().toPixelX(def.offset) + index * def.size;
    }

    /**
     * All slots share one row, so the index does not change y.
     */
    private int computeY(int index) {
        PooledStroke def = (PooledStroke)getSpec();
        return getBoard().toPixelY(def.index);
    }

    /**
     * Returns the suit of the first facing child, else of the first BaseSprite in the queue's
     * snapshot, else -1, which canAccept takes as no suit fixed yet. Each pooled cursor and
     * snapshot is deleted before every return.
     */
    private int findSuit() {
        Cursor it = children.iterator();

        Sprite sprite;
        while(it.hasNext()) {
            sprite = (Sprite)it.next();
            if (sprite.isFacing() && sprite instanceof BaseSprite) {
                it.delete();
                return ((BaseSprite)sprite).getSuit();
            }
        }

        it.delete();
        PooledArrayList all = snapshot();
        Cursor ait = all.iterator();

        while(ait.hasNext()) {
            sprite = (Sprite)ait.next();
            if (sprite instanceof BaseSprite) {
                ait.delete();
                all.delete();
                return ((BaseSprite)sprite).getSuit();
            }
        }

        ait.delete();
        all.delete();
        return -1;
    }

    /**
     * Called with a rank, so index - 1 is that rank's slot, and ranks outside the row are refused.
     * The slot is free when it holds no facing card and no queued card already has that rank.
     */
    private boolean isSlotFree(int index) {
        int ni = index - 1;
        if (ni >= 0 && ni < children.size()) {
            Sprite neighbor = (Sprite)children.get(ni);
            if (neighbor != null && neighbor.isFacing()) {
                return false;
            } else {
                PooledArrayList all = snapshot();
                Cursor it = all.iterator();

                while(true) {
                    while(it.hasNext()) {
                        Sprite sprite = (Sprite)it.next();
                        if (sprite instanceof BaseSprite && ((BaseSprite)sprite).getRank() == index) {
                            it.delete();
                            all.delete();
                            return false;
                        }
                    }

                    it.delete();
                    all.delete();
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * A card is taken only into a row that is not full, on a board neither finished nor unlimited,
     * when its suit matches the row's suit or none is fixed, and its rank's slot is free; a rank 5
     * card fits when slot 4 has no facing card.
     */
    private boolean canAccept(Sprite sprite) {
        if (consumed) {
            return false;
        } else if (!getBoard().isFinished() && !getBoard().isUnlimited()) {
            if (!(sprite instanceof BaseSprite)) {
                return false;
            } else {
                BaseSprite bs = (BaseSprite)sprite;
                int suit = this.findSuit();
                if (suit != -1 && suit != bs.getSuit()) {
                    return false;
                } else {
                    int rank = bs.getRank();
                    return this.isSlotFree(rank);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Restores the slot layer for a card that has a slot; a card without one keeps its layer.
     */
    private void placeItem(Sprite sprite) {
        int index = this.indexOf(sprite);
        if (index >= 0) {
            sprite.setLayer(this.computeLayer(index));
        }
    }

    /**
     * Whatever occupies the card's slot, placeholder included, is removed from the parent first;
     * the card then takes the slot's position, and the row is checked again for being full.
     */
    private void insertItem(Sprite sprite) {
        if (sprite instanceof BaseSprite) {
            BaseSprite bs = (BaseSprite)sprite;
            int index = this.indexOf(bs);
            if (index >= 0) {
                BaseSprite slot = (BaseSprite)children.get(index);
                if (slot != null) {
                    parent.removeNode(slot);
                }

                children.set(index, bs);
                bs.setHolder(this);
                bs.setTouchable(false);
                bs.setHighlighted(false);
                bs.setTouchable(true);
                bs.setPosition(this.computeX(index), this.computeY(index));
                PooledStroke def = (PooledStroke)getSpec();
                if (index < children.size() - 1) {
                    bs.setInset(def.size, 0);
                }

                bs.setLayer(this.computeLayer(index));
                bs.setVisible(true);
                this.updateFullState();
            }
        }
    }

    /**
     * The row is full only when the filled entries reach the slot count and each is facing. The
     * countdown is reloaded only on the change to full, so calls made while already full do not
     * restart it.
     */
    private void updateFullState() {
        boolean wasConsumed = consumed;
        consumed = true;
        if (children.count() >= children.size()) {
            Cursor it = children.iterator();

            while(it.hasNext()) {
                if (!((Sprite)it.next()).isFacing()) {
                    consumed = false;
                    break;
                }
            }

            it.delete();
        } else {
            consumed = false;
        }

        if (!wasConsumed && consumed) {
            idleTicks = ((PooledStroke)getSpec()).end;
        }

    }

    /**
     * Runs each tick while the row is full and the counter can still rise. When idleTicks reaches
     * zero or below, the facing cards are removed in one board batch, the row is rebuilt with
     * placeholders and the counter advances.
     */
    private void advanceTimer(int elapsed) {
        if (consumed && this.hasRepeatsLeft()) {
            this.updateFullState();
            if (consumed) {
                idleTicks -= elapsed;
                if (idleTicks <= 0) {
                    Board board = getBoard();
                    board.beginBatch();
                    PooledStroke def = (PooledStroke)getSpec();
                    if (!peakSlots && def.bubble != null) {
                        ButtonHandler handler = board.getButtonHandler();
                        if (handler != null) {
                            handler.showBubble(def.bubble, false);
                            peakSlots = true;
                        }
                    }

                    // With a negative depth the last slot has the lowest layer, so either way
                    // removal starts from the bottom layer.
                    int start = def.depth < 0 ? children.size() - 1 : 0;

                    // Collects the row in the direction given by the sign of depth.
                    for(int i = children.size(); i > 0; i--) {
                        Sprite sprite = (Sprite)children.get(start);
                        if (sprite != null && sprite.isFacing()) {
                            sprite.clearHolder(this);
                            sprite.setInset(0, 0);
                            board.removePiece(sprite, false);
                        }
                        start += def.depth < 0 ? -1 : 1;
                    }

                    board.endBatch(false);
                    consumed = false;
                    this.layoutChildren();
                    this.advanceRepeat();
                    return;
                }
            }
        }

    }

    /**
     * After the base class handles the card, any slot entry holding that same card is dropped from
     * the row list.
     */
    public void apply(Sprite sprite) {
        super.apply(sprite);
        Cursor it = children.iterator();

        while(it.hasNext()) {
            Sprite entry = (Sprite)it.next();
            if (entry == sprite) {
                it.remove();
            }
        }

        it.delete();
    }

    /**
     * Resets the row, then sets the counter to the spec's count on an unlimited board or to 1
     * otherwise, and activates the layer.
     */
    public void clear() {
        this.releaseAll();
        this.layoutChildren();
        PooledStroke def = (PooledStroke)getSpec();
        if (getBoard().isUnlimited()) {
            request = def.count;
        } else {
            request = 1;
        }

        applyState();
        this.activate();
    }

    /**
     * Drops the counter to zero, empties the row and unlocks the button.
     */
    public void releaseAll() {
        super.releaseAll();
        request = 0;
        applyState();
        this.clearChildren();
        this.setLocked(false);
    }

    /**
     * The counter stops at the spec's count; with count 3, a call at 3 leaves it at 3, but the
     * sound still plays on every call.
     */
    public void advanceRepeat() {
        if (this.hasRepeatsLeft()) {
            ++request;
            applyState();
        }

        PooledStroke def = (PooledStroke)getSpec();
        if (def.paintA != null) {
            getBoard().playSound(def.paintA);
        }

    }

    private boolean hasRepeatsLeft() {
        PooledStroke def = (PooledStroke)getSpec();
        return request < def.count;
    }

    /**
     * Does nothing when the counter is zero, or while the board is dragging or animating and also
     * busy. On an unlimited board the counter stays put, but the table is still reshuffled and the
     * sound played.
     */
    private void stepBack() {
        if (request > 0) {
            if ((getBoard().isDragging() || getBoard().isAnimating()) && getBoard().isBusy()) {
                return;
            }

            if (!getBoard().isUnlimited()) {
                --request;
            }

            applyState();
            CardTable table = getBoard().getCardTable();
            if (table != null) {
                table.reshuffle();
            }

            getBoard().markChanged();
            PooledStroke def = (PooledStroke)getSpec();
            if (def.paintB != null) {
                getBoard().playSound(def.paintB);
            }

        }
    }

    protected boolean accepts(Sprite sprite) {
        return this.canAccept(sprite);
    }

    protected void onAdd(Sprite sprite) {
    }

    protected void onActivate(Sprite sprite) {
        this.placeItem(sprite);
    }

    protected void onEnqueued(Sprite sprite) {
        this.insertItem(sprite);
    }

    /**
     * Cards without a slot are placed at 0.
     */
    protected int getX(Sprite sprite) {
        int index = this.indexOf(sprite);
        return index < 0 ? 0 : this.computeX(index);
    }

    protected int getY(Sprite sprite) {
        int index = this.indexOf(sprite);
        return index < 0 ? 0 : this.computeY(index);
    }

    protected int getDelay(Sprite sprite) {
        PooledStroke def = (PooledStroke)getSpec();
        return def.delay;
    }

    protected int getDuration(Sprite sprite) {
        PooledStroke def = (PooledStroke)getSpec();
        return def.limit;
    }

    /**
     * This queue never offers a card.
     */
    protected Sprite peek() {
        return null;
    }

    /**
     * Rejects any spec other than PooledStroke, which the casts of getSpec() throughout this class
     * rely on.
     */
    protected void onSourceAttached(SceneBase definition) {
        super.onSourceAttached(definition);
        if (!(definition instanceof PooledStroke)) {
            throw new RuntimeException(new StringBuffer(decryptString("")).append(definition).toString());
        }
    }

    public void onStart() {
        super.onStart();
        this.attachResources();
    }

    /**
     * The removal countdown uses the same elapsed value the base class receives.
     */
    public void onTick(int elapsed) {
        super.onTick(elapsed);
        this.advanceTimer(elapsed);
    }

    /**
     * Canvas updates are deferred to draw, so several counter changes cause a single update.
     */
    public void draw() {
        super.draw();
        this.flushRedraw();
    }

    /**
     * Presses are ignored while the board is paused, and only the bound button's key leads to
     * dismiss.
     */
    public void onEntityActivated(CardSprite t) {
        if (!getBoard().isPaused()) {
            if (t.getKey().equals(boundResourceKey)) {
                this.dismiss();
            }

        }
    }

    public void onEntityChanged(CardSprite t) {
    }

    /**
     * The button is already gone, so only the key is dropped; a later releaseResources then skips
     * the button.
     */
    public void onEntityRemoved(CardSprite t) {
        if (t.getKey().equals(boundResourceKey)) {
            boundResourceKey.delete();
            boundResourceKey = null;
        }

    }

    public static GridLayer obtain() {
        return (GridLayer)pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Clears the flags and allocates a fresh slot list with room for 13 entries.
     */
    public void reuse() {
        super.reuse();
        active = false;
        selectable = false;
        locked = false;
        children = ObjectList.create();
        children.ensureCapacity(13);
        consumed = false;
        peakSlots = false;
    }

    /**
     * Children and resources are released before super.recycle runs; the slot list is freed last,
     * leaving children null until reuse.
     */
    public void recycle() {
        this.clearChildren();
        this.releaseResources();
        super.recycle();
        children.delete();
        children = null;
    }

    /**
     * Turns a missing class into a NoClassDefFoundError with the same message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XORs each character with a repeating five-value key.
    private static String decryptString(String encrypted) {
        char[] chars = encrypted.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 84;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
