/*
 * A display host for an applet drawn inside an AWT component. It keeps the component, the applet
 * host service and a fixed size given to create, and routes each listener to the component by the
 * listener interfaces it implements. The root is the applet's code base URL, and there is no root
 * path.
 */
package neat.system.wrapper.awt;

import java.awt.Component;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.EventListener;

import neat.pool.PooledString;
import neat.system.applet.AppletHost;
import neat.system.applet.DisplayHost;

/**
 * The host of an applet drawn in its own AWT component: the component's size
 * and input, and the applet's code base as root.
 */
public class DeviceHandle implements DisplayHost {

	private Component component;
	private AppletHost service;
	private int width;
	private int height;

	public static DeviceHandle create(Component component, AppletHost service, int width, int height) {
		DeviceHandle handle = new DeviceHandle();
		handle.component = component;
		handle.service = service;
		handle.width = width;
		handle.height = height;
		return handle;
	}

	public void addListener(EventListener listener) {
		if (listener instanceof KeyListener) {
			// Focus traversal keys are turned off so Tab and similar keys reach the key listener
			// instead of moving focus.
			component.setFocusTraversalKeysEnabled(false);
			component.addKeyListener((KeyListener)listener);
		}
		// A listener that implements several interfaces is added once for each of them;
		// removeListener undoes each of these in the same way.
		if (listener instanceof MouseListener) component.addMouseListener((MouseListener)listener);
		if (listener instanceof MouseMotionListener) component.addMouseMotionListener((MouseMotionListener)listener);
	}

	public void removeListener(EventListener listener) {
		if (listener instanceof KeyListener) component.removeKeyListener((KeyListener)listener);
		if (listener instanceof MouseListener) component.removeMouseListener((MouseListener)listener);
		if (listener instanceof MouseMotionListener) component.removeMouseMotionListener((MouseMotionListener)listener);
	}

	public Component getComponent() {
		return component;
	}

	public AppletHost getAppletService() {
		return service;
	}

	public URL getRootURL() {
		// null when create was given no applet host.
		return service != null ? service.getCodeBase() : null;
	}

	// archives come from the class path or the code base, not a directory
	public PooledString getRootPath() {
		return null;
	}

	/**
	 * The size given to create, not the component's current size.
	 */
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
