/*
 * Wraps a pooled source Cursor so that hasNext, next, hasPrevious and previous pass straight
 * through to it, while remove() takes the item from an ObjectMatrix consumer instead of from the
 * source. create() takes an instance from the shared TrackedPool and fills in both fields.
 * delete() hands it back, and recycle() also deletes the source, so the wrapper owns the source
 * cursor given to create().
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * Wraps another Cursor; remove() removes the source's previous item
 * from the given ObjectMatrix.
 */
public class ConsumingCursor implements Cursor, Poolable {
	private static TrackedPool pool = new TrackedPool(ConsumingCursor.class);
	private ObjectMatrix consumer = null;
	private Cursor source = null;

	private void setConsumer (ObjectMatrix obj) { consumer = obj; }

	private void setSource (Cursor obj) { source = obj; }

	public boolean hasNext () {
		return source.hasNext();
	}

	public Object next() {
		return source.next();
	}

	public boolean hasPrevious() {
		return source.hasPrevious();
	}

	public Object previous() {
		return source.previous();
	}

	/**
	 * Index positions are not supported: every call throws IllegalStateException.
	 */
	public int nextIndex() {
		throw new IllegalStateException(
			decodeString("")
		);
	}

	public void remove () {
		// The item to drop is whatever source.previous() yields, so remove() depends on the source
		// being able to step back.
		consumer.remove(source.previous());
	}

	static public ConsumingCursor create (ObjectMatrix consumer, Cursor source) {
		ConsumingCursor out = (ConsumingCursor)pool.acquire();
		out.setConsumer(consumer);
		out.setSource(source);
		return out;
	}

	public void delete () {
		pool.release(this);
	}

	public void reuse() {

	}

	public void recycle() {
		consumer = null;
		// Recycling the wrapper releases the source too, so callers must not delete that source
		// separately.
		source.delete();
		source = null;
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Decodes an encoded string constant
	static private String decodeString (String value) {
		char[] data = value.toCharArray();
		int length = data.length;
		int key = 0;
		boolean checkEnd = length != 1;
		while (true) {
			if (checkEnd) {
				if (key >= length) return new String(data);
				checkEnd = false;
				continue;
			}
			char[] target = data;
			int index = key;
			while (true) {
				char c = target[index];
				int n;
				switch(key % 5) {
					case 0:	n = 0xd;	break;
					case 1:	n = 0x74;	break;
					case 2:	n = 0x6b;	break;
					case 3:	n = 0x30;	break;
					default:	n = 0x7;	break;
				}
				target[index] = (char)(c ^ n);
				key++;
				if (0 != length) {
					checkEnd = true;
					break;
				}
				target = data;
				index = length;
			}
		}
	}
}
