/*
 * Runs a card-chaining board view. Each tap or drag on a sprite rebuilds a grid of cards from the
 * parent's node list, edits per-card chain flags that link neighbouring cards in one of eight
 * directions, and then flushes queued cards to their highlight views. In link and stack modes a
 * tapped card starts, extends, trims or submits a chain; a submitted chain is checked against rank
 * rules, and if it passes its cards are removed from the board with a sound chosen by chain
 * length. In search mode a tap swaps or clears selections inside a route, and trySearchMove scans
 * cells for a spot where a card would join a chain. Grid helpers answer only while the ready flag
 * is set, which happens between lockGrid or rebuildGrid and the next refreshGrid, so grid reads
 * must sit between those calls. Instances come from a static pool: reuse allocates the grid and
 * pending list, and recycle releases them.
 */
package app.ui;

import app.core.LifecycleListener;
import app.core.PageListener;
import engine.binding.ResourceBinding;
import app.scene.SceneBase;
import app.grid.Grid;
import app.pool2.SlotContainer;
import neat.pool.Cursor;
import neat.pool.IntList;
import neat.pool.ObjectMatrix;
import neat.pool.PooledArrayList;
import neat.system.TrackedPool;

public class CardTable extends BaseView implements TableResources, PageListener, LifecycleListener {

    /**
     * Chain-flags value for a card that belongs to no chain; hasSelection tests against it.
     */
    private static final int NO_FLAG = 0x00;

    /**
     * Width of each packed field in the chain flags, so a stored value plus one must fit in
     * 0..255.
     */
    private static final int CELL_BITS = 8;
    private static final int MAX_CELL_VALUE = (1 << CELL_BITS) - 1;
    /**
     * Masks one 8-bit field (255); it is shifted by CELL_BITS to reach the direction byte.
     */
    private static final int MASK_VALUE = (1 << CELL_BITS) - 1;

    /**
     * Offsets to the eight surrounding cells, indexed 0..7. A card's direction field stores an
     * index into these arrays: for example, index 4 is column +1, row 0, and index 7 is column +1,
     * row +1.
     */
    private static final int[] DX = {-1, 0, 1, -1, 1, -1, 0, 1};
    private static final int[] DY = {-1, -1, -1, 0, 0, 1, 1, 1};

    /**
     * Shared pool behind instance() and delete(); reuse and recycle run as objects enter and leave
     * it.
     */
    private static TrackedPool pool = new TrackedPool(CardTable.class);

    /**
     * Search cursor: the next cell trySearchMove will test, or the cell where it stopped. It is
     * read through getSearchCol and getSearchRow.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Set once the search has passed the grid's last row. It is also handed to searchChains, where
     * it lets chains skip over Bullets.
     */
    private boolean searchWrapped;
    /**
     * Result of the last trySearchMove; it stays false if the search ended without a match.
     */
    private boolean found;
    /**
     * True when the search reached the end of the grid a second time, or the first time if it
     * started already wrapped.
     */
    private boolean exhausted;
    /**
     * Occupant of the cell where a match was found, or null.
     */
    private Sprite foundCard = null;

    /**
     * True only between rebuildGrid and the next refreshGrid. While it is false, cellAt, colOf,
     * rowOf, putCardAt, gridCols and gridRows return empty answers.
     */
    private boolean ready;
    /**
     * Cards placed by column and row; it is filled by rebuildGrid and emptied by refreshGrid.
     */
    private ObjectMatrix grid = null;
    /**
     * Cards whose flags changed while the grid was ready; refreshGrid updates their views and
     * drains the list.
     */
    private PooledArrayList pendingCards = null;

    private boolean isTurnLocked() {
        return getBoard().isBusy();
    }

    /**
     * Repositions the card's fade view, then shows or hides its highlight according to its chain
     * flags.
     */
    public void apply(Sprite sprite) {
        refreshCardView(sprite);
        updateDeckCard(sprite);
    }

    /**
     * Creates the fade view lazily from slotA and stores it on the sprite. If the spec has no
     * slotA, nothing is shown.
     */
    private void dealCard(Sprite sprite) {
        FadeEffect fade = sprite.getTween();
        if (fade == null) {
            fade = createCardView(sprite);
            if (fade == null) return;
            sprite.setTween(fade);
        }
        fade.resume();
        refreshCardView(sprite);
    }

    /**
     * The cast relies on the spec being a SlotContainer; a missing slotA yields null rather than a
     * view.
     */
    private FadeEffect createCardView(Sprite sprite) {
        SlotContainer slots = (SlotContainer) getSpec();
        if (slots.slotA == null) return null;
        return (FadeEffect) EntityUtil.spawn(slots.slotA, sprite, parent);
    }

    private void hideCard(Sprite sprite) {
        FadeEffect fade = sprite.getTween();
        if (fade != null) {
            fade.startHold();
        }
    }

    /**
     * Walks the parent's nodes and starts the hold on every sprite's fade view. The cursor is
     * pooled, so it is handed back with delete once the walk ends.
     */
    private void hideAllCards() {
        Cursor cursor = parent.getNodeList();
        while (cursor.hasNext()) {
            ResourceBinding binding = (ResourceBinding) cursor.next();
            if (binding instanceof Sprite) {
                Sprite sprite = (Sprite) binding;
                hideCard(sprite);
            }
        }
        cursor.delete();
    }

    /**
     * Centres the fade view on the sprite; an ineligible sprite's view is put on hold right after
     * it is drawn.
     */
    private void refreshCardView(Sprite sprite) {
        FadeEffect fade = sprite.getTween();
        if (fade != null) {
            fade.drawCentered(sprite.getCenterX(), sprite.getCenterY());
            if (!sprite.isEligible()) {
                fade.startHold();
            }
        }
    }

    /**
     * Creates the highlight lazily from slotB and stores it on the sprite, then revives it; with
     * no slotB the sprite gets no highlight.
     */
    private void pickCardView(Sprite sprite) {
        FadingHighlight highlight = sprite.getAnimation();
        if (highlight == null) {
            highlight = createDeckView(sprite);
            if (highlight == null) return;
            sprite.setAnimation(highlight);
        }
        highlight.revive();
    }

    private FadingHighlight createDeckView(Sprite sprite) {
        SlotContainer slots = (SlotContainer) getSpec();
        if (slots.slotB == null) return null;
        return (FadingHighlight) EntityUtil.spawn(slots.slotB, sprite, parent);
    }

    /**
     * Fades the highlight out but leaves it on the sprite, so pickCardView can revive it later.
     */
    private void hideDeck(Sprite sprite) {
        FadingHighlight highlight = sprite.getAnimation();
        if (highlight != null) {
            if (sprite instanceof SelectionModel && !highlight.isActive()
                    && ((SelectionModel) sprite).getChainFlags() > 0) {
            }
            highlight.fadeOut();
        }
    }

    /**
     * Shows the highlight for chained cards and fades it for others, then moves it to the sprite's
     * centre.
     */
    private void updateDeckCard(Sprite sprite) {
        if (isMovable(sprite)) {
            pickCardView(sprite);
        } else {
            hideDeck(sprite);
        }
        FadingHighlight highlight = sprite.getAnimation();
        if (highlight != null) {
            highlight.placeAt(sprite.getCenterX(), sprite.getCenterY());
            // The frame is the card's direction index, or -1 when it has no next card; for
            // example, flags 0x0302 draw frame 2. The cast assumes the sprite is a SelectionModel.
            highlight.drawFrame(getHighBits((SelectionModel) sprite));
        }
    }

    private void setCardSelected(Sprite sprite, boolean selected) {
        FadingHighlight highlight = sprite.getAnimation();
        if (highlight != null) {
            highlight.setSelected(selected);
        }
    }

    /**
     * Creates the pile spawner lazily from slotC, stores it on the sprite, and starts it.
     */
    private void pickPileView(Sprite sprite) {
        Spawner spawner = sprite.getListener();
        if (spawner == null) {
            spawner = createPileView(sprite);
            if (spawner == null) return;
            sprite.setListener(spawner);
        }
        spawner.start();
        checkPile(sprite);
    }

    private Spawner createPileView(Sprite sprite) {
        SlotContainer slots = (SlotContainer) getSpec();
        if (slots.slotC == null) return null;
        return (Spawner) EntityUtil.spawn(slots.slotC, sprite, parent);
    }

    private void hidePile(Sprite sprite) {
        Spawner spawner = sprite.getListener();
        if (spawner != null) {
            spawner.finish();
        }
    }

    /**
     * Finishes the spawner of every sprite under the parent, returning the pooled cursor
     * afterwards.
     */
    private void hideAllPiles() {
        Cursor cursor = parent.getNodeList();
        while (cursor.hasNext()) {
            ResourceBinding binding = (ResourceBinding) cursor.next();
            if (binding instanceof Sprite) {
                Sprite sprite = (Sprite) binding;
                hidePile(sprite);
            }
        }
        cursor.delete();
    }

    private void checkPile(Sprite sprite) {
        Spawner spawner = sprite.getListener();
        if (spawner != null) {
        }
    }

    /**
     * Only eligible sprites get a fade view and the selected state on press.
     */
    public void onPress(Sprite sprite) {
        if (sprite.isEligible()) {
            dealCard(sprite);
            setCardSelected(sprite, true);
        }
    }

    /**
     * Release hides and deselects without checking eligibility, so it also undoes a press on a
     * sprite that has since become ineligible.
     */
    public void onRelease(Sprite tappedSprite) {
        hideCard(tappedSprite);
        setCardSelected(tappedSprite, false);
    }

    /**
     * Main tap handler. It ignores ineligible or non-card sprites, and otherwise edits chains in
     * link and stack modes or route selections in search mode.
     */
    public void moveSelection(Sprite sprite, boolean playCancelSound) {
        if (!sprite.isEligible() || !(sprite instanceof SelectionModel)) {
            return;
        }
        SelectionModel card = (SelectionModel) sprite;

        // Link and stack modes share the chain editing below; in link mode the sequence screen may
        // consume the tap first.
        if (getBoard().isLinkMode() || getBoard().isStackMode()) {
            if (getBoard().isLinkMode()) {
                TileSequenceScreen screen = getBoard().getSequenceScreen();
                if (screen != null && screen.onTileTapped(sprite)) {
                    return;
                }
            }
            boolean invalidMove = false;
            PooledArrayList placedCards = null;
            // The grid must be built before any chain helper reads positions or neighbours.
            lockGrid();
            // A card outside any chain joins the adjacent chained card with the highest position.
            // If there is none, all chains are dropped and the card starts a new one.
            if (!hasSelection(card)) {
                SelectionModel neighbor = findNeighbour(card);
                if (neighbor != null) {
                    linkCards(card, neighbor);
                } else {
                    clearChains();
                    initCard(card);
                }
            } else if (isTopLevel(card)) {
                placedCards = collectChain();
                if (getBoard().isLinkMode()) {
                    // Link mode needs at least two cards in a valid run; a single ace is accepted
                    // by the checkForAll rule.
                    if (!isValidRun(null, placedCards, 2, true, true)) {
                        invalidMove = true;
                        placedCards.delete();
                        placedCards = null;
                    }
                } else if (getBoard().isStackMode()) {
                    // Stack mode checks the chain against the card on top of the active queue,
                    // which leads the sequence when it exists.
                    SelectionModel captured = null;
                    ActiveItemQueue queue = getBoard().getActiveQueue();
                    if (queue != null) {
                        Sprite top = queue.peek();
                        if (top instanceof SelectionModel) {
                            captured = (SelectionModel) top;
                        }
                    }
                    if (!isValidSequence(captured, placedCards, 1, true)) {
                        invalidMove = true;
                        placedCards.delete();
                        placedCards = null;
                    }
                }
                // Flags are cleared whether or not the chain passed; a rejected list has already
                // been deleted and set to null.
                clearChains();
            } else if (isLeaf(card)) {
                invalidMove = true;
                unstackCard(card);
            } else {
                // Tapping a middle card drops the cards after it and makes it the chain's new end.
                stackCard(card);
            }
            // Flushes views of cards whose flags changed and releases the grid before the board is
            // changed.
            refreshGrid();
            SlotContainer slots = (SlotContainer) getSpec();
            if (placedCards != null) {
                int count = placedCards.count();
                // Chain length picks the sound: 1 card slotF, 2 slotG, 3 slotH, 4 or more slotI.
                // finishMove uses the same mapping.
                if (count <= 1) {
                    getBoard().playSound(slots.slotF);
                } else if (count <= 2) {
                    getBoard().playSound(slots.slotG);
                } else if (count <= 3) {
                    getBoard().playSound(slots.slotH);
                } else {
                    getBoard().playSound(slots.slotI);
                }
                getBoard().refreshAll();
                // Entries are taken out of the list while walking it; afterwards the cursor and
                // the emptied list go back to their pools.
                Cursor iter = placedCards.iterator();
                while (iter.hasNext()) {
                    SelectionModel placed = (SelectionModel) iter.next();
                    iter.remove();
                    getBoard().removePiece((Sprite) placed, true);
                }
                iter.delete();
                placedCards.delete();
                getBoard().setLocked(true);
            } else if (invalidMove) {
                // slotE marks a rejected or cancelled move, and slotD a plain selection change.
                getBoard().playSound(slots.slotE);
            } else {
                getBoard().playSound(slots.slotD);
            }
        } else if (getBoard().isSearchMode()) {
            PathSelector path = getBoard().getPathSelector();
            if (path != null) {
                ItemContainer selectPath = path.getRoute();
                if (selectPath instanceof TileSwapper) {
                    TileSwapper swapper = (TileSwapper) selectPath;
                    // Tapping a piece inside the route makes it the lone selection (flags 0x0001)
                    // and clears the other route pieces.
                    if (swapper.containsPiece(sprite)) {
                        lockGrid();
                        boolean enableCursor = false;
                        Cursor iter = swapper.items();
                        while (iter.hasNext()) {
                            Sprite other = (Sprite) iter.next();
                            if (!(other instanceof SelectionModel)) continue;
                            if (other == sprite) {
                                // The cursor sound plays only when playCancelSound is set and the
                                // piece had no selection before this tap.
                                if (playCancelSound && !hasSelection((SelectionModel) other)) {
                                    enableCursor = true;
                                }
                                resetCard((SelectionModel) other);
                            } else {
                                clearCard((SelectionModel) other);
                            }
                        }
                        iter.delete();
                        refreshGrid();
                        if (enableCursor) {
                            SlotContainer slots = (SlotContainer) getSpec();
                            getBoard().playSound(slots.slotD);
                        }
                    } else {
                        // Tapping outside the route swaps the first selected route piece, in route
                        // order, with the tapped sprite. Views are flushed before the swap.
                        lockGrid();
                        Sprite selected = null;
                        Cursor iter = swapper.items();
                        while (iter.hasNext()) {
                            Sprite other = (Sprite) iter.next();
                            if (other instanceof SelectionModel) {
                                SelectionModel candidate = (SelectionModel) other;
                                if (hasSelection(candidate)) {
                                    selected = other;
                                    break;
                                }
                            }
                        }
                        iter.delete();
                        refreshGrid();
                        if (selected != null) {
                            swapper.trySwap(selected, sprite);
                            SlotContainer slots = (SlotContainer) getSpec();
                            getBoard().playSound(slots.slotD);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dragging a chained card in link or stack mode drops all chains. In search mode it clears
     * only that card.
     */
    public void onDrag(Sprite draggedSprite) {
        if (!(draggedSprite instanceof SelectionModel)) {
            return;
        }
        SelectionModel card = (SelectionModel) draggedSprite;

        if (getBoard().isLinkMode() || getBoard().isStackMode()) {
            lockGrid();
            if (hasSelection(card)) {
                clearChains();
            }
            clearCard(card);
            refreshGrid();
        } else if (getBoard().isSearchMode()) {
            lockGrid();
            if (hasSelection(card)) {
                clearCard(card);
            }
            refreshGrid();
        }
    }

    /**
     * A card counts as movable while it carries chain flags, which also decides whether
     * updateDeckCard shows its highlight.
     */
    public boolean isMovable(Sprite draggedSprite) {
        if (!(draggedSprite instanceof SelectionModel)) {
            return false;
        }
        return hasSelection((SelectionModel) draggedSprite);
    }

    /**
     * Finds the best chain or card for a hint. Non-card arguments return null. Link and search
     * modes search chains around the tapped card; stack mode picks a card one rank from the
     * source.
     */
    public Sprite findTarget(Sprite sourceSprite, Sprite tappedSprite, boolean selectAll, boolean updateSelection, PooledArrayList sortedBy) {
        Sprite selected = null;
        if (tappedSprite != null && !(tappedSprite instanceof SelectionModel)) {
            return null;
        }
        SelectionModel pieces = (SelectionModel) tappedSprite;
        if (sourceSprite != null && !(sourceSprite instanceof SelectionModel)) {
            return null;
        }
        SelectionModel data = (SelectionModel) sourceSprite;
        if (getBoard().isLinkMode() || getBoard().isSearchMode()) {
            lockGrid();
            int level;
            boolean tapMode;
            // Both modes look for chains of at least two cards; link mode also accepts a lone card
            // through the single-ace rule.
            if (getBoard().isLinkMode()) {
                level = 2;
                tapMode = true;
            } else {
                level = 2;
                tapMode = false;
            }
            PooledArrayList maxData = PooledArrayList.create();
            int maxSize = 0;
            Cursor iter = gridCards();
            while (iter.hasNext()) {
                SelectionModel source = (SelectionModel) iter.next();
                // Only start cards within one cell of the tapped card are tried. distance returns
                // -1 when the tapped card is null or off the grid, and then every grid card is
                // tried.
                if (distance(source, pieces) >= level) {
                    continue;
                }
                // With selectAll, each start card is searched twice, first letting chains pass
                // over Bullets and then without. A result that is empty or lacks the tapped card
                // is dropped.
                boolean tap = selectAll;
                while (true) {
                    PooledArrayList tempData = searchChains(data, source, level, tapMode, tap);
                    if (tempData.isEmpty() || (pieces != null && !tempData.contains(pieces))) {
                        if (tempData != null) {
                            tempData.delete();
                            tempData = null;
                        }
                        if (!tap) {
                            break;
                        } else {
                            tap = false;
                            continue;
                        }
                    }
                    int size = 0;
                    // size counts the Bullets in the chain found with Bullets allowed, so fewer
                    // Bullets can be preferred when choosing the best chain.
                    if (tap) {
                        int targetIndex = -1;
                        SelectionModel entry;
                        Cursor iter2 = tempData.iterator();
                        while (iter2.hasNext()) {
                            entry = (SelectionModel) iter2.next();
                            if (entry instanceof Bullet) size++;
                            if (entry == pieces) {
                                targetIndex = iter2.nextIndex();
                            }
                        }
                        iter2.delete();
                        // Scanning forward and then backward from the tapped card, the first
                        // Bullet met is allowed and the next one marks a cut. If the tapped card
                        // is a Bullet, the first Bullet on each side marks the cut.
                        if (size > 0 && targetIndex >= 0) {
                            boolean isTarget = pieces instanceof Bullet;
                            boolean target = false;
                            int j = targetIndex + 1;
                            for (; j < tempData.count(); j++) {
                                entry = (SelectionModel) tempData.get(j);
                                if (entry instanceof Bullet) {
                                    if (isTarget || target) break;
                                    target = true;
                                }
                            }
                            // That Bullet and everything beyond it are removed from the end, but
                            // the list is never cut to level entries or fewer.
                            while (j < tempData.count() && tempData.count() > level) {
                                entry = (SelectionModel) tempData.pop();
                                if (entry instanceof Bullet) size--;
                            }
                            for (j = targetIndex - 1; j >= 0; j--) {
                                entry = (SelectionModel) tempData.get(j);
                                if (entry instanceof Bullet) {
                                    if (isTarget || target) break;
                                    target = true;
                                }
                            }
                            // Same trim toward the front, removing from the cut index down to
                            // index 0 while more than level cards remain.
                            while (j >= 0 && tempData.count() > level) {
                                entry = (SelectionModel) tempData.removeAt(j--);
                                if (entry instanceof Bullet) size--;
                            }
                        }
                    }
                    // The best chain has the fewest Bullets; on a tie, the longer chain wins, and
                    // equal length lets the later chain replace the earlier one.
                    if (maxData.isEmpty()
                            || size <= maxSize
                            && (size != maxSize || tempData.count() >= maxData.count())) {
                        maxData.delete();
                        maxData = tempData;
                        maxSize = size;
                        tempData = null;
                    }
                    if (tempData != null) {
                        tempData.delete();
                    }
                    if (!tap) {
                        break;
                    } else {
                        tap = false;
                    }
                }
            }
            iter.delete();
            if (!maxData.isEmpty()) {
                // When the best chain holds Bullets, its first Bullet is returned; otherwise its
                // first card is returned.
                if (maxSize > 0) {
                    selected = (Sprite) maxData.get(0);
                    Cursor iter3 = maxData.iterator();
                    while (iter3.hasNext()) {
                        SelectionModel source = (SelectionModel) iter3.next();
                        if (source instanceof Bullet) {
                            selected = (Sprite) source;
                            break;
                        }
                    }
                    iter3.delete();
                } else {
                    selected = (Sprite) maxData.get(0);
                }
                // Rewrites the chain flags to match the best list: its first card starts a fresh
                // chain and each later card is linked after the one before it.
                if (updateSelection) {
                    Cursor iter4 = maxData.iterator();
                    SelectionModel prev = (SelectionModel) iter4.next();
                    initCard(prev);
                    while (iter4.hasNext()) {
                        SelectionModel next = (SelectionModel) iter4.next();
                        linkCards(next, prev);
                        prev = next;
                    }
                    iter4.delete();
                }
                // The caller's list receives the chain in order; the list object itself stays with
                // the caller.
                if (sortedBy != null) {
                    Cursor iter5 = maxData.iterator();
                    while (iter5.hasNext()) {
                        sortedBy.add((SelectionModel) iter5.next());
                    }
                    iter5.delete();
                }
            }
            maxData.delete();
            refreshGrid();
        } else if (getBoard().isStackMode()) {
            // Without a source, the top of the active queue is used. A non-card on top ends with
            // null, and an empty queue leaves data null, which matches any card.
            if (data == null) {
                ActiveItemQueue queue = getBoard().getActiveQueue();
                if (queue != null) {
                    Sprite top = queue.peek();
                    if (top == null || top instanceof SelectionModel) {
                        data = (SelectionModel) top;
                    } else {
                        return null;
                    }
                }
            }
            lockGrid();
            Cursor iter = gridCards();
            while (iter.hasNext()) {
                SelectionModel source = (SelectionModel) iter.next();
                // Picks a card one rank above or below data, wrapping between 13 and 1. A
                // non-Bullet match ends the scan; a Bullet match is kept only until a later match
                // replaces it.
                if (data == null || rankCompare(data, source.getSuit(), source.getRank(), 0, 1) != 0) {
                    selected = (Sprite) source;
                    if (!(selected instanceof Bullet)) break;
                }
            }
            iter.delete();
            if (sortedBy != null) {
                sortedBy.add(selected);
            }
            refreshGrid();
        }
        return selected;
    }

    /**
     * Submits the current chain without validating it: the chain is read, all flags are cleared,
     * and a non-empty chain is removed with the length-based sound.
     */
    public void finishMove() {
        lockGrid();
        // Null when no chain start is in the grid, which skips the sound and removal.
        PooledArrayList cardChain = collectChain();
        clearChains();
        refreshGrid();
        if (cardChain != null) {
            SlotContainer slots = (SlotContainer) getSpec();
            int count = cardChain.count();
            if (count <= 1) {
                getBoard().playSound(slots.slotF);
            } else if (count <= 2) {
                getBoard().playSound(slots.slotG);
            } else if (count <= 3) {
                getBoard().playSound(slots.slotH);
            } else {
                getBoard().playSound(slots.slotI);
            }
            getBoard().refreshAll();
            Cursor iter = cardChain.iterator();
            while (iter.hasNext()) {
                SelectionModel card = (SelectionModel) iter.next();
                iter.remove();
                getBoard().removePiece((Sprite) card, true);
            }
            iter.delete();
            cardChain.delete();
            getBoard().setLocked(true);
        }
    }

    /**
     * Scans up to maxSteps cells row-major from the start cell for an occupied cell where the
     * source would join a chain. The results are left in the search fields for the getters.
     */
    public boolean trySearchMove(Sprite sourceSprite, int startCol, int startRow, int maxSteps, boolean includeSource) {
        cursorCol = startCol;
        cursorRow = startRow;
        // Starting wrapped stops the scan at the grid's end instead of going round to (0,0). It
        // also allows Bullets in the chain checks from the first step.
        searchWrapped = includeSource;
        found = false;
        exhausted = false;
        foundCard = null;
        // The search fields are reset even when the call returns early, so the getters then report
        // no match.
        if (!getBoard().isSearchMode()) {
            return false;
        } else if (!(sourceSprite instanceof SelectionModel)) {
            return false;
        }
        SelectionModel source = (SelectionModel) sourceSprite;
        boolean hasSelection = hasSelection(source);
        final int level = 2;
        while (--maxSteps >= 0) {
            // The grid is rebuilt at the top of each step, so any trial placement from the
            // previous step is gone.
            lockGrid();
            // After lockGrid these return the matrix size; a cursor outside it ends the scan
            // immediately.
            if (cursorCol < 0 || cursorCol >= gridCols() ||
                    cursorRow < 0 || cursorRow >= gridRows()) {
                break;
            }
            // rebuildGrid never fills row 0 or the last row, so those cells read empty and are
            // passed over.
            Sprite sprite = (Sprite) cellAt(cursorCol, cursorRow);
            if (sprite != null) {
                // The source is written into the occupied cell in the matrix only; the sprites'
                // own positions are not touched.
                putCardAt(source, cursorCol, cursorRow);
                // This local shadows the field; the field is set separately when a match is
                // confirmed.
                boolean found = false;
                Cursor iter = gridCards();
                while (iter.hasNext()) {
                    SelectionModel pieces = (SelectionModel) iter.next();
                    // Start cards more than one cell from the source, by distance, are skipped.
                    if (distance(pieces, source) >= level) continue;
                    PooledArrayList maxData = searchChains(null, pieces, level, false, searchWrapped);
                    found = !maxData.isEmpty() && maxData.contains(source);
                    maxData.delete();
                    if (found) {
                        foundCard = sprite;
                        break;
                    }
                }
                iter.delete();
                if (found) {
                    // Breaking before the cursor advances leaves getSearchCol and getSearchRow on
                    // the matching cell.
                    this.found = true;
                    break;
                }
            }
            // For example, on a 5-column grid cell (4,2) is followed by (0,3). Passing the last
            // row returns to (0,0): the first time marks the scan as wrapped, the second marks it
            // exhausted.
            cursorCol++;
            if (cursorCol >= gridCols()) {
                cursorCol = 0;
                cursorRow++;
                if (cursorRow >= gridRows()) {
                    cursorRow = 0;
                    if (searchWrapped) {
                        exhausted = true;
                        break;
                    } else {
                        searchWrapped = true;
                    }
                }
            }
            refreshGrid();
        }
        refreshGrid();
        // A source that had a selection before the scan is reset to a lone selection on exit.
        if (hasSelection) {
            resetCard(source);
        }
        // The local flag is out of scope here, so this returns the field.
        return found;
    }

    public boolean isFound() {
        return found;
    }

    public boolean isExhausted() {
        return exhausted;
    }

    public int getSearchCol() {
        return cursorCol;
    }

    public int getSearchRow() {
        return cursorRow;
    }

    public Sprite getFoundCard() {
        return foundCard;
    }

    public boolean isSearchWrapped() {
        return searchWrapped;
    }

    public void showPile(Sprite sprite) {
        pickPileView(sprite);
    }

    public void dismissPile(Sprite sprite) {
        hidePile(sprite);
    }

    /**
     * Drops the sprite from the pending list and from the matrix, if it is there.
     */
    public void remove(Sprite sprite) {
        pendingCards.remove(sprite);
        if (grid.contains(sprite)) {
            grid.remove(sprite);
        }
    }

    /**
     * Reports whether every inner grid cell holds a card, counting ineligible cards too, since the
     * grid is rebuilt without the eligibility filter.
     */
    public boolean checkWin() {
        rebuildGrid(false);
        boolean result = true;
        // Rows 1 through height-2 are checked, matching the rows rebuildGrid fills; for example, a
        // 7-row grid checks rows 5 down to 1.
        for (int r = grid.getHeight() - 2; r >= 1; --r) {
            for (int c = grid.getWidth() - 1; c >= 0; --c) {
                SelectionModel card = cellAt(c, r);
                // The break only leaves the inner loop; once an empty cell is seen, result stays
                // false.
                if (card == null) {
                    result = false;
                    break;
                }
            }
        }
        refreshGrid();
        return result;
    }

    /**
     * Moves every grid card, ineligible ones included. Link and search modes shuffle positions,
     * and stack mode takes the cards off the parent.
     */
    public void reshuffle() {
        rebuildGrid(false);

        // Chains are cleared while the grid is still filled, because clearChains only reaches
        // cards in the matrix.
        clearChains();
        PooledArrayList cards = PooledArrayList.create();
        Cursor iter = grid.cursor();
        while (iter.hasNext()) {
            cards.add(iter.next());
        }
        iter.delete();
        // The matrix is released here, so the swaps below change only sprite positions.
        refreshGrid();

        if (!cards.isEmpty()) {
            if (getBoard().isLinkMode() || getBoard().isSearchMode()) {
                // Each card is swapped three times with a random card. For example, with 4 cards i
                // runs from 11 down to 0 and index1 cycles 3,2,1,0 three times.
                for (int i = cards.count() * 3 - 1; i >= 0; --i) {
                    int index1 = i % cards.count();
                    int index2 = HandleRegistry.random(cards.count());
                    Sprite s1 = (Sprite) cards.get(index1);
                    Sprite s2 = (Sprite) cards.get(index2);
                    int col1 = s1.getGridX();
                    int row1 = s1.getGridY();
                    s1.setGridPosition(s2.getGridX(), s2.getGridY());
                    s2.setGridPosition(col1, row1);
                }
            } else if (getBoard().isStackMode()) {
                // Each card is taken out of the list before it is removed from the parent.
                Cursor iter2 = cards.iterator();
                while (iter2.hasNext()) {
                    Sprite s = (Sprite) iter2.next();
                    iter2.remove();
                    parent.removeNode(s);
                }
                iter2.delete();
            }
        }
        cards.delete();
    }

    // The chain flags pack the chain position plus one in the low byte
    // and the direction to the next card plus one in the byte above it.
    private boolean hasSelection(SelectionModel card) {
        return (card.getChainFlags() != NO_FLAG);
    }

    private void clearFlags(SelectionModel card) {
        card.setChainFlags(NO_FLAG);
    }

    /**
     * Stores value+1 so that position 0 differs from NO_FLAG. For example, position 2 turns 0x0500
     * into 0x0503; a value of 255 would carry into the direction byte.
     */
    private void setLowBits(SelectionModel card, int value) {
        card.setChainFlags(card.getChainFlags() & (~MASK_VALUE) | (value + 1));
    }

    private int getLowBits(SelectionModel card) {
        // Returns -1 for a card without flags.
        return (card.getChainFlags() & MASK_VALUE) - 1;
    }

    /**
     * Any negative value stores 0, meaning no next card. Index 7 stores 8, so 0x0003 becomes
     * 0x0803.
     */
    private void setHighBits(SelectionModel card, int value) {
        if (value < 0) value = -1;
        card.setChainFlags(card.getChainFlags() & (~(MASK_VALUE << CELL_BITS)) | ((value + 1) << CELL_BITS));
    }

    private int getHighBits(SelectionModel card) {
        // The mask keeps only the second byte, so higher bits in the flags do not leak into the
        // result.
        return ((card.getChainFlags() >> CELL_BITS) & MASK_VALUE) - 1;
    }

    /**
     * Flushes queued view updates and empties the matrix; every grid read after this needs a
     * rebuild.
     */
    private void refreshGrid() {
        // Clearing ready first makes later queueCard calls update views at once instead of adding
        // to the list.
        ready = false;
        grid.clear();
        Cursor i = pendingCards.iterator();
        while (i.hasNext()) {
            SelectionModel card = (SelectionModel) i.next();
            i.remove();
            if (card instanceof Sprite) {
                Sprite s = (Sprite) card;
                updateDeckCard(s);
            }
        }
        i.delete();
    }

    /**
     * Builds the grid from eligible cards only; the chain editing paths use this.
     */
    private void lockGrid() {
        rebuildGrid(true);
    }

    /**
     * Rebuilds the matrix from the parent's nodes using the Grid's current column and row counts,
     * then marks the grid ready.
     */
    private void rebuildGrid(boolean requireEligible) {
        // Pending updates are flushed and the old contents dropped before the matrix is resized
        // and refilled.
        refreshGrid();

        Grid gm = HandleRegistry.getGrid();
        int cols = gm.getColumns();
        int rows = gm.getRows();
        grid.setSize(cols, rows);
        Cursor iter = parent.getNodeList();
        while (iter.hasNext()) {
            ResourceBinding binding = (ResourceBinding) iter.next();
            if (!(binding instanceof SelectionModel) ||
                    !(binding instanceof Sprite)) {
                continue;
            }
            SelectionModel card = (SelectionModel) binding;
            // Without this filter, as in checkWin and reshuffle, ineligible cards are placed too.
            if (requireEligible && !card.isEligible()) {
                continue;
            }
            Sprite sprite = (Sprite) binding;
            // Skipped nodes and sprites held by an ItemQueue take no cell.
            if ((sprite instanceof Node && ((Node) sprite).isSkipped()) ||
                    (sprite.getHolder() instanceof ItemQueue)) {
                continue;
            }
            int c = gm.xToColumn(sprite.getGridX());
            int r = gm.yToRow(sprite.getGridY());
            // Only rows 1 to rows-2 are filled. When two sprites map to the same cell, the one
            // reached first in the node list keeps it.
            if (c >= 0 && c < cols && r >= 1 && r < rows - 1 && grid.getAt(c, r) == null) {
                grid.putAt(sprite, c, r);
            }
        }
        iter.delete();
        ready = true;
    }

    /**
     * Out-of-range or not-ready lookups give null, so neighbour probes at the edges read as empty
     * cells.
     */
    private SelectionModel cellAt(int col, int row) {
        if (!ready) {
            return null;
        }
        if (col < 0 || row < 0 || col >= grid.getWidth() || row >= grid.getHeight()) {
            return null;
        }
        return (SelectionModel) grid.getAt(col, row);
    }

    /**
     * Gives -1 while the grid is not ready; otherwise the matrix decides the column.
     */
    private int colOf(SelectionModel card) {
        if (!ready) {
            return -1;
        }
        return grid.columnOf(card);
    }

    private int rowOf(SelectionModel card) {
        if (!ready) {
            return -1;
        }
        return grid.rowOf(card);
    }

    /**
     * Out-of-range targets and a not-ready grid are ignored.
     */
    private void putCardAt(SelectionModel card, int col, int row) {
        if (!ready) {
            return;
        }
        if (col < 0 || row < 0 || col >= grid.getWidth() || row >= grid.getHeight()) {
            return;
        }
        grid.putAt(card, col, row);
    }

    /**
     * Zero while the grid is not ready, which makes the bounds check in trySearchMove end the
     * scan.
     */
    private int gridCols() {
        if (!ready) {
            return 0;
        }
        return grid.getWidth();
    }

    private int gridRows() {
        if (!ready) {
            return 0;
        }
        return grid.getHeight();
    }

    /**
     * Unlike the other helpers this does not check ready; after refreshGrid the matrix is empty,
     * so the cursor yields nothing. Callers must delete the cursor.
     */
    private Cursor gridCards() {
        return grid.cursor();
    }

    /**
     * While the grid is ready, the view update waits in the pending list, without duplicates,
     * until refreshGrid; otherwise it runs now.
     */
    private void queueCard(SelectionModel card) {
        if (ready) {
            if (!pendingCards.contains(card)) pendingCards.add(card);
        } else {
            if (card instanceof Sprite) {
                Sprite sprite = (Sprite) card;
                updateDeckCard(sprite);
            }
        }
    }

    /**
     * Chebyshev distance in cells, or -1 when either card is missing or off the grid. For example,
     * (2,3) and (4,2) give max(2,1) = 2. Callers test >= level, so -1 counts as near.
     */
    private int distance(SelectionModel card1, SelectionModel card2) {
        if (card1 == null || card2 == null) return -1;
        int col1 = colOf(card1);
        if (col1 < 0 || col1 >= grid.getWidth()) return -1;
        int row1 = rowOf(card1);
        if (row1 < 0 || row1 >= grid.getHeight()) return -1;
        int col2 = colOf(card2);
        if (col2 < 0 || col2 >= grid.getWidth()) return -1;
        int row2 = rowOf(card2);
        if (row2 < 0 || row2 >= grid.getHeight()) return -1;

        col1 = col2 - col1;
        if (col1 < 0) col1 = -col1;
        row1 = row2 - row1;
        if (row1 < 0) row1 = -row1;
        if (col1 < row1) return row1;
        else return col1;
    }

    /**
     * Makes the card a lone chain, at position 0 with no next card (flags 0x0001), which still
     * counts as selected.
     */
    private void resetCard(SelectionModel card) {
        setLowBits(card, 0);
        setHighBits(card, -1);
        queueCard(card);
    }

    private void clearCard(SelectionModel card) {
        clearFlags(card);
        queueCard(card);
    }

    /**
     * Among the eight neighbours, picks the chained card with the highest position; on a tie the
     * first found in DX order is kept.
     */
    private SelectionModel findNeighbour(SelectionModel card) {
        int c = colOf(card);
        int r = rowOf(card);
        SelectionModel neighbour = null;
        for (int i = 0; i < DX.length; i++) {
            SelectionModel adjacent = cellAt(c + DX[i], r + DY[i]);
            if (adjacent != null && hasSelection(adjacent)) {
                if (neighbour == null) {
                    neighbour = adjacent;
                } else {
                    // Comparing positions makes a tapped card join the newest end of a chain
                    // rather than an earlier card.
                    if (getLowBits(adjacent) > getLowBits(neighbour)) {
                        neighbour = adjacent;
                    }
                }
            }
        }
        return neighbour;
    }

    /**
     * Follows direction fields from the card, clearing each card it passes, then marks a new chain
     * end.
     */
    private void walkLine(SelectionModel card, boolean reset) {
        int c = colOf(card);
        int r = rowOf(card);
        SelectionModel curCard = card;
        // When resetting, the first card of the line keeps its flags.
        boolean pastFirst = !reset;
        do {
            int index = getHighBits(curCard);
            if (!pastFirst) {
                pastFirst = true;
            } else {
                clearCard(curCard);
            }
            // The walk ends at a card with no next direction or at an empty cell.
            if (index < 0) {
                break;
            }
            c += DX[index];
            r += DY[index];
            curCard = cellAt(c, r);
        } while (curCard != null);

        // When not resetting, the card itself was cleared, so its highest-positioned chained
        // neighbour becomes the new end instead.
        if (!reset) {
            card = findNeighbour(card);
        }
        if (card != null) {
            setHighBits(card, -1);
            queueCard(card);
        }
    }

    private void unstackCard(SelectionModel card) {
        walkLine(card, false);
    }

    private void stackCard(SelectionModel card) {
        walkLine(card, true);
    }

    /**
     * Appends card after card2: card2 starts a chain or is trimmed to be the end, then card takes
     * the next position and card2's direction points at it.
     */
    private void linkCards(SelectionModel card, SelectionModel card2) {
        if (!hasSelection(card2)) {
            initCard(card2);
        } else {
            stackCard(card2);
        }
        resetCard(card);
        // For example, card2 at (3,3) with position 1 and card at (4,4): card gets position 2, and
        // offset (1,1) matches index 7, so card2's direction becomes 7.
        setLowBits(card, getLowBits(card2) + 1);
        int col = colOf(card);
        int row = rowOf(card);
        int col2 = colOf(card2);
        int row2 = rowOf(card2);
        col -= col2;
        row -= row2;
        int index;
        for (index = 0; index < DX.length; index++) {
            if (col == DX[index] && row == DY[index]) {
                setHighBits(card2, index);
                queueCard(card2);
                setHighBits(card, -1);
                return;
            }
        }
        // A card2 that is not one of the eight neighbours drops every chain.
        clearChains();
    }

    /**
     * Drops every chain in the matrix before making this card a lone chain.
     */
    private void initCard(SelectionModel card) {
        clearChains();
        resetCard(card);
        setLowBits(card, 0);
        setHighBits(card, -1);
    }

    /**
     * Clears the flags of every card in the matrix; after refreshGrid the matrix is empty and this
     * does nothing.
     */
    private void clearChains() {
        Cursor iter = grid.cursor();
        while (iter.hasNext()) {
            SelectionModel card = (SelectionModel) iter.next();
            if (hasSelection(card)) {
                clearCard(card);
            }
        }
        iter.delete();
    }

    /**
     * True for the first card of a chain.
     */
    private boolean isLeaf(SelectionModel card) {
        if (!hasSelection(card)) {
            return false;
        }
        return (getLowBits(card) == 0);
    }

    /**
     * True for the last card of a chain; a lone card is both first and last.
     */
    private boolean isTopLevel(SelectionModel card) {
        if (!hasSelection(card)) {
            return false;
        }
        return (getHighBits(card) == -1);
    }

    /**
     * Reads a chain from its first card forward. If the matrix holds more than one chain start,
     * the one the cursor reaches first is used. The caller must delete the returned list.
     */
    private PooledArrayList collectChain() {
        SelectionModel firstCard = null;
        Cursor iter = grid.cursor();
        while (iter.hasNext()) {
            SelectionModel card = (SelectionModel) iter.next();
            if (!hasSelection(card) || !isLeaf(card)) {
                continue;
            }
            firstCard = card;
            break;
        }
        iter.delete();

        if (firstCard == null) {
            return null;
        }
        PooledArrayList result = PooledArrayList.create();
        SelectionModel tempCard = firstCard;
        int c = colOf(tempCard);
        int r = rowOf(tempCard);
        // Stops at the card with no direction, or where the pointed-to cell is empty.
        while (true) {
            result.add(tempCard);
            int index = getHighBits(tempCard);
            if (index < 0) {
                break;
            }
            c += DX[index];
            r += DY[index];
            tempCard = cellAt(c, r);
            if (tempCard == null) {
                break;
            }
        }
        return result;
    }

    // Returns 1 if card2 is step ranks above card1, -1 if step ranks below, 0 otherwise;
    // the suit group must match on even steps and differ on odd steps.
    private int matchRank(SelectionModel card1, SelectionModel card2, int dist, int step) {
        int suit = card1.getSuit();
        if (suit == -1) return 0;
        // Suits 0 and 1 form one colour group and all other suits the other; a suit of -1 never
        // matches.
        boolean isRed = (suit == 0) || (suit == 1);

        suit = card2.getSuit();
        if (suit == -1) return 0;
        boolean nextIsRed = (suit == 0) || (suit == 1);
        if (step % 2 != 0) nextIsRed = !nextIsRed;
        if (isRed != nextIsRed) return 0;

        int firstRank = card1.getRank();
        int secondRank = card2.getRank();
        // Ranks 1..13 wrap: from rank 13 with step 1, (12+1)%13+1 gives 1, so an ace counts as one
        // above a king.
        int nextRank = (firstRank - 1 + step) % 13 + 1;
        if (nextRank == secondRank && dist >= 0) return 1;

        // Going down from rank 1 with step 1, (0-1)%13 is -1, which becomes 12, and adding 1 gives
        // 13.
        nextRank = (firstRank - 1 - step) % 13;
        if (nextRank < 0) nextRank += 13;
        nextRank++;
        if (nextRank == secondRank && dist <= 0) return -1;
        return 0;
    }

    /**
     * Checks that consecutive cards form a run in one direction by matchRank, with the source,
     * when present, leading the chain.
     */
    private boolean isValidRun(SelectionModel sourceCard, PooledArrayList cardChain,
                               int minChainLength, boolean checkForAll, boolean checkForSetSide) {
        if (cardChain.count() == 0) {
            return false;
        }
        // With checkForAll, a single ace passes before the length check.
        if (checkForAll) {
            if (cardChain.count() == 1) {
                SelectionModel card = (SelectionModel) cardChain.get(0);
                if (card.getRank() == 1) {
                    return true;
                }
            }
        }
        if (cardChain.count() < minChainLength) {
            return false;
        }

        // A non-null source is compared with the first chain card; a null source makes the first
        // card the starting point.
        SelectionModel curCard = sourceCard;
        boolean hasCards = false;
        int direction = 0;
        Cursor iter = cardChain.iterator();
        int steps = 1;
        while (true) {
            if (curCard == null) {
                if (!iter.hasNext()) break;
                curCard = (SelectionModel) iter.next();
            }
            // A Bullet as the current card is skipped when checkForSetSide allows it; the
            // following card then becomes the current card.
            if (curCard instanceof Bullet) {
                if (!checkForSetSide) {
                    iter.delete();
                    return false;
                } else {
                    curCard = null;
                    continue;
                }
            }
            if (!iter.hasNext()) break;

            SelectionModel nextCard = (SelectionModel) iter.next();
            // A skipped Bullet between two cards widens the step, so one Bullet between them
            // requires a rank two away.
            if (nextCard instanceof Bullet) {
                if (!checkForSetSide) {
                    iter.delete();
                    return false;
                } else {
                    steps++;
                    continue;
                }
            }
            hasCards = true;
            // The previous result is fed back as dist, so once a run goes up (1) or down (-1) it
            // must keep that direction.
            direction = matchRank(curCard, nextCard, direction, steps);
            if (direction == 0) {
                break;
            }
            curCard = nextCard;
            steps = 1;
        }
        iter.delete();
        // A chain where no pair was compared, such as one made only of Bullets, passes.
        if (hasCards) {
            if (direction == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Depth-first search over 8-neighbour paths from target that never revisit a card. It returns
     * the longest valid run of at least maxCount cards, or an empty list; the caller deletes it.
     */
    private PooledArrayList searchChains(SelectionModel source, SelectionModel target, int maxCount,
                                         boolean linearMode, boolean selectAll) {
        PooledArrayList foundSequence = PooledArrayList.create();
        PooledArrayList tempData = PooledArrayList.create();
        tempData.add(target);
        // Holds, for each depth, the next direction to try; -1 means the path ending there is
        // checked once before it is extended.
        IntList tempIndices = IntList.obtain();
        tempIndices.add(-1);
        // Linear mode seeds the result with the target alone when a one-card run passes, such as a
        // single ace.
        if (linearMode && isValidRun(source, tempData, maxCount, linearMode, selectAll)) {
            foundSequence.add(target);
        }

        do {
            SelectionModel last = (SelectionModel) tempData.last();
            int i = tempData.count() - 1;
            int c = colOf(last);
            int r = rowOf(last);

            boolean traversedAll = true;
            int direction;
            // Directions 0..7 are tried in turn at the current depth; the index has already
            // advanced before the step is taken, so a return to this depth resumes after it.
            while ((direction = tempIndices.get(i)) <= DX.length - 1) {
                tempIndices.set(i, direction + 1);
                if (direction >= 0) {
                    SelectionModel next = cellAt(c + DX[direction], r + DY[direction]);
                    // Empty cells and cards already on the path are not stepped onto.
                    if (next == null || tempData.contains(next)) continue;
                    tempData.add(next);
                    tempIndices.add(-1);
                }
                // The minimum length passed on is the path length capped at maxCount, so short
                // prefixes are checked for validity before they reach full length.
                int deleteTop;
                if (tempData.count() >= maxCount) {
                    deleteTop = maxCount;
                } else {
                    deleteTop = tempData.count();
                }

                if (isValidRun(source, tempData, deleteTop, linearMode, selectAll)) {
                    // Only paths of at least maxCount cards that are strictly longer than the
                    // current best replace it.
                    if (deleteTop >= maxCount && foundSequence.count() < tempData.count()) {
                        foundSequence.clear();
                        Cursor iter = tempData.iterator();
                        while (iter.hasNext()) {
                            foundSequence.add(iter.next());
                        }
                        iter.delete();
                    }

                    // A valid extension is kept and searched deeper from its new last card; an
                    // invalid one is popped below.
                    if (direction >= 0) {
                        traversedAll = false;
                        break;
                    }
                }
                if (direction >= 0) {
                    tempData.pop();
                    tempIndices.pop();
                }
            }
            // All eight directions are spent, so this depth is dropped and the search backtracks.
            if (traversedAll) {
                tempData.pop();
                tempIndices.pop();
            }
        } while (!tempData.isEmpty());
        tempData.delete();
        tempIndices.delete();

        return foundSequence;
    }

    /**
     * Returns 1 when rank is step above the source and lastRank >= 0, -1 when step below and
     * lastRank <= 0, and otherwise 0. Ranks wrap, so from rank 1 with step 1 the values are 2
     * above and 13 below.
     */
    public int rankCompare(SelectionModel sourceCard, int suit, int rank, int lastRank, int step) {
        if (sourceCard == null) return 0;
        if (sourceCard.getSuit() == -1) return 0;
        if (suit == -1) return 0;
        int sourceRank = sourceCard.getRank();
        int nextRank = (sourceRank - 1 + step) % 13 + 1;
        if (nextRank == rank && lastRank >= 0) return 1;

        nextRank = (sourceRank - 1 - step) % 13;
        if (nextRank < 0) nextRank += 13;
        nextRank++;
        if (nextRank == rank && lastRank <= 0) return -1;
        return 0;
    }

    /**
     * Compares by card2's suit and rank; colour plays no part.
     */
    private int compareCards(SelectionModel card, SelectionModel card2, int lastRank, int step) {
        return rankCompare(card, card2.getSuit(), card2.getRank(), lastRank, step);
    }

    /**
     * Checks that each pair of adjacent cards differs by one rank, either way, starting from the
     * source when present.
     */
    private boolean isValidSequence(SelectionModel source, PooledArrayList cardChain,
                                    int minChainLength, boolean includeSource) {
        if (cardChain.count() == 0) {
            return false;
        }
        if (cardChain.count() < minChainLength) {
            return false;
        }

        SelectionModel curCard = source;
        Cursor iter = cardChain.iterator();
        // Starting at 1 lets a chain with no compared pair pass.
        int direction = 1;
        while (true) {
            if (curCard == null) {
                if (!iter.hasNext()) break;
                curCard = (SelectionModel) iter.next();
            }
            if (curCard instanceof Bullet) {
                if (!includeSource) {
                    iter.delete();
                    return false;
                } else {
                    curCard = null;
                    continue;
                }
            }
            if (!iter.hasNext()) break;

            SelectionModel nextCard = (SelectionModel) iter.next();
            // A Bullet as the next card restarts the pairing, so the cards on either side of it
            // are not compared with each other.
            if (nextCard instanceof Bullet) {
                if (!includeSource) {
                    iter.delete();
                    return false;
                } else {
                    curCard = null;
                    continue;
                }
            }
            // lastRank 0 accepts either direction for every pair, so a sequence may go up and then
            // down.
            direction = compareCards(curCard, nextCard, 0, 1);
            if (direction == 0) {
                break;
            }
            curCard = nextCard;
        }
        iter.delete();

        if (direction == 0) {
            return false;
        }

        return true;
    }

    /**
     * Builds a text line for a card: suit and rank for a BaseSprite or a Bullet marker, then its
     * grid column and row, with labels from xorDecode.
     */
    private String describeCard(SelectionModel card) {
        StringBuffer result = new StringBuffer();
        if (card instanceof BaseSprite) {
            result.append(xorDecode(""));
            result.append(card.getSuit());
            result.append(xorDecode(""));
            result.append(card.getRank());
        } else if (card instanceof Bullet) {
            result.append(xorDecode(""));
        }

        result.append(xorDecode(""));
        result.append(colOf(card));
        result.append(xorDecode(""));
        result.append(rowOf(card));
        return result.toString();
    }

    /**
     * Lists the card count and then one indexed line per card, using describeCard.
     */
    private String describeCards(PooledArrayList cards) {
        StringBuffer sb = new StringBuffer();
        sb.append(xorDecode(""));
        sb.append(cards.count());
        sb.append("\n");

        Cursor iter = cards.iterator();
        while (iter.hasNext()) {
            SelectionModel card = (SelectionModel) iter.next();
            sb.append(xorDecode(""));
            sb.append(iter.nextIndex());
            sb.append(xorDecode(""));
            sb.append(describeCard(card));
            sb.append("\n");
        }
        iter.delete();

        return sb.toString();
    }

    public void hideCardViews() {
        hideAllCards();
    }

    public void releaseViews() {
        hideCardViews();
    }

    /**
     * Attaching to a scene that is not a SlotContainer throws a RuntimeException, after the
     * superclass has already run its attach step.
     */
    protected void onSourceAttached(SceneBase scene) {
        super.onSourceAttached(scene);
        if (!(scene instanceof SlotContainer)) {
            throw new RuntimeException(xorDecode("") + scene);
        }
    }

    public void onStart() {
    }

    public void onTick(int timer) {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void draw() {
    }

    /**
     * Takes an instance from the shared pool; reuse prepares its grid and pending list.
     */
    public static CardTable instance() {
        return (CardTable) pool.acquire();
    }

    /**
     * Returns this instance to the pool rather than discarding it.
     */
    public void delete() {
        pool.release(this);
    }

    /**
     * ready starts false, so grid helpers give empty answers until the first rebuild.
     */
    public void reuse() {
        super.reuse();

        ready = false;
        grid = ObjectMatrix.obtain();
        pendingCards = PooledArrayList.create();
    }

    /**
     * grid and pendingCards are null from here until the next reuse, so no board method may run in
     * between.
     */
    public void recycle() {
        pendingCards.delete();
        pendingCards = null;
        grid.delete();
        grid = null;

        super.recycle();
    }

    /**
     * Turns a missing class into a NoClassDefFoundError carrying the original message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * XORs each character of a copy of the input with a key that repeats every five positions, and
     * returns the result as a new string.
     */
    private static String xorDecode(String s) {
        char[] cc = s.toCharArray();
        boolean check = true;
        for (int i = 0; check ? i < cc.length : true; i++) {
            cc[i] ^= i % 5 == 0 ? 'l' : i % 5 == 1 ? 5 : i % 5 == 2 ? 'y' : i % 5 == 3 ? 'y' : '+';
            if (!check) {
                break;
            }
        }
        return new String(cc);
    }
}
