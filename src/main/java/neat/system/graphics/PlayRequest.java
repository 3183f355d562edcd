/*
 * Sound-effect state built from a bound SoundRenderable and played through the shared AudioDriver.
 * obtainState makes sure the driver exists before a request is taken from the pool. load creates
 * and loads the driver's AudioSource, and play and stop pass the request itself to the driver.
 */
package neat.system.graphics;

import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.PooledString;
import neat.pool.TextFactory;
import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.graphics.renderer.RenderState;
import neat.system.graphics.renderer.SoundRenderable;

/**
 * A sound effect played by the AudioDriver: play and stop queue the request
 * on the driver's worker.
 */
public class PlayRequest implements RenderState {

	private static TrackedPool pool = new TrackedPool(PlayRequest.class);

	private AudioDriver driver;
	private AudioSource source;
	private boolean looping;

	public static RenderState obtainState() {
		AudioDriver.initialize();
		PlayRequest request = (PlayRequest)pool.acquire();
		request.driver = AudioDriver.getInstance();
		return request;
	}

	/**
	 * The next shadow must be a SoundRenderable, or a RuntimeException names it. The file name is
	 * fileName followed by the binding's method symbol when there is one. It is always a new
	 * string, so it can be deleted after loading. Without a file name or a driver, the source
	 * stays null. The member is deleted once its fields are read.
	 */
	public void load(AssetService assetService, ShadowBinding binding) {
		BoundMember member = binding.nextShadow();
		if (!(member instanceof SoundRenderable)) throw new RuntimeException(String.valueOf(member));

		SoundRenderable sound = (SoundRenderable)member;
		if (source != null) { source.delete(); source = null; }
		if (sound.fileName != null && driver != null) {
			PooledString path = binding.getMethodSymbol();
			PooledString filename = path != null ? TextFactory.combine(sound.fileName, path) : sound.fileName.duplicate();
			source = driver.createSound();
			source.load(assetService, filename);
			filename.delete();
		}
		looping = sound.looping;
		sound.delete();
	}

	public void play() {
		if (driver != null) driver.queuePlay(this);
	}

	public void stop() {
		if (driver != null) driver.queueStop(this);
	}

	public AudioSource getSource() {
		return source;
	}

	public boolean isLooping() {
		return looping;
	}

	public PlayRequest copy() {
		PlayRequest copy = (PlayRequest)pool.acquire();
		copy.driver = driver;
		// The source is copied too, so each request deletes its own.
		copy.source = source != null ? source.copy() : null;
		copy.looping = looping;
		return copy;
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		looping = false;
	}

	/**
	 * Deletes the owned source and drops the driver, which obtainState or copy sets again.
	 */
	public void recycle() {
		if (source != null) { source.delete(); source = null; }
		driver = null;
	}
}
