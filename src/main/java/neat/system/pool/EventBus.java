/*
 * Fans each event out to a list of listeners. Each receiveEvent call goes through the Invoker when
 * the invoker reports the call as valid, and directly otherwise. Adds and removes are queued and
 * applied only by drainQueues() at the start of dispatch() or copyListeners(), so listeners can
 * change during a dispatch without disturbing the iteration. A pending add and a pending remove of
 * the same listener cancel each other.
 */
package neat.system.pool;

import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.RingQueue;
import neat.invoke.Invoker;
import neat.system.Poolable;
import neat.system.TrackedPool;

public class EventBus implements EventReceiver, Poolable {
	private static TrackedPool pool = new TrackedPool(EventBus.class);
	private Invoker invoker;
	private PooledArrayList listeners;
	private RingQueue added;
	private RingQueue removed;
	private Class[] paramTypes = new Class[1];

	/**
	 * The event is retained for the whole fan-out so no listener's release can delete it partway
	 * through the loop.
	 */
	public void dispatch(RefCounted event) {
		event.retain();
		this.drainQueues();
		Cursor iterator = this.listeners.iterator();

		while(iterator.hasNext()) {
			EventReceiver listener = (EventReceiver)iterator.next();
			this.invoker.setTarget(listener).setMethodSymbol(EventReceiver.RECEIVE_EVENT_KEY).addObjectArgument(event);
			if(!this.invoker.isInvocationValid()) {
				listener.receiveEvent(event);
			} else {
				this.invoker.invoke();
			}
		}

		iterator.delete();
		event.release();
	}

	/**
	 * Applies adds before removes, so a listener queued in both is removed.
	 */
	private void drainQueues() {
		EventReceiver listener;
		while((listener = (EventReceiver)this.added.dequeue()) != null) {
			this.listeners.add(listener);
		}

		while((listener = (EventReceiver)this.removed.dequeue()) != null) {
			this.listeners.remove(listener);
		}

	}

	/**
	 * Cancelling a pending removal keeps the listener in place without queuing anything; otherwise
	 * the add waits for the next drain.
	 */
	public void addListener(EventReceiver listener) {
		if(this.removed.removeElement(listener)) {
			return;
		}
		this.added.enqueue(listener);
	}

	/**
	 * Cancelling a pending add is enough; otherwise the removal waits for the next drain.
	 */
	public void removeListener(EventReceiver listener) {
		if(this.added.removeElement(listener)) {
			return;
		}
		this.removed.enqueue(listener);
	}

	/**
	 * Moves rather than copies: each listener is queued as an add on target and removed from this
	 * bus's list.
	 */
	public void copyListeners(EventBus target) {
		this.drainQueues();
		Cursor iterator = this.listeners.iterator();

		while(iterator.hasNext()) {
			target.addListener((EventReceiver)iterator.next());
			iterator.remove();
		}

		iterator.delete();
	}

	public void receiveEvent(RefCounted event) {
		this.dispatch(event);
	}

	public static EventBus obtain() {
		return (EventBus)pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	/**
	 * Each pooled use gets its own invoker, list and two queues, and recycle() returns all four.
	 */
	public void reuse() {
		this.invoker = Invoker.obtain();
		this.listeners = PooledArrayList.create();
		this.added = RingQueue.obtain();
		this.removed = RingQueue.obtain();
	}

	public void recycle() {
		this.invoker.delete();
		this.invoker = null;
		this.listeners.delete();
		this.listeners = null;
		this.added.delete();
		this.added = null;
		this.removed.delete();
		this.removed = null;
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static String decodeString(String encoded) {
		char[] token = encoded.toCharArray();
		int length = token.length;
		int index = 0;
		// XOR with a repeating five-character key
		while (index < length) {
			char currentChar = token[index];
			char xorKey;
			switch (index % 5) {
				case(0): xorKey = 3; break;
				case(1): xorKey = 106; break;
				case(2): xorKey = 118; break;
				case(3): xorKey = 123; break;
				default: xorKey = 66; break;
			}
			token[index] = (char)(currentChar ^ xorKey);
			index++;
		}
		return new String(token);
	}
}
