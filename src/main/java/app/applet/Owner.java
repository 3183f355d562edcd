package app.applet;

/** The binding that owns the play area; the engine hands it out through getOwner(). */
public interface Owner {
}
