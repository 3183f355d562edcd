package neat.geometry;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * This class implements an angle that has a single degrees value.
 * Rotation is treated positive clockwise and zero points east.
 */
public class Angle
implements Poolable
{
    /** The angle's value in degrees. */
    public float degrees;

    /** Sets the angle's value to the given value. */
    public void setDegrees( float angle )
    {
        degrees = angle;
    }
    
    /** Sets the angle's value to zero. */
    public void setZero()
    {
        degrees = 0;
    }
    
    /** Returns the angle's value as a matrix. */
    public Matrix2 toMatrix()
    {
        Matrix2 matrix = Matrix2.obtainIdentity();
        matrix.setRotation( this );
        return matrix;
    }
    
    /** Sets the angle's value to the angle rotation part of the given matrix. */
    public void setFromMatrix( Matrix2 matrix )
    {
        degrees = angleOf( matrix.xAxis.x, -matrix.xAxis.y );
    }

    /** Increments the angle be the given value. */
    public void addDegrees( float angle )
    {
        degrees += angle;
    }

    /** Increments the angle be the given other angle. */
    public void addAngle( Angle other )
    {
        degrees += other.degrees;
    }
    
    /** Decrements the angle by the given value. */
    public void subtractDegrees( float angle )
    {
        degrees -= angle;
    }

    /** Decrements the angle by the given other angle. */
    public void subtractAngle( Angle other )
    {
        degrees -= other.degrees;
    }
    
    /** Scales the angle by the given factor. */
    public void scaleDegrees( float factor )
    {
        degrees *= factor;
    }
    
    /** Obtains an angle from the angle pool. */
    public static Angle obtain()
    {
        return (Angle)mPool.acquire();
    }

    /** Returns this angle to the angle pool. */
    public void delete()
    {
        mPool.release(this);
    }

    /** Initializes the angle for re-use. */
    public void reuse()
    {
        degrees = 0;
    }
    /** Does nothing at the moment. */
    public void recycle()
    {
    }

    private static TrackedPool mPool = new TrackedPool( Angle.class );
    
    public static float toRadians( float degrees )
    {
        return degrees * (float)Math.PI / 180.0f;
    }

    public static float toDegrees( float radians )
    {
        return radians * 180.0f / (float)Math.PI;
    }
    
    /**
     * Returns the angle of a vector to the x-axis.
     * Note that the y-axis is pointing downwards.
     * A vector of length zero returns zero degrees.
     * Positive results indicate a counterclockwise angle,
     * whereas negative ones indicate a clockwise angle.
     */
    public static float angleOf( float x, float y )
    {
        float length = (float)Math.sqrt( x*x + y*y );
        if( length < 1.0e-8f  )
            return 0;
        float angle = toDegrees( (float)Math.acos( x / length ) );
        if( y > 0 )
            angle = -angle;
        if( -1.0e-8f < angle && angle < 1.0e-8f )
            angle = 0;
        return angle;
    }
}
