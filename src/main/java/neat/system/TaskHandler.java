package neat.system;

import neat.system.applet.AppletHost2;

public interface TaskHandler {
	AppletHost2 getState();

	void onBind(TaskRunner runner);

	boolean canYield(TaskRunner runner);

	void onResume();

	void onError();

	void stop();
}
