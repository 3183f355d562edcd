package framework.applet.shadow;

import app.applet.scene.ElementSpec;

public abstract class EffectShadow extends ElementSpec {
    /** Lets the record's references resolve anew; subclasses reset theirs. */
    public void flushChildren() {
    }
}
