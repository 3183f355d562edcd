package neat.invoke;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.system.Poolable;
import neat.system.TrackedPool;

public class FieldAccessor implements Poolable
{
	private Class								owner = null;
	private PooledString								memberName = null;
	private Field								field = null;
	
	private PooledString								qualifiedName = null;
	
	private boolean bindField(Class owner, PooledString field)
	{
		this.owner = owner;
		memberName = field.duplicate();
		clearQualifiedName();
		
		return resolveField();
	}
	
	
	private boolean resolveField()
	{
		field = null;
		try
		{ field = owner.getField(memberName.toString()); }
		catch (NoSuchFieldException e)
		{ return false; }
		
		return isResolved();
	}
	
	
	public boolean isResolved()
	{
		return (field != null);
	}
	
	
	public Class getOwner()
	{
		return owner;
	}
	
	
	public PooledString getMemberName()
	{
		return memberName;
	}
	
	
	public boolean isStatic()
	{
		return Modifier.isStatic(field.getModifiers());
	}
	
	
	private RuntimeException wrapException(Exception e)
	{
		e.printStackTrace();
		
		if (e instanceof IllegalAccessException)
			return new RuntimeException(decodeString("") + memberName + decodeString(""));
		
		if (e instanceof IllegalArgumentException)
			return new RuntimeException(decodeString("") + memberName + decodeString(""));
		
		if (e instanceof RuntimeException) return (RuntimeException)e;
		return new RuntimeException(decodeString("") + memberName + decodeString("") + e.toString() + "");
	}
	
	
	public Object getValue(Object target)
	{
		try
		{ return field.get(target); }
		catch (Exception e)
		{ throw wrapException(e); }
	}
	
	
	public boolean getBooleanValue(Object target)
	{
		try					{ return field.getBoolean(target); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public byte getByteValue(Object target)
	{
		try					{ return field.getByte(target); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public char getCharValue(Object target)
	{
		try					{ return field.getChar(target); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public double getDoubleValue(Object target)
	{
		try					{ return field.getDouble(target); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public float getFloatValue(Object target)
	{
		try					{ return field.getFloat(target); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public int getIntValue(Object target)
	{
		try					{ return field.getInt(target); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public long getLongValue(Object target)
	{
		try					{ return field.getLong(target); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public short getShortValue(Object target)
	{
		try					{ return field.getShort(target); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public Class getType()
	{
		return field.getType();
	}
	
	
	public void setValue(Object target, Object value)
	{
		try					{ field.set(target, value); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public void setBooleanValue(Object target, boolean value)
	{
		try					{ field.setBoolean(target, value); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public void setByteValue(Object target, byte value)
	{
		try					{ field.setByte(target, value); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public void setCharValue(Object target, char value)
	{
		try					{ field.setChar(target, value); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public void setDoubleValue(Object target, double value)
	{
		try					{ field.setDouble(target, value); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public void setFloatValue(Object target, float value)
	{
		try					{ field.setFloat(target, value); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public void setIntValue(Object target, int value)
	{
		try					{ field.setInt(target, value); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public void setLongValue(Object target, long value)
	{
		try					{ field.setLong(target, value); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public void setShortValue(Object target, short value)
	{
		try					{ field.setShort(target, value); }
		catch (Exception e)	{ throw wrapException(e); }
	}
	
	
	public static PooledString buildQualifiedName(Class owner, PooledString field)
	{
		TextBuilder		builder = TextBuilder.obtain();
		builder.appendString(owner.getName());
		builder.appendChar('.');
		builder.appendText(field);
		return builder.freeze();
	}
	
	
	public PooledString getQualifiedName()
	{
		if (qualifiedName == null)
			qualifiedName = buildQualifiedName(owner, memberName);
		return qualifiedName;
	}
	
	
	private void clearQualifiedName()
	{
		if (qualifiedName != null)
		{
			qualifiedName.delete();
			qualifiedName = null;
		}
	}
	
	
	public int hashCode()
	{
		return getQualifiedName().hashCode();
	}
	
	
	public boolean matchesName(PooledString qualifiedName)
	{
		return (this.getQualifiedName().equals(qualifiedName));
	}
	
	
	public boolean matches(Class owner, PooledString field)
	{
		if (!this.owner.equals(owner)) return false;
		if (!this.memberName.equals(field)) return false;
		
		return true;
	}
	
	
	private void writeObject(ObjectOutputStream output)
		throws IOException
	{
		throw new NotSerializableException(FieldAccessor.class.getName());
	}
	
	
	private void readObject(ObjectInputStream input)
		throws IOException, ClassNotFoundException
	{
		throw new NotSerializableException(FieldAccessor.class.getName());
	}
	
	
	// Key for decodeString; declared before the pool, whose creation decodes a string.
	private static final int	XORS_LENGTH = 5;
	private static final char[]	XORS = { '~', '?', 'x', '\u0002', 'y' };
	
	private static TrackedPool		pool = new TrackedPool(FieldAccessor.class);
	
	public static FieldAccessor obtain(Class owner, PooledString field)
	{
		FieldAccessor			accessor = (FieldAccessor)pool.acquire();
		accessor.bindField(owner, field);
		return accessor;
	}
	
	
	public void delete()				{ pool.release(this); }
	public void reuse()					{}
	
	public void recycle()
	{
		owner = null;
		if (memberName != null)
		{
			memberName.delete();
			memberName = null;
		}
		
		field = null;
		clearQualifiedName();
	}
	
	
	static Class loadClass(String className)
	{
		try					{ return Class.forName(className); }
		catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}
	
	// Reverses the XOR applied to the class's string constants.
	private static String decodeString(String value)
	{
		char[] array = value.toCharArray();
		for (int i = 0, length = array.length; i < length; i++)
			array[i] = (char)(array[i] ^ (XORS[i % XORS_LENGTH]));
		return new String(array);
	}
}
