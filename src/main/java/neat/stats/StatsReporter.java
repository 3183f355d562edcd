/*
 * Base for reporters that print log lines and error reports to a stream opened on first use. The
 * first write calls target(), which opens the destination once and caches it until close(); the
 * setters only affect the next open. reportError logs the error, then builds a report from
 * appendExtra and passes it to enqueueReport, both of which subclasses may override.
 */
package neat.stats;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;

import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.system.Poolable;

/**
 * Writes log lines and reports to the target its callers point it at: the
 * parameter resolved against the document base, or the error stream when no
 * parameter is set.
 */
public abstract class StatsReporter implements Poolable {
	private boolean enabled;
	private boolean verbose;
	private URL documentBase;
	private String parameter;
	private PrintStream out;
	private URLConnection connection;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDocumentBase(URL documentBase) {
		this.documentBase = documentBase;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	protected void appendExtra(TextBuilder builder) {
		if (documentBase != null) {
			builder.appendString(documentBase.toString());
			builder.appendString("\n");
		}
	}

	/**
	 * Only reports check enabled; log, logEmpty and logError always write.
	 */
	protected void enqueueReport(PooledString header, PooledString body) {
		if (enabled) {
			log(header + "\n" + body);
		}
	}

	public void log(String text) {
		target().println(text);
	}

	public void logEmpty() {
		target().println();
	}

	public void logError(String where, Throwable error) {
		PrintStream target = target();
		target.println(where + TextFactory.describe(error));
		if (verbose) {
			error.printStackTrace(target);
		}
	}

	/**
	 * header and body are deleted right after enqueueReport returns, so an override must not keep
	 * them.
	 */
	public void reportError(String where, Throwable error) {
		logError(where, error);
		TextBuilder builder = TextBuilder.obtain();
		appendExtra(builder);
		PooledString body = builder.freeze();
		PooledString header = PooledString.fromString(where);
		enqueueReport(header, body);
		header.delete();
		body.delete();
	}

	/**
	 * A parameter is resolved against documentBase. A file URL is opened for appending, and any
	 * other URL through a URLConnection with output enabled. Any failure, such as a relative
	 * parameter with no documentBase, leaves out null and falls back to System.err. The stream
	 * flushes on each println.
	 */
	private PrintStream target() {
		if (out == null) {
			try {
				if (parameter != null && parameter.length() > 0) {
					URL url = new URL(documentBase, parameter);
					OutputStream stream;
					if (url.getProtocol().equals("file")) {
						stream = new FileOutputStream(url.getPath(), true);
					} else {
						connection = url.openConnection();
						connection.setDoOutput(true);
						stream = connection.getOutputStream();
					}
					out = new PrintStream(stream, true);
				}
			} catch (Throwable t) {
			}
			if (out == null) {
				out = System.err;
			}
		}
		return out;
	}

	/**
	 * System.err is never closed. For a connection, its input stream is fetched and closed, which
	 * completes the exchange for protocols such as HTTP; errors there are ignored.
	 */
	public void close() {
		if (out != null && out != System.err) {
			out.close();
			try {
				if (connection != null) {
					connection.getInputStream().close();
				}
			} catch (Throwable t) {
			}
		}
		out = null;
		connection = null;
	}

	/**
	 * A reused reporter starts enabled and quiet with no destination, which means System.err until
	 * a parameter is set.
	 */
	public void reuse() {
		enabled = true;
		verbose = false;
		documentBase = null;
		parameter = null;
	}

	public void recycle() {
		close();
	}
}
