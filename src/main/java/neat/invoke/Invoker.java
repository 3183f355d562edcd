/*
 * Resolves a member by name on an object or class, then reads it, writes it or calls it. A caller
 * first binds a target with setTarget, setTargetClass or setTargetClassByName. It then names
 * either a field (setFieldSymbol, then the typed getters and setters) or a method
 * (setMethodSymbol, then addObjectArgument per argument, then isInvocationValid or invoke).
 * Lookups go through one ClassMemberCache per class, held in a static map that cacheMutex guards
 * and that is never emptied. Instances come from a TrackedPool and go back to it.
 */
package neat.invoke;

import neat.pool.Cursor;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.system.Poolable;
import neat.system.TrackedPool;

/**
	Reaches a public field or method of a target by name, through the member
	caches of its class, kept for the whole process.
*/
public class Invoker implements Poolable
{
	private static final Object				cacheMutex = new Object();
	private static PooledHashMap			classCache = null;
	
	private Object								target = null;
	private Class								targetClass = null;
	private ClassMemberCache					members = null;
	private FieldAccessor						field = null;
	private PooledString						methodSymbol = null;
	private Object[]							arguments = new Object[0];
	private Class[]								argumentTypes = new Class[0];
	
	/**
	 * Finds or creates the ClassMemberCache for type in the process-wide classCache under
	 * cacheMutex, so every Invoker bound to one class shares one cache; the map itself is created
	 * on first use. Clearing field here means setFieldSymbol must be called again after any change
	 * of target.
	 */
	private void bindClass(Class type)
	{
		synchronized (cacheMutex)
		{
			if (classCache == null) classCache = PooledHashMap.createDefault();
			members = (ClassMemberCache)classCache.get(type);
			if (members == null)
			{
				members = ClassMemberCache.obtain(type);
				classCache.put(type, members);
			}
		}
		targetClass = type;
		field = null;
	}
	
	
	public Invoker setTarget(Object value)
	{
		bindClass(value.getClass());
		target = value;
		return this;
	}
	
	
	public Invoker setTargetClass(Class value)
	{
		bindClass(value);
		target = null;
		return this;
	}
	
	
	/**
	 * A name no class loader finds leaves targetClass and members null, so getTargetClass()
	 * returning null is how the miss shows.
	 */
	public Invoker setTargetClassByName(PooledString name)
	{
		try
		{ return setTargetClass(Class.forName(name.toString())); }
		catch (ClassNotFoundException e)
		{
			targetClass = null;
			members = null;
			return this;
		}
	}
	
	
	public Class getTargetClass()
	{
		return targetClass;
	}
	
	
	/**
	 * Naming a new method drops any arguments already added, so call this before
	 * addObjectArgument, never after.
	 */
	public Invoker setMethodSymbol(PooledString name)
	{
		methodSymbol = name;
		arguments = new Object[0];
		argumentTypes = new Class[0];
		return this;
	}
	
	
	/**
	 * Grows both arrays by one per call and records the argument's runtime class, which is the
	 * type the method lookup matches on; a null value throws NullPointerException at getClass().
	 */
	public Invoker addObjectArgument(Object value)
	{
		int				count = arguments.length;
		Object[]		values = new Object[count + 1];
		Class[]			types = new Class[count + 1];
		System.arraycopy(arguments, 0, values, 0, count);
		System.arraycopy(argumentTypes, 0, types, 0, count);
		values[count] = value;
		types[count] = value.getClass();
		arguments = values;
		argumentTypes = types;
		return this;
	}
	
	
	/**
	 * Looks the method up afresh on every call from the current symbol and argument types; the
	 * lock is held because the member cache is shared across threads.
	 */
	private MethodAccessor findMethod()
	{
		synchronized (cacheMutex)
		{ return members.findMethod(methodSymbol, argumentTypes, argumentTypes.length); }
	}
	
	
	public boolean isInvocationValid()
	{
		return findMethod().isResolved();
	}
	
	
	/**
	 * After setTargetClass the target is null, which suits a static method.
	 */
	public Object invoke()
	{
		return findMethod().invoke(target, arguments);
	}
	
	
	/**
	 * Needs a bound class; the accessor found stays in use until the next setTarget or
	 * setTargetClass clears it.
	 */
	public Invoker setFieldSymbol(PooledString name)
	{
		synchronized (cacheMutex)
		{ field = members.findField(name); }
		return this;
	}
	
	
	public boolean isFieldValid()
	{
		return field.isResolved();
	}
	
	
	// true for a static field, which is no member of a record
	public boolean isFieldStatic()
	{
		return field.isStatic();
	}
	
	
	public Cursor getFieldNames()
	{
		synchronized (cacheMutex)
		{ return members.getFieldNames(); }
	}
	
	
	/**
	 * These act on target through the field found by setFieldSymbol; with a class bound by
	 * setTargetClass the target is null.
	 */
	public Class getFieldType()						{ return field.getType(); }
	public Object getFieldValue()					{ return field.getValue(target); }
	public boolean getBooleanField()				{ return field.getBooleanValue(target); }
	public char getCharField()						{ return field.getCharValue(target); }
	public byte getByteField()						{ return field.getByteValue(target); }
	public short getShortField()					{ return field.getShortValue(target); }
	public int getIntField()						{ return field.getIntValue(target); }
	public long getLongField()						{ return field.getLongValue(target); }
	public float getFloatField()					{ return field.getFloatValue(target); }
	public double getDoubleField()					{ return field.getDoubleValue(target); }
	
	public void setFieldValue(Object value)			{ field.setValue(target, value); }
	public void setBooleanField(boolean value)		{ field.setBooleanValue(target, value); }
	public void setCharField(char value)			{ field.setCharValue(target, value); }
	public void setByteField(byte value)			{ field.setByteValue(target, value); }
	public void setShortField(short value)			{ field.setShortValue(target, value); }
	public void setIntField(int value)				{ field.setIntValue(target, value); }
	public void setLongField(long value)			{ field.setLongValue(target, value); }
	public void setFloatField(float value)			{ field.setFloatValue(target, value); }
	public void setDoubleField(double value)		{ field.setDoubleValue(target, value); }
	
	
	private static TrackedPool		pool = new TrackedPool(Invoker.class);
	
	public static Invoker obtain()
	{
		return (Invoker)pool.acquire();
	}
	
	
	public void delete()				{ pool.release(this); }
	public void reuse()					{}
	
	/**
	 * Drops every reference so a pooled Invoker keeps no target or member cache alive; the static
	 * classCache is left untouched.
	 */
	public void recycle()
	{
		target = null;
		targetClass = null;
		members = null;
		field = null;
		methodSymbol = null;
		arguments = new Object[0];
		argumentTypes = new Class[0];
	}
}
