/*
 * Width, height and an inside test against a grid's map area.
 */
package app.grid;

/** A rectangle of map space that can be placed on the grid. */
public interface Drawable {
    int getWidth();

    int getHeight();

    boolean isInside(Grid grid);
}
