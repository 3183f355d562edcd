package neat.geometry;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * This class implements a translation and rotation into the plane.
 * The plane's axis are x-axis pointing to the right
 * and y-axis pointing downwards.
 * A positive rotation means clockwise turning.
 */
public class Transform
implements Poolable, Transformable, Composable
{
    public Vector2 position = null;
    public Matrix2 rotation = null;
    
    /** Sets the transform position and rotation to the one of the given other transform. */
    public void set( Transform other )
    {
        position.set( other.position );
        rotation.set( other.rotation );
    }
    
    /** Composes a transformation with a given rotation matrix. */
    public void transform( Matrix2 rotation )
    {
        position.transform( rotation );
        this.rotation.transform( rotation );
    }

    /** Composes a transformation with the transposed of a given rotation matrix (from the right hand side). */
    public void transformTransposed( Matrix2 rotation )
    {
        position.transformTransposed( rotation );
        this.rotation.transformTransposed( rotation );
    }

    /** Composes a translation and rotation to a pose of series of frames attached to each other. */
    public void compose( Transform other )
    {
        transform( other.rotation );
        position.add( other.position );
    }

    /** Composes the inverse translation and rotation to a pose of series of frames attached to each other. */
    public void composeInverse( Transform other )
    {
        position.subtract( other.position );
        transformTransposed( other.rotation );
    }

    /** Obtains a transform from the transform's pool and initializes it to the identity pose. */
    public static Transform obtain()
    {
        Transform transform = (Transform) mPool.acquire();
        transform.position.setZero();
        transform.rotation.setIdentity();
        return transform;
    }

    /** Returns the transform to the transform pool. */
    public void delete()
    {
        mPool.release(this);
    }

    /** Initializes the transform for re-use, allocates the position and rotation attributes. */
    public void reuse()
    {
        position = Vector2.obtain();
        rotation = Matrix2.obtainIdentity();
    }
    
    /** Deletes the position and rotation attributes. */
    public void recycle()
    {
        position.delete();
        position = null;
        rotation.delete();
        rotation = null;
    }

     private static TrackedPool mPool = new TrackedPool( Transform.class );
}
