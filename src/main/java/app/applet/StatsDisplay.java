/*
 * Takes the text for one debug line, chosen by its index.
 */
package app.applet;

import neat.pool.PooledString;

public interface StatsDisplay {
    void setDebugLine(int lineIndex, PooledString text);
}
