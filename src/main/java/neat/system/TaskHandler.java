/*
 * Callbacks a TaskRunner calls to bind, yield, and report stop or error.
 */
package neat.system;

import neat.system.applet.DisplayHost;

public interface TaskHandler {
	DisplayHost getDisplayHost();

	void onBind(TaskRunner runner);

	boolean canYield(TaskRunner runner);

	void onStop();

	void onError();

	void stop();
}
