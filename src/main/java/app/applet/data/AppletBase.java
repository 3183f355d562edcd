/*
 * Abstract ElementSpec with no members; subclasses inherit typeId and binding.
 */
package app.applet.data;

import app.applet.scene.ElementSpec;

public abstract class AppletBase extends ElementSpec {
}
