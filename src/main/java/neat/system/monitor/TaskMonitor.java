/*
 * Creates the frame clock and attaches it to the runner, which gives the runner's session a clock;
 * the clock is not returned.
 */
package neat.system.monitor;

import neat.system.TaskRunner;
import neat.system.timing.FrameClock;

/** Puts into a runner's session the clock its loop runs by. */
public class TaskMonitor {
	public static void register(TaskRunner runner) {
		FrameClock.obtain(runner);
	}
}
