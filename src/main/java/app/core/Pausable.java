/*
 * Two calls: pause stops the binding's clocks, resume starts them again.
 */
package app.core;

/** A binding that stops its clocks while paused. */
public interface Pausable {
    void pause();

    void resume();
}
