/*
 * Pools Config instances: obtain() takes one from the HelpConfig pool and delete() returns it.
 */
package app.ui;

import app.applet.Config;
import neat.system.TrackedPool;

/** The engine HelpScreen drives. */
public class HelpConfig extends Config {
    private static TrackedPool pool = new TrackedPool(HelpConfig.class);

    public static Config obtain() {
        return (Config) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }
}
