/*
 * Builds the session's game scene by obtaining a HelpScreen for the given runner.
 */
package app.ui;

import app.applet.GameScene;
import neat.system.TaskRunner;

/** Makes the session's game scene, attached to the runner. */
class SessionFactory {
    static GameScene create(TaskRunner taskRunner) {
        return HelpScreen.obtain(taskRunner);
    }
}
