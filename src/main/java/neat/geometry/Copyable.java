/*
 * Single-method contract: the receiver takes over another vector's x and y.
 */
package neat.geometry;

/** An object that takes over the values of a vector. */
public interface Copyable
{
    public void set( ReadOnlyVector other );
}
