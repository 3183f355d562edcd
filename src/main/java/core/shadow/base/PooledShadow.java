/*
 * Abstract ElementSpec subtype that adds nothing to ElementSpec.
 */
package core.shadow.base;

import app.applet.scene.ElementSpec;

public abstract class PooledShadow extends ElementSpec {
}
