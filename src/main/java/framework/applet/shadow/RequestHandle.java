package framework.applet.shadow;

import app.applet.scene.ElementSpec;

/** A record bound on request (Config.bindRequest), as a page asks for it. */
public abstract class RequestHandle extends ElementSpec {
}
