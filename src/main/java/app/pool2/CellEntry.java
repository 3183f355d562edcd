/*
 * A pooled pair of ints. Board collects these from its record's mask into the deck it shuffles and
 * hands out.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class CellEntry extends BoundMember {
    private static TrackedPool pool = new TrackedPool(CellEntry.class);

    /** Suit and rank of a card the dealer draws (row = suit, col = rank). */
    public int row, col;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }
}
