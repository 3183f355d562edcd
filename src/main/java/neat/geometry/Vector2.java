package neat.geometry;

import neat.system.TrackedPool;

/** This class implements a 2-dimensional basic vector. */
public class Vector2 extends MutableVector
{
    /** Sets this vector's value to the difference between the given first and second vector. */
    public void setDifference( MutableVector first, MutableVector second )
    {
        set( second );
        subtract( first );
    }
    
    /** Returns the square of the vector's length. */
    public float lengthSquared()
    {
        return x*x + y*y;
    }
    
    /** Returns the vector's length. */
    public float length()
    {
        return (float)Math.sqrt( lengthSquared() );
    }
    
    /** Returns the dot product between this and the given other vector. */
    public float dot( ReadOnlyVector other )
    {
        return x*other.getX() + y*other.getY();
    }
    
    /** Returns a unit vector in this vector's direction; this vector must not be zero. */
    public UnitVector toUnitVector()
    {
        UnitVector vector = UnitVector.obtain();
        vector.setFromNormalized( this );
        return vector;
    }

    /** Obtains a vector from the vector pool. */
    public static Vector2 obtain()
    {
        return (Vector2)mPool.acquire();
    }
    
    /** Returns the vector to the vector pool. */
    public void delete()
    {
        mPool.release(this);
    }

    private static TrackedPool mPool = new TrackedPool( Vector2.class );
}
