/*
 * Wraps one public method found by name and exact parameter types, and invokes it with its
 * failures turned into unchecked exceptions. obtain takes an instance from the pool and binds it,
 * and the accessor is returned even when no method matched, so isResolved tells callers whether
 * invoke can succeed. The qualified name is built lazily and drives hashCode and matchesName,
 * while matches compares the owner, name and types directly. The pool also hands out the Class
 * arrays that hold the parameter types.
 */
package neat.invoke;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.system.Poolable;
import neat.system.RethrowableException;
import neat.system.TrackedPool;

public class MethodAccessor implements Poolable
{
	public static final int						NONE = 0;
	
	private Class								owner = null;
	private PooledString								memberName = null;
	private Method								method = null;
	
	private int									paramCount = 0;
	/**
	 * The field starts as an empty pooled array so bindMethod can compare lengths and keep the
	 * array when the count is unchanged.
	 */
	private Class[]								paramTypes = pool.newClassArray(0);
	
	private PooledString								qualifiedName = null;
	
	private boolean bindMethod(Class owner, PooledString memberName, Class[] parameters, int parameterCount)
	{
		this.owner = owner;
		this.memberName = memberName.duplicate();
		// For example, rebinding from two parameters to two keeps the array, while going from two
		// to three recycles it and takes a three-slot array.
		if (paramTypes.length != parameterCount)
		{
			pool.recycleObjectArray(paramTypes);
			paramTypes = pool.newClassArray(parameterCount);
		}
		paramCount = parameterCount;
		for (int i = 0; i < parameterCount; i++)
		{
			// A null type throws with its index, and slots before it may already have been copied.
			if (parameters[i] == null)
				throw new RuntimeException(decodeString("") + i + "");
			
			paramTypes[i] = parameters[i];
		}
		// The cached qualified name belongs to the previous binding and must be rebuilt.
		clearQualifiedName();
		
		return resolveMethod();
	}
	
	
	private boolean resolveMethod()
	{
		method = null;
		// getMethod matches public methods, inherited ones included, only on exact parameter
		// types. A missing method leaves method null and yields false, while a SecurityException
		// propagates.
		try
		{ method = owner.getMethod(memberName.toString(), paramTypes); }
		catch (NoSuchMethodException e)
		{ return false; }
		
		return isResolved();
	}
	
	
	public boolean isResolved()
	{
		return (method != null);
	}
	
	
	public Class getOwner()
	{
		return owner;
	}
	
	
	public PooledString getMemberName()
	{
		return memberName;
	}
	
	
	public Object invoke(Object target, Object[] arguments)
	{
		if (!isResolved())
			throw new RuntimeException(decodeString("") + memberName + decodeString(""));
		
		// An IllegalArgumentException caused by a wrong target or wrong arguments is not caught,
		// so it reaches the caller unchanged.
		try							{ return method.invoke(target, arguments); }
		catch (InvocationTargetException e)
		{
			Throwable				inner = e.getTargetException();
			// Only a cause of exactly the class RethrowableException passes through unchanged;
			// subclasses and every other cause are wrapped with the method name, the cause and its
			// text from TextFactory.
			if (inner.getClass() == RethrowableException.class)
				throw (RethrowableException)inner;
			
			throw new RuntimeException(decodeString("") + memberName + decodeString("") + inner + decodeString("") + TextFactory.fromThrowable(inner));
		}
		catch (IllegalAccessException e)
		{ throw new RuntimeException(decodeString("") + memberName + decodeString("")); }
	}
	
	
	public static PooledString buildQualifiedName(Class owner, PooledString memberName, Class[] parameters, int parameterCount)
	{
		/*
		**		Format:		classname.methodname(parameter_type1;parameter_type2)
		*/
		
		TextBuilder		builder = TextBuilder.obtain();
		builder.appendString(owner.getName());
		builder.appendChar('.');
		builder.appendText(memberName);
		builder.appendChar('(');
		for (int i = 0; i < parameterCount; i++)
		{
			if (i > 0) builder.appendChar(';');
			// For example, String.indexOf with int and int gives
			// java.lang.String.indexOf(int;int), and with no parameters it gives
			// java.lang.String.indexOf().
			builder.appendString(parameters[i].getName());
		}
		builder.appendChar(')');
		return builder.freeze();
	}
	
	
	public PooledString getQualifiedName()
	{
		// The name is built once per binding and freed by clearQualifiedName on rebind or recycle.
		if (qualifiedName == null)
			qualifiedName = buildQualifiedName(owner, memberName, paramTypes, paramCount);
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
		return this.getQualifiedName().equals(qualifiedName);
	}
	
	
	public boolean matches(Class owner, PooledString memberName, Class[] parameters, int parameterCount)
	{
		if (!this.owner.equals(owner)) return false;
		if (!this.memberName.equals(memberName)) return false;
		if (paramCount != parameterCount) return false;
		// Only the first parameterCount entries of parameters are read, and each is compared with
		// equals.
		for (int i = 0; i < parameterCount; i++)
			if (!paramTypes[i].equals(parameters[i])) return false;
		
		return true;
	}
	
	
	private void writeObject(ObjectOutputStream output)
		throws IOException
	{
		throw new NotSerializableException(MethodAccessor.class.getName());
	}
	
	
	private void readObject(ObjectInputStream input)
		throws IOException, ClassNotFoundException
	{
		throw new NotSerializableException(MethodAccessor.class.getName());
	}
	
	
	// Key for decodeString; declared before the pool, whose creation decodes a string.
	private static final int	XORS_LENGTH = 5;
	private static final char[]	XORS = { 'r', '9', '\u001C', 'e', '\"' };
	
	private static TrackedPool		pool = new TrackedPool(MethodAccessor.class);
	
	public static MethodAccessor obtain(Class owner, PooledString memberName, Class[] parameters, int parameterCount)
	{
		MethodAccessor			accessor = (MethodAccessor)pool.acquire();
		accessor.bindMethod(owner, memberName, parameters, parameterCount);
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
		
		method = null;
		// The array is kept for the next binding; its slots are only cleared so that the classes
		// are no longer referenced.
		if (paramTypes != null)
		{
			for (int i = 0; i < paramTypes.length; i++)
				paramTypes[i] = null;
		}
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
