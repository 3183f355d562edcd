package neat.system.applet;

/**
 * Asset service handle.
 */
public interface ServiceHandle
{
	/**
	 * Get asset service.
	 * @return Asset service instance.
	 */
	AssetService getService();
	
	/**
	 * Release this service handle.
	 */
	void release();
}
