/*
 * A pooled card piece. setCard stores the suit and rank and shows the matching front frame, and
 * isEligible adds an acting flag to Node's own check.
 */
package app.ui;

import neat.system.TrackedPool;

/** A card: suit 0-3 (0 and 1 one colour), rank 1-13; its front frame is suit * 13 + rank - 1. */
public class BaseSprite extends Node implements SelectionModel, ListNavigator {
    private static TrackedPool pool = new TrackedPool(BaseSprite.class);
    private int suit, rank;
    private boolean acting;

    public static BaseSprite obtain() {
        return (BaseSprite) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void setCard(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
        // Frames run 13 per suit, counting from 0: suit 2, rank 5 gives 2 * 13 + 5 - 1 = 30.
        setFrame(suit * 13 + rank - 1);
    }

    public int getSuit() {
        return suit;
    }

    public int getRank() {
        return rank;
    }

    /** Taken off the board (reason 1: in a chain, 0: collected by a row): no longer shown. */
    protected void onTaken(int reason) {
        setVisible(false);
    }

    /** A piece busy with an action of its own is out of the chains until it ends. */
    protected void beginAction() {
        acting = true;
    }

    protected void endAction() {
        acting = false;
    }

    public boolean isLocked() {
        return acting;
    }

    public boolean isEligible() {
        return !isLocked() && super.isEligible();
    }

    public void reuse() {
        super.reuse();
        // Only acting is reset here; suit and rank keep their old values until setCard is called
        // again.
        acting = false;
    }
}
