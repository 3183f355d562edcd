/*
 * Parses a text made of separator-terminated lines into entries, then answers lookups against
 * them. parse() marks each line for five directive marks and pulls out a key word from before the
 * close or open mark and a value word from after the close mark. It then runs a small state
 * machine. A bullet line starts a new MappedName entry, stored in lineMap, with its optional value
 * also mapped back to the key in wordMap. Later heading or indent lines switch which of the
 * entry's pair lists receives key/value lines. getLine, resolveKey and getWord read the two maps.
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

public class WordWrapper implements Poolable {
	// Directive words
	static private final PooledString bulletMark = PooledString.fromString(decodeString(""));
	static private final PooledString headingMark = PooledString.fromString(decodeString(""));
	static private final PooledString indentMark = PooledString.fromString(decodeString(""));
	static private final PooledString openMark = PooledString.fromString(decodeString(""));
	static private final PooledString closeMark = PooledString.fromString(decodeString(""));
	static private final PooledString separator = PooledString.fromString(decodeString(""));

	// Object pooling system
	static private TrackedPool pool = new TrackedPool(WordWrapper.class);

	// Line identification
	private PooledHashMap lineMap = null;	// key: PooledString, value: MappedName
	/**
	 * Reverse index from a bullet line's value word back to its key, read by getWord.
	 */
	private PooledHashMap wordMap = null;	// key: PooledString, value: PooledString

	/**
	 * Initialize line map, using given text.
	 * @param text Should be released after usage.
	 */
	public void parse (PooledString text) {
		PooledString value, key, line, error;
		int state, fullLineNo, lineStart, sepIndex, indexBullet, hasBullet, hasIndent;
		int hasHeading, indexOpen, hasOpen, indexClose, hasClose, indexLast, i;
		MappedName entry;
		// State 0 waits for a bullet; 1 follows a bullet; 2 is inside a heading section; 3 is
		// inside an indent section.
		state = 0; fullLineNo = 0; lineStart = 0; entry = null;
		while (true) {
			// Handle next line
			error = null;
			sepIndex = text.indexOfStringFrom(separator, lineStart);
			// Only text ended by a separator is parsed; anything after the last separator is
			// ignored.
			if (0 > sepIndex) break;
			line = text.substringRange(lineStart, sepIndex);
			lineStart = sepIndex + separator.size();

			// Basic directive classification
			indexBullet = line.indexOfString(bulletMark);
			hasBullet = (indexBullet < 0) ? 0 : 1;
			// A bullet mark counts only at the start of the line or right after whitespace.
			if ((0 != hasBullet) && (0 < indexBullet)
			&& !(Character.isWhitespace(line.charAt(indexBullet - 1)))) hasBullet = 0;
			indexLast = line.indexOfString(headingMark);
			hasHeading = (indexLast < 0) ? 0 : 1;
			indexLast = line.indexOfString(indentMark);
			hasIndent = (indexLast < 0) ? 0 : 1;
			indexOpen = line.indexOfString(openMark);
			hasOpen = (indexOpen < 0) ? 0 : 1;
			indexClose = line.indexOfString(closeMark);
			hasClose = (indexClose < 0) ? 0 : 1;

			// Variable type and name prescanning
			key = null;
			if ((0 != hasClose) || (0 != hasOpen)) {
				i = (0 != hasClose) ? indexClose : indexOpen;
				indexLast = -1;
				// Walks backwards from the mark, skips whitespace, and takes the nearest word. For
				// "go key  M" with the mark at 8: indexes 7 and 6 are spaces, 5 sets indexLast,
				// and the space at 2 stops the scan, giving substring(3, 6) = "key".
				for (i--; true; i--) {
					if (0 > i) {
						if (0 <= indexLast) key = line.substringRange(0, indexLast + 1);
						break;
					}
					if (Character.isWhitespace(line.charAt(i))) {
						if (0 <= indexLast) {
							key = line.substringRange(i + 1, indexLast + 1);
							break;
						}
					} else if (0 > indexLast) {
						indexLast = i;
					}
				}
			}
			value = null;
			if (0 != hasClose) {
				indexLast = -1;
				// Scans forward from just past the close mark and takes the first
				// whitespace-delimited word, or the rest of the line if no whitespace follows it.
				for (i = indexClose + closeMark.size(); true; i++) {
					if (i >= line.size()) {
						if (i > line.size()) i = line.size();
						if (0 <= indexLast) value = line.substringRange(indexLast, i);
						break;
					}
					if (Character.isWhitespace(line.charAt(i))) {
						if (0 <= indexLast) {
							value = line.substringRange(indexLast, i);
							break;
						}
					} else if (0 > indexLast) {
						indexLast = i;
					}
				}
			}

			// Process line according to current state
			while (true) {
				if (0 == state) {
					if ((0 != hasHeading) || (0 != hasIndent)) {
						error = PooledString.fromString(decodeString(""));
						break;
					} else if (0 != hasBullet) {
						if (null == key) {
							error = PooledString.fromString(decodeString(""));
							break;
						}
						entry = MappedName.obtain();
						entry.setKey(key);
						// The map gets its own copy because key is deleted at the end of this
						// line's pass. A non-null previous mapping means the key is already
						// defined.
						if (null != lineMap.put(key.duplicate(), entry)) {
							error = PooledString.fromString(decodeString(""));
							break;
						}
						if (0 != hasClose) {
							if (null == value) {
								error = PooledString.fromString(decodeString(""));
								break;
							} else if (null != wordMap.put(value.duplicate(), key.duplicate())) {
								error = PooledString.fromString(decodeString(""));
								break;
							}
							entry.setValue(value);
						}
						state = 1;
						break;
					}
				} else if (1 == state) {
					if (0 != hasBullet) {
						state = 0;
						// Re-runs the state machine on this same line in state 0, so the bullet
						// starts a new entry.
						continue;
					} else if (0 != hasHeading) {
						state = 2;
						break;
					} else if (0 != hasIndent) {
						state = 3;
						break;
					}
				} else if (2 == state) {
					if (0 != hasBullet) {
						state = 0;
						continue;
					} else if (0 != hasIndent) {
						state = 3;
						break;
					} else if (0 != hasHeading) {
						break;
					} else if ((0 != hasClose) || (0 != hasOpen)) {
						// Open-mark-only lines must still yield a key but add no pair.
						if (null == key) {
							error = PooledString.fromString(decodeString(""));
							break;
						} else if (0 != hasClose) {
							if (null == value) {
								error = PooledString.fromString(decodeString(""));
								break;
							}
							// Adds to the entry made by the most recent bullet line.
							entry.addPair(key, value);
						}
					}
				} else if (3 == state) {
					if (0 != hasBullet) {
						state = 0;
						continue;
					} else if (0 != hasHeading) {
						state = 2;
						break;
					} else if (0 != hasIndent) {
						break;
					} else if ((0 != hasClose) || (0 != hasOpen)) {
						if (null == key) {
							error = PooledString.fromString(decodeString(""));
							break;
						} else if (0 != hasClose) {
							if (null == value) {
								error = PooledString.fromString(decodeString(""));
								break;
							}
							// Indent sections feed the entry's other pair list rather than the one
							// used by headings.
							entry.addPairOther(key, value);
						}
					}
				}
				// Lines that match no case in the current state are skipped.
				break;
			}
			if (null != error) {
				// The message carries the zero-based line count, the error text and the raw line.
				throw new RuntimeException(decodeString("") + fullLineNo + decodeString("") +
					error + decodeString("") + line + "")
				;
			}
			// Per-line copies are released before the next line; the error path throws before
			// reaching this point.
			if (null != key) key.delete();
			if (null != value) value.delete();
			line.delete();
			fullLineNo++;
		}
	}

	/**
	 * Return the line entry for the given key.
	 * @return Entry, if found; null if not.
	 */
	public MappedName getLine (PooledString key) {
		return (MappedName) lineMap.get(key);
	}

	/**
	 * Resolve key to value.
	 * @return The entry's value, or key itself if there is none.
	 */
	public PooledString resolveKey (PooledString key) {
		MappedName line = (MappedName) lineMap.get(key);
		// Falls back to the key itself when there is no entry or the entry has no value.
		if (null == line) return key;
		PooledString word = line.getValue();
		if (null == word) return key;
		return word;
	}

	/**
	 * Return the key text, given its value text.
	 * @return Key, if found; null if not.
	 */
	public PooledString getWord (PooledString value) {
		return (PooledString) wordMap.get(value);
	}

	static public WordWrapper obtain () {
		return (WordWrapper) pool.acquire();
	}

	public void delete () {
		pool.release(this);
	}

	public void reuse () {
		// parse() and the lookups all use these maps, which live from here until recycle() clears
		// and releases them.
		wordMap = PooledHashMap.createDefault();
		lineMap = PooledHashMap.createDefault();
	}

	public void recycle () {
		wordMap.clearAndDelete();
		wordMap.delete();
		wordMap = null;
		lineMap.clearAndDelete();
		lineMap.delete();
		lineMap = null;
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Decodes an encoded string constant
	static private String decodeString (String value) {
		char[] data = value.toCharArray();
		int length = data.length;
		int key = 0;
		boolean checkEnd = length != 1;
		while (true) {
			if (checkEnd) {
				if (key >= length) return new String(data);
				checkEnd = false;
				continue;
			}
			char[] target = data;
			int index = key;
			while (true) {
				char c = target[index];
				int n;
				switch(key % 5) {
					case 0:	n = 0x0b;	break;
					case 1:	n = 0x44;	break;
					case 2:	n = 0x09;	break;
					case 3:	n = 0x2f;	break;
					default:	n = 0x17;	break;
				}
				target[index] = (char)(c ^ n);
				key++;
				if (0 != length) {
					checkEnd = true;
					break;
				}
				target = data;
				index = length;
			}
		}
	}
}
