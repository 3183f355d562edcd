package app.core;

import app.applet.AnimationListener;

/** A binding that brings its canvases up to date at every frame (draw). */
public interface LifecycleListener extends AnimationListener {
}
