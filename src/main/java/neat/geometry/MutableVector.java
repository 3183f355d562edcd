package neat.geometry;

import neat.system.TrackedPool;

/**
 * This class implements a vector with the add, multiply and transform operations.
 */
public class MutableVector extends AbstractVector
implements Arithmetic, Multipliable, Transformable, Composable
{

    /** Adds the other vector's values to this vector. */
    public void add( AbstractVector other )
    {
        x += other.x;
        y += other.y;
    }

    /** Adds the other vector's values to this vector. */
    public void add( ReadOnlyVector other )
    {
        x += other.getX();
        y += other.getY();
    }
    
    /** Subtracts the other vector's values from this vector. */
    public void subtract( AbstractVector other )
    {
        x -= other.x;
        y -= other.y;
    }
    
    /** Subtracts the other vector's values from this vector. */
    public void subtract( ReadOnlyVector other )
    {
        x -= other.getX();
        y -= other.getY();
    }
    
    /** Scales this vector by the given factor. */
    public void scale( float factor )
    {
        x *= factor;
        y *= factor;
    }

    /** Multiplies the other vector's values to this vector. */
    public void multiply( AbstractVector other )
    {
        x *= other.x;
        y *= other.y;
    }

    /** Multiplies the other vector's values to this vector. */
    public void multiply( ReadOnlyVector other )
    {
        x *= other.getX();
        y *= other.getY();
    }

    /** Transforms this vector by the given matrix as 2x1. */
    public void transform( Matrix2 transform )
    {
        float tx = x, ty = y;
        x = tx * transform.xAxis.x + ty * transform.yAxis.x;
        y = tx * transform.xAxis.y + ty * transform.yAxis.y;
    }
    
    /** Transforms this vector by the given matrix as 1x2 (from the right hand side). */
    public void transformTransposed( Matrix2 transform )
    {
        float tx = x, ty = y;
        x = tx * transform.xAxis.x + ty * transform.xAxis.y;
        y = tx * transform.yAxis.x + ty * transform.yAxis.y;
    }
    
    /** Transformation according to the given pose. */
    public void compose( Transform transform )
    {
        transform( transform.rotation );
        add( transform.position );
    }

    /** Transformation according to the reverse given pose. */
    public void composeInverse( Transform transform )
    {
        subtract( transform.position );
        transformTransposed( transform.rotation );
    }


    /** Obtains a mutable vector from the vector pool. */
    public static MutableVector obtain()
    {
        return (MutableVector)mPool.acquire();
    }

    /** Returns the vector to the vector pool. */
    public void delete()
    {
        mPool.release(this);
    }
    
    private static TrackedPool mPool = new TrackedPool( MutableVector.class );
}
