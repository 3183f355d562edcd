/*
 * PrintWriter for log files that writes only when the static enabled flag is set. open returns a
 * file-backed writer when logging is enabled and the file opens; otherwise it returns one over
 * NullOutputStream, marked inactive. The three write overrides also require the per-instance
 * active flag, and PrintWriter's print and println funnel into write, so an inactive writer drops
 * everything. String and Object println lines start with the milliseconds elapsed since the class
 * was loaded.
 */
package neat.system.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class LogWriter extends java.io.PrintWriter {
	/**
	 * False by default and never assigned in this class, so open yields a discarding writer unless
	 * this is set first.
	 */
	protected static boolean	enabled		= false;
	protected static final		boolean	alwaysOn	= true;
	static long					startTime	= System.currentTimeMillis();

	boolean				active;

	public PrintStream	console;

	public static boolean logging;

	// XOR each character with a five-value rolling key
	private static String decryptString(String obf) {
		char[] arr = obf.toCharArray();
		final int len = arr.length;
		for (int i = 0; i < len; i++) {
			arr[i] ^= i % 5 == 0 ? 70 : ((i % 5 == 1) ? 89 : ((i % 5 == 2) ? 94 : ((i % 5 == 3) ? 84 : 126)));
		}
		return new String(arr);
	}

	public static LogWriter open(String filename) throws IOException {

		if (filename == null) {
            // A null name is rejected before the enabled check, so it fails even when logging is
            // off.
            throw new RuntimeException(decryptString(""));
		}

		LogWriter logwriter = null;
		if (enabled) {
			try {
                if (!filename.endsWith(decryptString(""))) {
                    filename = filename + decryptString("");
                }

				// Any failure, including an unwritable path, is printed to stderr and falls
				// through to the discarding writer below; open does not propagate it.
				FileOutputStream filestream = new FileOutputStream(filename);
				logwriter = new LogWriter(filestream);
				logwriter.active = true;

            } catch (Throwable throwable) {
				throwable.printStackTrace(System.err);
            }
		}

		if (logwriter == null) {
			logwriter = new LogWriter(new NullOutputStream());
			logwriter.active = false;
		}

		return logwriter;
	}

    public void enable() {
        this.active = true;
    }

    public void disable() {
        this.active = false;
    }

    public void write(int i) {
		// Both the global flag and the instance flag must be on; enable and disable toggle only
		// the instance flag.
		if (enabled && this.active) {
            super.write(i);
        }
	}

	public void write(char[] buf, int off, int len) {
		if (enabled && this.active) {
            super.write(buf, off, len);
        }
	}

	public void write(String s, int off, int len) {
		if (enabled && this.active) {
            super.write(s, off, len);
        }
	}

	public void println() {
		if (enabled) {
			super.println();
		}
	}

	public void println(boolean x) {
		if (enabled) {
			super.println(x);
		}
	}

	public void println(char x) {
		if (enabled) {
			super.println(x);
		}
	}

	public void println(int x) {
		if (enabled) {
			super.println(x);
		}
	}

	public void println(long x) {
		if (enabled) {
			super.println(x);
		}
	}

	public void println(float x) {
		if (enabled) {
			super.println(x);
		}
	}

	public void println(double x) {
		if (enabled) {
			super.println(x);
		}
	}

	public void println(char x[]) {
		if (enabled) {
			super.println(x);
		}
	}

	public void println(String x) {
		if (enabled) {
			// The timestamp goes through print, so it lands on the same line as the message.
			this.printTimestamp();
			super.println(x);

		}
	}

	public void println(Object x) {
		if (enabled) {
			this.printTimestamp();
			super.println(x);
		}
	}

	public void printSeparator() {

		if (enabled) {
			// A fixed 80 print calls, followed by one line end.
			for (int i = 0; i < 80; i++) {
                this.print("");
			}

			this.println();

		}
	}

	public void print(long x) {
		if (enabled) {
			super.print(x);
		}
	}

	public void print(int x) {
		if (enabled) {
			super.print(x);
		}
	}

	public void print(Object x) {
		if (enabled) {
			super.print(x);
		}
	}

	public void print(String x) {
		if (enabled) {
			super.print(x);
		}
	}

	private void printTimestamp() {
		if (enabled) {

            this.print("" + (System.currentTimeMillis() - startTime) + decryptString(""));
		}
	}

	LogWriter(OutputStream stream) {
		// Autoflush is on, so each println pushes output to the stream; console wraps the same
		// stream.
		super(stream, true);
		this.console = new PrintStream(stream, true);
	}
}
