/*
 * One callback per engine tick, given the delta from Config.tick.
 */
package app.applet;

/** A binding the engine moves on at every tick. */
public interface TickListener {
    void onTick(int delta);
}
