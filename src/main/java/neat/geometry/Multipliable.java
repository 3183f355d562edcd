/*
 * In-place scaling by a float and multiplication by another vector.
 */
package neat.geometry;

/** A vector that can be scaled and multiplied by other vectors. */
public interface Multipliable
{
    public void scale( float factor );

    public void multiply( ReadOnlyVector other );
}
