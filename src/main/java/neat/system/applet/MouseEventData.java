/*
 * Holds a mouse event's time, position and the pressed state of three buttons in a reusable
 * ref-counted object, filled from an AWT MouseEvent or a DxInputEvent by the same mask tests.
 */
package neat.system.applet;

import java.awt.event.InputEvent;

import neat.system.pool.RefCounted;
import neat.system.wrapper.directx.DxInputEvent;

abstract public class MouseEventData extends RefCounted {
    public long             when;
    public int              x;
    public int              y;
    public boolean          button1Down;
    public boolean          button3Down;
    public boolean          button2Down;

    public static int       count;

	protected void setFromMouseEvent(java.awt.event.MouseEvent e) {
        this.when = e.getWhen();
        this.x = e.getX();
        this.y = e.getY();

		// Each button flag is an independent bit test on the old-style modifier masks, so several
		// buttons can be down at once.
		int modifiers =	e.getModifiers();
		this.button1Down = (modifiers & InputEvent.BUTTON1_MASK) != 0;
		this.button2Down = (modifiers & InputEvent.BUTTON2_MASK) != 0;
		this.button3Down = (modifiers & InputEvent.BUTTON3_MASK) != 0;
	}

	protected void setFromDxEvent(DxInputEvent e) {
        // No timestamp is taken from the DX event; when is always zero on this path.
        this.when = 0L;
        this.x = e.getX();
        this.y = e.getY();

		int modifiers = e.getModifiers();
		this.button1Down = (modifiers & InputEvent.BUTTON1_MASK) != 0;
		this.button2Down = (modifiers & InputEvent.BUTTON2_MASK) != 0;
		this.button3Down = (modifiers & InputEvent.BUTTON3_MASK) != 0;
	}
}
