/*
 * Adds one canvas reference to a record. flushChildren() only unbinds the reference so it resolves
 * again, while recycle() deletes it entirely.
 */
package framework.applet.shadow;

import app.applet.scene.ElementSpec;
import neat.cache.ShadowBinding;

public abstract class EffectShadow extends ElementSpec {
    public ShadowBinding canvas = null;

    /** Lets the record's references resolve anew; subclasses reset theirs. */
    public void flushChildren() {
        if (canvas != null) {
            canvas.unbind();
        }
    }

    public void recycle() {
        if (canvas != null) {
            canvas.delete();
            canvas = null;
        }
        super.recycle();
    }
}
