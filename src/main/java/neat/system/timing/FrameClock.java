/*
 * A pooled session service that onActivate drives once per turn of the loop. It sleeps out what is
 * left of the interval, queues a tick carrying the elapsed milliseconds and then a frame event,
 * and moves the time mark to now. reuse starts the mark at the moment the clock is taken from the
 * pool, with no interval.
 */
package neat.system.timing;

import neat.pool.WorkerTask;
import neat.system.ManagedObject;
import neat.system.TrackedPool;
import neat.system.event.Event;

/**
 * The session's clock: on each turn of the loop it waits until the interval has passed since
 * the last tick, then sends its listeners a tick (Event) and a FrameEvent.
 */
public class FrameClock extends ManagedObject {
	private static TrackedPool pool = new TrackedPool(FrameClock.class);
	public static final Object SERVICE_ID = FrameClock.class;
	private long interval;
	private long lastTick;

	public void setInterval(long interval) {
		this.interval = interval;
	}

	protected void onActivate() {
		long now = System.currentTimeMillis();
		// With an interval of 20 and the last tick at 1000, a call at 1012 sleeps 8 ms; the tick
		// then reports the real elapsed time, about 20.
		if(now < this.lastTick + this.interval) {
			WorkerTask.pause(this.lastTick + this.interval - now);
			now = System.currentTimeMillis();
		}

		this.addEvent(Event.obtain(now - this.lastTick));
		this.addEvent(FrameEvent.obtain());
		// The mark is set to the time after any sleep, so a late turn shortens no later wait.
		this.lastTick = now;
		this.advanceSteps(2);
	}

	public static FrameClock obtain(ManagedObject parent) {
		FrameClock clock = (FrameClock)pool.acquire();
		clock.attachTo(parent, SERVICE_ID);
		return clock;
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		this.interval = 0L;
		// The first tick measures from the moment the clock was taken; an interval of 0 never
		// waits.
		this.lastTick = System.currentTimeMillis();
	}
}
