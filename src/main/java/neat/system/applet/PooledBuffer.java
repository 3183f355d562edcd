package neat.system.applet;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * Pooled byte buffer.
 */
public class PooledBuffer implements Poolable
{
	/**
	 * Chunk size in bytes
	 */
	private static final int CHUNK_SIZE = 5000;
	
	// data and length

	/**
	 * Data buffer
	 */
	private byte[] data = new byte[0];

	/**
	 * Buffer length
	 */
	private int length;
	
	// getters
	
	/**
	 * Get data buffer.
	 * <br>User of this method should copy received data.
	 * <br>Call to this method may be invalidated when buffer is deleted.
	 * @return Data buffer.
	 */
	public byte[] getData() { return this.data; }
	
	/**
	 * Get buffer length in bytes.
	 * @return Buffer length in bytes.
	 */
	public int getLength() { return this.length; }

	// pool and pool functions

	/**
	 * Pool.
	 */
	private static TrackedPool pool = new TrackedPool(PooledBuffer.class);

	/**
	 * Obtain an instance of PooledBuffer from the pool.
	 * @param data Data buffer, copied to this instance.
	 * @param length Valid data length.
	 */
	public static PooledBuffer obtain(byte[] data, int length)
	{
		PooledBuffer instance = (PooledBuffer) PooledBuffer.pool.acquire();

		// allocate buffer of size + chunk size; don't reallocate next time if buffer size guess was close
		if (length >= instance.data.length)
			instance.data = new byte[length + PooledBuffer.CHUNK_SIZE];

		// store data
		System.arraycopy(data, 0, instance.data, 0, length);
		instance.length = length;

		return instance;
	}

	/**
	 * Return this instance of PooledBuffer to the pool.
	 */
	public void delete()
	{
		PooledBuffer.pool.release(this);
	}

	/**
	 * Reuse PooledBuffer.
	 */
	public void reuse()
	{
		// do nothing
	}

	/**
	 * Recycle PooledBuffer.
	 */
	public void recycle()
	{
		// do nothing
	}
	
	// helper functions
	
	static Class loadClass(String name) { try { return Class.forName(name); } catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); } }
	// XOR-decodes an encoded string constant
 	private static String decodeString(String string) { char s[] = string.toCharArray(); for (int i=0; i < s.length; ++i) s[i] = (char) (s[i] ^ (i%5==0 ? 22 : i%5==1 ? 57 : i%5==2 ? 118 : i%5==3 ? 44 : 64)); return String.valueOf(s); }
}
