/*
 * Keeps a small row of slot cards the player can swap with a card on the board. A swap is kept
 * only if the card table finds a target for the moved slot card; otherwise the two cards animate
 * back. onTick drives advanceSwap, a state machine that in the idle state refills empty slots or
 * scans the slots one search step per tick for available moves, handing finds to the ComboTracker.
 * updateTimer then unhighlights the tracked sprites once config.delay has elapsed. trySwap is the
 * outside entry that starts a swap. The spec must be a PooledKey, and the slots and tracked lists
 * exist only between reuse and recycle.
 */
package app.ui;

import app.scene.SceneBase;
import app.pool2.PooledKey;
import neat.pool.Cursor;
import neat.pool.ObjectList;
import neat.pool.PooledArrayList;
import neat.system.TrackedPool;

/**
 * As Callback holder of slot cards and the pending piece, apply drops a sprite from pendingPiece,
 * slots and tracked.
 */
public class TileSwapper extends ItemContainer implements Callback {

    public static final boolean ENABLED = true;

    // Swap states
    private static final int STATE_NONE = 0;
    /**
     * trySwap sets SWAP_START, and the animation runs SWAP_WAIT then SWAP_FORWARD. A kept swap
     * then goes to RESOLVE, DELAY and back to NONE, while a rejected one goes RETURN_START,
     * RETURN_WAIT, RETURN_DONE, then NONE.
     */
    private static final int STATE_SWAP_START = 1;
    private static final int STATE_SWAP_WAIT = 2;
    private static final int STATE_SWAP_FORWARD = 3;
    private static final int STATE_RETURN_START = 4;
    private static final int STATE_RETURN_WAIT = 5;
    private static final int STATE_RETURN_DONE = 6;
    private static final int STATE_RESOLVE = 7;
    private static final int STATE_DELAY = 8;

    private static TrackedPool instancePool = new TrackedPool(TileSwapper.class);

    private int state;
    /**
     * Slot cards by slot index; fillSlots fills null entries, and canFillSlots treats count()
     * below size() as a slot still to fill.
     */
    private ObjectList slots = null;
    /**
     * The board card being swapped in; after a kept swap it points at the former slot card until
     * RESOLVE releases it.
     */
    private Node pendingPiece = null;
    /**
     * Index of the slot in a swap, or the auto-selected lone slot; -1 when none.
     */
    private int selectedSlot;
    /**
     * Target and origin are screen positions captured in trySwap; the two cards trade between them
     * and go back on a rejected swap.
     */
    private int targetX;
    private int targetY;
    private int originX;
    private int originY;
    /**
     * Time spent in STATE_DELAY, compared against config.limit.
     */
    private int elapsed;
    private boolean wasIdle;
    /**
     * Slot the move scan is on; -1 makes the next advanceSelection restart from slot 0.
     */
    private int scanSlot;
    private boolean matchFound;
    /**
     * Accumulated only until it reaches config.blend, so the wait applies once per scan restart,
     * not per step.
     */
    private int stepDelay;
    /**
     * Where the card table's search should resume for the current slot, copied from the table
     * after each unfinished step.
     */
    private int scanX;
    private int scanY;
    private boolean scanFlag;
    /**
     * Slot sprites for which the scan found a move; updateTimer and clearSelection unhighlight
     * them.
     */
    private PooledArrayList tracked = null;
    private int timer;

    /**
     * Removes every slot card and any pending piece from the parent, empties slots and tracked,
     * and returns to STATE_NONE.
     */
    private void reset() {
        state = STATE_NONE;
        Cursor it = slots.iterator();
        while (it.hasNext()) {
            Node item = (Node) it.next();
            parent.removeNode(item);
        }
        it.delete();
        slots.clear();
        selectedSlot = -1;
        if (pendingPiece != null) {
            parent.removeNode(pendingPiece);
            pendingPiece = null;
        }
        wasIdle = false;
        tracked.clear();
        timer = 0;
    }

    /**
     * Fills each null slot with a card for which the table finds a move, clearing the selection
     * first. Nothing happens without a board controller and card table.
     */
    private void fillSlots() {
        if (getBoard().getBoardController() == null) {
            return;
        }
        CardTable table = getBoard().getCardTable();
        if (table == null) {
            return;
        }

        // Clear the current selection
        clearSelection();
        PooledKey config = (PooledKey) getSpec();

        for (int i = 0; i < slots.size(); i++) {
            Node slotItem = (Node) slots.get(i);
            if (slotItem == null) {
                // Pick a random starting row and column
                int startRow = HandleRegistry.random(4);
                int startCol = HandleRegistry.random(13);
                boolean found = false;
                int col = startCol;
                int row = startRow;
                while (true) {
                    slotItem = getBoard().newCard(row, col + 1);
                    if (slotItem == null) {
                        break;
                    }
                    // Search for an available move starting at this tile
                    int searchCol = 0;
                    int searchRow = 0;
                    boolean searchFlag = false;
                    int searchId = 10;
                    boolean done = false;
                    // trySearchMove is repeated from the table's reported column, row and wrap
                    // flag until a move is found or the table says it is exhausted.
                    while (!done) {
                        found = table.trySearchMove(slotItem, searchCol, searchRow, searchId, searchFlag);
                        if (found) {
                            break;
                        }
                        if (table.isExhausted()) {
                            done = true;
                        } else {
                            searchCol = table.getSearchCol();
                            searchRow = table.getSearchRow();
                            searchFlag = table.isSearchWrapped();
                        }
                    }
                    if (found) {
                        break;
                    }
                    col++;
                    if (col >= 13) {
                        col = 0;
                        row++;
                        if (row >= 4) {
                            row = 0;
                        }
                    }
                    if (col == startCol && row == startRow) {
                        break;
                    }
                    // Release and try another
                    parent.removeNode(slotItem);
                }
                // A null from newCard stops filling any remaining slots.
                if (slotItem == null) break;
                slots.set(i, slotItem);
                slotItem.setHolder(this);
                slotItem.setQueued(true);
                // One slot uses z/rotation. Otherwise slot 0 uses x/y, slot 1 z/rotation and later
                // slots scaleX/scaleY, all in board units converted to pixels.
                int posX = 0;
                int posY = 0;
                if (slots.size() == 1) {
                    posX = config.z;
                    posY = config.rotation;
                } else if (i == 0) {
                    posX = config.x;
                    posY = config.y;
                } else if (i == 1) {
                    posX = config.z;
                    posY = config.rotation;
                } else {
                    posX = config.scaleX;
                    posY = config.scaleY;
                }
                slotItem.setPosition(getBoard().toPixelX(posX), getBoard().toPixelY(posY));
                slotItem.setActive(true);
                slotItem.setVisible(true);
                slotItem.setTouchable(true);
                // With exactly one slot, that card is auto-selected and passed to the table as the
                // selection.
                if (slots.size() == 1) {
                    selectedSlot = i;
                    table.moveSelection(slotItem, false);
                }
            }
        }
    }

    /**
     * Refilling is allowed only while the board controller is not busy and at least one slot is
     * empty.
     */
    private boolean canFillSlots() {
        BoardSpriteController controller = getBoard().getBoardController();
        if (controller != null && controller.isBusy()) {
            return false;
        }
        if (slots.count() < slots.size()) {
            return true;
        }
        return false;
    }

    public boolean containsPiece(Sprite sprite) {
        return slots.contains(sprite);
    }

    /**
     * Returns silently unless both sprites are Nodes, the source is in a slot, no swap is running,
     * the board is interactive, neither card is moving and the target is eligible. On success it
     * locks input, claims the target as pendingPiece and removes the source from the card table,
     * then records positions.
     */
    public void trySwap(Sprite source, Sprite target) {
        if (!(source instanceof Node) || !(target instanceof Node)) {
            return;
        }
        if (!containsPiece(source)) {
            return;
        }
        if (state != STATE_NONE) {
            return;
        }
        if (!getBoard().isInteractive()) {
            return;
        }
        Node fromNode = (Node) source;
        Node toNode = (Node) target;
        if (fromNode.isMoving()) {
            return;
        }
        if (!toNode.isEligible() || toNode.isMoving()) {
            return;
        }
        selectedSlot = -1;
        for (int i = 0; i < slots.size(); i++) {
            if ((Sprite) slots.get(i) == source) {
                selectedSlot = i;
                break;
            }
        }
        if (selectedSlot < 0) {
            return;
        }
        state = STATE_SWAP_START;
        getBoard().lockInput();
        pendingPiece = toNode;
        pendingPiece.setHolder(this);
        pendingPiece.setTouchable(false);
        targetX = target.getScreenX();
        targetY = target.getScreenY();
        CardTable table = getBoard().getCardTable();
        if (table != null) {
            table.remove(source);
        }
        originX = source.getScreenX();
        originY = source.getScreenY();
    }

    /**
     * Idle branch: nothing while paused, refill when possible, clear the selection while the
     * controller is busy or the board is not interactive, and otherwise run one scan step.
     */
    private void advanceSwap(int delta) {
        if (state == STATE_NONE) {
            if (getBoard().isPaused()) {
                return;
            }
            if (canFillSlots()) {
                fillSlots();
            } else {
                BoardSpriteController controller = getBoard().getBoardController();
                if (controller != null && controller.isBusy()) {
                    clearSelection();
                    wasIdle = false;
                    return;
                }
                boolean interactive = getBoard().isInteractive();
                if (!wasIdle && interactive) {
                }
                if (!interactive) {
                    clearSelection();
                } else {
                    advanceSelection(delta);
                }
                wasIdle = interactive;
            }
            return;
        }
        // While a swap runs, input is locked again on every tick.
        wasIdle = false;
        getBoard().lockInput();
        Node slotItem = null;
        if (selectedSlot >= 0) {
            slotItem = (Node) slots.get(selectedSlot);
        }
        switch (state) {
            case STATE_SWAP_START: {
                // 750 normally and 250 in fast mode after integer division by 3.
                int duration = 750;
                if (getBoard().isFastMode()) {
                    duration /= 3;
                }
                pendingPiece.moveTo(originX, originY, 100, duration);
                // Both cards get z order -10 for the animation; RESOLVE and RETURN_DONE put them
                // back to 0.
                pendingPiece.setZOrder(-10);
                slotItem.moveTo(targetX, targetY, 100, duration);
                slotItem.setZOrder(-10);
                state = STATE_SWAP_WAIT;
                break;
            }
            case STATE_SWAP_WAIT: {
                if (!pendingPiece.isMoving() && !slotItem.isMoving()) {
                    state = STATE_SWAP_FORWARD;
                }
                break;
            }
            // Input is unlocked only around the findTarget query. On a match the slot takes the
            // board card and pendingPiece is repointed to the former slot card for release in
            // RESOLVE.
            case STATE_SWAP_FORWARD: {
                getBoard().unlockInput();
                CardTable table = getBoard().getCardTable();
                boolean matched = false;
                if (table != null) {
                    if (table.findTarget(null, slotItem, true, true, null) != null) {
                        matched = true;
                    }
                }
                if (matched) {
                    slots.set(selectedSlot, pendingPiece);
                    pendingPiece = slotItem;
                    state = STATE_RESOLVE;
                }
                getBoard().lockInput();
                if (state == STATE_SWAP_FORWARD) {
                    state = STATE_RETURN_START;
                }
                break;
            }
            case STATE_RETURN_START: {
                int duration = 750;
                if (getBoard().isFastMode()) {
                    duration /= 3;
                }
                pendingPiece.moveTo(targetX, targetY, 100, duration);
                slotItem.moveTo(originX, originY, 100, duration);
                state = STATE_RETURN_WAIT;
                break;
            }
            case STATE_RETURN_WAIT: {
                if (!pendingPiece.isMoving() && !slotItem.isMoving()) {
                    state = STATE_RETURN_DONE;
                }
                break;
            }
            // Releases the pending card and hands the slot card to the table's selection.
            // RETURN_DONE goes straight to idle, while RESOLVE relocks input and waits in
            // STATE_DELAY.
            case STATE_RETURN_DONE:
            case STATE_RESOLVE: {
                // Swap finished: release the pending piece and hand the slot card back
                getBoard().unlockInput();
                pendingPiece.setTouchable(true);
                pendingPiece.setZOrder(0);
                pendingPiece.clearHolder(this);
                pendingPiece = null;
                slotItem.setZOrder(0);
                CardTable table = getBoard().getCardTable();
                if (table != null) {
                    table.moveSelection(slotItem, false);
                }
                if (state == STATE_RETURN_DONE) {
                    state = STATE_NONE;
                    selectedSlot = -1;
                } else {
                    getBoard().lockInput();
                    state = STATE_DELAY;
                    elapsed = 0;
                }
                break;
            }
            // Example: config.limit 500 with deltas of 16 ends after 32 ticks at 512, then the
            // table finishes the move and the selection is cleared.
            case STATE_DELAY: {
                elapsed += delta;
                PooledKey config = (PooledKey) getSpec();
                if (elapsed >= config.limit) {
                    getBoard().unlockInput();
                    CardTable table = getBoard().getCardTable();
                    if (table != null) {
                        table.finishMove();
                    }
                    state = STATE_NONE;
                    selectedSlot = -1;
                    clearSelection();
                }
                break;
            }
        }
    }

    /**
     * Unlocks input and clears all state before refilling, so a restart mid-swap leaves no lock or
     * pending card behind.
     */
    public void restart() {
        getBoard().unlockInput();
        state = STATE_NONE;
        clearSelection();
        wasIdle = false;
        reset();
        fillSlots();
    }

    /**
     * Setting scanSlot to -1 makes the next idle tick rescan from the first slot.
     */
    public void clearSelection() {
        scanSlot = -1;
        Cursor it = tracked.iterator();
        while (it.hasNext()) {
            Sprite sprite = (Sprite) it.next();
            sprite.setHighlighted(false);
        }
        it.delete();
        clearTracked();
        getBoard().refreshAll();
    }

    /**
     * Runs one search step per call. Once past the last slot, each later call reports matchFound
     * through setMoveAvailable until the scan is reset. A found move hands the found card to the
     * ComboTracker and tracks the slot. An unfinished search stays on the same slot and resumes
     * next tick, and a null slot or exhausted search moves on.
     */
    private void advanceSelection(int delta) {
        if (scanSlot < 0) {
            scanSlot = 0;
            scanX = 0;
            scanY = 0;
            stepDelay = 0;
            scanFlag = false;
            matchFound = false;
        }
        PooledKey config = (PooledKey) getSpec();
        if (scanSlot >= slots.size()) {
            getBoard().setMoveAvailable(matchFound);
            return;
        }
        if (stepDelay < config.blend) {
            stepDelay += delta;
            if (stepDelay < config.blend) {
                return;
            }
        }
        boolean advance = true;
        Sprite sprite = (Sprite) slots.get(scanSlot);
        if (sprite != null) {
            CardTable table = getBoard().getCardTable();
            if (table != null) {
                if (table.trySearchMove(sprite, scanX, scanY, config.opacity, scanFlag)) {
                    matchFound = true;
                    ComboTracker combo = getBoard().getComboTracker();
                    if (combo != null) {
                        Sprite found = table.getFoundCard();
                        combo.hold(found);
                        combo.addPiece(found);
                    }
                    track(sprite);
                } else if (!table.isExhausted()) {
                    // Still more to check for this slot
                    scanX = table.getSearchCol();
                    scanY = table.getSearchRow();
                    scanFlag = table.isSearchWrapped();
                    advance = false;
                }
            }
        }
        if (advance) {
            // Move to the next slot
            scanSlot++;
            scanX = 0;
            scanY = 0;
        }
    }

    /**
     * Zeroes the timer as well, so updateTimer waits config.delay again before acting.
     */
    private void clearTracked() {
        timer = 0;
        Cursor it = tracked.iterator();
        while (it.hasNext()) {
            Sprite sprite = (Sprite) it.next();
            sprite.setHighlighted(false);
        }
        it.delete();
        tracked.clear();
    }

    /**
     * Counts up to config.delay, then on every later tick unhighlights all tracked sprites; only
     * clearTracked resets the count.
     */
    private void updateTimer(int delta) {
        PooledKey config = (PooledKey) getSpec();
        if (timer < config.delay) {
            timer += delta;
            if (timer < config.delay) {
                return;
            }
        }
        if (tracked.isEmpty()) {
            return;
        }
        Cursor it = tracked.iterator();
        while (it.hasNext()) {
            Sprite sprite = (Sprite) it.next();
            boolean active = true;
            if (pendingPiece == sprite) {
                active = false;
            } else if (state != STATE_NONE && selectedSlot >= 0) {
                if ((Sprite) slots.get(selectedSlot) == sprite) {
                    active = false;
                }
            }
            if (active) {
                if (getBoard().areHintsEnabled()) {
                }
            }
            sprite.setHighlighted(false);
        }
        it.delete();
    }

    private void track(Sprite sprite) {
        tracked.add(sprite);
    }

    /**
     * Returns a new cursor over slots; the callers in this class delete their cursors after use.
     */
    public Cursor items() {
        return slots.iterator();
    }

    /**
     * Accepts only a PooledKey spec and otherwise throws a RuntimeException that includes the
     * rejected config, which keeps the getSpec casts valid.
     */
    protected void onSourceAttached(SceneBase config) {
        super.onSourceAttached(config);
        if (!(config instanceof PooledKey)) {
            throw new RuntimeException(decodeString("") + config);
        }
    }

    /**
     * Pause has no handling here; advanceSwap checks isPaused itself.
     */
    public void onPause() {
    }

    /**
     * The swap state machine runs before the highlight timer on each tick.
     */
    public void onTick(int delta) {
        advanceSwap(delta);
        updateTimer(delta);
    }

    /**
     * Clears pendingPiece if it is this sprite, then removes the sprite from slots and tracked.
     */
    public void apply(Sprite sprite) {
        if (sprite == pendingPiece) {
            pendingPiece = null;
        }
        Cursor it = slots.iterator();
        while (it.hasNext()) {
            Node item = (Node) it.next();
            if (item == sprite) {
                it.remove();
            }
        }
        it.delete();
        tracked.remove(sprite);
    }

    public static TileSwapper getInstance() {
        return (TileSwapper) instancePool.acquire();
    }

    public void delete() {
        instancePool.release(this);
    }

    /**
     * Allocates slots and tracked, which every other method reads, so it must run before use.
     */
    public void reuse() {
        super.reuse();
        state = STATE_NONE;
        slots = ObjectList.create();
        slots.ensureCapacity(1);
        tracked = PooledArrayList.create();
    }

    /**
     * reset still reads slots and tracked, so it runs before both lists are deleted and nulled.
     */
    public void recycle() {
        reset();
        tracked.delete();
        tracked = null;
        slots.delete();
        slots = null;
        super.recycle();
    }

    /**
     * Rethrows a ClassNotFoundException as a NoClassDefFoundError with the same message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e){
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Returns a new string of the same length with each char XORed by a key chosen by its position
     * mod 5; applying it twice gives back the input.
     */
    private static String decodeString(String s) {
        char[] c = s.toCharArray();
        int l = c.length;
        int i = 0;
        // XOR each character with a repeating five-value key
        while (i < l) {
            switch (i%5) {
                case 0: c[i]=(char)(c[i]^0x1f); break;
                case 1: c[i]=(char)(c[i]^0x18); break;
                case 2: c[i]=(char)(c[i]^0x54); break;
                case 3: c[i]=(char)(c[i]^0x76); break;
                default: c[i]=(char)(c[i]^0x55); break;
            }
            i++;
        }
        return new String(c);
    }
}
