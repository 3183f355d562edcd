package neat.geometry;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * This class implements a unit vector, one of length 1.
 */
public class UnitVector
implements ReadOnlyVector, Transformable, Poolable
{
    protected float x, y;
    
    /** Sets this unit vector's value to the given unit vector. */
    public void set( UnitVector other )
    {
        x = other.x;
        y = other.y;
    }

    /** Sets this unit vector's value to a normalized given vector. */
    public void setFromNormalized( Vector2 vector )
    {
        float length = vector.length();
        if( length == 0 )
            throw new ArithmeticException( decode( "" ) );
        x = vector.x / length;
        y = vector.y / length;
    }
    
    /** Returns the dot product between this and the given other vector. */
    public float dot( ReadOnlyVector other )
    {
        return x*other.getX() + y*other.getY();
    }
    
    /** Returns a vector from this unit vector. */
    public Vector2 toVector()
    {
        Vector2 vector = Vector2.obtain();
        vector.set( this );
        return vector;
    }

    /** Returns the unit vector's x value. */
    public float getX()
    {
        return x;
    }
    
    /** Returns the unit vector's y value. */
    public float getY()
    {
        return y;
    }
    
    /** Transforms this unit vector by the given matrix as 2x1. */
    public void transform( Matrix2 transform )
    {
        float tx = x, ty = y;
        x = tx * transform.xAxis.x + ty * transform.yAxis.x;
        y = tx * transform.xAxis.y + ty * transform.yAxis.y;
    }
    
    /** Transforms this unit vector by the transpose of the given matrix. */
    public void transformTransposed( Matrix2 transform )
    {
        float tx = x, ty = y;
        x = tx * transform.xAxis.x + ty * transform.xAxis.y;
        y = tx * transform.yAxis.x + ty * transform.yAxis.y;
    }
    
    /** Obtains a unit vector from the unit vector pool. */
    public static UnitVector obtain()
    {
        return (UnitVector)mPool.acquire();
    }
    
    /** Returns this unit vector to the unit vector pool. */
    public void delete()
    {
        mPool.release(this);
    }

    /** Initializes this unit vector for re-use from the unit vector pool. */
    public void reuse()
    {
        x = 1;
        y = 0;
    }
    
    /** Doesn't do anything at the moment. */
    public void recycle()
    {
    }
    
    /** Returns whether the given other object is a vector equal to this or not. */
    public boolean equals( Object other )
    {
        if( !( other instanceof ReadOnlyVector ) )
            return false;
        ReadOnlyVector vector = (ReadOnlyVector)other;
        return vector.getX() == x && vector.getY() == y;
    }

    /** Decodes an encoded message text with a repeating five-character XOR key. */
    private static String decode( String text )
    {
        char[] chars = text.toCharArray();
        for( int i = 0; i < chars.length; i++ )
        {
            int key;
            switch( i % 5 )
            {
                case 0: key = 50; break;
                case 1: key = 32; break;
                case 2: key = 121; break;
                case 3: key = 114; break;
                default: key = 37; break;
            }
            chars[i] = (char)( chars[i] ^ key );
        }
        return new String( chars );
    }

    private static TrackedPool mPool = new TrackedPool( UnitVector.class );
    }
