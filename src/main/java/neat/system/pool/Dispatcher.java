/*
 * Forwards ref-counted events to one receiver, either at once when immediate or through a ring
 * queue that dispatchNext() drains. Each event is retained on entry and released in deliver()
 * after the receiver returns, so it stays alive while queued. When synchronous, queue and receiver
 * access take syncLock so producers and a draining thread can share the dispatcher. The receiver
 * call itself always runs outside the lock. reuse() gives each pooled use a fresh queue and
 * cleared flags, and recycle() drops the queue and receiver.
 */
package neat.system.pool;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import neat.pool.RingQueue;
import neat.system.Poolable;
import neat.system.TrackedPool;

public class Dispatcher implements EventReceiver, Poolable {
	private static TrackedPool pool = new TrackedPool(Dispatcher.class);
	private RingQueue queue = null;
	private EventReceiver receiver = null;
	private boolean immediate = false;
	private boolean synchronous = false;
	/**
	 * Transient and recreated in readObject().
	 */
	private transient Object syncLock = new Object();

	public void setImmediate(boolean immediate) {
		this.immediate = immediate;
	}

	protected void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}

	/**
	 * This retain pairs with the release in deliver(); a queued event keeps that count until
	 * dispatchNext() delivers it. In synchronous mode only the immediate check and the enqueue are
	 * locked, and delivery happens after the lock is left.
	 */
	public void dispatch(RefCounted event) {
		if(!this.synchronous) {
			event.retain();
			if(this.immediate) {
				this.deliver(event);
			} else {
				this.queue.enqueue(event);
			}
		} else {
			event.retain();
			boolean releaseNow;
			synchronized(this.syncLock) {
				if(this.immediate) {
					releaseNow = true;
				} else {
					this.queue.enqueue(event);
					releaseNow = false;
				}
			}

			if(releaseNow) {
				this.deliver(event);
			}
		}

	}

	/**
	 * Counts the non-null entries in the queue.
	 */
	public int size() {
		if(!this.synchronous) {
			return this.queue.getNonNullCount();
		} else {
			synchronized(this.syncLock) {
				return this.queue.getNonNullCount();
			}
		}
	}

	/**
	 * Delivers at most one queued event and returns false when the queue is empty.
	 */
	public boolean dispatchNext() {
		RefCounted event = this.poll();
		if(event == null) {
			return false;
		} else {
			this.deliver(event);
			return true;
		}
	}

	protected RefCounted poll() {
		if(!this.synchronous) {
			return (RefCounted)this.queue.dequeue();
		} else {
			synchronized(this.syncLock) {
				return (RefCounted)this.queue.dequeue();
			}
		}
	}

	/**
	 * The release comes after the receiver returns so the receiver can still use the event; it may
	 * delete the event when the count reaches zero.
	 */
	protected void deliver(RefCounted event) {
		this.receiver.receiveEvent(event);
		event.release();
	}

	public void setReceiver(EventReceiver receiver) {
		if(!this.synchronous) {
			this.receiver = receiver;
		} else {
			synchronized(this.syncLock) {
				this.receiver = receiver;
			}
		}

	}

	public void receiveEvent(RefCounted event) {
		this.dispatch(event);
	}

	public static Dispatcher obtain() {
		return (Dispatcher)pool.acquire();
	}

	public static Dispatcher obtainSynchronous(boolean synchronous) {
		Dispatcher dispatcher = (Dispatcher)pool.acquire();
		dispatcher.setSynchronous(synchronous);
		return dispatcher;
	}

	public void delete() {
		pool.release(this);
	}

	/**
	 * synchronous is cleared here, so obtainSynchronous() sets it after acquiring.
	 */
	public void reuse() {
		this.queue = RingQueue.obtain();
		this.immediate = false;
		this.synchronous = false;
	}

	public void recycle() {
		this.queue.delete();
		this.queue = null;
		this.receiver = null;
	}

	/**
	 * In synchronous mode the default fields are written under the lock so the queue cannot change
	 * while it is written.
	 */
	private void writeObject(ObjectOutputStream stream)
	throws IOException {
		if(!this.synchronous) {
			stream.defaultWriteObject();
		} else {
			synchronized(this.syncLock) {
				stream.defaultWriteObject();
			}
		}

	}

	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		this.syncLock = new Object();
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
      case(0): xorKey = 94; break;
      case(1): xorKey = 9; break;
      case(2): xorKey = 91; break;
      case(3): xorKey = 122; break;
      default: xorKey = 51; break;
      }
      token[index] = (char)(currentChar ^ xorKey);
      index++;
    }
    return new String(token);
  }
}
