package neat.system.applet;

import java.applet.AudioClip;
import java.awt.Image;

import neat.pool.PooledString;

/**
 * Asset service interface.
 */
public interface AssetService
{
	/**
	 * Register service handle to this asset service.
	 * @param handle Asset service handle.
	 */
	void register(ServiceHandle handle);
	
	/**
	 * Unregister service handle from this asset service.
	 * @param handle Asset service handle.
	 */
	void unregister(ServiceHandle handle);
	
	/**
	 * Check if service handle is registered for this asset service
	 * @param handle Service handle
	 * @return Whether the service handle is registered.
	 */
	boolean isRegistered(ServiceHandle handle);
	
	/**
	 * Loads object from file.
	 * @param pathTemplate Path template.
	 * @return Object loaded.
	 */
	Object loadObject(PooledString pathTemplate);
	
	/**
	 * Loads buffer data from file.
	 * @param pathTemplate Path template.
	 * @return Buffer loaded.
	 */
	PooledBuffer loadBuffer(PooledString pathTemplate);
	
	/**
	 * Resolve path template into a path.
	 * @param pathTemplate Path template.
	 * @return Resolved path.
	 */
	PooledString resolvePath(PooledString pathTemplate);
	
	/**
	 * Loads image from file.
	 * @param pathTemplate Path template.
	 * @param loadMode Load mode.
	 * @return Image loaded.
	 */
	Image loadImage(PooledString pathTemplate, int loadMode);
	
	/**
	 * Create a 2D image.
	 * @param width Image width in pixels.
	 * @param height Image height in pixels.
	 * @return Image.
	 */
	Image createImage(int width, int height);
	
	/**
	 * Loads audio clip from file.
	 * @param pathTemplate Path template.
	 * @return Audio clip loaded.
	 */
	AudioClip loadAudio(PooledString pathTemplate);
}
