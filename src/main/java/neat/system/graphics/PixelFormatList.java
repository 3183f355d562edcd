/*
 * Pooled ParameterSlot of PixelFormat children; cursor() walks them through parameterCursor, while
 * newShadow and release use this class's pool.
 */
package neat.system.graphics;

import neat.cache.BoundMember;
import neat.cache.ParameterSlot;
import neat.pool.Cursor;
import neat.system.TrackedPool;

/**
 * Record listing pixel formats, in order of preference.
 */
public class PixelFormatList extends ParameterSlot {

	private static TrackedPool pool = new TrackedPool(PixelFormatList.class);

	public PixelFormat defaultType;

	public static BoundMember newShadow() {
		return (BoundMember)pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	public Cursor cursor() {
		return parameterCursor();
	}
}
