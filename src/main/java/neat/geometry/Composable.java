/*
 * Contract for objects changed in place by a Transform or by its inverse.
 */
package neat.geometry;

/** An object that can be moved into or out of the frame of a transform. */
public interface Composable
{
    public void compose( Transform transform );

    public void composeInverse( Transform transform );
}
