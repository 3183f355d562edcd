package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

public class LaggedRng implements Poolable {
	// Scaling factors
	static public int scaleBits = 16;
	static public double scale = 1 << scaleBits;

	static private TrackedPool pool = new TrackedPool(LaggedRng.class);
	private int[] table = new int[250];
	private int position, seed;

	public void initTable () {
		int backup = seed;
		int i, j, k;
		position = 0;
		for (i = 0; i < 250; i++) table[i] = advanceSeed();
		for (i = 0; i < 250; i++) {
			if (16384 < advanceSeed()) {
				table[i] |= 0x8000;
			}
		}
		for (i = 0x8000, j = 0xffff, k = 0; k < 16; k++) {
			table[11 * k + 3] &= j;
			table[11 * k + 3] |= i;

			j >>= 1;
			i >>= 1;
		}
		seed = backup;
	}

	/**
	 * Advance RNG by one step, and return next value.
	 * @return 16-bit value
	 */
	public int next () {
		int p1 = (position >= 147)? (position - 147) : (position + 103);
		int result = table[position] ^= table[p1];
		position = (position >= 249)? 0 : (position + 1);
		return result;
	}

	/**
	 * Advance RNG by one step, and return next value mapped between 0 and ceiling.
	 * @param ceiling Must be less than 32768 to avoid overflow.
	 * @return Value from 0 up to, but excluding, ceiling
	 */
	public int nextBelow (int ceiling) {
		return (next() * ceiling) >> scaleBits;
	}

	/**
	 * Advance RNG by one step, and return next value mapped between 0 and 1.
	 */
	public float nextFloat () {
		return (float)(next() / scale);
	}

	/**
	 * Calculate the next seed in sequence.
	 * @return 15 bits of the new seed
	 */
	private int advanceSeed() {
		seed = (seed * 22695477)+1;
		return (seed>>16)&0x7fff;
	}

	public int getSeed () { return seed; }
	public void setSeed (int value) { seed = value; initTable(); }
	public int getPosition () { return position; }
	public void setPosition (int value) { position = value; }

	static public LaggedRng obtain () {
		return (LaggedRng)pool.acquire();
	}

	public void delete () {
		pool.release(this);
	}

	public void reuse () {
		setSeed((int)(Math.random() * scale));
	}

	public void recycle () {
		// Nothing to do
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
					case 0:	n = 0x44;	break;
					case 1:	n = 0x6c;	break;
					case 2:	n = 0x19;	break;
					case 3:	n = 0x49;	break;
					default:	n = 0x1c;	break;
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
