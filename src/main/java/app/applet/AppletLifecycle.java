package app.applet;

/** The applet side of a session: its task handler, which also shows the stats lines. */
public interface AppletLifecycle extends StatsDisplay {
}
