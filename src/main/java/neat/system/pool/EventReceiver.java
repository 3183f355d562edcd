/*
 * Contract for accepting a ref-counted event, plus the method-name key for calling it.
 */
package neat.system.pool;

import neat.pool.PooledString;

public interface EventReceiver {
	PooledString RECEIVE_EVENT_KEY = PooledString.fromString("receiveEvent");

	void receiveEvent(RefCounted event);
}
