package neat.geometry;

import neat.system.Poolable;

/**
 * This class implements the common attributes and methods for vectors.
 */
public abstract class AbstractVector
implements Copyable, ReadOnlyVector, Poolable
{
    public float x, y;
    
    /** Sets the vector to (x,y). */
    public void set( float x, float y )
    {
        this.x = x;
        this.y = y;
    }
    
    /** Sets the vector to the other vector. */
    public void set( AbstractVector other )
    {
        x = other.x;
        y = other.y;
    }

    /** Sets the vector to the other vector. */
    public void set( ReadOnlyVector other )
    {
        x = other.getX();
        y = other.getY();
    }

    /** Sets the vector to (0,0). */
    public void setZero()
    {
        x = y = 0;
    }
    
    /** Returns whether the vector's x and y values are both 0. */
    public boolean isZero()
    {
        return x == 0 && y == 0;
    }
    
    /** Sets the vector's x value. */
    public void setX( float x )
    {
        this.x = x;
    }

    /** Sets the vector's y value. */
    public void setY( float y )
    {
        this.y = y;
    }


    /** Returns the vector's x value. */
    public float getX()
    {
        return x;
    }
    
    /** Returns the vector's y value. */
    public float getY()
    {
        return y;
    }

    /** Deletes the vector to the respective pool. */
    public abstract void delete();
    
    /** Initializes the vector for re-use from the respective pool. */
    public void reuse()
    {
        x = y = 0.0f;
    }

    /** Does nothing at the moment. */
    public void recycle()
    {
    }

    /** Returns whether this vector is equal to the given other vector. */
    public boolean equals( Object other )
    {
        if( !( other instanceof ReadOnlyVector ) )
            return false;
        ReadOnlyVector vector = (ReadOnlyVector)other;
        return vector.getX() == x && vector.getY() == y;
    }
    

    public static boolean dirty = false;
}
