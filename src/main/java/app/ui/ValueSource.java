/*
 * Contract for a source exposing a pooled string value with an index and a count.
 */
package app.ui;

import neat.pool.PooledString;

public interface ValueSource {

    PooledString getValue();

    int getIndex();

    int getCount();

}
