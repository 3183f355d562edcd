package neat.system.pool;

import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.RingQueue;
import neat.invoke.Invoker;
import neat.system.Poolable;
import neat.system.TrackedPool;

public class EventBus implements EventReceiver, Poolable {
	private static TrackedPool pool = new TrackedPool(EventBus.class);
	private Invoker receiverList;
	private PooledArrayList queue;
	private RingQueue pending;
	private RingQueue deferred;
	private Class[] paramTypes = new Class[1];

	public void dispatch(RefCounted event) {
		event.retain();
		this.drainQueues();
		Cursor iterator = this.queue.iterator();

		while(iterator.hasNext()) {
			EventReceiver listener = (EventReceiver)iterator.next();
			this.receiverList.setTarget(listener).setMethodSymbol(EventReceiver.RECEIVE_EVENT_KEY).addObjectArgument(event);
			if(!this.receiverList.isInvocationValid()) {
				listener.receiveEvent(event);
			} else {
				this.receiverList.invoke();
			}
		}

		iterator.delete();
		event.release();
	}

	private void drainQueues() {
		EventReceiver listener;
		while((listener = (EventReceiver)this.pending.dequeue()) != null) {
			this.queue.add(listener);
		}

		while((listener = (EventReceiver)this.deferred.dequeue()) != null) {
			this.queue.remove(listener);
		}

	}

	public void enqueueListener(EventReceiver listener) {
		if(this.deferred.removeElement(listener)) {
			return;
		}
		this.pending.enqueue(listener);
	}

	public void removeListener(EventReceiver listener) {
		if(this.pending.removeElement(listener)) {
			return;
		}
		this.deferred.enqueue(listener);
	}

	public void copyListeners(EventBus target) {
		this.drainQueues();
		Cursor iterator = this.queue.iterator();

		while(iterator.hasNext()) {
			target.enqueueListener((EventReceiver)iterator.next());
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

	public void reuse() {
		this.receiverList = Invoker.obtain();
		this.queue = PooledArrayList.create();
		this.pending = RingQueue.obtain();
		this.deferred = RingQueue.obtain();
	}

	public void recycle() {
		this.receiverList.delete();
		this.receiverList = null;
		this.queue.delete();
		this.queue = null;
		this.pending.delete();
		this.pending = null;
		this.deferred.delete();
		this.deferred = null;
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
