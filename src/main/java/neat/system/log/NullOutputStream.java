/*
 * Byte sink that discards every write, backing disabled LogWriter instances.
 */
package neat.system.log;

import java.io.OutputStream;

class NullOutputStream extends OutputStream {
	NullOutputStream() {

		this.initialize();
	}

	private final void initialize() {

	}

	public void write(int b) {

	}
}
