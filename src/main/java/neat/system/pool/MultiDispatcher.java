/*
 * Dispatcher whose single receiver is its own EventBus, so queued or immediate events reach every
 * listener added here. reuse() obtains the bus and installs it as the receiver after the base
 * reuse has created the queue. recycle() returns the bus before the base drops the queue and the
 * receiver.
 */
package neat.system.pool;

import neat.system.TrackedPool;

public class MultiDispatcher extends Dispatcher {
	private static TrackedPool pool = new TrackedPool(MultiDispatcher.class);
	private EventBus listeners;

	public void addListener(EventReceiver listener) {
		this.listeners.addListener(listener);
	}

	public void removeListener(EventReceiver listener) {
		this.listeners.removeListener(listener);
	}

	/**
	 * Moves the source's listeners into this bus as pending adds and empties the source's list.
	 */
	public void copyListenersFrom(MultiDispatcher source) {
		source.listeners.copyListeners(this.listeners);
	}

	public static MultiDispatcher obtainMulti() {
        return (MultiDispatcher)pool.acquire();
    }

	/**
	 * Like obtainMulti(), but also sets whether queue and receiver access take the lock.
	 */
	public static MultiDispatcher obtainSync(boolean synchronous) {
		MultiDispatcher dispatcher = obtainMulti();
		dispatcher.setSynchronous(synchronous);
		return dispatcher;
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		this.listeners = EventBus.obtain();
		this.setReceiver(this.listeners);
	}

	public void recycle() {
		this.listeners.delete();
		this.listeners = null;
		super.recycle();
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
      case(0): xorKey = 79; break;
      case(1): xorKey = 100; break;
      case(2): xorKey = 36; break;
      case(3): xorKey = 50; break;
      default: xorKey = 15; break;
      }
      token[index] = (char)(currentChar ^ xorKey);
      index++;
    }
    return new String(token);
  }
  }
