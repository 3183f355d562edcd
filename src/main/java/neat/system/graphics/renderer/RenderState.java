/*
 * A pooled sound effect object: load reads it through the asset service from a binding, after
 * which play and stop control it.
 */
package neat.system.graphics.renderer;

import neat.cache.ShadowBinding;
import neat.system.Poolable;
import neat.system.applet.AssetService;

/**
 * A sound effect, loaded from a SoundRenderable record.
 */
public interface RenderState extends Poolable {

	void load(AssetService assetService, ShadowBinding binding);

	void play();

	void stop();
}
