/*
 * Checks Transform and Vector2 maths using transforms built by pose() from a position and a
 * rotation given in degrees. Results are compared to 1e-4.
 */
package neat.geometry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TransformTest
{
    private static final float EPS = 1e-4f;

    private static Transform pose( float x, float y, float degrees )
    {
        Transform t = Transform.obtain();
        t.position.set( x, y );
        Angle a = Angle.obtain();
        a.setDegrees( degrees );
        // The temporary Angle only carries the degrees into the rotation and is deleted right
        // after.
        t.rotation.setRotation( a );
        a.delete();
        return t;
    }

    private static void assertVector( float x, float y, ReadOnlyVector v )
    {
        assertEquals( x, v.getX(), EPS );
        assertEquals( y, v.getY(), EPS );
    }

    @Test
    public void rotationTurnsClockwiseAndTransposeTurnsBack()
    {
        Transform t = pose( 0, 0, 90 );
        Vector2 v = Vector2.obtain();
        v.set( 1, 0 );
        // A 90-degree rotation maps (1, 0) to (0, 1); the transposed rotation maps it back.
        v.transform( t.rotation );
        assertVector( 0, 1, v );
        v.transformTransposed( t.rotation );
        assertVector( 1, 0, v );
        v.delete();
        t.delete();
    }

    @Test
    public void composeAndInverseRoundTrip()
    {
        Transform frame = pose( 3, 4, 90 );
        Transform p = pose( 1, 2, 30 );
        // Trace: (1, 2) turned by 90 degrees becomes (-2, 1), and adding the frame's (3, 4) gives
        // (1, 5). The angles add up to 30 + 90 = 120.
        p.compose( frame );
        assertVector( 1, 5, p.position );
        Angle a = p.rotation.toAngle();
        assertEquals( 120, a.degrees, EPS );
        a.delete();
        // composeInverse undoes the compose and restores position (1, 2) and 30 degrees; vectors
        // do the same at the end of the test.
        p.composeInverse( frame );
        assertVector( 1, 2, p.position );
        a = p.rotation.toAngle();
        assertEquals( 30, a.degrees, EPS );
        a.delete();

        Vector2 v = Vector2.obtain();
        v.set( 1, 2 );
        v.compose( frame );
        assertVector( 1, 5, v );
        v.composeInverse( frame );
        assertVector( 1, 2, v );
        v.delete();
        p.delete();
        frame.delete();
    }
}
