/*
 * Base for pooled list cursors: subclasses supply owner tracking, index-change hooks and
 * traversal, while recycle is the one method that does work, having any current owner detach the
 * cursor.
 */
package neat.pool;

import neat.system.Poolable;

/**
	The abstract class acting as base for cursor implementations.
	
	@see ObjectList
*/

public abstract class AbstractCursor
    implements Cursor, Poolable
{
	
	protected abstract void
	setOwner(ListOwner owner);
	
	protected abstract ListOwner
	getOwner();
	
	protected abstract void
	clearOwner();
	
	protected abstract void
	onIndexChanged(int index);
	
	protected abstract void
	onIndexRemoved(int index);
	
	protected abstract void
	resetCursor();
	
	public abstract boolean
	hasNext();
	
	public abstract Object
	next();
	
	public abstract boolean
	hasPrevious();
	
	public abstract Object
	previous();
	
	public abstract int
	nextIndex();
	
	public abstract void
	remove();
	
	public abstract void
	delete();
	
	public void
	reuse()
	{
	}
	
	public void
	recycle()
	{
		ListOwner owner;
		owner = getOwner();
		
		// A cursor that was never given an owner, or whose owner was cleared, has nothing to
		// detach from.
		if (owner != null)
		{
			owner.detachCursor(this);
		}
	}
}
