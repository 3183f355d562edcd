/*
 * One callback, clearListener, naming the effect entity that has gone.
 */
package app.applet;

/** Keeps effect entities made for it; told when one of them goes. */
public interface Registrable {
    void clearListener(HandleListener listener);
}
