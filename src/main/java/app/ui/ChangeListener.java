/*
 * Callback interface whose single method receives an index, a read-only vector and a float.
 */
package app.ui;

import neat.geometry.ReadOnlyVector;

public interface ChangeListener {

    void onChange(int index, ReadOnlyVector vector, float f);

}
