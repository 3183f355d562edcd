/*
 * Base for pooled actor records holding two pooled strings: reuse restores a timeout of 1000, and
 * recycle deletes both strings before the base recycle runs.
 */
package app.pool2;

import app.applet.data.AppletBase;
import neat.pool.PooledString;

public abstract class ActorData extends AppletBase
{
	public void reuse()
	{
		super.reuse();
		timeout = 1000;
	}

	public void recycle()
	{
		// Each string is deleted and then nulled, so a second recycle finds null and does not
		// delete it twice.
		if(bodyA != null)
		{
			bodyA.delete();
			bodyA = null;
		}
		if(bodyB != null)
		{
			bodyB.delete();
			bodyB = null;
		}
		super.recycle();
	}

	public int timeout;
	public PooledString bodyA;
	public PooledString bodyB;
	public static boolean showHitboxes;

	{
		bodyA = null;
		bodyB = null;
	}
}
