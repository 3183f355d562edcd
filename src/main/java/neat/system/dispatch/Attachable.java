/*
 * Contract for objects that a PooledEvent holds at an index, with a mode to follow and a reset.
 */
package neat.system.dispatch;

/** Something a PooledEvent registers: it gets its slot there and follows the context's mode. */
public interface Attachable {
	void setMode(int mode);

	void setTarget(PooledEvent target, int slot);

	void reset();
}
