package neat.geometry;

import neat.system.Disposable;
import neat.system.TrackedPool;

/**
 * This class implements a 2x2 matrix.
 * It serves as a rotation matrix.
 * A rotation matrix represents right handed rotation
 * with the x-axis to the right and the y-axis downwards.
 * Positive rotation angles rotate clockwise.
 */
public class Matrix2
implements Transformable, Disposable
{
    public UnitVector xAxis = new UnitVector();
    public UnitVector yAxis = new UnitVector();
    
    /** Initializes the matrix to a no-rotation transformation. */
    public void setIdentity()
    {
        xAxis.x = 1;
        xAxis.y = 0;
        yAxis.x = 0;
        yAxis.y = 1;
    }

    /** Initializes the matrix to a clockwise rotation by the given angle. */
    public void setRotation( Angle angle )
    {
        float sine = (float)Math.sin( Angle.toRadians( angle.degrees ) );
        float cosine = (float)Math.cos( Angle.toRadians( angle.degrees ) );
        
        xAxis.x =  cosine;
        xAxis.y =  sine;
        yAxis.x = -sine;
        yAxis.y =  cosine;
    }
    
    /** Returns the angle of this matrix. */
    public Angle toAngle()
    {
        Angle angle = Angle.obtain();
        angle.setFromMatrix( this );
        return angle;
    }
    
    /** Sets this matrix to the given other matrix. */
    public void set( Matrix2 other )
    {
        xAxis.set( other.xAxis );
        yAxis.set( other.yAxis );
    }
    
    /** Multiplies this matrix by the other matrix. */
    public void transform( Matrix2 other )
    {
        xAxis.transform( other );
        yAxis.transform( other );
    }

    /** Multiplies this matrix by the transpose of the other matrix. */
    public void transformTransposed( Matrix2 other )
    {
        xAxis.transformTransposed( other );
        yAxis.transformTransposed( other );
    }
    
    /** Obtains a matrix from the matrix pool and initializes the matrix to a no-rotation transformation. */
    public static Matrix2 obtainIdentity()
    {
        Matrix2 that = (Matrix2)pool.acquire();
        that.setIdentity();
        return that;
    }
    
    /** Returns this matrix to the matrix pool. */
    public void delete()
    {
        pool.release( this );
    }
    
    private static TrackedPool pool = new TrackedPool( Matrix2.class );
    }
