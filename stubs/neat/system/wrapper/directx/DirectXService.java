// Stand-in for the native DirectX host: a window showing the device's display,
// whose input is delivered as DxInputEvents when the program dispatches events;
// files are found from the current directory.
package neat.system.wrapper.directx;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedList;

import neat.pool.PooledString;
import neat.system.applet.AppletHost;
import neat.system.applet.DisplayHost;

public class DirectXService implements DisplayHost {

	private final Frame frame = new Frame();
	private final Input view = new Input();
	private final DxControl control = new DxControl(this);
	private final ArrayList listeners = new ArrayList();
	private final LinkedList queue = new LinkedList();
	private final PooledString rootPath = PooledString.fromString("");

	private static class KeyCodes extends neat.system.applet.KeyEventData {
		int of(KeyEvent e) { setFromKeyEvent(e); return keyCode; }
	}
	private final KeyCodes codes = new KeyCodes();

	private class Input extends Canvas implements MouseListener, MouseMotionListener, KeyListener, FocusListener {
		public void update(Graphics g) { paint(g); }
		public void paint(Graphics g) { control.paintDisplay(g, this); }
		private void mouse(MouseEvent e) {
			int m = e.getModifiers(), b = (m & InputEvent.BUTTON3_MASK) != 0 ? 2 : (m & InputEvent.BUTTON2_MASK) != 0 ? 1 : 0;
			post(new DxInputEvent(e.getID(), b, e.getX(), e.getY(), m, 0));
		}
		// as the host delivers keys: a character without a key of its own ('@', '_', ...) comes with the private code the program gives it
		private void key(KeyEvent e) { post(new DxInputEvent(e.getID(), 0, 0, 0, e.getModifiers(), codes.of(e))); }
		private void focus(FocusEvent e) { post(new DxInputEvent(e.getID(), 0, 0, 0, 0, 0)); }
		public void mousePressed(MouseEvent e) { mouse(e); }
		public void mouseReleased(MouseEvent e) { mouse(e); }
		public void mouseExited(MouseEvent e) { mouse(e); }
		public void mouseMoved(MouseEvent e) { mouse(e); }
		public void mouseDragged(MouseEvent e) { mouse(e); }
		public void mouseClicked(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {}
		public void keyPressed(KeyEvent e) { key(e); }
		public void keyReleased(KeyEvent e) { key(e); }
		public void keyTyped(KeyEvent e) {}
		public void focusGained(FocusEvent e) { focus(e); }
		public void focusLost(FocusEvent e) { focus(e); }
	}

	private DirectXService() {
		view.addMouseListener(view);
		view.addMouseMotionListener(view);
		view.addKeyListener(view);
		view.setFocusTraversalKeysEnabled(false); // Tab reaches the program, as in the host window
		view.addFocusListener(view);
		frame.add(view);
		resize(new Dimension(1, 1));
		frame.setVisible(true);
	}

	/**
	 * The handle is ignored here, even 0, and each call opens a new window of its own.
	 */
	public static DirectXService newDirectXService(long hwnd) {
		return new DirectXService();
	}

	public DxControl getDxControl() {
		return control;
	}

	private void post(DxInputEvent e) {
		synchronized (queue) { queue.add(e); }
	}

	// delivers the window's input to the listeners, on the caller's thread
	public void dispatchEvents() {
		while (true) {
			DxInputEvent e;
			synchronized (queue) {
				if (queue.isEmpty()) return;
				e = (DxInputEvent)queue.removeFirst();
			}
			for (int i = 0; i < listeners.size(); i++) ((DxInputListener)listeners.get(i)).dxEventHappened(e);
		}
	}

	public void addListener(EventListener listener) {
		if (listener instanceof DxInputListener) listeners.add(listener);
	}

	public void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	void resize(Dimension size) {
		view.setPreferredSize(size);
		frame.pack();
	}

	void repaint() { view.repaint(); }

	void close() { frame.dispose(); }

	public Component getComponent() { return view; }

	public AppletHost getAppletService() { return null; }

	public URL getRootURL() { return null; }

	public PooledString getRootPath() { return rootPath; }
}
