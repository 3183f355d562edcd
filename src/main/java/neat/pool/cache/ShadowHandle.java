/*
 * Pooled ParameterSlot whose children are ShadowBindings; newShadow hands out a pooled instance
 * typed as BoundMember, and release returns it to the same pool.
 */
package neat.pool.cache;

import neat.cache.BoundMember;
import neat.cache.ParameterSlot;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

/**
	A table of ShadowBindings under free names, read with lookup(name).
*/
public class ShadowHandle extends ParameterSlot
{
	private static TrackedPool pool = new TrackedPool(ShadowHandle.class);
	
	// its type makes each child a ShadowBinding
	public ShadowBinding defaultType = null;
	
	public static BoundMember newShadow()
	{
		return (BoundMember)pool.acquire();
	}
	
	
	public void release()				{ pool.release(this); }
}
