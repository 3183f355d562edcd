/*
 * Read access to a vector's x and y as floats, with no setters.
 */
package neat.geometry;

/** A vector whose x and y values can be read. */
public interface ReadOnlyVector
{
    public float getX();

    public float getY();
}
