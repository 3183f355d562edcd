/*
 * Cursor over no elements, shared as EMPTY: every move throws NoSuchElementException, remove
 * throws IllegalStateException and nextIndex reports -1.
 */
package neat.pool;

import java.util.NoSuchElementException;

/**
 * A shared cursor over nothing; delete() leaves it as it is.
 */
public class EmptyIterator implements Cursor {
	public static final EmptyIterator EMPTY = new EmptyIterator();

	public boolean hasNext() { return false; }

	public Object next() { throw new NoSuchElementException(); }

	public boolean hasPrevious() { return false; }

	public Object previous() { throw new NoSuchElementException(); }

	public int nextIndex() { return -1; }

	public void remove() { throw new IllegalStateException(); }

	public void delete() {
		// shared: never given back
	}
}
