/*
 * Caches reflective lookups for one bound class: method accessors found by name and then by
 * parameter types through a tree of MethodNode objects, field accessors found by name, and the
 * public fields with their names and types. obtain takes an instance from the shared pool and
 * binds it to a class, and clear releases the cached strings, maps and accessors when the class
 * changes or the instance is recycled. The cache owns every accessor, name and map it returns, so
 * callers must not delete them.
 */
package neat.invoke;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;

import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.system.Poolable;
import neat.system.TrackedPool;

public class ClassMemberCache implements Poolable
{
	private Class								type = null;
	private PooledString								typeName = null;
	private PooledHashMap			methods = null;
	private PooledString								simpleName = null;
	
	private PooledHashMap				fields = null;
	private Field[]								declaredFields = null;
	private PooledArrayList								fieldNames = null;
	private PooledHashMap						fieldTypes = null;
	
	private void bindClass(Class type)
	{
		// Rebinding to the same class keeps every cached lookup, while any other class discards
		// them first.
		if (this.type == type) return;
		clear();
		
		this.type = type;
		typeName = PooledString.fromString(type.getName());
	}
	
	
	private void clear()
	{
		type = null;
		if (typeName != null)
		{
			typeName.delete();
			typeName = null;
		}
		
		// This assumes the methods and fields maps exist, which reuse creates; only their entries
		// are deleted here, and the maps stay for the next class.
		methods.clearAndDelete();
		
		if (simpleName != null)
		{
			simpleName.delete();
			simpleName = null;
		}
		
		fields.clearAndDelete();
		declaredFields = null;
		if (fieldNames != null)
		{
			fieldNames.clearAndDelete();
			fieldNames.delete();
			fieldNames = null;
		}
		if (fieldTypes != null)
		{
			fieldTypes.clearAndDelete();
			fieldTypes.delete();
			fieldTypes = null;
		}
	}
	
	
	public MethodAccessor findMethod(PooledString name, Class[] arguments, int argumentCount)
	{
		// Each name maps to a root MethodNode whose tree is walked by parameter type, so all
		// overloads of a name share one root. The key is duplicated because the caller keeps
		// ownership of name.
		MethodNode		node = (MethodNode)methods.get(name);
		if (node == null)
		{
			node = MethodNode.obtainNode();
			methods.put(name.duplicate(), node);
		}
		
		return node.lookupMethod(type, name, arguments, argumentCount);
	}
	
	
	public PooledString getSimpleName()
	{
		if (simpleName == null)
		{
			PooledString			fullName = PooledString.fromString(type.getName());
			// For example, java.util.Map has its last dot at index 9, so the suffix is Map; a
			// class with no package has no dot and keeps its full name.
			int				lastDot = fullName.lastIndexOf('.');
			
			if (lastDot >= 0)
			{
				PooledString			suffix = fullName.substring(lastDot + 1);
				fullName.delete();
				fullName = suffix;
			}
			
			TextBuilder		builder = TextBuilder.obtain();
			builder.appendString(decodeString(""));
			builder.appendText(fullName);
			simpleName = builder.freeze();
			fullName.delete();
		}
		
		return simpleName;
	}
	
	
	public FieldAccessor findField(PooledString name)
	{
		// A missing field still yields an accessor, which is unresolved and is cached as well, so
		// callers should check isResolved before reading or writing.
		FieldAccessor				accessor = (FieldAccessor)fields.get(name);
		if (accessor == null)
		{
			accessor = FieldAccessor.obtain(type, name);
			fields.put(accessor.getMemberName().duplicate(), accessor);
		}
		
		return accessor;
	}
	
	
	private void loadFields()
	{
		// Class.getFields returns public fields, inherited ones included; getFieldNames and
		// getFieldTypes share this array, which is read once per bound class.
		if (declaredFields == null) declaredFields = type.getFields();
	}
	
	
	public Cursor getFieldNames()
	{
		if (fieldNames == null)
		{
			loadFields();
			fieldNames = PooledArrayList.create();
			for (int i = 0; i < declaredFields.length; i++)
				fieldNames.add(PooledString.fromString(declaredFields[i].getName()));
		}
		
		return fieldNames.iterator();
	}
	
	
	public PooledHashMap getFieldTypes()
	{
		if (fieldTypes == null)
		{
			loadFields();
			fieldTypes = PooledHashMap.createDefault();
			
			for (int i = 0; i < declaredFields.length; i++)
			{
				Field						field = declaredFields[i];
				Class						fieldType = field.getType();
				fieldTypes.put(PooledString.fromString(field.getName()), fieldType);
			}
		}
		
		// The map itself is returned, not a copy, and it is deleted when the class changes.
		return fieldTypes;
	}
	
	
	private void writeObject(ObjectOutputStream output)
		throws IOException
	{
		// Instances hold reflective objects and pooled strings, so Java serialization is refused
		// in both directions.
		throw new NotSerializableException(ClassMemberCache.class.getName());
	}
	
	
	private void readObject(ObjectInputStream input)
		throws IOException, ClassNotFoundException
	{
		throw new NotSerializableException(ClassMemberCache.class.getName());
	}
	
	
	// Key for decodeString; declared before the pool, whose creation decodes a string.
	private static final int	XORS_LENGTH = 5;
	private static final char[]	XORS = { '\n', 'v', 'u', '&', 'f' };
	
	private static TrackedPool		pool = new TrackedPool(ClassMemberCache.class);
	
	public static ClassMemberCache obtain(Class type)
	{
		ClassMemberCache			member = (ClassMemberCache)pool.acquire();
		member.bindClass(type);
		return member;
	}
	
	
	public void delete()				{ pool.release(this); }
	public void reuse()
	{
		methods = PooledHashMap.createDefault();
		fields = PooledHashMap.createDefault();
	}
	
	
	public void recycle()
	{
		// clear runs first because it empties the maps that are deleted next; reuse creates new
		// maps.
		clear();
		
		methods.delete();
		methods = null;
		
		fields.delete();
		fields = null;
	}
	
	
	static Class loadClass(String className)
	{
		// The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError that
		// carries the same message.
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
