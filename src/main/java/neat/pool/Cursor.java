/*
 * Two-way iteration contract over pooled collections, with removal and an explicit return to the
 * pool.
 */
package neat.pool;

/**
 * Walks the elements of a pooled collection; give it back with delete().
 */
public interface Cursor {
	public boolean hasNext();

	public Object next();

	public boolean hasPrevious();

	public Object previous();

	public int nextIndex();

	public void remove();

	public void delete();
}
