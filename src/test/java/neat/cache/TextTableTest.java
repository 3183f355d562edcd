/*
 * Checks that ReflectiveBinder builds Rec objects from the bracketed text table and that
 * TextTableSerializer writes them back into text that binds again to equal values. It also checks
 * that parse errors report a line number, the source line and a caret, and that a binder attached
 * to an AssetService loads the table through it. Loading registers service handles, which are
 * unregistered when the link unbinds and the binder is deleted.
 */
package neat.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AudioClip;
import java.awt.Image;

import org.junit.Test;

import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.pool.cache.ShadowHandle;
import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.applet.PooledBuffer;
import neat.system.applet.ServiceHandle;

public class TextTableTest
{
	/**
	 * Record type for binding, with one field of each primitive type plus text, a nested Rec, a
	 * binding, a slot and a handle. Instances come from and go back to the class's TrackedPool
	 * through newShadow and release.
	 */
	public static class Rec extends BoundMember
	{
		private static TrackedPool pool = new TrackedPool(Rec.class);
		public boolean b;
		public char c;
		public byte y;
		public short h;
		public int i;
		public long l;
		public float f;
		public double d;
		public PooledString s;
		public Rec child;
		public ShadowBinding link;
		public Slot slot;
		public ShadowHandle refs;
		public static BoundMember newShadow()		{ return (BoundMember)pool.acquire(); }
		public void release()						{ pool.release(this); }
	}
	
	public static class Slot extends ParameterSlot
	{
		private static TrackedPool pool = new TrackedPool(Slot.class);
		public static BoundMember newShadow()		{ return (BoundMember)pool.acquire(); }
		public void release()						{ pool.release(this); }
	}
	
	private static final String REC = "neat.cache.TextTableTest$Rec";
	/**
	 * The default entry supplies the class for entries that name none, which is how target binds
	 * as a Rec with i = 7. The quoted s value keeps its brackets, equals signs and outer spaces
	 * literally. The link and the a entry in refs both refer to target by key.
	 */
	private static final String TABLE =
		"[default=[class=" + REC + "]]\n" +
		"[target=[i=7]]\n" +
		"[root=\n" +
		"\t[class=" + REC + "]\n" +
		"\t[b=true][c=x][y=-8][h=300][i=-70000][l=123456789012][f=1.5][d=-2.25]\n" +
		"\t[s=\" text [with] = signs \"]\n" +
		"\t[child=[i=3][s=inner]]\n" +
		"\t[link=[key=target]]\n" +
		"\t[slot=[first=one][second=[class=" + REC + "][i=9]]]\n" +
		"\t[refs=[a=[key=target]]]\n" +
		"]\n";
	
	private static PooledString text(String value)	{ return PooledString.fromString(value); }
	
	private static Rec bind(String name, String table)
	{
		ReflectiveBinder binder = ReflectiveBinder.obtain();
		// Binds the entry named root from the table text under the given session name. The binder
		// is deleted before the record is returned.
		BoundMember member = binder.invokeSession(text(name), text(table), text("root"));
		binder.delete();
		return (Rec)member;
	}
	
	private static void assertRoot(Rec r)
	{
		assertEquals("root", r.getKey().toString());
		assertTrue(r.b);
		assertEquals('x', r.c);
		assertEquals(-8, r.y);
		assertEquals(300, r.h);
		assertEquals(-70000, r.i);
		assertEquals(123456789012L, r.l);
		assertEquals(1.5f, r.f, 0f);
		assertEquals(-2.25, r.d, 0);
		assertEquals(" text [with] = signs ", r.s.toString());
		assertEquals(3, r.child.i);
		assertEquals("inner", r.child.s.toString());
		assertEquals("target", r.link.key.toString());
		// nextShadow follows the link's key to the bound target record.
		Rec target = (Rec)r.link.nextShadow();
		assertEquals(7, target.i);
		assertEquals("target", target.getKey().toString());
		assertEquals("one", r.slot.lookup(text("first")).toString());
		assertEquals(9, ((Rec)r.slot.lookup(text("second"))).i);
		assertEquals(7, ((Rec)((ShadowBinding)r.refs.lookup(text("a"))).nextShadow()).i);
	}
	
	@Test
	public void tableBindsSerialisesAndBindsAgain()
	{
		Rec root = bind("first", TABLE);
		assertRoot(root);
		TextTableSerializer serializer = TextTableSerializer.obtain();
		// The serialized target is placed in front of root, so the rebuilt table still contains
		// the key that root's link and refs refer to.
		String again = serializer.serialize(root.link.nextShadow()).toString() + serializer.serialize(root).toString();
		serializer.delete();
		assertRoot(bind("second", again));
	}
	
	@Test
	public void syntaxErrorsReportTheirLine()
	{
		String[][] cases = {
			{ "[a=1]\n[b=2]]\n", "1[b=2]]\n     ^" },
			{ "[a=1]\n\n[b[=2]", "2[b[=2]\n  ^" },
			{ "[a=1]\n[root=\n\t[class=no.Such]]", "no.Such2\t[class=no.Such]]\n  ^" },
			{ "[a=1]\n[root=[i=2]", "1[root=[i=2]\n          ^" },
			{ "[root=[s=\"x]]", "0[root=[s=\"x]]\n            ^" },
		};
		for (int n = 0; n < cases.length; n++)
		{
			try
			{
				bind("bad" + n, cases[n][0]);
				fail(cases[n][0]);
			}
			catch (RuntimeException e)
			{ assertEquals(cases[n][1], e.getMessage()); }
		}
	}
	
	@Test
	public void attachedServiceGivesTheTableAndHandle()
	{
		final PooledArrayList handles = PooledArrayList.create();
		// Fake service that records registered handles in a list and releases them on unregister.
		// resolvePath returns the TABLE text whatever path is asked for.
		AssetService service = new AssetService()
		{
			public void register(ServiceHandle handle)			{ handles.add(handle); }
			public void unregister(ServiceHandle handle)		{ handles.remove(handle); handle.release(); }
			public boolean isRegistered(ServiceHandle handle)	{ return handles.contains(handle); }
			public Object loadObject(PooledString path)			{ return null; }
			public PooledBuffer loadBuffer(PooledString path)	{ return null; }
			public PooledString resolvePath(PooledString path)	{ return text(TABLE); }
			public Image loadImage(PooledString path, int mode)	{ return null; }
			public Image createImage(int width, int height)	{ return null; }
			public AudioClip loadAudio(PooledString path)		{ return null; }
		};
		ReflectiveBinder binder = ReflectiveBinder.obtain();
		binder.attach(service);
		PooledArrayList members = binder.collectMembersFrom(null, text("/dir"), text("doc"));
		// The document yields three members: default, target and root.
		assertEquals(3, members.count());
		Rec root = (Rec)binder.invokeMember(null, text("/dir"), text("doc"), text("root"));
		assertEquals("/dir", root.link.getMethodSymbol().toString());
		root.link.nextShadow();
		// Resolving the link leaves two handles registered.
		assertEquals(2, handles.count());
		root.link.unbind();
		binder.delete();
		// Unbinding the link and deleting the binder leave no handle registered.
		assertEquals(0, handles.count());
	}
}
