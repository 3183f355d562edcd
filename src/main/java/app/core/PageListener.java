package app.core;

import app.applet.TickListener;

/** A binding moved on at every tick (onTick). */
public interface PageListener extends TickListener {
}
