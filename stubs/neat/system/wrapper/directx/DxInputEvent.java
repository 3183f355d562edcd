// Stand-in for the DirectX host's input event: an AWT event of the display window
// (its id, the mouse button as code, position, modifier masks and key code).
package neat.system.wrapper.directx;

import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class DxInputEvent {

	public static final int DXINPUTEVENT_MOUSE_BUTTON_0 = 0;
	public static final int DXINPUTEVENT_MOUSE_BUTTON_1 = 1;
	public static final int DXINPUTEVENT_MOUSE_BUTTON_2 = 2;

	public int code;
	private final int id, x, y, modifiers, keyCode;

	DxInputEvent(int id, int code, int x, int y, int modifiers, int keyCode) {
		this.id = id; this.code = code; this.x = x; this.y = y; this.modifiers = modifiers; this.keyCode = keyCode;
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public int getModifiers() { return modifiers; }
	public int getKeyCode() { return keyCode; }

	public boolean isMousePressedEvent() { return id == MouseEvent.MOUSE_PRESSED; }
	public boolean isMouseReleasedEvent() { return id == MouseEvent.MOUSE_RELEASED; }
	public boolean isMouseMovedEvent() { return id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED; }
	public boolean isMouseLeftEvent() { return id == MouseEvent.MOUSE_EXITED; }
	public boolean isKeyPressedEvent() { return id == KeyEvent.KEY_PRESSED; }
	public boolean isKeyReleasedEvent() { return id == KeyEvent.KEY_RELEASED; }
	public boolean isSetFocusEvent() { return id == FocusEvent.FOCUS_GAINED; }
	public boolean isKillFocusEvent() { return id == FocusEvent.FOCUS_LOST; }
}
