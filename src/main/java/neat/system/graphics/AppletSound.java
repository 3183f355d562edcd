/*
 * Pooled AudioSource wrapping an AudioClip from an AssetService. load replaces the clip with
 * whatever the service returns for the file name. copy shares the same clip in a new pooled
 * instance without loading it again. recycle drops the clip reference.
 */
package neat.system.graphics;

import java.applet.AudioClip;

import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.applet.AssetService;

/**
 * A sound played as the applet host's AudioClip.
 */
public class AppletSound implements AudioSource {

	private static TrackedPool pool = new TrackedPool(AppletSound.class);

	private AudioClip clip;

	public static AppletSound obtain() {
		return (AppletSound)pool.acquire();
	}

	public AudioClip getClip() {
		return clip;
	}

	public void load(AssetService assetService, PooledString filename) {
		clip = assetService.loadAudio(filename);
	}

	public AudioSource copy() {
		AppletSound copy = obtain();
		copy.clip = clip;
		return copy;
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {}

	public void recycle() {
		clip = null;
	}
}
