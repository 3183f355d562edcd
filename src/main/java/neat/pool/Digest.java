/*
 * Produces a fixed 16-byte value by running an FNV-1a style hash over the input and XOR-folding
 * its top byte into successive slots; each pooled instance owns its output buffer.
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * Folds bytes into a fixed-size digest (FNV-1a steps, each one mixed into the
 * next digest byte), used by {@link ByteCipher} to turn a key into key bytes.
 */
public class Digest implements Poolable {
	private static TrackedPool pool = new TrackedPool(Digest.class);
	public static final int SIZE = 16;
	private byte[] digest = new byte[SIZE];

	/**
	 * @return This digest's buffer, valid until the next fold.
	 */
	public byte[] fold (byte[] data, int length) {
		int h = 0x811c9dc5;
		for (int i = 0; i < SIZE; i++) digest[i] = 0;
		// Runs max(length, SIZE) steps. With length 3, steps 3 to 15 mix in the index instead of
		// data, so every slot is touched. Longer input wraps around through i % SIZE.
		for (int i = 0; i < length || i < SIZE; i++) {
			h = (h ^ ((i < length) ? (data[i] & 0xff) : i)) * 0x01000193;
			digest[i % SIZE] ^= (byte)(h >>> 24);
		}
		return digest;
	}

	static public Digest obtain () {
		return (Digest)pool.acquire();
	}

	public void delete () {
		pool.release(this);
	}

	public void reuse () {
	}

	public void recycle () {
	}
}
