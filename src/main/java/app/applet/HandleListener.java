/*
 * What an owner calls on each effect: per-tick update, drawing, deletion.
 */
package app.applet;

/** An effect entity as its owner holds it: moved on, drawn and deleted with it. */
public interface HandleListener {
    void update(int elapsed);

    void draw();

    void delete();
}
