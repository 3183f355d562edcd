/*
 * Round-trips random bytes through ByteCipher with a text key. The sealed array holds a 4-byte
 * prefix, from which readPayloadLength recovers the payload length, followed by the scrambled
 * payload padded by the cipher.
 */
package neat.pool;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ByteCipherTest {
	@Test
	public void decryptGivesBackWhatEncryptScrambled() {
		ByteCipher cipher = ByteCipher.obtain(500);
		PooledString key = PooledString.fromString("example.org");
		byte[] data = new byte[1234];
		new Random(3).nextBytes(data);
		byte[] sealed = new byte[cipher.paddedLength(data, data.length)];
		// The asserted size is 4 + 1500, the same as three 500-byte blocks for the 1234 bytes plus
		// the prefix.
		assertEquals(4 + 1500, sealed.length);
		// encrypt refuses an output array one byte shorter than paddedLength.
		assertFalse(cipher.encrypt(key, data, data.length, new byte[sealed.length - 1]));
		assertTrue(cipher.encrypt(key, data, data.length, sealed));
		assertFalse(Arrays.equals(data, Arrays.copyOfRange(sealed, 4, 4 + data.length)));
		assertEquals(data.length, cipher.readPayloadLength(sealed));

		byte[] opened = new byte[data.length];
		assertTrue(cipher.decrypt(key, sealed, opened));
		assertArrayEquals(data, opened);

		PooledString other = PooledString.fromString("example.net");
		// A different key still decrypts without error but does not give back the data.
		assertTrue(cipher.decrypt(other, sealed, opened));
		assertFalse(Arrays.equals(data, opened));
		// decrypt refuses an output array shorter than the payload length.
		assertFalse(cipher.decrypt(key, sealed, new byte[data.length - 1]));
		cipher.delete();

		// A cipher with block size 8 also round-trips a three-byte input.
		ByteCipher small = ByteCipher.obtain(8);
		PooledString none = PooledString.fromString("");
		byte[] three = { 1, 2, 3 };
		byte[] box = new byte[small.paddedLength(three, 3)];
		assertTrue(small.encrypt(none, three, 3, box));
		byte[] back = new byte[3];
		assertTrue(small.decrypt(none, box, back));
		assertArrayEquals(three, back);
		small.delete();
	}
}
