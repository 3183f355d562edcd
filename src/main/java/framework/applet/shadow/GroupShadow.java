/*
 * Abstract ElementSpec subtype that adds nothing to ElementSpec.
 */
package framework.applet.shadow;

import app.applet.scene.ElementSpec;

public abstract class GroupShadow extends ElementSpec {
}
