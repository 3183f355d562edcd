/*
 * Runs a timed three-tile round as a state machine. setState performs each state's entry actions:
 * it flips tiles, sets the progress widget fill and arms stateTimer. update, called from onTick
 * every frame, counts the timers down and moves to the next state once the timer has elapsed and
 * the tiles have stopped flipping or moving. A round goes start, reveal, hide outer, hide target,
 * shuffle, pick, then hit or miss; each hit recenters the target and reshuffles until the
 * configured number of hits is reached. Every tunable value comes from the PooledTextStyle spec
 * enforced in onSourceAttached, and instances are pooled: reuse creates the tile list and recycle
 * tears it down.
 */
package app.ui;

import app.applet.HandleListener;
import app.applet.Registrable;
import app.core.LifecycleListener;
import app.core.PageListener;
import app.core.Pausable;
import app.pool2.PooledTextStyle;
import app.scene.SceneBase;
import neat.pool.Cursor;
import neat.pool.ObjectList;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

// shell game with three tiles: all tiles are shown, the outer ones are hidden, then the middle one;
// the tiles are shuffled and the player has to tap the tile that was in the middle
public class TileSequenceScreen extends ItemContainer implements PageListener, Pausable, LifecycleListener, Registrable, SelectCallback, Callback {

    /**
     * State codes are only compared for equality; STATE_IDLE is the only one isActive reports as
     * inactive.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_START = 10;
    private static final int STATE_REVEAL = 11;
    private static final int STATE_HIDE_OUTER = 12;
    private static final int STATE_HIDE_TARGET = 13;
    private static final int STATE_SHUFFLE = 30;
    private static final int STATE_PICK = 40;
    private static final int STATE_PICKED = 41;
    private static final int STATE_HIT = 50;
    private static final int STATE_MISS = 60;
    private static final int STATE_RECENTER = 70;
    private static final int STATE_HIDE_ALL = 71;

    /**
     * Names for the highlightMode values; startAnimation callers and onSelect's switch use the
     * literals 0 and 1.
     */
    private static final int HIGHLIGHT_PROGRESS = 0;
    private static final int HIGHLIGHT_TILES = 1;

    /**
     * Shared pool behind obtain and delete.
     */
    private static TrackedPool pool = new TrackedPool(TileSequenceScreen.class);

    /**
     * stateDeadline is the board time at which an idle screen starts the next round, or -1 for no
     * timed start; idleTicks counts queued start requests from onIdle; stateTimer is the time left
     * in the current state, with zero meaning elapsed.
     */
    private int state;
    private int stateDeadline;
    private int idleTicks;
    private int stateTimer;

    /**
     * Holds the three sprites by slot; swaps move sprites on screen but never reorder the list, so
     * slot 1 always holds the target card created second in STATE_START.
     */
    private ObjectList tiles = null;
    /**
     * Optional highlight spawner, created lazily in startAnimation and dropped in clearListener.
     */
    private Spawner animation = null;

    /**
     * highlightTimer counts down the highlight; when it reaches zero the animation is finished.
     * highlightMode selects the area onSelect outlines.
     */
    private int highlightTimer;
    private int highlightMode;

    /**
     * nextShuffleCount and nextSwapDuration grow from one shuffle phase to the next; shufflesLeft
     * counts swaps left in the current phase, swapDuration is the phase's move time, and
     * shuffleFirstPick forces the phase's first swap to involve the target.
     */
    private boolean shuffleFirstPick;
    private int nextShuffleCount;
    private int shufflesLeft;
    private int nextSwapDuration;
    private int swapDuration;

    /**
     * roundStep counts hits in the current round; level multiplies the score and is capped by the
     * spec; selectedIndex is the tapped slot or -1; spriteCursor is the score for the next
     * non-final hit.
     */
    private int roundStep;
    private int level;
    private int selectedIndex;
    private int spriteCursor;

    /**
     * The overlay is a named canvas node that pulses while overlayActive is set.
     */
    private boolean overlayActive;
    private Canvas overlay = null;
    private int overlayPhase;

    /**
     * Goes straight to idle without calling setState, so the deadline is not rounded to a slot:
     * the first timed start happens once board time reaches shadowX.
     */
    public void reset() {
        prepareRound();
        state = STATE_IDLE;
        stateTimer = 0;
        stateDeadline = ((PooledTextStyle)getSpec()).shadowX;
        idleTicks = 0;
        level = 0;
    }

    /**
     * Each call queues one round start, consumed by update while idle.
     */
    public void onIdle() {
        idleTicks++;
    }

    /**
     * Clears per-round state and reloads the starting shuffle count, swap duration and hit score
     * from the spec; runs on reset, on entering idle and on entering start.
     */
    private void prepareRound() {
        ProgressWidget w = getBoard().getProgressWidget();
        if (w != null) {
            w.resetAll();
        }
        // Sprites are only detached from the parent here; their list entries are overwritten by
        // tiles.set when the next round starts.
        releaseTiles();
        stopAnimation();
        PooledTextStyle cfg = (PooledTextStyle)getSpec();
        nextShuffleCount = cfg.hangingIndent;
        nextSwapDuration = cfg.wrapWidth;
        spriteCursor = cfg.shadowBlur;
        selectedIndex = -1;
        roundStep = 0;
        overlayActive = false;
    }

    private void releaseTiles() {
        for (int i = 0; i < tiles.size(); i++) {
            BaseSprite s = (BaseSprite)tiles.get(i);
            if (s != null) {
                parent.removeNode(s);
            }
        }
    }

    /**
     * True while any tile is mid-flip; the states that end on a flip wait on this. Null slots are
     * skipped.
     */
    private boolean anyTileBusy() {
        for (int i = 0; i < tiles.size(); i++) {
            BaseSprite s = (BaseSprite)tiles.get(i);
            if (s != null && s.isFlipping()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while any tile is still running a moveTo; the shuffle and recenter states wait on this.
     */
    private boolean anyTileMoving() {
        for (int i = 0; i < tiles.size(); i++) {
            BaseSprite s = (BaseSprite)tiles.get(i);
            if (s != null && s.isMoving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The spawner is created at most once per instance while it is held, and only if effects are
     * enabled and fontFamily names one. If none exists, mode and timer are left untouched and
     * onSelect draws nothing.
     */
    private void startAnimation(int mode, int durationMs) {
        PooledTextStyle c = (PooledTextStyle)getSpec();
        if (animation == null && getBoard().effectsEnabled() && (c.fontFamily != null)) {
            animation = (Spawner)EntityUtil.spawn(c.fontFamily, this, parent);
        }
        if (animation != null) {
            highlightMode = mode;
            highlightTimer = durationMs;
            animation.start();
        }
    }

    /**
     * Finishes the animation but keeps the reference, so a later startAnimation restarts the same
     * spawner.
     */
    private void stopAnimation() {
        if (animation != null) {
            animation.finish();
        }
    }

    /**
     * Both positions are read before either move is issued, so each sprite heads to the other's
     * old spot, after the spec's swapWait delay and over the current phase's swapDuration.
     */
    private void swapTiles(int i, int j) {
        BaseSprite a = (BaseSprite)tiles.get(i);
        BaseSprite b = (BaseSprite)tiles.get(j);
        int ax = a.getScreenX();
        int ay = a.getScreenY();
        int bx = b.getScreenX();
        int by = b.getScreenY();
        PooledTextStyle c = (PooledTextStyle)getSpec();
        a.moveTo(bx, by, c.swapWait, swapDuration);
        b.moveTo(ax, ay, c.swapWait, swapDuration);
    }

    public boolean isActive() {
        return (state != STATE_IDLE);
    }

    /**
     * Re-entering the current state does nothing. Without a progress widget the screen drops to
     * idle without running idle's entry actions. Some cases call setState recursively (start to
     * reveal, start or recenter to idle), so after such a call state already holds the later
     * value.
     */
    private void setState(int next) {
        if (state == next) {
            return;
        }

        Board board = getBoard();
        ProgressWidget w = board.getProgressWidget();
        if (w == null) {
            state = STATE_IDLE;
            return;
        }
        PooledTextStyle c = (PooledTextStyle)getSpec();
        state = next;
        stateTimer = 0;

        switch (state) {
            case STATE_IDLE:
                prepareRound();
                if (c.shadowY > 0 && c.shadowX >= 0) {
                    // Rounds up to the next slot shadowX + k*shadowY that lies strictly after now.
                    // Example: shadowX 1000, shadowY 500 and time 2300 gives (1300/500 + 1)*500 +
                    // 1000 = 2500; at time exactly 2500 it gives 3000.
                    stateDeadline = ((board.getTime() - c.shadowX) / c.shadowY + 1) * c.shadowY + c.shadowX;
                } else {
                    // With no valid slot spacing, only onIdle requests can start a round.
                    stateDeadline = -1;
                }
                break;

            case STATE_START: {
                prepareRound();
                w.setFill(0);

                // The second card's two spec values are the ones STATE_PICKED compares with
                // getSuit and getRank, which makes s2 the target.
                BaseSprite s1 = board.newCard(c.fontSize, c.lineHeight);
                BaseSprite s2 = board.newCard(c.letterSpacing, c.wordSpacing);
                BaseSprite s3 = board.newCard(c.baselineShift, c.underlinePos);

                // If any card cannot be created the round is abandoned; entering idle reruns
                // prepareRound and computes the next deadline.
                if (s1 == null || s2 == null || s3 == null) {
                    setState(STATE_IDLE);
                    return;
                }
                tiles.set(0, s1);
                tiles.set(1, s2);
                tiles.set(2, s3);

                // Tiles stay untouchable until STATE_PICK.
                for (int i = 0; i < tiles.size(); i++) {
                    BaseSprite s = (BaseSprite)tiles.get(i);
                    s.setHolder(this);
                    s.setTouchable(false);
                    s.setQueued(true);
                    s.setActive(true);
                }

                s1.setPosition(board.toPixelX(c.weight), board.toPixelY(c.italic));
                s2.setPosition(board.toPixelX(c.alignment), board.toPixelY(c.direction));
                s3.setPosition(board.toPixelX(c.decoration), board.toPixelY(c.decorationStyle));

                // Mode 0 highlights along the progress bar for maxLines.
                startAnimation(0, c.maxLines);

                // The overlay is looked up once and kept across rounds; a name that resolves to no
                // node is fatal.
                if (c.ellipsisText != null && overlay == null) {
                    overlay = parent.getCanvasNode(c.ellipsisText);
                    if (overlay == null) {
                        throw new RuntimeException(new StringBuffer(decodeText("")).append(c.ellipsisText).toString());
                    }
                    overlay.setVisible(false);
                }
                if (overlay != null) {
                    overlayActive = true;
                    overlayPhase = 0;
                }

                // Chains straight into reveal; the break below runs with state already set to
                // STATE_REVEAL.
                setState(STATE_REVEAL);
                break;
            }

            case STATE_REVEAL:
                ((BaseSprite)tiles.get(0)).setFacing(true);
                ((BaseSprite)tiles.get(1)).setFacing(true);
                ((BaseSprite)tiles.get(2)).setFacing(true);
                // Minimum time the faces stay shown; update also waits for the flips to finish.
                stateTimer = c.kerning;
                break;

            case STATE_HIDE_OUTER:
                w.setFill(1);
                ((BaseSprite)tiles.get(0)).setFacing(false);
                ((BaseSprite)tiles.get(2)).setFacing(false);
                // glowAlpha also serves as the hold time for hit and miss.
                stateTimer = c.glowAlpha;
                break;

            case STATE_HIDE_TARGET:
                ((BaseSprite)tiles.get(1)).setFacing(false);
                stateTimer = c.glowRadius;
                break;

            // Each phase uses the current count and duration, then grows them for the next phase:
            // the count by tabStop, the duration by truncation but never below maxWidth. Example:
            // wrapWidth 400, truncation -50 and maxWidth 250 give phases of 400, 350, 300, 250,
            // 250.
            case STATE_SHUFFLE: {
                shuffleFirstPick = true;
                shufflesLeft = nextShuffleCount;
                nextShuffleCount += c.tabStop;
                swapDuration = nextSwapDuration;
                nextSwapDuration += c.truncation;
                if (nextSwapDuration < c.maxWidth) {
                    nextSwapDuration = c.maxWidth;
                }
                break;
            }

            // Taps are enabled, the tiles get the mode 1 highlight, and after ellipsisLimit
            // without a tap update counts a miss.
            case STATE_PICK:
                w.setFill(2);
                for (int j = 0; j < tiles.size(); j++) {
                    ((BaseSprite)tiles.get(j)).setTouchable(true);
                }
                selectedIndex = -1;
                startAnimation(1, c.maxLines);
                stateTimer = c.ellipsisLimit;
                break;

            // onTileTapped has set selectedIndex before entering; the chosen tile flips face up
            // and all taps are disabled.
            case STATE_PICKED: {
                BaseSprite picked = (BaseSprite)tiles.get(selectedIndex);
                picked.setFacing(true);
                for (int k = 0; k < tiles.size(); k++) {
                    ((BaseSprite)tiles.get(k)).setTouchable(false);
                }
                break;
            }

            // The hit that completes the round (roundStep + 1 reaching ellipsisIndex) scores
            // outlineColor; earlier hits score spriteCursor, which then grows by outlineWidth, and
            // both are multiplied by level + 1. Example: shadowBlur 100, outlineWidth 50,
            // ellipsisIndex 3, level 0 score 100, then 150, then outlineColor. The popup appears
            // at slot 1, the target.
            case STATE_HIT: {
                w.setFill(3);
                stateTimer = c.glowAlpha;
                BaseSprite s3 = (BaseSprite)tiles.get(1);
                int spawnColor;
                if ((roundStep + 1) >= c.ellipsisIndex) {
                    spawnColor = c.outlineColor;
                } else {
                    spawnColor = spriteCursor;
                    spriteCursor += c.outlineWidth;
                }
                board.addScore(spawnColor * (level + 1), s3.getCenterX(), s3.getCenterY());
                if (c.effectName != null) {
                    board.playSound(c.effectName);
                }
                break;
            }

            // Reveals the target and disables taps; this state is also reached through the pick
            // timeout, when no tile was flipped.
            case STATE_MISS:
                w.setFill(4);
                ((BaseSprite)tiles.get(1)).setFacing(true);
                for (int l = 0; l < tiles.size(); l++) {
                    ((BaseSprite)tiles.get(l)).setTouchable(false);
                }
                stateTimer = c.glowAlpha;
                if (c.fallbackStyle != null) {
                    board.playSound(c.fallbackStyle);
                }
                break;

            // Counts the hit. Once roundStep reaches ellipsisIndex the round ends, level rises
            // unless it is already at vertAlign, and the screen idles. Otherwise the target is
            // moved back between the other two tiles.
            case STATE_RECENTER:
                roundStep++;
                if (roundStep >= c.ellipsisIndex) {
                    if (level < c.vertAlign) {
                        level++;
                    }
                    setState(STATE_IDLE);
                    return;
                }
                w.setFill(1);
                stateTimer = c.glowRadius;
                BaseSprite first = (BaseSprite)tiles.get(0);
                BaseSprite middle = (BaseSprite)tiles.get(1);
                BaseSprite last = (BaseSprite)tiles.get(2);
                int firstX = first.getScreenX();
                int middleX = middle.getScreenX();
                int lastX = last.getScreenX();
                // move the target tile back between the other two
                if (((middleX < firstX) && (middleX < lastX)) || ((middleX > firstX) && (middleX > lastX))) {
                    if (((firstX > middleX) && (firstX < lastX)) || ((firstX < middleX) && (firstX > lastX))) {
                        swapTiles(0, 1);
                    } else {
                        swapTiles(1, 2);
                    }
                }
                break;

            // Faces everything down before the next shuffle phase; no timer is armed, so only flip
            // completion gates the transition.
            case STATE_HIDE_ALL:
                ((BaseSprite)tiles.get(0)).setFacing(false);
                ((BaseSprite)tiles.get(1)).setFacing(false);
                ((BaseSprite)tiles.get(2)).setFacing(false);
                break;
        }
    }

    /**
     * While idle, a reached deadline takes priority and consumes no queued request; a queued
     * onIdle request is used only when the deadline has not fired.
     */
    private void update(int dt) {
        if (state == STATE_IDLE) {
            if (getBoard().getTime() >= stateDeadline && stateDeadline >= 0) {
                setState(STATE_START);
            } else if (idleTicks > 0) {
                idleTicks--;
                setState(STATE_START);
            }
            return;
        }

        // generic timers
        PooledTextStyle c = (PooledTextStyle)getSpec();
        // Timers clamp at zero so the == 0 tests below mean elapsed.
        if (stateTimer > 0) {
            stateTimer -= dt;
            if (stateTimer < 0) {
                stateTimer = 0;
            }
        }
        if (highlightTimer > 0) {
            highlightTimer -= dt;
            if (highlightTimer < 0) {
                highlightTimer = 0;
                stopAnimation();
            }
        }

        getBoard().refreshAll();

        // overlayPhase wraps every spacing, and op follows a triangle wave from 0 to 1 and back.
        // Example: spacing 1000 gives op 0.5 at phase 250, 1.0 at 500 and 0.5 at 750. The overlay
        // pulses from start until hide target ends.
        if (overlay != null) {
            if (!overlayActive) {
                overlay.setVisible(false);
            } else {
                overlayPhase += dt;
                if (overlayPhase >= c.spacing) {
                    overlayPhase = 0;
                }
                float op = (overlayPhase * 2f) / c.spacing;
                if (op >= 1f) {
                    op = 2f - op;
                }
                overlay.setBlend(op, 1f - op);
                overlay.setVisible(true);
            }
        }

        // Without a progress widget no state advances.
        if (getBoard().getProgressWidget() == null) {
            return;
        }

        // sequence that elapses over time
        switch (state) {
            // Flip states advance only when their hold time has elapsed and no flip is still
            // running.
            case STATE_REVEAL:
                if (!anyTileBusy() && stateTimer == 0) {
                    setState(STATE_HIDE_OUTER);
                }
                break;
            case STATE_HIDE_OUTER:
                if (!anyTileBusy() && stateTimer == 0) {
                    setState(STATE_HIDE_TARGET);
                }
                break;
            case STATE_HIDE_TARGET:
                if (!anyTileBusy() && stateTimer == 0) {
                    overlayActive = false;
                    setState(STATE_SHUFFLE);
                }
                break;
            // One swap is started per tick in which nothing moves, so swaps run one after another;
            // a phase whose count is zero or below goes straight to pick.
            case STATE_SHUFFLE:
                if (!anyTileMoving()) {
                    if (shufflesLeft <= 0) {
                        setState(STATE_PICK);
                    } else {
                        shufflesLeft--;
                        // The phase's first swap always moves slot 1, the target. If the second
                        // slot equals the first, it is bumped to the next slot, wrapping to 0, so
                        // a tile is not swapped with itself.
                        int f1 = HandleRegistry.random(tiles.size());
                        if (shuffleFirstPick) {
                            shuffleFirstPick = false;
                            f1 = 1;
                        }
                        int f2 = HandleRegistry.random(tiles.size());
                        if (f1 == f2) {
                            f2++;
                            if (f2 >= tiles.size()) {
                                f2 = 0;
                            }
                        }
                        swapTiles(f1, f2);
                    }
                }
                break;
            case STATE_PICK:
                if (stateTimer == 0) {
                    setState(STATE_MISS);
                }
                break;
            // Hit or miss is decided by the picked card's identity against the target's spec
            // values, not by its screen position.
            case STATE_PICKED:
                if (!anyTileBusy()) {
                    BaseSprite s = (BaseSprite)tiles.get(selectedIndex);
                    if (s.getSuit() == c.letterSpacing && s.getRank() == c.wordSpacing) {
                        setState(STATE_HIT);
                    } else {
                        setState(STATE_MISS);
                    }
                }
                break;
            // A hit holds for glowAlpha before recentering.
            case STATE_HIT:
                if (stateTimer == 0) {
                    setState(STATE_RECENTER);
                }
                break;
            // A miss ends the round once the target's flip and the hold are done.
            case STATE_MISS:
                if (!anyTileBusy() && stateTimer == 0) {
                    setState(STATE_IDLE);
                }
                break;
            // Recentering waits for the move and the glowRadius hold.
            case STATE_RECENTER:
                if (!anyTileMoving() && stateTimer == 0) {
                    setState(STATE_HIDE_ALL);
                }
                break;
            // After the hide flips, another shuffle phase begins with grown count and duration.
            case STATE_HIDE_ALL:
                if (!anyTileBusy() && stateTimer == 0) {
                    setState(STATE_SHUFFLE);
                }
                break;
        }
    }

    /**
     * Taps count only during STATE_PICK and only for one of this screen's tiles, matched by
     * identity; the return value says whether the tap was consumed.
     */
    public boolean onTileTapped(Sprite sprite) {
        if (state == STATE_PICK && (sprite instanceof BaseSprite)) {
            BaseSprite s = (BaseSprite)sprite;
            for (int i = 0; i < tiles.size(); i++) {
                if ((BaseSprite)tiles.get(i) == s) {
                    selectedIndex = i;
                    setState(STATE_PICKED);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every getSpec cast in this class relies on this check.
     */
    protected void onSourceAttached(SceneBase cfg) {
        super.onSourceAttached(cfg);
        if (!(cfg instanceof PooledTextStyle)) {
            throw new RuntimeException(new StringBuffer(decodeText("")).append(cfg).toString());
        }
    }

    public Cursor items() {
        return tiles.iterator();
    }

    public void restart() {
        reset();
    }

    /** The first round waits for the record's first time slot. */
    protected void onActivate() {
        reset();
    }

    /**
     * Advances this screen's state before updating its children.
     */
    public void onTick(int dt) {
        update(dt);
        EntityUtil.updateChildren(this, dt);
    }

    public void draw() {
        EntityUtil.drawChildren(this);
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Dropping the reference makes the next startAnimation spawn a new spawner.
     */
    public void clearListener(HandleListener a) {
        if (animation == a) {
            animation = null;
        }
    }

    /**
     * Draws only while a highlight is running. Mode 0 uses the progress bar rectangle widened by
     * indent on each side; mode 1 uses the bounding box of the tiles.
     */
    public void onSelect(PopupEffect popup, int radius) {
        if (animation == null) {
            return;
        }
        if (highlightTimer <= 0) {
            return;
        }
        PooledTextStyle c = (PooledTextStyle)getSpec();

        int sx;
        int sy;
        int sw;
        int sh;

        switch (highlightMode) {
            case 0: { // grow along the progress bar
                ProgressWidget w = getBoard().getProgressWidget();
                if (w == null) {
                    return;
                }
                Canvas cv = w.getBar();
                if (cv == null) {
                    return;
                }
                sx = cv.getX() - c.indent;
                sy = cv.getY();
                sw = cv.getWidth() + 2 * c.indent;
                sh = cv.getHeight();
                break;
            }
            case 1: { // grow around the tiles
                // minX below zero means no tile seen yet; maxX and maxY hold the box width and
                // height, not its right and bottom. Example: tiles at left 10 and left 100, each
                // 50 wide, give minX 10 and width 140.
                int minX = -1, minY = -1, maxX = -1, maxY = -1;
                for (int i = 0; i < tiles.size(); i++) {
                    BaseSprite s = (BaseSprite)tiles.get(i);
                    if (s != null) {
                        int cx = s.getCenterX();
                        int cy = s.getCenterY();
                        int w = s.getWidthOnScreen();
                        int h = s.getHeightOnScreen();
                        int left = cx - w / 2;
                        int top = cy - h / 2;
                        if (minX < 0) {
                            minX = left;
                            minY = top;
                            maxX = w;
                            maxY = h;
                        } else {
                            if (left < minX) {
                                maxX += minX - left;
                                minX = left;
                            } else if (left + w > minX + maxX) {
                                maxX = left + w - minX;
                            }
                            if (top < minY) {
                                maxY += minY - top;
                                minY = top;
                            } else if (top + h > minY + maxY) {
                                maxY = top + h - minY;
                            }
                        }
                    }
                }
                if (minX < 0) {
                    return;
                }
                sx = minX;
                sy = minY;
                sw = maxX;
                sh = maxY;
                break;
            }
            default:
                return;
        }

        // f is the fraction of the highlight already elapsed: highlightTimer 300 of maxLines 1200
        // gives 0.75, which scales the radius-padded width.
        float f = highlightTimer;
        f /= c.maxLines;
        f = 1f - f;
        sw = (int) (f * (sw + radius * 2));
        sh = HandleRegistry.random(sh + radius * 2);
        sx += - radius;
        sy += - radius;
        popup.drawCentered(sx + sw, sy + sh);
    }

    /**
     * Removes the given sprite from the tile list by identity.
     */
    public void apply(Sprite sprite) {
        for (int i = 0; i < tiles.size(); i++) {
            if ((BaseSprite)tiles.get(i) == sprite) {
                tiles.removeAt(i);
            }
        }
    }

    public static TileSequenceScreen obtain() {
        return (TileSequenceScreen)pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Each reuse gets a fresh list with room for three tiles.
     */
    public void reuse() {
        super.reuse();
        this.tiles = ObjectList.create();
        this.tiles.ensureCapacity(3);
        overlayActive = false;
    }

    /**
     * reset runs first because it still needs tiles and parent; after that the animation, overlay
     * and list are released.
     */
    public void recycle() {
        reset();
        if (animation != null) {
            animation.delete();
            animation = null;
        }
        if (overlay != null) {
            parent.removeText(overlay);
            overlay = null;
        }
        tiles.delete();
        this.tiles = null;
        super.recycle();
    }

    /**
     * Turns a missing class into an error instead of a checked exception.
     */
    static Class classForName(String className) {
        Class result = null;
        try {
            result = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return result;
    }

    // XOR-decodes an encoded string literal with a repeating five-value key
    private static String decodeText(String input) {
        // Transforms the characters in place, each with a value chosen by its index modulo 5, and
        // returns a new string over the same array.
        char[] chars = input.toCharArray();
        int length = chars.length;
        int i = 0;
        int checkEnd;
        // A one-character input starts without an end check; longer inputs check for the end
        // first. Either way each character is transformed once.
        if (length == 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        // The outer loop alternates an end check with one pass of the inner loop, which transforms
        // the character at i, advances i and exits.
        while (true) {
            if (checkEnd != 0) {
                if (i >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] nextChars = chars;
            int j = i;
            while (true) {
                char c = nextChars[j];
                int sourceChar = c;
                switch (i % 5) {
                    case 0: {
                        c = (char) (sourceChar ^ '0');
                        break;
                    }
                    case 1: {
                        c = (char) (sourceChar ^ 0x16);
                        break;
                    }
                    case 2: {
                        c = (char) (sourceChar ^ 0x49);
                        break;
                    }
                    case 3: {
                        c = (char) (sourceChar ^ ':');
                        break;
                    }
                    default: {
                        c = (char) (sourceChar ^ 'O');
                        break;
                    }
                }
                nextChars[j] = c;
                i++;
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                nextChars = chars;
                j = length;
            }
        }
    }
}
