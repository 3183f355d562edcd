/*
 * Checks ClassMemberCache, which finds field and method accessors by name (and for methods by
 * parameter classes), reads and writes fields through typed getters and setters, and invokes
 * methods. The field and method helpers build a temporary pooled name, look the member up, and
 * delete the name before returning the accessor.
 */
package neat.invoke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import neat.pool.PooledString;
import neat.system.RethrowableException;

public class ClassMemberCacheTest
{
	public static class Target
	{
		public int count = 3;
		public float scale = 0.5f;
		public boolean on;
		public long big;

		public int sum(int a, int b)				{ return a + b; }
		public String sum(String a, String b)	{ return a + b; }
		/**
		 * Throws RethrowableException or IllegalStateException depending on the flag, so the two
		 * ways invoke handles exceptions can be checked.
		 */
		public void halt(boolean rethrowable)
		{
			if (rethrowable) throw new RethrowableException("stop");
			throw new IllegalStateException("bad");
		}
	}

	private static FieldAccessor field(ClassMemberCache cache, String name)
	{
		PooledString		key = PooledString.fromString(name);
		FieldAccessor		accessor = cache.findField(key);
		key.delete();
		return accessor;
	}

	private static MethodAccessor method(ClassMemberCache cache, String name, Class[] types)
	{
		PooledString		key = PooledString.fromString(name);
		// The number of parameter types is passed along with the array.
		MethodAccessor		accessor = cache.findMethod(key, types, types.length);
		key.delete();
		return accessor;
	}

	@Test
	public void fieldsGetAndSet()
	{
		ClassMemberCache	cache = ClassMemberCache.obtain(Target.class);
		Target				target = new Target();
		assertEquals(3, field(cache, "count").getIntValue(target));
		assertEquals(0.5f, field(cache, "scale").getFloatValue(target), 0f);
		field(cache, "count").setIntValue(target, 7);
		field(cache, "scale").setFloatValue(target, 2.5f);
		field(cache, "on").setBooleanValue(target, true);
		field(cache, "big").setLongValue(target, 1L << 40);
		assertEquals(7, target.count);
		assertEquals(2.5f, target.scale, 0f);
		assertTrue(field(cache, "on").getBooleanValue(target));
		assertEquals(1L << 40, field(cache, "big").getLongValue(target));
		// Looking up the same name twice returns the same accessor instance.
		assertSame(field(cache, "count"), field(cache, "count"));
		cache.delete();
	}

	@Test
	public void fieldTypesKeepFieldsOfOneType()
	{
		ClassMemberCache	cache = ClassMemberCache.obtain(java.awt.Point.class);
		// java.awt.Point has two public int fields, x and y, and getFieldTypes maps each name to
		// int.class.
		assertEquals(2, cache.getFieldTypes().size());
		assertEquals(int.class, cache.getFieldTypes().get(PooledString.fromString("x")));
		assertEquals(int.class, cache.getFieldTypes().get(PooledString.fromString("y")));
		cache.delete();
	}

	@Test
	public void methodsResolveByParameterClassesAndInvoke()
	{
		ClassMemberCache	cache = ClassMemberCache.obtain(Target.class);
		Target				target = new Target();
		MethodAccessor		ints = method(cache, "sum", new Class[] { int.class, int.class });
		MethodAccessor		texts = method(cache, "sum", new Class[] { String.class, String.class });
		assertNotSame(ints, texts);
		// Overloads are told apart by their parameter classes. The same signature returns the same
		// accessor again.
		assertSame(ints, method(cache, "sum", new Class[] { int.class, int.class }));
		// Arguments are passed as boxed objects, and int results come back boxed.
		assertEquals(5, ints.invoke(target, new Object[] { 2, 3 }));
		assertEquals("ab", texts.invoke(target, new Object[] { "a", "b" }));
		cache.delete();
	}

	@Test
	public void invokeRethrowsOnlyRethrowableExceptions()
	{
		ClassMemberCache	cache = ClassMemberCache.obtain(Target.class);
		MethodAccessor		accessor = method(cache, "halt", new Class[] { boolean.class });
		// A RethrowableException thrown by the target arrives unchanged with its message.
		try { accessor.invoke(new Target(), new Object[] { true }); fail(); }
		catch (RethrowableException e) { assertEquals("stop", e.getMessage()); }
		// Any other exception arrives as a RuntimeException that is not a RethrowableException and
		// whose message contains the original message.
		try { accessor.invoke(new Target(), new Object[] { false }); fail(); }
		catch (RethrowableException e) { fail(); }
		catch (RuntimeException e) { assertTrue(e.getMessage().contains("bad")); }
		cache.delete();
	}
}
