package app.ui;

import neat.pool.PooledString;

/** Keys of the board's own scene records. */
public interface TableResources {
    PooledString testerCardForDealerMarker = PooledString.fromString("dealerMarker");
    PooledString mapBorderBlockerMarker = PooledString.fromString("borderBlocker");
}
