/*
 * In-place vector addition and subtraction; only the receiver changes.
 */
package neat.geometry;

/** A vector that can add and subtract other vectors. */
public interface Arithmetic
{
    public void add( ReadOnlyVector other );

    public void subtract( ReadOnlyVector other );
}
