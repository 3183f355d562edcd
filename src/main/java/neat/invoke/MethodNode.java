package neat.invoke;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.system.Poolable;
import neat.system.TrackedPool;

public class MethodNode implements Poolable
{
	private Class								owner = null;
	private PooledHashMap			children = null;
	private MethodAccessor					methodAccessor = null;
	
	public MethodAccessor lookupMethod(Class owner, PooledString memberName, Class[] parameters, int parameterCount)
	{
		Class							parameter;
		MethodNode						node = this;
		MethodNode						child;
		
		for (int i = 0; i < parameterCount; i++)
		{
			parameter = parameters[i];
			child = (MethodNode)node.children.get(parameter);
			if (child == null)
			{
				child = obtainNode();
				child.owner = parameter;
				node.children.put(parameter, child);
			}
			
			node = child;
		}
		
		if (node.methodAccessor == null)
			node.methodAccessor = MethodAccessor.obtain(owner, memberName, parameters, parameterCount);
		return node.methodAccessor;
	}
	
	
	private void writeObject(ObjectOutputStream output)
		throws IOException
	{
		throw new NotSerializableException(MethodNode.class.getName());
	}
	
	
	private void readObject(ObjectInputStream input)
		throws IOException, ClassNotFoundException
	{
		throw new NotSerializableException(MethodNode.class.getName());
	}
	
	
	// Key for decodeString; declared before the pool, whose creation decodes a string.
	private static final int	XORS_LENGTH = 5;
	private static final char[]	XORS = { 'z', '\u0012', '\u0004', 'U', '#' };
	
	private static TrackedPool		pool = new TrackedPool(MethodNode.class);
	
	static MethodNode obtainNode()
	{
		return (MethodNode)pool.acquire();
	}
	
	
	public void delete()				{ pool.release(this); }
	public void reuse()
	{
		children = PooledHashMap.createDefault();
	}
	
	
	public void recycle()
	{
		owner = null;
		children.clearAndDelete();
		children.delete();
		children = null;
		
		if (methodAccessor != null)
		{
			methodAccessor.delete();
			methodAccessor = null;
		}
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
