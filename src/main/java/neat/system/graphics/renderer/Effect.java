/*
 * A pooled music object: load reads it through the asset service from a binding, after which play,
 * stop and isPlaying control playback.
 */
package neat.system.graphics.renderer;

import neat.cache.ShadowBinding;
import neat.system.Poolable;
import neat.system.applet.AssetService;

/**
 * A piece of music, loaded from a MusicRenderable record.
 */
public interface Effect extends Poolable {

	void load(AssetService assetService, ShadowBinding binding);

	void play();

	void stop();

	boolean isPlaying();
}
