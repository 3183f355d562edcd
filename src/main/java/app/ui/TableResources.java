/*
 * Names two shared PooledString keys, dealerMarker and borderBlocker, as interface constants.
 */
package app.ui;

import neat.pool.PooledString;

/** Keys of the board's own scene records. */
public interface TableResources {
    PooledString dealerMarker = PooledString.fromString("dealerMarker");
    PooledString borderBlocker = PooledString.fromString("borderBlocker");
}
