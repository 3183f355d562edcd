package neat.pool;

import neat.system.Disposable;
import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * Trivial expanding stack class.
 */
public class ObjectStack implements Poolable {
	private static TrackedPool pool = new TrackedPool(ObjectStack.class);
	public static final int	DEFAULT_CAPACITY	= 5;
	public static final int	GROWTH	= 5;
	protected Object[]	items = pool.newObjectArray(DEFAULT_CAPACITY);
	protected int	count = 0;

	/** Pushes an item onto the top of this stack.
	 * @param item The item to be added. Must NOT be null
	 */
	public void push(Object item) {
		ensureCapacity(1);
		items[count++] = item;
	}

	/**
	 * Return the last item added.
	 * @return null for empty stack
	 */
	public Object pop() {
		if(count == 0) return null;
		Object item = items[--count];
		items[count] = null;
		return item;
	}

	/**
	 * Removes all items only; objects internally referenced are NOT freed.
	 * To free them, use {@link #releaseAll()}.
	 */
	public void clear () {
		for (int i = 0; i < count; i++) items[i] = null;
		count = 0;
	}

	public boolean equals(Object other) {
		if(!( other instanceof ObjectStack )) return false;
		ObjectStack stack = (ObjectStack)other;
		if(stack.count != count) return false;
		for (int i = 0; i < count; i++) if(!(items[i].equals(stack.items[i]))) return false;
		return true;
	}

	/**
	 * @return Whether or not the stack is empty
	 */
	public boolean isEmpty () { return 0 == count; }

	/**
	 * @return Number of items in stack
	 */
	public int size () {
		return count;
	}

	/**
	 * Removes all items AND delete()s these Objects, if they are instances of Disposable.
	 */
	public void releaseAll () {
		Object item;
		for (item = pop(); null != item; item = pop()) {
			if(item instanceof Disposable) ((Disposable)item).delete();
		}
	}

	private void ensureCapacity(int amount) {
		if(count + amount <= items.length) return;
		Object[] newItems = pool.newObjectArray(count + amount + GROWTH);
		System.arraycopy(items, 0, newItems, 0, count);
		pool.recycleObjectArray(items);
		items = newItems;
	}

	static public ObjectStack obtain () {
		return (ObjectStack)pool.acquire();
	}

	public void delete () {
		pool.release(this);
	}

	public void reuse () {

	}

	public void recycle () {
		clear();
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
					case 0:	n = 0x4c;	break;
					case 1:	n = 0x11;	break;
					case 2:	n = 0x24;	break;
					case 3:	n = 0x02;	break;
					default:	n = 0x7b;	break;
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
