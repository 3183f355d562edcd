package app.ui;

import neat.system.TrackedPool;

/** A card: suit 0-3 (0 and 1 one colour), rank 1-13; its front frame is suit * 13 + rank - 1. */
public class BaseSprite extends Node implements SelectionModel {
    private static TrackedPool pool = new TrackedPool(BaseSprite.class);
    private int suit, rank;

    public static BaseSprite obtain() {
        return (BaseSprite) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void setCard(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
        setFrame(suit * 13 + rank - 1);
    }

    public int getSuit() {
        return suit;
    }

    public int getMaxItems() {
        return rank;
    }
}
