/*
 * Abstract filter stage that forwards an event to the next receiver only when accept() returns
 * true. It holds a reference to the event across the check and the forward. Subclasses supply
 * accept(). next is used only for accepted events, and recycle() clears it.
 */
package neat.system.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

public abstract class FilterStage implements EventReceiver, Poolable {
	private static TrackedPool pool = new TrackedPool(loadClass(FilterStage.decodeString("")));
	private EventReceiver next = null;

	protected abstract boolean accept(RefCounted event);

	/**
	 * The retain and release pair keeps the event alive through accept() and the forward; the
	 * return value says whether the event was forwarded.
	 */
	public final boolean process(RefCounted event) {
		event.retain();
		boolean accepted = this.accept(event);
		if(accepted) {
			this.next.receiveEvent(event);
		}

		event.release();
		return accepted;
	}

	public void setNext(EventReceiver next) {
		this.next = next;
	}

	public void receiveEvent(RefCounted event) {
		this.process(event);
	}

	public static FilterStage obtain() {
		return (FilterStage)pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
	}

	public void recycle() {
		this.next = null;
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
				case(0): xorKey = 22; break;
				case(1): xorKey = 51; break;
				case(2): xorKey = 127; break;
				case(3): xorKey = 85; break;
				default: xorKey = 80; break;
			}
			token[index] = (char)(currentChar ^ xorKey);
			index++;
		}
		return new String(token);
	}
}
