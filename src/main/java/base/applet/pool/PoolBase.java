/*
 * Abstract ElementSpec subtype that adds nothing to ElementSpec.
 */
package base.applet.pool;

import app.applet.scene.ElementSpec;

public abstract class PoolBase extends ElementSpec {
}
