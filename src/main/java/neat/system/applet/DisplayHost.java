package neat.system.applet;

import java.awt.Component;
import java.net.URL;
import java.util.EventListener;

import neat.pool.PooledString;

/**
 * Host of the program's display and input: an applet's AWT component, or the DirectX window.
 */
public interface DisplayHost
{
	/**
	 * Add listener notified from applet.
	 * @param listener Listener object.
	 */
	public void addListener(EventListener listener);
	
	/**
	 * Remove listener notified from applet.
	 * @param listener Listener object.
	 */
	public void removeListener(EventListener listener);
	
	/**
	 * Get top level component of applet host.
	 * @return Top level component of applet host.
	 */
	public Component getComponent();

	/**
	 * Get applet service object.
	 * @return Applet service object.
	 */
	public AppletHost getAppletService();
	
	/**
	 * Return root URL.
	 * @return Root URL.
	 */
	public URL getRootURL();
	
	/**
	 * Return root path.
	 * @return Root path of application.
	 */
	public PooledString getRootPath();
}
