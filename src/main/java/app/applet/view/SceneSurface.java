/*
 * Owns one binding, deleting and nulling it on recycle before the base recycle runs.
 */
package app.applet.view;

import neat.cache.BoundMember;
import neat.cache.ShadowBinding;

/** A record naming the scene member that GameScene's engine attaches. */
public abstract class SceneSurface extends BoundMember {
    public ShadowBinding binding = null;

    public void recycle() {
        if (binding != null) {
            binding.delete();
            binding = null;
        }
        super.recycle();
    }
}
