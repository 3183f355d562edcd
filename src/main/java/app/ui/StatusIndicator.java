package app.ui;

import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

/** The menu's status mark: shown while the menu can be opened, hidden while a form holds the screen. */
public class StatusIndicator {
	private static TrackedPool pool = new TrackedPool(StatusIndicator.class);
	private Canvas canvas = null;

	public static StatusIndicator obtain(Canvas canvas) {
		StatusIndicator indicator = (StatusIndicator) pool.acquire();
		indicator.canvas = canvas;
		return indicator;
	}

	public void enable() {
		this.canvas.setVisible(true);
	}

	public void disable() {
		this.canvas.setVisible(false);
	}

	public void delete() {
		this.canvas = null;
		pool.release(this);
	}
}
