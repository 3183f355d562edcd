/*
 * A pooled marker event with no fields, sent after each tick to ask for a frame; delete returns it
 * to its pool.
 */
package neat.system.timing;

import neat.system.TrackedPool;
import neat.system.pool.RefCounted;

/** Sent by the frame clock after each tick: the frame is to be drawn. */
public class FrameEvent extends RefCounted {
	private static TrackedPool pool = new TrackedPool(FrameEvent.class);

	public static FrameEvent obtain() {
		return (FrameEvent)pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}
}
