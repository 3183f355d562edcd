/*
 * read() never returns -1, so a reader never reaches the end of this stream.
 */
package neat.system.graphics;

import java.io.InputStream;

/**
 * Endless silence (8 kHz mu-law), played while no sound is loaded.
 */
public class DefaultInputStream extends InputStream {

	public int read() {
		return 0xFF;
	}
}
