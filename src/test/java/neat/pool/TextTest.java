/*
 * Checks PooledString and its helpers: shared substrings, comparison and region matching,
 * TextBuilder and SharedTextBuilder, and TextFactory parsing, formatting and encoding.
 */
package neat.pool;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextTest {
	private static PooledString text(String s) { return PooledString.fromString(s); }

	@Test
	public void substringsShareTheBufferAndOutliveTheSource() {
		PooledString s = text("hello world");
		// substringRange takes its two bounds in either order: (11, 6) gives "world" here and (0,
		// 4) gives "abcd" below. The substring shares the source buffer and still reads correctly
		// after the source is deleted.
		PooledString world = s.substringRange(11, 6);
		PooledString tail = s.substring(4);
		assertEquals("world", world.toString());
		assertTrue(world.isShared());
		s.delete();
		assertEquals("world", world.toString());
		assertEquals("o world", tail.toString());
		// "world" starts at index 2 of "o world".
		assertEquals(2, tail.indexOfString(world));
		PooledString trimmed = text("  a b \t").trim();
		assertEquals("a b", trimmed.toString());
		trimmed.delete();
		world.delete();
		tail.delete();
		char[] own = {'a', 'b'};
		PooledString copied = PooledString.copyChars(own);
		// copyChars copies the array, so later writes to it do not change the text.
		own[0] = 'x';
		assertEquals("ab", copied.toString());
	}

	@Test
	public void compareAndMatch() {
		PooledString abc = text("abc"), abd = text("abd"), ab = text("ab"), upper = text("ABC");
		assertTrue(abc.compareTo(abd) < 0);
		assertTrue(abc.compareTo(ab) > 0);
		assertEquals(0, abc.compareTo(upper.toLowerCase()));
		assertTrue(abc.equals("abc"));
		assertTrue(abc.equals(upper.toLowerCase()));
		assertFalse(abc.equals(upper));
		assertTrue(abc.equalsIgnoreCase(upper));
		assertTrue(abc.startsWith(ab) && abc.endsWith(text("bc")));
		// the other region must lie inside the other string, even past its offset
		PooledString big = text("abcdefg");
		PooledString other = big.substringRange(0, 4);
		PooledString cde = text("cde");
		assertTrue(cde.regionMatches(0, other, 2, 2));
		assertFalse(cde.regionMatches(0, other, 2, 3));
		assertFalse(cde.regionMatchesCase(true, 0, other, 2, 3));
		assertTrue(text("CD").regionMatchesCase(true, 0, other, 2, 2));
		assertEquals(5, big.lastIndexOfString(text("f")));
	}

	@Test
	public void buildAndFreeze() {
		TextBuilder b = TextBuilder.obtain();
		b.appendString("n=").appendInt(-42).appendChar(' ');
		b.insertString(0, "[").appendText(text("]"));
		// Trace: "[n=-42 ]" is cut to its first 7 characters. Inserting 7 at index 1 gives
		// "[7n=-42 ", and reversing that gives " 24-=n7[".
		b.setLength(7);
		assertEquals("[n=-42 ", b.toString());
		b.insertInt(1, 7).reverse();
		PooledString frozen = b.freeze();
		assertEquals(" 24-=n7[", frozen.toString());
		assertEquals(8, frozen.size());
		frozen.delete();
		TextBuilder s = SharedTextBuilder.acquireFrom("x");
		s.appendLong(12345678901L);
		assertEquals("x12345678901", s.snapshot());
	}

	@Test
	public void parseAndEncode() {
		assertEquals(-42, TextFactory.parseInt(text("-42")));
		assertEquals(1L << 40, TextFactory.parseLong(text("1099511627776")));
		assertEquals(2.5, TextFactory.parseDouble(text("2.5")), 0);
		assertTrue(TextFactory.parseBoolean(text("true")));
		assertEquals('q', TextFactory.parseChar(text("q")));
		try {
			TextFactory.parseInt(text("4x"));
			fail();
		} catch (NumberFormatException expected) {
		}
		// Negative numbers keep their sign, and groups of three digits are separated by commas.
		assertEquals("-1,234,567", TextFactory.formatNumber(-1234567, true).toString());
		assertEquals("123", TextFactory.formatNumber(123, true).toString());
		// Every occurrence of the pattern "%" is replaced by "a.B". An empty pattern leaves the
		// text unchanged.
		assertEquals("a.Bx$a.B", TextFactory.encode(text("%x$%"), text("%"), text("a.B")).toString());
		assertEquals("%x", TextFactory.encode(text("%x"), text(""), text("a")).toString());
	}
}
