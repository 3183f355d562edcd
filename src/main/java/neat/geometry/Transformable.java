/*
 * In-place rotation by a Matrix2 or by the transpose of that matrix.
 */
package neat.geometry;

/** An object that can be rotated by a matrix or its transpose. */
public interface Transformable
{
    public void transform( Matrix2 rotation );

    public void transformTransposed( Matrix2 rotation );
}
