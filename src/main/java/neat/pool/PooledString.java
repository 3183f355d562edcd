package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

public final class PooledString
implements Poolable
{
	//============================================================
	// <T>Class of the pooled objects, loaded on first use.</T>
	//============================================================
	
	//============================================================
	// <T>Pool of strings.</T>
	//============================================================
	private static TrackedPool pool;
	
	static
	{
		pool = new TrackedPool(PooledString.class);
	}
	
	//============================================================
	// <T>Cached (immutable) copy of the characters as a standard
	// java string.</T>
	//============================================================
	private String stringCache = null;
	public static int counter = 0;
	
	//============================================================
	// <T>Indicates if the stringCache has already been counted.</T>
	//============================================================
	private boolean cacheCounted = false;
	
	//============================================================
	// <T>Synchronizes access to the linked-list.</T>
	//============================================================
	private Object lock = null;
	
	//============================================================
	// <T>Own buffer that is put aside while this string references
	// another buffer, so that it can be restored when this object
	// is recycled.</T>
	//============================================================
	private char[] spareChars = null;
	
	//============================================================
	// <T>Cached hash code for this object.</T>
	//============================================================
	private int cachedHash;
	
	//============================================================
	// <T>Next in the list of objects that are sharing the same
	// buffer.</T>
	//============================================================
	private PooledString next = this;
	
	//============================================================
	// <T>Previous in the list of objects that are sharing the same
	// buffer.</T>
	//============================================================
	private PooledString prev = this;
	
	//============================================================
	// <T>Segment that is referencing the buffer (if any).</T>
	//============================================================
	private TextBuilder segment = null;
	
	//============================================================
	// <T>Buffered and immutable copies of the characters in the
	// string.</T>
	//============================================================
	private char[] chars = pool.newCharArray(0);
	
	//============================================================
	// <T>Offset into the character buffer where the string starts.
	// </T>
	//============================================================
	private int offset;
	
	//============================================================
	// <T>Length of the string.</T>
	//============================================================
	private int length;
	
	//============================================================
	// <T>Static method that enables obtaining instances of this
	// object.</T>
	//============================================================
	public static PooledString obtain()
	{
		PooledString result = (PooledString)pool.acquire();
		
		result.reset();
		return result;
	}
	
	//============================================================
	// <T>Static method that enables obtaining instances of this
	// object.</T>
	//============================================================
	public static PooledString copyOf(PooledString initialValue)
	{
		PooledString result = (PooledString)pool.acquire();
		
		result.assignFrom(initialValue);
		return result;
	}
	
	//============================================================
	// <T>Static method that enables obtaining instances of this
	// object.</T>
	//============================================================
	public static PooledString copyRange(PooledString initialValue, int offset, int length)
	{
		PooledString result = (PooledString)pool.acquire();
		
		result.assignRange(initialValue, offset, length);
		return result;
	}
	
	//============================================================
	// <T>Static method that enables obtaining instances of this
	// object.</T>
	//============================================================
	public static PooledString fromString(String initialValue)
	{
		PooledString result = (PooledString)pool.acquire();
		
		result.assignString(initialValue);
		return result;
	}
	
	//============================================================
	// <T>Static method that enables obtaining instances of this
	// object.</T>
	//============================================================
	public static PooledString fromChar(char initialValue)
	{
		PooledString result = (PooledString)pool.acquire();
		
		result.assignChar(initialValue);
		return result;
	}
	
	//============================================================
	// <T>Static method that enables obtaining instances of this
	// object.</T>
	//============================================================
	public static PooledString fromSegment(TextBuilder initialValue)
	{
		PooledString result = (PooledString)pool.acquire();
		
		result.assignSegment(initialValue, false);
		return result;
	}
	
	//============================================================
	// <T>Static method that enables obtaining instances of this
	// object.</T>
	//============================================================
	public static PooledString wrapSegment(TextBuilder initialValue, boolean lockObject)
	{
		PooledString result = (PooledString)pool.acquire();
		
		result.assignSegment(initialValue, lockObject);
		return result;
	}
	
	//============================================================
	// <T>Static method that enables obtaining instances of this
	// object.</T>
	//============================================================
	public static PooledString fromChars(char[] initialValue, int offset, int length)
	{
		PooledString result = (PooledString)pool.acquire();
		
		result.assignCharRange(initialValue, offset, length);
		return result;
	}
	
	//============================================================
	// <T>Static method that enables obtaining instances of this
	// object.</T>
	//============================================================
	public static PooledString fromBytes(
		byte[] initialValue, int hibyte, int offset, int length)
	{
		PooledString result = (PooledString)pool.acquire();
		
		result.assignBytes(initialValue, hibyte, offset, length);
		return result;
	}
	
	//============================================================
	// <T>Returns this object to the pool.</T>
	//============================================================
	public void delete()
	{
		pool.release(this);
	}
	
	//============================================================
	// <T>Clears this object so that it can be reused.</T>
	//============================================================
	public void reuse()
	{
		length = 0;
		offset = 0;
		prev = this;
		cachedHash = -1;
		stringCache = null;
	}
	
	//============================================================
	// <T>Recycles the internal objects of this object.</T>
	//============================================================
	public void recycle()
	{
		stringCache = null;
		
		// Only needed if the buffer is shared
		if (lock != null)
		{
			synchronized (lock)
			{
				// Hand the segment over to the previous owner?
				if (segment != null)
				{
					prev.segment = segment;
					segment = null;
				}
				// Otherwise, take over the spare buffer of the previous owner?
				else if (spareChars == null)
				{
					chars = prev.spareChars;
					prev.spareChars = null;
				}
				
				// Unshare the buffer?
				lock = null;
				// Unshare the other owner too if it is the only one left
				if (prev == next)
				{
					prev.lock = null;
				}
				
				// Unlink
				prev.next = next;
				next.prev = prev;
				
				prev = this;
				next = this;
			}
		}
		
		// Need to return the spare buffer?
		if (spareChars != null)
		{
			chars = spareChars;
			spareChars = null;
		}
		
		// Need to release the segment?
		if (segment != null)
		{
			segment.delete();
			segment = null;
		}
	}
	
	//============================================================
	// <T>Assigns value from a given pooled strings.</T>
	//============================================================
	private void assignFrom(PooledString initialValue)
	{
		shareWith(initialValue, initialValue.offset, initialValue.length);
		stringCache = initialValue.stringCache;
	}
	
	//============================================================
	// <T>Assigns value from a range of a given pooled string.</T>
	//============================================================
	private void assignRange(PooledString initialValue, int offset, int length)
	{
		if (offset < 0)
		{
			throw new StringIndexOutOfBoundsException(offset);
		}
		if (length < 0)
		{
			throw new StringIndexOutOfBoundsException(length);
		}
		if (offset + length > initialValue.chars.length)
		{
			throw new StringIndexOutOfBoundsException(offset + length);
		}
		shareWith(initialValue, offset, length);
	}
	
	//============================================================
	// <T>Assigns value from a given string.</T>
	//============================================================
	private void assignString(String initialValue)
	{
		setLength(initialValue.length());
		initialValue.getChars(0, length, chars, 0);
		stringCache = initialValue;
	}
	
	//============================================================
	// <T>Assigns a single character.</T>
	//============================================================
	private void assignChar(char initialValue)
	{
		setLength(1);
		chars[0] = initialValue;
		offset = 0;
		length = 1;
		stringCache = null;
	}
	
	//============================================================
	// <T>Assigns value from a given character array.</T>
	//============================================================
	private void setChars(char[] initialValue)
	{
		setBuffer(initialValue, 0, initialValue.length);
	}
	
	//============================================================
	// <T>Assigns value from a given character array.</T>
	//============================================================
	private void assignCharRange(char[] initialValue, int offset, int length)
	{
		if (offset < 0)
		{
			throw new StringIndexOutOfBoundsException(offset);
		}
		if (length < 0)
		{
			throw new StringIndexOutOfBoundsException(length);
		}
		if (offset + length > initialValue.length)
		{
			throw new StringIndexOutOfBoundsException(offset + length);
		}
		setBuffer(initialValue, offset, length);
	}
	
	//============================================================
	// <T>Assigns value from a given string builder.</T>
	//============================================================
	private void assignSegment(TextBuilder initialValue, boolean lockObject)
	{
		if (lockObject)
		{
			setBuffer(initialValue.getBuffer(), initialValue.getStart(),
				initialValue.getCount());
			if (segment != null)
			{
				// Return the segment we were referencing previously:
				segment.delete();
			}
			segment = initialValue;
		}
		else
		{
			setLength(initialValue.getLength());
			if (length > 0)
			{
				initialValue.getChars(0, length, chars, 0);
			}
		}
	}
	
	//============================================================
	// <T>Assigns value from a given character array.</T>
	//============================================================
	private void setBuffer(char[] buffer, int offset, int length)
	{
		// Keep our own buffer aside on the first change:
		if (spareChars == null)
		{
			spareChars = chars;
		}
		
		chars = buffer;
		this.offset = offset;
		this.length = length;
		stringCache = null;
	}
	
	//============================================================
	// <T>Shares the buffer of another string class with this one.
	// </T>
	//============================================================
	private void shareWith(PooledString initialValue, int offset, int length)
	{
		// Either use the buffer's current lock, or if we have yet to be shared,
		// the buffer (which becomes it's own lock)
		if ((this.lock = initialValue.lock) == null)
		{
			this.lock = initialValue.chars;
		}
		synchronized (lock)
		{
			initialValue.lock = lock;
			setBuffer(initialValue.chars, offset, length);
			
			// Link in before the other string:
			prev = initialValue.prev;
			this.next = initialValue;
			initialValue.prev = this;
			prev.next = this;
		}
	}
	
	//============================================================
	// <T>Returns an unbounded duplicate of this string.</T>
	//============================================================
	public PooledString duplicate()
	{
		return copyOf(this);
	}
	
	//============================================================
	// <T>Returns total length of all strings that are sharing the
	// same buffer.</T>
	//============================================================
	public int totalLength()
	{
		int result = 0;
		
		// Count the cache size if it exists
		if (stringCache != null)
		{
			if (cacheCounted)
			{
				result += stringCache.length();
			}
		}
		
		// Shared buffer?
		if (lock != null)
		{
			// Acquire lock for maximum safety
			synchronized (lock)
			{
				// Not referencing a segment?
				if (segment == null)
				{
					// Referencing spare buffer because we modified it?
					if (spareChars != null)
					{
						result += spareChars.length;
					}
					else
					{
						// Count the current buffer
						result += chars.length;
					}
				}
			}
		}
		else
		{
			// Haven't been shared, so count the length
			result += size();
		}
		
		return result;
	}
	
	//============================================================
	// <T>Indicates if the buffer is shared with any other objects.
	// </T>
	//============================================================
	public boolean isShared()
	{
		// Not shared?
		if (lock == null)
		{
			return false;
		}
		
		// Check the links under the lock:
		synchronized (lock)
		{
			// Are we linked to any other string?
			if (prev != this)
			{
				return true;
			}
		}
		
		// Nope, we're not shared!
		return false;
	}
	
	//============================================================
	// <T>Resets this object.</T>
	//============================================================
	private void reset()
	{
		offset = 0;
		length = 0;
		stringCache = null;
	}
	
	//============================================================
	// <T>Assigns a byte array to this string.</T>
	//============================================================
	private void assignBytes(byte[] initialValue, int hibyte, int offset, int length)
	{
		if (offset < 0)
		{
			throw new StringIndexOutOfBoundsException(offset);
		}
		if (length < 0)
		{
			throw new StringIndexOutOfBoundsException(length);
		}
		if (offset + length > initialValue.length)
		{
			throw new StringIndexOutOfBoundsException(offset + length);
		}
		setLength(length);
		if (hibyte == 0)
		{
			for (int i = length; i-- > 0;)
			{
				chars[i] = (char)(initialValue[i + offset] & 0xff);
			}
		}
		else
		{
			hibyte <<= 8;
			for (int i = length; i-- > 0;)
			{
				chars[i] = (char)(hibyte | initialValue[i + offset] & 0xff);
			}
		}
	}
	
	//============================================================
	// <T>Sets the bytes that represent this string.</T>
	//============================================================
	private void setBytes(byte[] initialValue, int hibyte)
	{
		assignBytes(initialValue, hibyte, 0, initialValue.length);
	}
	
	//============================================================
	// <T>Sets the length of this string.</T>
	//============================================================
	private void setLength(int length)
	{
		this.length = length;
		if (chars.length < this.length)
		{
			pool.recycleCharArray(chars);
			chars = pool.newCharArray(this.length);
		}
		stringCache = null;
	}
	
	//============================================================
	// <T>Returns the size of this string.</T>
	//============================================================
	public int size()
	{
		return length;
	}
	
	//============================================================
	// <T>Returns the character at the given offset</T>
	//============================================================
	public char charAt(int offset)
	{
		if (offset < 0 || offset >= length)
		{
			throw new StringIndexOutOfBoundsException(offset);
		}
		return chars[offset + this.offset];
	}

	//============================================================
	// <T>Copies characters from the source string into the given
	// character array.</T>
	//
	// @param startAt Offset into this string to start copying
	//                characters from
	// @param endAt   Index of (first extra) character beyond the
	//                end of the characters to copy
	// @param dstChars Character array to put the characters into
	// @param offsetInDstChars Offset into the character array
	//                where the string will start to be copied
	//============================================================
	public void getChars(int startAt, int endAt, char dstChars[], int offsetInDstChars)
	{
		System.arraycopy(chars, offset + startAt, dstChars, offsetInDstChars, endAt - startAt);
	}
	
	//============================================================
	// <T>Copies the bytes into the given byte array, and returns
	// the number of bytes copied.</T>
	//
	// @param srcBegin Offset into this string to start copying
	//                 characters from
	// @param srcEnd   Index of (first extra) character beyond the
	//                 end of the characters to copy
	// @param dst      Array to put the bytes into
	// @param dstBegin Offset into the array where the string will
	//                 start to be copied
	//============================================================
	public int getBytes(int srcBegin, int srcEnd, byte dst[], int dstBegin)
	{
		if (srcBegin < 0)
		{
			throw new ArrayIndexOutOfBoundsException(decryptString(""
				) + srcBegin);
		}
		if (srcEnd < srcBegin)
		{
			throw new ArrayIndexOutOfBoundsException(decryptString(""
				) + srcEnd);
		}
		if (dstBegin < 0 || dstBegin > dst.length)
		{
			throw new ArrayIndexOutOfBoundsException(decryptString(""
				) + dstBegin);
		}
		int j = dstBegin;
		int n = offset + srcEnd;
		int i = offset + srcBegin;
		if (dst.length - j < n - i)
		{
			n = dst.length - j + i;
		}
		int r = n - i;
		while (i < n)
		{
			dst[j++] = (byte)chars[i++];
		}
		return r;
	}
	
	//============================================================
	// <T>Indicates if this string is the same as another pooled
	// string.</T>
	//============================================================
	public boolean equals(Object anObject)
	{
		// Definitely not null
		if (anObject != null)
		{
			// Pooled?
			if (anObject instanceof PooledString)
			{
				// Always use hash if we can
				if (anObject.hashCode() == hashCode())
				{
					PooledString anotherString = (PooledString)anObject;
					int n = length;
					
					// At least the same length
					if (n == anotherString.length)
					{
						char chars1[] = chars;
						char chars2[] = anotherString.chars;
						int i = offset;
						int j = anotherString.offset;
						
						// Compare character by character
						while (n-- != 0)
						{
							if (chars1[i++] != chars2[j++])
							{
								// Different characters
								return false;
							}
						}
						
						// Everything matched up!
						return true;
					}
				}
			}
			// Java.lang.String?
			else if (anObject instanceof String)
			{
				String anotherString = (String)anObject;
				int n = length;
				
				// At least the same length
				if (n == anotherString.length())
				{
					char chars1[] = chars;
					int i = offset;
					int k = 0;
					
					// Compare character by character
					while (n-- != 0)
					{
						if (chars1[i++] != anotherString.charAt(k++))
						{
							// Different characters
							return false;
						}
					}
					
					// Everything matched up!
					return true;
				}
			}
		}
		
		// Not the same!
		return false;
    }
    
    //============================================================
	// <T>Compares this string to another object ignoring case.
	// </T>
	//
	// @param anotherString      String to compare
	//============================================================
    public boolean equalsIgnoreCase(PooledString anotherString)
    {
        return (anotherString != null) &&
            (anotherString.length == length) &&
            regionMatchesCase(true, 0, anotherString, 0, length);
	}
	
	//============================================================
	// <T>Compares two strings lexicographically.</T>
	//
	// @param anotherString  the String to be compared.
	// @return  the value <code>0</code> if the argument string is
	//          equal to this string; a value less than <code>0</code>
	//          if this string is lexicographically less than the
	//          string argument; and a value greater than <code>0</code>
	//          if this string is lexicographically greater than the
	//          string argument.
	//============================================================
	public int compareTo(PooledString anotherString)
	{
        int len1 = length;
        int len2 = anotherString.length;
        int n = Math.min(len1, len2);
        char v1[] = chars;
        char v2[] = anotherString.chars;
		int i = offset;
		int j = anotherString.offset;

        // We can safely move upwards:
        while (n-- != 0)
		{
			char c1;
			char c2;
			
			if ((c1 = v1[i++]) != (c2 = v2[j++]))
			{
				// Not the same:
				return c1 - c2;
			}
        }
		
		// One could have been a substring of the other:
        return len1 - len2;
	}
	
	//============================================================
	// <T>Tests if two string regions are equal.</T>
	//
	// @param toffset the starting offset of the subregion in this
	//                string.
	// @param other   the other string.
	// @param oo      the starting offset of the subregion in the
	//                other.
	// @param len     the number of characters to compare.
	//
	// @return <code>true</code> if the specified subregion of this
	//         string exactly matches the specified subregion of the
	//         string argument; <code>false</code> otherwise.
	//============================================================
	public boolean regionMatches(int toffset, PooledString other, int oo, int len)
	{
		char ta[] = chars;
		int to = offset + toffset;
		int tn = offset + length;
		char pa[] = other.chars;
		int po = other.offset + oo;
		int pn = other.offset + other.length;
		// Note: toffset, oo, or len might be near -1>>>1.
		if (oo < 0 || toffset < 0 || to + len > tn || po + len > pn)
		{
			return false;
		}
		while (len-- > 0)
		{
			if (ta[to++] != pa[po++])
			{
				return false;
			}
		}
		return true;
    }
    
    //============================================================
	// <T>Tests if two string regions are equal.</T>
	//
	// @param ignoreCase   if <code>true</code>, ignore case when
	//                     comparing characters.
	// @param toffset      the starting offset of the subregion in
	//                     this string.
	// @param other   the other string.
	// @param oo      the starting offset of the subregion in the
	//                other.
	// @param len          the number of characters to compare.
	//
	// @return <code>true</code> if the specified subregion of this
	//         string matches the specified subregion of the string
	//         argument; <code>false</code> otherwise. Whether the
	//         matching is exact or case insensitive depends on the
	//         <code>ignoreCase</code> argument.
	//============================================================
	public boolean regionMatchesCase(
		boolean ignoreCase, int toffset, PooledString other, int oo, int len)
	{
		char ta[] = chars;
		int to = offset + toffset;
		int tn = offset + length;
		char pa[] = other.chars;
		int po = other.offset + oo;
		int pn = other.offset + other.length;
		// Note: toffset, oo, or len might be near -1>>>1.
		if (oo < 0 || toffset < 0 || to + len > tn || po + len > pn)
		{
			return false;
		}
		while (len-- > 0)
		{
			char c1, c2;
			if ((c1 = ta[to++]) != (c2 = pa[po++]))
			{
				if (!ignoreCase)
				{
					return false;
				}
				// Note: If c1 and c2 are both in the range of uppercase
				// letters, the following transformation maps one uppercase
				// letter to the same uppercase letter with different case
				// and thus eliminates the range difference.
				c1 = Character.toUpperCase(c1);
				c2 = Character.toUpperCase(c2);
				if (c1 != c2)
				{
					// It's possible that there is a character for which
					// uppers differ but lowers are the same.
					if (Character.toLowerCase(c1) != Character.toLowerCase(c2))
					{
						return false;
					}
				}
			}
		}
		return true;
    }
    
    //============================================================
	// <T>Tests if this string matches the specified string to
	// some offset.</T>
	//
	// @param ooffset the starting offset of the subregion.
	// @param other   the other string.
	//
	// @return <code>true</code> if the specified subregion of this
	//         string starts at the specified offset; <code>false</code>
	//         otherwise.
    //============================================================
    public boolean matchesAt(PooledString other, int ooffset)
    {
        char ta[] = chars;
        int to = offset + ooffset;
        int tn = offset + length;
        char pa[] = other.chars;
        int po = other.offset;
        int len = other.length;
        int pn = po + len;
        
        if (ooffset < 0 || to + len > tn)
		{
            return false;
        }
        
        while (--len >= 0)
		{
            if (ta[to++] != pa[po++])
			{
                return false;
            }
        }
        
        return true;
	}
	
	//============================================================
	// <T>Indicates if this string starts with the requested string.
	// </T>
	//============================================================
	public boolean startsWith(PooledString other)
	{
		return matchesAt(other, 0);
	}
	
	//============================================================
	// <T>Indicates if this string ends with the requested string.
	// </T>
	//============================================================
	public boolean endsWith(PooledString other)
	{
		return matchesAt(other, length - other.length);
    }

	//============================================================
	// <T>Returns a hash code for this string. Strings shorter than
	// 16 characters hash every character with a multiplier of 37,
	// longer strings sample every (length / 8)th character with a
	// multiplier of 39. The result is cached and is never -1.
	// (The hash value of the empty string is zero.)</T>
	//
	// @return  a hash code value for this object.
	//============================================================
	public int hashCode()
	{
		if (cachedHash == -1)
		{
			int h = 0;
			int off = offset;
			char val[] = chars;
			int len = length;
			
			if (len < 16)
			{
				while (len > 0)
				{
					h = (h * 37) + val[off++];
					--len;
				}
			}
			else
			{
				int skip = len / 8;
				int last = len;
				while (last > 0)
				{
					h = (h * 39) + val[off];
					last -= skip;
					off += skip;
				}
			}
			
			if (h == -1)
			{
				h = -2;
			}
			cachedHash = h;
		}
		
		return cachedHash;
	}

	//============================================================
	// <T>Returns the index within this string of the first
	// occurrence of the specified character. If a character with
	// value <code>ch</code> occurs in the character sequence
	// represented by this <code>String</code> object, then the
	// index of the first such occurrence is returned -- the value
	// <code>k</code> for which
	// <blockquote><pre>
	// this.charAt(k) == ch
	// </pre></blockquote>
	// is true. If no such character occurs in this string, then
	// <code>-1</code> is returned.
	//
	// @param   ch   a character.
	// @return  the index of the first occurrence of the character
	//          in the character sequence represented by this
	//          object, or <code>-1</code> if the character does
	//          not occur.
	//============================================================
	public int indexOf(int ch)
	{
		return indexOfFrom(ch, 0);
    }

	//============================================================
	// <T>Returns the index of the first occurrence of the character
	// at or after the given index, that is the smallest k with</T>
	// <p>
	// <blockquote><pre>
	// this.charAt(k) == ch && k &gt;= startFrom
	// </pre></blockquote>
	// <p>
	// or <code>-1</code> if the chacter does not occur after the
	// specified index.
	//
	// @param   ch         a character.
	// @param   startFrom  the starting point of the search.
	// @return  the index of the first occurrence of the character
	//          in the character sequence represented by this
	//          object that is greater than or equal to
	//          <code>startFrom</code>, or <code>-1</code> if the
	//          character does not occur past that point.
	//============================================================
	public int indexOfFrom(int ch, int startFrom)
	{
        int max = offset + length;
        char v[] = chars;
        
        for (int i = offset + startFrom ; i < max ; i++)
		{
            if (v[i] == ch)
			{
                return i - offset;
            }
        }
        
		return -1;
	}
	
	//============================================================
	// <T>Returns the index of the first occurrence of the character
	// between two indices.</T>
	//
	// <p>
	// <blockquote><pre>
	// this.charAt(k) == ch && k &gt;= fromIndex && k &lt; toIndex
	// </pre></blockquote>
	// <p>
	// or <code>-1</code> if the chacter does not occur in that
	// range.
	//
	// @param   ch         a character.
	// @param   fromIndex  the starting point of the search.
	// @param   toIndex    the (exclusive) ending point of the search.
	// @return  the index of the first occurrence of the character
	//          in the character sequence represented by this
	//          object that is before <code>toIndex</code>, or
	//          <code>-1</code> if the character does not occur
	//          before <code>toIndex</code>.
	//============================================================
	public int indexOfBefore(int ch, int fromIndex, int toIndex)
	{
        int max = offset + length;
		if (max > toIndex)
		{
			max = toIndex;
		}
		
		char v[] = chars;
		for (int i = offset + fromIndex; i < max; i++)
		{
            if (v[i] == ch)
			{
                return i - offset;
            }
        }
		
		return -1;
	}

	//============================================================
	// <T>Returns the index within this string of the last occurrence
	// of the specified character. That is, the index returned is the
	// largest value <i>k</i> such that
	// <blockquote><pre>
	// this.charAt(k) == ch
	// </pre></blockquote>
	// is true.
	//
	// @param   ch   a character.
	// @return  the index of the last occurrence of the character
	//          in the character sequence represented by this
	//              object, or <code>-1</code> if the character does not
	//              occur.
	//============================================================
	public int lastIndexOf(int ch)
	{
		return lastIndexOfFrom(ch, length - 1);
	}

	//============================================================
	// <T>Returns the index within this string of the last occurrence
	// of the specified character, searching backward starting at the
	// specified index. That is, the index returned is the largest
	// value <i>k</i> such that
	// <blockquote><pre>
	// this.charAt(k) == ch
	// </pre></blockquote>
	// is true.
	//
	// @param   ch         a character.
	// @param   fromIndex  the index to start the search from.
	// @return  the index of the last occurrence of the character
	//          in the character sequence represented by this
	//          object that is less than or equal to
	//          <code>fromIndex</code>, or <code>-1</code> if the
	//          character does not occur before that point.
	//============================================================
	public int lastIndexOfFrom(int ch, int fromIndex)
	{
        int max = offset;
        char v[] = chars;
        
        for (int i = offset + ((fromIndex >= length) ? (length - 1) : fromIndex) ;
            i >= max; i--)
		{
            if (v[i] == ch)
			{
                return i - offset;
            }
        }
        
		return -1;
	}
	
	//============================================================
	// <T>Finds the index of the requested string.</T>
	//============================================================
    public int indexOfString(PooledString str)
    {
        return indexOfStringFrom(str, 0);
	}
	
	//============================================================
	// <T>Finds the index of the requested string (after position).
	// </T>
	//============================================================
    public int indexOfStringFrom(PooledString str, int fromIndex)
    {
        char v1[] = chars;
        char v2[] = str.chars;
        int max = offset + (length - str.length);
        
        for (int i = offset + ((fromIndex < 0) ? 0 : fromIndex); i <= max; i++)
		{
            // Compare the string at this position:
			{
				int n = str.length;
				int j = i;
				int k = str.offset;
				do
				{
					if (n-- == 0)
					{
						// Found it!
						return i - offset;
					}
				}
				while (v1[j++] == v2[k++]);
			}
		}
		
		// Not found
		return -1;
    }
    
    //============================================================
	// <T>Finds the index of the last requested string.</T>
	//============================================================
    public int lastIndexOfString(PooledString str)
	{
		return lastIndexOfStringFrom(str, length);
	}
	
	//============================================================
	// <T>Finds the index of the last requested string (before some
	// position).</T>
	//============================================================
    public int lastIndexOfStringFrom(PooledString str, int fromIndex)
	{
		// Can't possible be found beyond this:
		if (fromIndex < 0)
		{
			return -1;
		}
		
		// Calculate starting location:
		if (fromIndex > length - str.length)
		{
			fromIndex = length - str.length;
		}
		if (str.length == 0)
		{
			return fromIndex;
		}
		
		// Pre-calculate the buffers for faster access:
        char v1[] = chars;
        char v2[] = str.chars;
		
		// We're going to search string backwards:
        for (int i = offset + fromIndex; i >= offset; i--)
		{
			// Compare the string at this position:
			int n = str.length;
			int j = i;
			int k = str.offset;
			
            do
			{
				if (v1[j++] != v2[k++])
				{
					break;
				}
				if (--n <= 0)
				{
					// Found it!
                    return i - offset;
                }
			}
			while (true);
        }
        
        // Not found
		return -1;
	}
	
	//============================================================
	// <T>Returns a new string that is a substring of this string.
	// The substring begins with the character at the specified
	// index and extends to the end of this string. <p>
	// Examples:
	// <blockquote><pre>
	// "unhappy".substring(2) returns "happy"
	// "Harbison".substring(3) returns "bison"
	// "emptiness".substring(9) returns "" (an empty string)
	// </pre></blockquote>
	//
	// @param      beginIndex   the beginning index, inclusive.
	// @return     the specified substring.
	// @exception  IndexOutOfBoundsException  if
	//             <code>beginIndex</code> is negative or larger than the
	//             length of this <code>String</code> object.
	//============================================================
	public PooledString substring(int beginIndex)
	{
		return substringRange(beginIndex, size());
	}

	//============================================================
	// <T>Returns a new string that is a substring of this string.
	// The substring begins at the specified <code>beginIndex</code>
	// and extends to the character at index
	// <code>endIndex - 1</code>. Thus the length of the substring
	// is <code>endIndex-beginIndex</code>. If
	// <code>beginIndex</code> is larger than <code>endIndex</code>,
	// the two indices are swapped.
	// <p>
	// Examples:
	// <blockquote><pre>
	// "hamburger".substring(4, 8) returns "urge"
	// "smiles".substring(1, 5) returns "mile"
	// </pre></blockquote>
	//
	// @param      beginIndex   the beginning index, inclusive.
	// @param      endIndex     the ending index, exclusive.
	// @return     the specified substring.
	// @exception  IndexOutOfBoundsException  if the smaller index
	//             is negative, or the larger index is larger than
	//             the length of this <code>String</code> object.
	//============================================================
	public PooledString substringRange(int beginIndex, int endIndex)
	{
		if (beginIndex > endIndex)
		{
			int temp = beginIndex;
			beginIndex = endIndex;
			endIndex = temp;
		}

		if (beginIndex < 0)
		{
			throw new StringIndexOutOfBoundsException(beginIndex);
		}
		if (endIndex > length)
		{
			throw new StringIndexOutOfBoundsException(endIndex);
		}
		return copyRange(this, offset + beginIndex, endIndex - beginIndex);
	}
	
	//============================================================
	// <T>Concatenates another PooledString to this one and returns
	// the result.</T>
	//============================================================
    public PooledString concat(PooledString str)
	{
		int otherLen = str.size();
		if (otherLen == 0)
		{
			return copyOf(this);
		}
		
		PooledString result = PooledString.obtain();
		result.setLength(length + otherLen);
		getChars(0, length, result.chars, 0);
		str.getChars(0, otherLen, result.chars, length);

		return result;
	}
	
	//============================================================
	// <T>Concatenates a string to this one and returns the result.
	// </T>
	//============================================================
    public PooledString concatString(String str)
	{
		int otherLen = str.length();
		if (otherLen == 0)
		{
			return copyOf(this);
		}
		
		PooledString result = PooledString.obtain();
		result.setLength(length + otherLen);
		getChars(0, length, result.chars, 0);
		str.getChars(0, otherLen, result.chars, length);

		return result;
	}

	//============================================================
	// <T>Returns a new string resulting from replacing all
	// occurrences of <code>oldChar</code> in this string with
	// <code>newChar</code>.
	// <p>
	// If the character <code>oldChar</code> does not occur in the
	// character sequence represented by this string, then a copy
	// of this string is returned. Otherwise, a new string is
	// created that represents a character sequence identical to
	// the character sequence represented by this string, except
	// that every occurrence of <code>oldChar</code> is replaced
	// by an occurrence of <code>newChar</code>.
	// <p>
	// Examples:
	// <blockquote><pre>
	// "mesquite in your cellar".replace('e', 'o')
	//         returns "mosquito in your collar"
	// "the war of baronets".replace('r', 'y')
	//         returns "the way of bayonets"
	// "sparring with a purple porpoise".replace('p', 't')
	//         returns "starring with a turtle tortoise"
	// "JonL".replace('q', 'x') returns "JonL" (no change)
	// </pre></blockquote>
	//
	// @param   oldChar   the old character.
	// @param   newChar   the new character.
	// @return  a string derived from this string by replacing
	//          every occurrence of <code>oldChar</code> with
	//          <code>newChar</code>.
	//============================================================
	public PooledString replace(char oldChar, char newChar)
	{
		if (oldChar != newChar)
		{
			int len = length;
			int i = -1;
			char val[] = chars;

			// Find the first character to replace:
			while (++i < len)
			{
				if (val[offset + i] == oldChar)
				{
					break;
				}
			}
			// Anything to replace?
			if (i < len)
			{
				PooledString result = PooledString.obtain();
				result.setLength(len);
				char vals[] = result.chars;
				int j;
				
				// Get all the characters before it:
				for (j = 0; j < i; j++)
				{
					vals[j] = val[j + offset];
				}
				// Change those from i on (which is the first character we replace):
				while (i < len)
				{
					char c2 = val[offset + i];
					vals[i++] = (c2 == oldChar) ? newChar : c2;
				}
				return result;
			}
		}
		return copyOf(this);
	}
	
	//============================================================
	// <T>Converts all of the characters in this string to lower
	// case using <code>Character.toLowerCase</code>.
	// <p>
	// If no character in the string has a different lowercase
	// version, then a copy of this string is returned.
	//
	// @return the string, converted to lowercase.
	// @see     java.lang.Character#toLowerCase(char)
	//============================================================
	public PooledString toLowerCase()
	{
		int len = length;
		for (int i = 0; i < len; i++)
		{
			char c1 = chars[offset + i];
			char c2 = Character.toLowerCase(c1);
			if (c1 != c2)
			{
				PooledString result = PooledString.obtain();
				result.setLength(len);
				char vals[] = result.chars;
				int j;
				
				// Get all the characters before it:
				for (j = 0; j < i; j++)
				{
					vals[j] = chars[j + offset];
				}
				// Change this character:
				vals[j++] = c2;
				// Get the rest:
				while (j < len)
				{
					vals[j] = Character.toLowerCase(chars[j++ + offset]);
				}
				
				return result;
			}
		}
		
		// The word is already lower case:
		return copyOf(this);
	}
	
	//============================================================
	// <T>Converts all of the characters in this string to upper
	// case using <code>Character.toUpperCase</code>.
	// <p>
	// If no character in the string has a different uppercase
	// version, then a copy of this string is returned.
	//
	// @return the string, converted to uppercase.
	// @see     java.lang.Character#toUpperCase(char)
	//============================================================
	public PooledString toUpperCase()
	{
		int len = length;
		for (int i = 0; i < len; i++)
		{
			char c1 = chars[offset + i];
			char c2 = Character.toUpperCase(c1);
			if (c1 != c2)
			{
				PooledString result = PooledString.obtain();
				result.setLength(len);
				char vals[] = result.chars;
				int j;
				
				// Get all the characters before it:
				for (j = 0; j < i; j++)
				{
					vals[j] = chars[j + offset];
				}
				// Change this character:
				vals[j++] = c2;
				// Get the rest:
				while (j < len)
				{
					vals[j] = Character.toUpperCase(chars[j++ + offset]);
				}
				
				return result;
			}
		}
		
		// The word is already upper case:
		return copyOf(this);
	}
	
	//============================================================
	// <T>Returns a copy of the string, with leading and trailing
	// whitespace omitted.</T>
	// <p>
	// If this string represents an empty character sequence, or
	// the first and last characters both have codes greater than
	// <code>'&#92;u0020'</code> (the space character), then a copy
	// of this string is returned.
	// <p>
	// Otherwise, if all characters in this string are
	// whitespace, a zero-length string is returned. Otherwise, a
	// new string is created that represents a character sequence
	// identical to the character sequence represented by this
	// string, with any leading or trailing whitespace removed.
	//
	// @return  the string, with leading and trailing white space
	//          omitted.
	//============================================================
	public PooledString trim()
	{
		char[] val = chars;
		
		// Skip leading and trailing whitespace:
		int len = length;
		int st = 0;
		while (st < len && (val[offset + st] <= ' '))
		{
			st++;
		}
		while (st < len && (val[offset + len - 1] <= ' '))
		{
			len--;
		}
		return (st > 0 || len < length) ? substringRange(st, len) : copyOf(this);
	}

	//============================================================
	// <T>Returns the characters as a java string, which is cached
	// after the first call.</T>
	//
	// @return  the string.
	//============================================================
	public String toString()
	{
		// Failed to cache it yet?
		if (stringCache == null)
		{
			// Make it out of the bits, if it looks accurate:
			if (offset + length > chars.length)
			{
				return new StringBuffer().append(decryptString("")
					).append(offset).append(decryptString(""
					)).append(length).append(decryptString(""
					)).append(chars.length).toString();
			}
			stringCache = new String(chars, offset, length);
		}
		
		// Let the caller enjoy the cache:
		return stringCache;
	}
	
	//============================================================
	// <T>Converts this string to a new character array.</T>
	//
	// @return  a character array obtained from the pool that is
	//          initialized to contain the character sequence
	//          represented by this string.
	//============================================================
	public char[] toCharArray()
	{
		// Returns a copy!
		int len = size();
		char result[] = pool.newCharArray(len);
		getChars(0, len, result, 0);
		return result;
	}
	
	//============================================================
	// <T>Returns the string representation of the <code>Object</code>
	// argument.</T>
	//
	// @param   obj   an <code>Object</code>.
	// @return  if the argument is <code>null</code>, then a fixed
	//          string; otherwise, the value of
	//          <code>obj.toString()</code> is returned.
	// @see     java.lang.Object#toString()
	//============================================================
	public static PooledString valueOf(Object obj)
	{
		return fromString((obj == null) ? decryptString("") : obj.toString());
	}
	
	//============================================================
	// <T>Copies a char array into a new PooledString.</T>
	//============================================================
	public static PooledString copyChars(char[] chars)
	{
		return fromChars(chars.clone(), 0, chars.length);
	}
	
	//============================================================
	// <T>Copies a range of a char array into a new PooledString.</T>
	//============================================================
	public static PooledString wrapChars(char[] chars, int offset, int length)
	{
		return fromChars(chars, offset, length);
	}
	
	//============================================================
	// <T>Creates a string from a char array.</T>
	//============================================================
	public static PooledString fromCharRange(char[] chars, int offset, int length)
	{
		return fromChars(chars, offset, length);
	}
	
	//============================================================
	// <T>Creates a string from a char array.</T>
	//============================================================
	public static PooledString fromCharArray(char[] chars)
	{
		return fromCharRange(chars, 0, chars.length);
	}
	
	//============================================================
	// <T>Returns the string representation of the <code>boolean</code>
	// argument.</T>
	//============================================================
	public static PooledString fromBoolean(boolean b)
	{
		return fromString(b ? decryptString("") : decryptString(
			""));
	}
	
	//============================================================
	// <T>Returns the string representation of the <code>char</code>
	// argument.</T>
	//============================================================
	public static PooledString fromSingleChar(char c)
	{
		PooledString result = PooledString.obtain();
		result.setLength(1);
		result.chars[0] = c;
		
		return result;
	}
	
	//============================================================
	// <T>Returns the string representation of the integer argument.</T>
	//============================================================
	public static PooledString fromInt(int i)
	{
		return fromString(Integer.toString(i, 10));
	}
	
	//============================================================
	// <T>Returns the string representation of the long argument.</T>
	//============================================================
	public static PooledString fromLong(long l)
	{
		return fromString(Long.toString(l, 10));
	}
	
	//============================================================
	// <T>Returns the string representation of the float argument.</T>
	//============================================================
	public static PooledString fromFloat(float f)
	{
		return fromString(Float.toString(f));
	}
	
	//============================================================
	// <T>Returns the string representation of the double argument.</T>
	//============================================================
	public static PooledString fromDouble(double d)
	{
		return fromString(Double.toString(d));
	}
	
	//============================================================
	// <T>Returns the number of bytes this string takes when
	// encoded as modified UTF-8.</T>
	//============================================================
	int utf8Length()
	{
        int result = 0;
        int end = offset + length;
        
        for (int i = offset ; i < end ; i++ )
		{
			char letter = chars[i];
			
			if ((letter >= 0x0001) && (letter <= 0x007F))
			{
				// Simple ASCII character!
				result++;
			}
			else if (letter > 0x07FF)
			{
				// Three bytes!
				result += 3;
			}
			else
			{
				// Two bytes!
				result += 2;
			}
        }
        
        return result;
    }
    
    static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException lEx)
		{
			throw new NoClassDefFoundError(lEx.getMessage());
		}
	}
	
	private static String decryptString(String arg)
{
	char[] chars = arg.toCharArray();
	int i = 0;
	
	while (i < chars.length)
	{
		int key;
		switch (i % 5)
		{
			case 0:
				key = 84;
				break;
			case 1:
				key = 36;
				break;
			case 2:
				key = 75;
				break;
			case 3:
				key = 7;
				break;
			default:
				key = 100;
				break;
		}
		chars[i] = (char) (chars[i] ^ key);
		i++;
	}
	
	return new String(chars);
}
}
