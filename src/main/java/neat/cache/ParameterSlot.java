/*
 * Stores children in two parallel lists, names and values, appended together so that index i
 * matches in both. The cursor's order matches parameterName(index). reuse() creates the lists, so
 * it must run before any parameter is set.
 */
package neat.cache;

import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledString;

/**
	A record whose children are named freely: each is kept under its name, as text
	or as a record. A subclass may declare a public field named MEMBER_DEFAULT_TYPE
	whose type is the class of children that name none.
*/
public abstract class ParameterSlot extends BoundMember
{
	public static final PooledString MEMBER_DEFAULT_TYPE = PooledString.fromString("defaultType");
	
	private PooledArrayList names = null;
	private PooledArrayList values = null;
	
	public void setTextParameter(PooledString name, PooledString value)
	{
		names.add(name.duplicate());
		// The value is stored as given, while the name is duplicated.
		values.add(value);
	}
	
	
	public void setMemberParameter(PooledString name, BoundMember value)
	{
		names.add(name.duplicate());
		values.add(value);
	}
	
	
	public Cursor parameterCursor()
	{
		return values.iterator();
	}
	
	
	public PooledString parameterName(int index)
	{
		return (PooledString)names.get(index);
	}
	
	
	public Object lookup(PooledString name)
	{
		int index = names.indexOf(name);
		// indexOf finds the first match, so with duplicate names the earliest entry wins; an
		// unknown name gives null.
		return (index < 0) ? null : values.get(index);
	}
	
	
	public void reuse()
	{
		super.reuse();
		names = PooledArrayList.create();
		values = PooledArrayList.create();
	}
	
	
	public void recycle()
	{
		// Deletes the contents of both lists, including the stored values, before the lists
		// themselves.
		names.clearAndDelete();
		names.delete();
		names = null;
		values.clearAndDelete();
		values.delete();
		values = null;
		super.recycle();
	}
}
