/*
 * Converts between primitives, throwables, files, class-path resources and PooledString values. It
 * also builds text such as replacements, grouped numbers and URL query parameters. Builders come
 * from TextBuilder.obtain() and end with freeze(), whose result is returned. Parsing goes through
 * toString() and the standard Java parsers.
 */
package neat.pool;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers that turn values into {@link PooledString}s and back.
 * Every PooledString returned is new; the caller deletes it.
 */
public class TextFactory {
	public static PooledString fromBoolean (boolean value) { return PooledString.fromBoolean(value); }
	public static PooledString fromInt (int value) { return PooledString.fromInt(value); }
	public static PooledString fromLong (long value) { return PooledString.fromLong(value); }
	public static PooledString fromFloat (float value) { return PooledString.fromFloat(value); }
	public static PooledString fromDouble (double value) { return PooledString.fromDouble(value); }

	public static PooledString valueOf (boolean value) { return PooledString.fromString(String.valueOf(value)); }
	public static PooledString valueOf (char value) { return PooledString.fromChar(value); }
	/**
	 * Byte and short values widen to int, so they print as plain decimal numbers.
	 */
	public static PooledString valueOf (byte value) { return PooledString.fromInt(value); }
	public static PooledString valueOf (short value) { return PooledString.fromInt(value); }
	public static PooledString valueOf (int value) { return PooledString.fromInt(value); }
	public static PooledString valueOf (long value) { return PooledString.fromLong(value); }
	public static PooledString valueOf (float value) { return PooledString.fromFloat(value); }
	public static PooledString valueOf (double value) { return PooledString.fromDouble(value); }

	/**
	 * parseBoolean yields true only for "true" in any letter case and false for anything else; the
	 * numeric parsers throw NumberFormatException on text they cannot read.
	 */
	public static boolean parseBoolean (PooledString text) { return Boolean.valueOf(text.toString()).booleanValue(); }
	public static char parseChar (PooledString text) { return text.charAt(0); }
	public static byte parseByte (PooledString text) { return Byte.parseByte(text.toString()); }
	public static short parseShort (PooledString text) { return Short.parseShort(text.toString()); }
	public static int parseInt (PooledString text) { return Integer.parseInt(text.toString()); }
	public static long parseLong (PooledString text) { return Long.parseLong(text.toString()); }
	public static float parseFloat (PooledString text) { return Float.parseFloat(text.toString()); }
	public static double parseDouble (PooledString text) { return Double.parseDouble(text.toString()); }

	/** @return first followed by second. */
	public static PooledString combine (PooledString first, PooledString second) {
		return first.concat(second);
	}

	/** @return name followed by suffix, or a copy of name when there is no suffix. */
	public static PooledString resolve (PooledString name, PooledString suffix) {
		// A null suffix still yields a fresh copy, so the caller always owns the result and
		// deletes it.
		return (null == suffix) ? name.duplicate() : combine(name, suffix);
	}

	/** @return The lower-case form of a host or other case-blind name. */
	public static PooledString normalize (PooledString text) {
		return text.toLowerCase();
	}

	/** @return The number a name is written as in encoded form. */
	public static int encodeName (PooledString name) {
		return name.hashCode();
	}

	/**
	 * @return text with each occurrence of key replaced by value.
	 */
	public static PooledString encode (PooledString text, PooledString key, PooledString value) {
		// Replaces non-overlapping matches from left to right. For text "a.b.c", key "." and value
		// "::", matches are found at 1 and then at 3, giving "a::b::c". For text "aaa" with key
		// "aa", the result is value followed by "a".
		TextBuilder builder = TextBuilder.obtain();
		int start = 0;
		int found;
		// The size check stops an empty key, which would match at start forever; an empty key
		// yields a copy of text.
		while ((0 < key.size()) && (0 <= (found = text.indexOfStringFrom(key, start)))) {
			appendRange(builder, text, start, found);
			builder.appendText(value);
			start = found + key.size();
		}
		appendRange(builder, text, start, text.size());
		return builder.freeze();
	}

	private static void appendRange (TextBuilder builder, PooledString text, int start, int end) {
		// The substring is a new pooled string, so it is given back as soon as it is appended.
		PooledString part = text.substringRange(start, end);
		builder.appendText(part);
		part.delete();
	}

	/**
	 * @param grouped Whether to group the digits in threes with commas.
	 */
	public static PooledString formatNumber (int value, boolean grouped) {
		// A comma goes before each digit that has a multiple of three digits after it, skipping
		// the sign. For -1234567 the text has eight characters and first is 1, so commas land
		// before indexes 2 and 5, giving "-1,234,567".
		String digits = Integer.toString(value);
		if (!grouped) return PooledString.fromString(digits);
		TextBuilder builder = TextBuilder.obtain();
		int first = (value < 0) ? 1 : 0;
		builder.appendString(digits.substring(0, first));
		for (int i = first; i < digits.length(); i++) {
			if ((i > first) && (0 == (digits.length() - i) % 3)) builder.appendChar(',');
			builder.appendChar(digits.charAt(i));
		}
		return builder.freeze();
	}

	/** @return The throwable and its stack trace. */
	public static String describe (Throwable t) {
		// The trace is printed into an in-memory buffer and decoded with the platform default
		// charset.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream printer = new PrintStream(out);
		t.printStackTrace(printer);
		printer.flush();
		return out.toString();
	}

	public static PooledString fromThrowable (Throwable t) {
		return PooledString.fromString(describe(t));
	}

	/** Writes the text to the named file, one byte per char; without a name there is nowhere to write. */
	public static void store (String fileName, PooledString text) throws IOException {
		// The file is created or truncated. The finally block closes it even when the write
		// throws, and the exception still reaches the caller.
		if (0 == fileName.length()) return;
		byte[] data = new byte[text.size()];
		text.getBytes(0, data.length, data, 0);
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** @return The bytes of the named class-path resource, or null if there is none. */
	public static byte[] loadBytes (PooledString name) {
		// try-with-resources closes the stream; a missing resource and a failed read both return
		// null, so the caller cannot tell them apart.
		try (InputStream in = TextFactory.class.getClassLoader().getResourceAsStream(name.toString())) {
			return (null == in) ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	/** Appends "name=value" (value URL-encoded). */
	public static void appendValue (TextBuilder builder, PooledString name, PooledString value) {
		builder.appendText(name);
		builder.appendChar('=');
		// Only the value is form-encoded, so "a b&c" becomes "a+b%26c"; the name is written as
		// given.
		builder.appendString(URLEncoder.encode(value.toString(), StandardCharsets.UTF_8));
	}

	/** Appends "&amp;name=value" to a request's parameters; no '&amp;' before the first. */
	public static void appendParam (TextBuilder builder, PooledString name, PooledString value) {
		// The separator depends on the builder's length, so the builder must hold nothing but
		// earlier parameters: an empty builder gets "x=1", and the next call adds "&y=2".
		if (0 < builder.getLength()) builder.appendChar('&');
		appendValue(builder, name, value);
	}
}
