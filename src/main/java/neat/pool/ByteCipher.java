/*
 * Scrambles byte arrays block by block under a key and reverses the scrambling, putting a
 * four-byte big-endian length header in front of the blocks. A text key is joined with seedBytes,
 * cut or zero-filled to the 32-byte buffer and folded by the Digest. schedule turns the resulting
 * key bytes into a key stream, a permutation and a mix array, and step XORs one block in work with
 * the key stream and then advances all three. Encryption and decryption both run schedule with the
 * same key and walk the blocks in the same order, because each step changes the state the next
 * block uses. Instances come from a shared TrackedPool through obtain, which sizes the working
 * arrays, and go back through delete.
 */
package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

public class ByteCipher
implements Poolable {
    
    /**
     * Shared by every instance and assigned in the static initializer, so obtain and delete only
     * work once the class is initialised.
     */
    private static TrackedPool pool = null;
    
    private static final
               int ZERO        = 0;
    
    /**
     * Bytes reserved at the front of the output for the payload length that encryptBlocks writes
     * and readPayloadLength reads back.
     */
    private static final
               int HEADER_SIZE = 4;
    
    /**
     * Appended after every key in deriveKey, so the derived bytes depend on both the caller's key
     * and this constant.
     */
    private static final PooledString
            seedBytes = PooledString.fromString(decode(""));
    
    /**
     * Length of buffer, so the key material handed to the digest is always exactly this many
     * bytes.
     */
    private static final
               int BLOCK_SIZE        = 32;
    
    // Lookup table for the key schedule
    private static final int[] ROTATION_TABLE = { 0 };
    
//----------------------------
    
    private byte[] buffer = new byte[BLOCK_SIZE];
    /**
     * Non-null only between reuse and recycle, and deriveKey needs it.
     */
    private Digest hasher = null;
    
    /**
     * Set by resize. paddedLength takes a remainder by it and every block loop is bounded by it,
     * so it must be positive before encrypting or decrypting.
     */
    private int blockSize = -1;
    
    /**
     * Holds the block being processed. step XORs it in place.
     */
    private byte[] work = null;
    /**
     * One key byte per block position, kept in 0..255 by step.
     */
    private int[] keyStream = null;
    /**
     * Always a rearrangement of 0..blockSize-1, because schedule and step only swap its entries.
     */
    private int[] permutation = null;
    
    /**
     * Its capacity may exceed mixLength, and only the first mixLength entries are read. schedule
     * grows the array but never shrinks it.
     */
    private int[] mix = new int[ZERO];
    private int mixLength = ZERO;
    
//-------------------------------------------------------------------------
    
    /**
     * Resize the working memory arrays.
     */
    private void resize(int size) {
        // Arrays are reallocated only when growing past the previous blockSize, and shrinking
        // keeps the longer arrays. Because blockSize is lowered on a shrink, resize(64) followed
        // by reuse's resize(0) and then resize(32) still allocates new arrays, since 32 > 0.
        if(size > blockSize) {
            work = new byte[size];
            keyStream = new int[size];
            permutation = new int[size];
        }blockSize = size;
    }
    
//-------------------------------------------------------------------------
    
    /**
     * Process the given key into bytes
     * that can be used by the low-level functions.
     */
    private byte[] deriveKey(PooledString key) {
        // The key text followed by seedBytes is frozen into one string. Its first 32 bytes go into
        // buffer and any longer text is cut off. For example, a 10-byte combined string fills
        // buffer[0..9], and the loop below zeroes buffer[10..31].
        TextBuilder builder = TextBuilder.obtain();
        builder.appendText(key);
        builder.appendText(seedBytes);
        PooledString seed = builder.freeze();
        int len = seed.size();
        if(len > buffer.length) {
            len = buffer.length;
        }int idx = seed.getBytes(0, len, buffer, 0);
        // Zero-filling keeps bytes from an earlier, longer key from staying in the shared buffer
        // and changing this key.
        while(idx < buffer.length) {
            buffer[idx++] = 0;
        }seed.delete();
        return hasher.fold(buffer, buffer.length);
    }
    
//-------------------------------------------------------------------------
    
    /**
     * Calculate the padded output size for the given data
     * Before passing it to encryption.
     */
    public int paddedLength(byte[] data, int length) {
        // Rounds length up to whole blocks and adds the header. With blockSize 16 and length 20,
        // total is 35, padded is 32 and the result is 36. The data argument is not read.
        int total  = length + blockSize - 1;
        int padded = total - (total % blockSize);
        padded += HEADER_SIZE;
        return padded;
    }
    
    /**
     * Encrypt the given data into bytes.<br>
     * Use a key for keyed scrambling.<br>
     * @param data An object holding the data to process
     * @param length The amount of bytes to process from the input object
     * @param output The destination buffer
     */
    public boolean encrypt(
            PooledString key,
            byte[] data,
            int length,
            byte[] output) {
        // encrypt and decrypt derive the key the same way, so both must be given the same text
        // key.
        byte[] derivedKey = deriveKey(key);
        return encryptBlocks(
                derivedKey,
                data,
                length,
                output);
    }
    
    /**
     * Encrypt data into bytes.<br>
     * Use the given bytes directly as key.<br>
     * @param data An object holding the data to process
     * @param length The amount of bytes to process from the input object
     * @param output The destination buffer
     */
    public boolean encryptBlocks(
            byte[] subKey,
            byte[] data,
            int length,
            byte[] output) {
        int paddedLen = paddedLength(data, length);
        // Returns false before writing anything when output cannot hold the header plus every
        // padded block.
        if(output.length < paddedLen)return false;
        // Big-endian order, matching the way readPayloadLength reassembles the four bytes.
        output[0] = (byte)((length >> 24)&0xFF);
        output[1] = (byte)((length >> 16)&0xFF);
        output[2] = (byte)((length >> 8 )&0xFF);
        output[3] = (byte)((length      )&0xFF);
        // Resets the key stream, permutation and mix from the key, so each call starts from the
        // same state whatever ran before.
        schedule(subKey);
        int ofst = 0;do {
            int len = blockSize;
            // The last block may be partial. For length 40 and blockSize 32, the second pass
            // copies 8 bytes.
            if(ofst + len > length) {
                len = length - ofst;
            }System.arraycopy(data, ofst, work, ZERO, len);
            // The unused tail of a partial block is filled with bytes taken from random input
            // positions, so these bytes can differ between runs. decryptBlocks drops them by the
            // header length.
            if(len != blockSize) {
                for(int i=len; i<blockSize; i++) {
                    int x = (int)(Math.random() * length);
                    if(x < ZERO) x = ZERO;
                    if(x >= data.length) x = length - 1;
                    work[i] = data[x];
                }
            }step();
            // A full block is always written, so output is filled up to HEADER_SIZE plus the
            // rounded-up block total.
            System.arraycopy(work, ZERO, output, ofst + HEADER_SIZE, blockSize);
            ofst += blockSize;
        }while(ofst < length);return true;
    }
    
//-------------------------------------------------------------------------
    
    /**
     * Get the destination length for decryption,
     * based on the encoded header.<br>
     * In some cases this is less than the input size...
     */
    public int readPayloadLength(byte[] data) {
        // An input no longer than the header holds no block, so -1 marks it as undecryptable.
        if(data.length <= HEADER_SIZE) return -1;
        int length = ZERO;
        length += (data[0] & 0xFF) << 24;
        length += (data[1] & 0xFF) << 16;
        length += (data[2] & 0xFF) << 8;
        length += (data[3] & 0xFF);
        // A set top bit in the header makes the int negative, and that is rejected.
        if(length < ZERO) return -1;
        // Also rejected when the claimed length is not below data.length plus two blocks. With
        // blockSize 32 and 68 input bytes, any length of 132 or more returns -1.
        if(length >= (data.length + 2*blockSize)) return -1;
        return length;
    }
    
//----------------------------
    
    /**
     * Decrypt the given data into bytes.<br>
     * Use a key for keyed scrambling.<br>
     * @param data An object holding the data to process
     * @param output The destination buffer
     */
    public boolean decrypt(
            PooledString key,
            byte[] data,
            byte[] output) {
        byte[] derivedKey = deriveKey(key);
        return decryptBlocks(
                derivedKey,
                data,
                output);
    }
    
    /**
     * Decrypt the given data into bytes.<br>
     * Use the given bytes directly as key.<br>
     * @param data An object holding the data to process
     * @param output The destination buffer
     */
    public boolean decryptBlocks(
            byte[] subKey,
            byte[] data,
            byte[] output) {
        // A bad header or an output shorter than the payload makes this return false with output
        // untouched.
        int length = readPayloadLength(data);
        if(length < ZERO ||
           output.length < length)
            return false;
        schedule(subKey);
        int ofst = ZERO;do {
            // Reads a whole block each pass, so data must hold every padded block that the header
            // length implies.
            System.arraycopy(data, ofst + HEADER_SIZE, work, ZERO, blockSize);
            step();
            int len = blockSize;
            // Only payload bytes reach output, and the padding in the last block is dropped.
            // Length 40 copies 32 bytes and then 8.
            if(ofst + len > length) {
                len = length - ofst;
            }System.arraycopy(work, ZERO, output, ofst, len);
            ofst += blockSize;
        }while(ofst < length);
        return true;
    }
    
//-------------------------------------------------------------------------
    
    private void schedule(byte[] key) {
        // Sums the key bytes as unsigned values. x, y, z and w are then chained from that sum
        // through tableValue.
        int sum = 0;
        for(int i=0; i<key.length; i++)
            sum += (key[i]&0xFF);
        int x = tableValue(sum);
        int y = tableValue(x) * sum;
        int z = tableValue(y) % sum;
        int w = tableValue(z) * (x + y);
        // The low five bits plus 31 give a round count in 31..62, which also sizes the used part
        // of mix.
        int rounds = ((x + z*w + y) & 0x1F) + 31;
        if(mix.length < rounds)
            mix = new int[rounds];
        mixLength = rounds;
        for(int i=0; i<rounds; i++){
        // In each round, the low four bits of every key byte choose which of x, y, z and w add a
        // table value.
        for(int j=0; j<key.length; j++) {
            if((key[j]&0x01) != 0) x += tableValue(y);
            if((key[j]&0x02) != 0) y += tableValue(w);
            if((key[j]&0x04) != 0) z += tableValue(x);
            if((key[j]&0x08) != 0) w += tableValue(z);
        }x = ((x>>16)&0xFFFF)+(x&0xFFFF);
         y = ((y>>16)&0xFFFF)+(y&0xFFFF);
         z = ((z>>16)&0xFFFF)+(z&0xFFFF);
         w = ((w>>16)&0xFFFF)+(w&0xFFFF);
         int k = (x + (y<<1) + (z>>1) + w);
         mix[i] = k;
        }for(int i=0; i<blockSize; i++) {
            keyStream[i] = -1;
            permutation[i] = i;
        }int i = 0;while(i < blockSize * 3) {
            int k = i + (x<<1) + (y<<2) + z + w;
            // Adds the four bytes of k together and masks the result to 0..255.
            keyStream[wrapIndex(i,blockSize)]  = (k + (k>>8) + (k>>16) + (k>>24))&0xFF;
            // Key bytes are read cyclically, at position i and at position 3i modulo the key
            // length.
            int m = wrapIndex(i, key.length);
            x += tableValue(w) + key[m];
            y += tableValue(x) + k;
            z += tableValue(y) + key[wrapIndex(i*3, key.length)];
            w += tableValue(z) + k;
            int swIndex = i + (x<<3) + y + (z<<1) + (w>>3);
            int swA     = wrapIndex(i, blockSize);
            int swB     = wrapIndex(swIndex, blockSize);
            int temp    = permutation[swA];
            permutation[swA] = permutation[swB];
            permutation[swB] = temp;
            int mixVal = (k*swIndex + k) | swIndex;
            // Overwrites the mix entries from the round loop in a cycle, so these passes also
            // shape mix.
            mix[wrapIndex(i, mixLength)] = ((mixVal>>16)&0xFFFF)+(mixVal&0xFFFF);
            i++;
        }
    }
    
    /**
     * The block is XORed with the current key stream before any entry changes. Then the key stream
     * is advanced and swapped, the permutation is reshuffled, and mix is rehashed last. work is
     * only XORed and never feeds the state, so the key stream sequence depends only on the key and
     * the block count, which is why running step again over the same blocks restores them.
     */
    private void step() {
        for(int i=0; i<blockSize; i++) {
            work[i]  ^= keyStream[i]&0xFF;
            // Each key byte advances by its mix entry and is masked back to 0..255.
            keyStream[i] += mix[wrapIndex(i,mixLength)];
            keyStream[i] &= 0xFF;
        }for(int j=0; j<blockSize; j++) {
            int f1 =               j;
            int f2 =  permutation[j];
            int save = keyStream[f1];
            keyStream[f1] = keyStream[f2];
            keyStream[f2] = save;
        }for(int j=0; j<blockSize; j++) {
            int f1 =               j;
            // Swap targets are wrapped into 0..blockSize-1, so the permutation stays a
            // rearrangement.
            int f2 = wrapIndex(permutation[j] + mix[wrapIndex(j, mixLength)], blockSize);
            int save = permutation[f1];
            permutation[f1] = permutation[f2];
            permutation[f2] = save;
        }for(int j=0; j<mixLength; j++) {
            int k = mix[j];
            int a = tableValue(k);
            int b = tableValue(k+a);
            int c = tableValue(k*b);
            int ch = (k<<1) + (a<<3) + (b<<5) + c;
            mix[j]  = ((ch>>16)&0xFFFF)+(ch&0xFFFF);
        }
    }
    
    /**
     * Takes the absolute value and then the remainder. For example, wrapIndex(-7, 5) is 2.
     */
    private int wrapIndex(final int val, final int range) {
        return ((val<0)?(-val):val) % range;
    }
    
    /**
     * The index is wrapped to the table length, so any int argument reads a valid entry.
     */
    private int tableValue(final int index) {
        return ROTATION_TABLE[
            wrapIndex(index, ROTATION_TABLE.length)];
    }
    
//-------------------------------------------------------------------------
    
    public static ByteCipher obtain(int size) {
        // resize runs after acquire so that the handed-out instance has the caller's block size.
        ByteCipher cipher = (ByteCipher) pool.acquire();
        cipher.resize(size);
        return cipher;
    }
    
    public void delete() {
        pool.release(this);
    }
    
    public void reuse() {
        // Takes a fresh Digest and sets blockSize to 0, while keeping any allocated arrays for a
        // later resize.
        hasher = Digest.obtain();
        resize(0);
    }
    
    public void recycle() {
        // Returns the Digest to its owner and clears mixLength. The working arrays stay allocated.
        hasher.delete();
        hasher = null;
        mixLength = ZERO;
    }
    
//=========================================

    private static Class loaderClass;
    static {
        pool = new TrackedPool(
                loaderClass != null ? loaderClass :
                    (loaderClass = ByteCipher.class));
    }

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError, so callers need no checked
     * exception.
     */
    static Class loadClass(String str) {
        try {
            return Class.forName(str);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // Reverses the XOR scrambling of string constants
    private static String decode(String str) {
            char[] array = str.toCharArray();
            int arrLen = array.length;
            boolean first = arrLen != 1;
            int index = 0;
            do {
                if(first) {
                    if(index < arrLen) {
                        first = false;
                    } else {
                        return new String(array);
                    }
                } else {
                    char[] loc1 = array;
                    int loc2 = index;
                    do {
                        char c = loc1[loc2];

                        int c2 = 0;
                        switch(index % 5) {
                            case 0 : { c2 = 9; break; }
                            case 1 : { c2 = 27; break; }
                            case 2 : { c2 = 74; break; }
                            case 3 : { c2 = 67; break; }
                            default : { c2 = 105; break; }
                        }
                        loc1[loc2] = (char)(c^c2);
                        index++;

                        first = arrLen == 0;
                        if(first) {
                            loc1 = array;
                            loc2 = arrLen;
                        } else {
                            break;
                        }
                    } while(true);
                    first = true;
                }
            } while(true);
        }
}
