/*
 * Pooled, reference-counted timing event: obtain takes one from this class's pool and sets delta,
 * so a reused event never keeps the previous tick's value.
 */
package neat.system.event;

import neat.system.TrackedPool;
import neat.system.pool.RefCounted;

/** A tick of the session's frame clock; delta is the time since the previous tick, in ms. */
public class Event extends RefCounted {
	private static TrackedPool pool = new TrackedPool(Event.class);
	public long delta;

	public static Event obtain(long delta) {
		Event event = (Event)pool.acquire();
		event.delta = delta;
		return event;
	}

	public void delete() {
		pool.release(this);
	}
}
