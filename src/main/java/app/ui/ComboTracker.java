/*
 * Runs two hint mechanisms for the board, both driven from onTick: an idle-hold timer and a
 * step-by-step tutorial. The timer highlights one held sprite and plays the spec's paint sound
 * once enough time has passed. The tutorial highlights tracked pieces and shows help bubbles, with
 * steps that depend on which board mode is on. advanceHold runs before advance on every tick, and
 * both read board flags through getBoard() and the PooledFrame spec that onSourceAttached
 * enforces. Pieces enter through hold, addPiece and addPieces, and leave through apply, releaseAll
 * and deactivate. Instances come from instancePool, and the pieces list exists only between reuse
 * and recycle.
 */
package app.ui;

import app.core.PageListener;
import app.scene.SceneBase;
import app.pool2.PooledFrame;
import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

/**
 * Acts as the Callback holder set on sprites through setHolder; apply is the Callback entry that
 * drops a sprite from both the held slot and the pieces list.
 */
public class ComboTracker extends BaseView implements PageListener, Callback {

    /**
     * getInstance acquires from this pool and delete releases back to it, so instances are
     * recycled rather than built per use.
     */
    private static TrackedPool instancePool = new TrackedPool(ComboTracker.class);

    /**
     * The one sprite the hold timer watches; hold only sets it while it is null, so later holds
     * are ignored until releaseHeld or apply clears it.
     */
    private Sprite heldPiece = null;
    /**
     * Sum of tick deltas since the last clearState or reuse; only clearState and reuse zero it.
     */
    private int holdTicks;
    /**
     * Recomputed on every advanceHold call: cleared first, then set only when the timeout is
     * reached with a held piece.
     */
    private boolean timedOut;
    /**
     * Whether a tutorial sequence is running; begin decides it and deactivate is the only method
     * here that turns it off.
     */
    private boolean active;
    /**
     * Per-mode flags (link, stack, search) that markPressed sets so begin keeps the tutorial off
     * in that mode until clearPressed or reuse.
     */
    private boolean pressedFirst;
    private boolean pressedSecond;
    private boolean pressedThird;
    private PooledArrayList pieces = null;
    /**
     * Tutorial step within the current mode; addPiece and addPieces refuse new pieces once it is
     * above 0.
     */
    private int phase;
    private int stepCount;
    /**
     * Index in pieces of the piece the link-mode tutorial is on; begin sets -1 and link phase 0
     * moves it to 0.
     */
    private int slotIndex;
    /**
     * Set when pieces are added; advance does nothing until it is true, and it stays true until
     * deactivate or reuse.
     */
    private boolean dirty;
    /**
     * Set by apply when a tracked piece is removed, which makes the next advance end the sequence.
     */
    private boolean pieceRemoved;
    /**
     * Search-mode choice made in begin when the active queue's next() is null; it selects the
     * shadow bubble over glyphs and stops markPressed from recording pressedThird.
     */
    private boolean useAltConfig;

    /**
     * Unlike restart, leaves the tutorial off afterward.
     */
    public void reset() {
        clearState();
        deactivate();
    }

    public void restart() {
        reset();
        begin();
    }

    /**
     * Drops the held piece, zeroes the hold counter and stops the paint loop. The cast relies on
     * onSourceAttached having accepted a PooledFrame.
     */
    public void clearState() {
        releaseHeld();
        holdTicks = 0;
        timedOut = false;
        PooledFrame config = (PooledFrame) getSpec();
        if (config.paint != null) {
            getBoard().stopLoopSound(config.paint);
        }
    }

    /**
     * Unhighlights the held piece and forgets it; its holder is cleared only when pieces no longer
     * references it, since releaseAll leaves held pieces' holders alone.
     */
    private void releaseHeld() {
        if (heldPiece != null) {
            heldPiece.setHighlighted(false);
            // Don't release the held piece if it's still in the pieces list
            if (!pieces.contains(heldPiece)) {
                heldPiece.clearHolder(this);
            }
            heldPiece = null;
        }
    }

    /**
     * Null is ignored, and only the first sprite offered while nothing is held is taken and given
     * this as holder.
     */
    public void hold(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (heldPiece == null) {
            heldPiece = sprite;
            sprite.setHolder(this);
        }
    }

    /**
     * True only while hints are enabled and the latest advanceHold call reached the timeout with a
     * held piece.
     */
    public boolean isTriggered() {
        return getBoard().areHintsEnabled() && timedOut;
    }

    /**
     * Picks config.height as the timeout in fast mode and config.width otherwise, in the same
     * units as delta; a negative timeout disables highlighting. Example: width 3000 with deltas of
     * 16 reaches 3008 on the 188th tick, which highlights the piece, sets timedOut and plays
     * paint.
     */
    private void advanceHold(int delta) {
        timedOut = false;
        if (heldPiece != null) {
            // A held piece that went inactive, or a board neither in search mode nor interactive,
            // cancels the hold entirely through clearState.
            if (!heldPiece.isActive() || (!getBoard().isSearchMode() && !getBoard().isInteractive())) {
                clearState();
                return;
            }
        }
        if (!getBoard().areHintsEnabled()) {
            return;
        }
        // While the tutorial runs, the counter is not advanced, so the two hints do not overlap.
        if (isActive()) {
            return;
        }
        PooledFrame config = (PooledFrame) getSpec();
        int timeout;
        if (getBoard().isFastMode()) {
            timeout = config.height;
        } else {
            timeout = config.width;
        }
        holdTicks += delta;
        // holdTicks is not reset here, so once reached this condition holds on every later tick
        // until clearState zeroes it.
        if (timeout >= 0 && holdTicks >= timeout) {
            if (heldPiece != null) {
                heldPiece.setHighlighted(true);
                timedOut = true;
                if (config.paint != null) {
                    getBoard().playSound(config.paint);
                }
            }
        }
    }

    /**
     * Calls deactivate first so a new start never inherits an old sequence. It stays inactive when
     * the button handler is busy, when no known mode is on, or when that mode's pressed flag is
     * set.
     */
    private void begin() {
        deactivate();
        ButtonHandler button = getBoard().getButtonHandler();
        if (button != null && !button.isIdle()) {
            return;
        }
        if (getBoard().isLinkMode()) {
            active = !pressedFirst;
        } else if (getBoard().isStackMode()) {
            active = !pressedSecond;
        } else if (getBoard().isSearchMode()) {
            active = !pressedThird;
        }
        // the tutorial is one of the hints: none while HINTS is off
        active = active && getBoard().areHintsEnabled();
        if (!active) {
            return;
        }
        // Fresh counters for the new sequence; slotIndex -1 means no link-mode slot chosen yet.
        phase = 0;
        stepCount = 0;
        slotIndex = -1;
        dirty = false;
        pieceRemoved = false;
        // useAltConfig is recomputed only in search mode and otherwise keeps its last value.
        if (getBoard().isSearchMode()) {
            useAltConfig = false;
            ActiveItemQueue queue = getBoard().getActiveQueue();
            if (queue != null && queue.next() == null) {
                useAltConfig = true;
            }
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isInactive() {
        return !active;
    }

    /**
     * Returns at once when already inactive, so releaseAll and hideBubble run once per sequence.
     * slotIndex and pieceRemoved are left for begin to reset.
     */
    public void deactivate() {
        if (!active) {
            return;
        }
        active = false;
        phase = 0;
        stepCount = 0;
        dirty = false;
        releaseAll();
        ButtonHandler button = getBoard().getButtonHandler();
        if (button != null) {
            button.hideBubble();
        }
    }

    /**
     * Records the pressed flag for the current mode, except search mode with the alternate config,
     * then ends the sequence.
     */
    public void markPressed() {
        if (getBoard().isLinkMode()) {
            pressedFirst = true;
        } else if (getBoard().isStackMode()) {
            pressedSecond = true;
        } else if (getBoard().isSearchMode() && !useAltConfig) {
            pressedThird = true;
        }
        deactivate();
    }

    public void clearPressed() {
        pressedFirst = false;
        pressedSecond = false;
        pressedThird = false;
    }

    /**
     * Empties pieces while unhighlighting each one; the held piece keeps this as holder because
     * hold set it and releaseHeld clears it later.
     */
    private void releaseAll() {
        Cursor it = pieces.iterator();
        while (it.hasNext()) {
            Sprite sprite = (Sprite) it.next();
            sprite.setHighlighted(false);
            it.remove();
            if (heldPiece != sprite) {
                sprite.clearHolder(this);
            }
        }
        // Every cursor taken in this class is closed with delete after its loop, including on
        // early break.
        it.delete();
    }

    /**
     * Ignored after phase 0, for a repeat of the lone tracked piece, or while findMatchingPieces
     * finds any free movable sprite; that list is deleted because the caller owns it. begin then
     * deactivates any running sequence, which empties pieces, so an accepted sprite starts a fresh
     * list.
     */
    public void addPiece(Sprite sprite) {
        if (phase > 0) {
            return;
        }
        if (pieces.count() == 1) {
            Sprite first = (Sprite) pieces.get(0);
            if (first == sprite) {
                return;
            }
        }
        PooledArrayList found = findMatchingPieces();
        if (found != null) {
            found.delete();
            return;
        }
        begin();
        if (!active) {
            return;
        }
        if (sprite.getHolder() != this) {
            sprite.setHolder(this);
        }
        pieces.add(sprite);
        if (active) {
            dirty = true;
        }
    }

    /**
     * Same gates as addPiece, except a repeat is detected with pieces.equals(sprites); every
     * sprite in the list is then claimed and appended in order.
     */
    public void addPieces(PooledArrayList sprites) {
        if (phase > 0) {
            return;
        }
        if (pieces.equals(sprites)) {
            return;
        }
        PooledArrayList found = findMatchingPieces();
        if (found != null) {
            found.delete();
            return;
        }
        begin();
        if (!active) {
            return;
        }
        Cursor it = sprites.iterator();
        while (it.hasNext()) {
            Sprite sprite = (Sprite) it.next();
            if (sprite.getHolder() != this) {
                sprite.setHolder(this);
            }
            pieces.add(sprite);
        }
        it.delete();
        if (active) {
            dirty = true;
        }
    }

    /**
     * Walks the parent's node list and collects sprites the card table reports movable whose
     * holder is null or this. Returns null when there is no table or nothing matches, and creates
     * the list only on the first match; a non-null result must be deleted by the caller.
     */
    private PooledArrayList findMatchingPieces() {
        CardTable table = getBoard().getCardTable();
        if (table == null) {
            return null;
        }
        PooledArrayList result = null;
        Cursor it = parent.getNodeList();
        while (it.hasNext()) {
            Object current = it.next();
            if (current instanceof Sprite) {
                Sprite sprite = (Sprite) current;
                Callback callback = sprite.getHolder();
                boolean matches = table.isMovable(sprite);
                if (matches) {
                    if (callback != null && callback != this) {
                        matches = false;
                    }
                }
                if (matches) {
                    if (result == null) {
                        result = PooledArrayList.create();
                    }
                    result.add(sprite);
                }
            }
        }
        it.delete();
        return result;
    }

    /**
     * Acts only when active and dirty. Ends the sequence when a piece was removed, pieces is
     * empty, the button handler is missing or busy, any piece is inactive, the board is neither
     * search-mode nor interactive, or the matches disagree with slotIndex; otherwise it runs the
     * current mode's phase.
     */
    private void advance(int delta) {
        if (!active || !dirty) {
            return;
        }

        boolean needsDeactivate = false;
        if (pieceRemoved || pieces.isEmpty()) {
            needsDeactivate = true;
        } else {
            ButtonHandler button = getBoard().getButtonHandler();
            if (button != null && button.isIdle()) {
                // Every tracked piece must still be usable
                Cursor it = pieces.iterator();
                while (it.hasNext()) {
                    Sprite sprite = (Sprite) it.next();
                    if (!sprite.isActive() || !getBoard().isSearchMode() && !getBoard().isInteractive()) {
                        needsDeactivate = true;
                        break;
                    }
                }
                it.delete();
                if (!needsDeactivate) {
                    boolean currentMatched = false;
                    if (slotIndex >= 0 && pieces.count() <= slotIndex) {
                        needsDeactivate = true;
                    } else if (pieces.count() <= slotIndex) {
                        needsDeactivate = true;
                    } else {
                        // Every piece before slotIndex must still match, and every match must sit
                        // in pieces at an index not above slotIndex; one at slotIndex sets
                        // currentMatched. Example: slotIndex 1, pieces [A,B,C], matches {A,B}
                        // passes with currentMatched, matches {A,C} ends the sequence. At phase 0
                        // slotIndex is -1, so any match ends it.
                        PooledArrayList matches = findMatchingPieces();
                        if (matches != null) {
                            // Verify slot consistency
                            for (int i = 0; i < slotIndex; i++) {
                                Sprite expected = (Sprite) pieces.get(i);
                                if (!matches.contains(expected)) {
                                    needsDeactivate = true;
                                    break;
                                }
                            }
                            if (!needsDeactivate) {
                                Cursor mit = matches.iterator();
                                while (mit.hasNext()) {
                                    Sprite curr = (Sprite) mit.next();
                                    int idx = pieces.indexOf(curr);
                                    if (idx < 0) {
                                        needsDeactivate = true;
                                        break;
                                    }
                                    if (idx == slotIndex) {
                                        currentMatched = true;
                                    } else if (idx > slotIndex) {
                                        needsDeactivate = true;
                                        break;
                                    }
                                }
                                mit.delete();
                            }
                            matches.delete();
                        } else {
                            // No matches at all is accepted at slots 0 and -1 but ends the
                            // sequence further along.
                            if (slotIndex > 0) {
                                needsDeactivate = true;
                            }
                        }
                        if (!needsDeactivate) {
                            PooledFrame config = (PooledFrame) getSpec();
                            // Link mode walks pieces in order. Phase 0 highlights piece 0 with the
                            // outline bubble. Phase 1 moves one slot on each tick its current
                            // piece matches, showing mask, and shows clip and enters phase 2 on
                            // the last piece. Example with three pieces: slot 0, 1, then 2 matched
                            // leads to phase 2, which has no case and waits for deactivate.
                            if (getBoard().isLinkMode()) {
                                switch (phase) {
                                    case 0: {
                                        Sprite sprite = (Sprite) pieces.get(0);
                                        sprite.setHighlighted(true);
                                        if (config.outline != null) {
                                            button.hideBubble();
                                            HelpBubble bubble = button.showBubble(config.outline, false);
                                            if (bubble != null) {
                                                // The bubble's x is the sprite's horizontal center
                                                // moved left by 5 and its y is the sprite's screen
                                                // y; the other bubbles here use the same placement.
                                                bubble.setBubblePosition(sprite.getScreenX() + (sprite.getWidthOnScreen() / 2 - 5), sprite.getScreenY());
                                            }
                                        }
                                        slotIndex = 0;
                                        phase = 1;
                                        break;
                                    }
                                    case 1: {
                                        if (currentMatched) {
                                            if (pieces.count() <= (slotIndex + 1)) {
                                                Sprite sprite = (Sprite) pieces.get(slotIndex);
                                                sprite.setHighlighted(true);
                                                if (config.clip != null) {
                                                    button.hideBubble();
                                                    HelpBubble bubble = button.showBubble(config.clip, false);
                                                    if (bubble != null) {
                                                        bubble.setBubblePosition(sprite.getScreenX() + (sprite.getWidthOnScreen() / 2 - 5), sprite.getScreenY());
                                                    }
                                                }
                                                phase = 2;
                                            } else {
                                                Sprite prev = (Sprite) pieces.get(slotIndex);
                                                prev.setHighlighted(false);
                                                slotIndex++;
                                                Sprite sprite = (Sprite) pieces.get(slotIndex);
                                                sprite.setHighlighted(true);
                                                if (config.mask != null) {
                                                    button.hideBubble();
                                                    HelpBubble bubble = button.showBubble(config.mask, false);
                                                    if (bubble != null) {
                                                        bubble.setBubblePosition(sprite.getScreenX() + (sprite.getWidthOnScreen() / 2 - 5), sprite.getScreenY());
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            } else if (getBoard().isStackMode()) {
                                // Stack mode has a single step: highlight the first piece with the
                                // border bubble, then sit in phase 1.
                                switch (phase) {
                                    case 0: {
                                        Sprite sprite = (Sprite) pieces.get(0);
                                        sprite.setHighlighted(true);
                                        if (config.border != null) {
                                            button.hideBubble();
                                            HelpBubble bubble = button.showBubble(config.border, false);
                                            if (bubble != null) {
                                                bubble.setBubblePosition(sprite.getScreenX() + (sprite.getWidthOnScreen() / 2 - 5), sprite.getScreenY());
                                            }
                                        }
                                        phase = 1;
                                        break;
                                    }
                                }
                            } else if (getBoard().isSearchMode()) {
                                // Search mode also has a single step, with its bubble text chosen
                                // by useAltConfig.
                                switch (phase) {
                                    case 0: {
                                        Sprite sprite = (Sprite) pieces.get(0);
                                        sprite.setHighlighted(true);
                                        ShadowBinding highlight = null;
                                        if (useAltConfig) {
                                            highlight = config.shadow;
                                        } else {
                                            highlight = config.glyphs;
                                        }
                                        if (highlight != null) {
                                            button.hideBubble();
                                            HelpBubble bubble = button.showBubble(highlight, false);
                                            if (bubble != null) {
                                                bubble.setBubblePosition(sprite.getScreenX() + (sprite.getWidthOnScreen() / 2 - 5), sprite.getScreenY());
                                            }
                                        }
                                        phase = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                needsDeactivate = true;
            }
        }
        if (needsDeactivate) {
            deactivate();
        }
    }

    /**
     * The hold timer runs first; it skips counting whenever the tutorial is active.
     */
    public void onTick(int delta) {
        advanceHold(delta);
        advance(delta);
    }

    /**
     * Forgets the sprite as the held piece without calling clearHolder. It removes every
     * occurrence from pieces and flags pieceRemoved so the next advance ends the sequence.
     */
    public void apply(Sprite sprite) {
        if (heldPiece == sprite) {
            heldPiece = null;
            sprite.setHighlighted(false);
        }
        Cursor it = pieces.iterator();
        while (it.hasNext()) {
            Sprite item = (Sprite) it.next();
            if (item == sprite) {
                item.setHighlighted(false);
                pieceRemoved = true;
                it.remove();
            }
        }
        it.delete();
    }

    /**
     * Accepts only a PooledFrame spec and otherwise throws a RuntimeException that includes the
     * rejected config, which keeps the casts in other methods valid.
     */
    protected void onSourceAttached(SceneBase config) {
        super.onSourceAttached(config);
        if (!(config instanceof PooledFrame)) {
            throw new RuntimeException(decodeString("") + config);
        }
    }

    public static ComboTracker getInstance() {
        return (ComboTracker) instancePool.acquire();
    }

    public void delete() {
        instancePool.release(this);
    }

    /**
     * Resets the flags and allocates pieces, which every pieces-using method needs, so it must run
     * before use.
     */
    public void reuse() {
        super.reuse();
        pressedFirst = false;
        pressedSecond = false;
        pressedThird = false;
        holdTicks = 0;
        timedOut = false;
        active = false;
        pieces = PooledArrayList.create();
        dirty = false;
        pieceRemoved = false;
    }

    /**
     * releaseHeld and deactivate still read pieces, so they run before the list is deleted and
     * nulled.
     */
    public void recycle() {
        releaseHeld();
        deactivate();
        pieces.delete();
        pieces = null;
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
                case 0: c[i]=(char)(c[i]^0x45); break;
                case 1: c[i]=(char)(c[i]^0x15); break;
                case 2: c[i]=(char)(c[i]^0x6b); break;
                case 3: c[i]=(char)(c[i]^0x7f); break;
                default: c[i]=(char)(c[i]^0x6f); break;
            }
            i++;
        }
        return new String(c);
    }
}
