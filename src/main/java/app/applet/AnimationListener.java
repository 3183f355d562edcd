/*
 * Called once per frame from Config.render for each node that implements it.
 */
package app.applet;

/** A binding the engine draws at every frame. */
public interface AnimationListener {
    void draw();
}
