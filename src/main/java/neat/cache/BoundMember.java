/*
 * Gives every bound record a name and ties deletion to its pool. The name is held as an owned
 * duplicate; setName() replaces it and recycle() deletes it. delete() goes through the subclass's
 * release(), so each record returns to its own pool.
 */
package neat.cache;

import neat.pool.PooledString;
import neat.system.Poolable;

/**
	Base of every record bound from a text table. A concrete record has public
	fields for its table members and a static newShadow() giving a pooled instance;
	release() gives it back to that pool.
*/
public abstract class BoundMember implements Poolable
{
	public static final PooledString MEMBER_CLASS_CHILD = PooledString.fromString("class");
	public static final PooledString MEMBER_DEFAULT = PooledString.fromString("default");
	public static final PooledString MEMBER_ENCODED_NAME_PREP = PooledString.fromString("#");
	public static final PooledString NEWLINE = PooledString.fromString("\n");
	public static final PooledString NEW_SHADOW_METHOD = PooledString.fromString("newShadow");
	
	private PooledString name = null;
	
	public void setName(PooledString value)
	{
		if (name != null) name.delete();
		// value must not be null; the previous name is deleted first and a duplicate is kept.
		name = value.duplicate();
	}
	
	
	public PooledString getKey()
	{
		// Returns the record's own copy, so callers must not delete it.
		return name;
	}
	
	
	public abstract void release();
	
	public void delete()				{ release(); }
	public void reuse()					{}
	
	public void recycle()
	{
		if (name != null)
		{
			name.delete();
			name = null;
		}
	}
}
