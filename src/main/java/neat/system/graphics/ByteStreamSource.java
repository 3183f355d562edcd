/*
 * Holds an audio clip as a slice of a loaded byte buffer and hands it out as an InputStream. load
 * reads a 32-bit big-endian start offset from bytes 4 to 7 of the buffer and takes everything from
 * that offset to the end as the clip. openStream then wraps that slice in one ByteArrayInputStream
 * that it creates on first use and caches. Instances come from a shared pool through obtain and go
 * back through delete, and copy makes a pooled twin that points at the same data array.
 */
package neat.system.graphics;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.applet.PooledBuffer;

public class ByteStreamSource implements AudioSource {

    static DefaultInputStream silence = new DefaultInputStream();

    private byte[] data = null;
    private int offset;
    private int length;
    private InputStream stream = null;

    public ByteStreamSource() {}

    /**
     * A looping request always gets null. Otherwise the stream is built once and cached, so later
     * calls return the same object, and the result is null when nothing is loaded or the slice is
     * empty.
     */
    InputStream openStream(boolean looping) {
        if (looping) {
            return null;
        }
        if (stream == null) {
            if (data == null || length == 0) {
                return null;
            }
            stream = new ByteArrayInputStream(data, offset, length);
            // Marking the current position, which is the slice start, lets a later reset() rewind
            // to offset rather than to index 0 of the array.
            stream.mark(0); // don't need to pass readLimit with ByteArrayInputStream
        }
        return stream;
    }

    @Override
    public void load(AssetService assetService, PooledString fileName) {
        PooledBuffer buffer = assetService.loadBuffer(fileName);
        if (buffer == null) {
            return;
        }
        // A buffer of fewer than 8 bytes cannot hold the offset field, so the source is left
        // unchanged.
        if (buffer.getLength() < 8) {
            return;
        }
        data = buffer.getData();
        // The & 0xFF masks stop sign extension. Example: bytes 4 to 7 of 0x00 0x00 0x01 0x2C give
        // offset 300, and a 1,300-byte buffer then gives length 1,000.
        offset = ((data[4] & 0xFF) << 24) | ((data[5] & 0xFF) << 16)
                | ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        length = buffer.getLength() - offset;
        // Dropping the cached stream makes the next openStream wrap the newly loaded slice.
        stream = null;
    }

    @Override
    public AudioSource copy() {
        ByteStreamSource src = obtain();
        src.data = data;
        src.offset = offset;
        src.length = length;
        // The twin receives the stream object cached by this source's openStream, not a separately
        // built one.
        src.stream = openStream(false);
        return src;
    }

    private static TrackedPool pool = new TrackedPool(ByteStreamSource.class);

    public static ByteStreamSource obtain() {
        return (ByteStreamSource) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        offset = 0;
        length = 0;
        stream = silence;
    }

    public void recycle() {
        data = null;
        stream = null;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Reverses the XOR obfuscation applied to string constants.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }

}
