/*
 * Checks how AppletSurface finds and reads archives: from the class path, under a directory root
 * path, or under a URL base, synchronously or in the background, each time serving the same three
 * entries. It also checks that a saved entry can be read back only under the URL host it was saved
 * with, that streams opened through a URL are closed whether the data is an archive or not, and
 * that arrow key codes pass through PooledKeyEvent unchanged.
 */
package neat.system.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

import neat.pool.PooledString;
import neat.system.TaskRunner;
import neat.system.TaskRunnerTest;

public class AppletSurfaceTest {
	static AppletSurface surface(URL url, Path dir) {
		// The trailing slash is added so that a bare name such as p.zip is expected to resolve
		// inside dir.
		return AppletSurface.create(TaskRunner.obtain(null), new TaskRunnerTest.Host(url, dir == null ? null : dir + "/"));
	}

	static PooledString text(String s) {
		return PooledString.fromString(s);
	}

	static void assertEntries(AppletSurface s) {
		assertEquals("hello", s.resolvePath(text("t.txt")).toString());
		PooledBuffer b = s.loadBuffer(text("b.bin"));
		// Only the first getLength bytes of the data array are compared.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(b.getData(), b.getLength()));
		assertEquals(2, s.loadImage(text("i.png"), 0).getWidth(null));
	}

	@Test(timeout = 20000)
	public void loadsPlainZipFromClassPathFileAndUrl() throws Exception {
		AppletSurface s = surface(null, null);
		s.loadDocument(text("neat/system/applet/plain.zip"), true);
		assertEntries(s);

		Path dir = Files.createTempDirectory("zip");
		try (InputStream in = getClass().getResourceAsStream("plain.zip")) {
			Files.copy(in, dir.resolve("p.zip"));
		}
		s = surface(null, dir);
		s.loadDocument(text("p.zip"), true);
		assertEntries(s);

		s = surface(dir.toUri().toURL(), null);
		// false asks for a background load; the loop polls until isReady goes false before the
		// entries are checked.
		s.loadDocument(text("p.zip"), false);
		while (s.isReady()) {
			Thread.sleep(10L);
		}
		assertEntries(s);

		// A name found nowhere must leave the surface done rather than throw.
		s.loadDocument(text("none.zip"), true);
		assertTrue(s.isDone());
	}

	@Test(timeout = 20000)
	public void savedEntryIsReadOnlyUnderItsDomain() throws Exception {
		Path dir = Files.createTempDirectory("save");
		AppletSurface s = surface(new URL("http://127.0.0.1:1/"), dir);
		assertTrue(s.setupSource(text("s.dat"), text("k.txt"), text("score 42")));
		// Zip files begin with "PK", so the saved file must not be stored as a plain archive.
		assertFalse(new String(Files.readAllBytes(dir.resolve("s.dat")), "ISO-8859-1").startsWith("PK"));
		s.loadDocument(text("s.dat"), true);
		assertEquals("score 42", s.resolvePath(text("k.txt")).toString());

		// Same file under another host: the load finishes, but the saved entry must not resolve.
		s = surface(new URL("http://127.0.0.2:1/"), dir);
		s.loadDocument(text("s.dat"), true);
		assertTrue(s.isDone());
		assertNull(s.resolvePath(text("k.txt")));
	}

	@Test(timeout = 20000)
	public void archiveStreamIsClosedWhetherItLoadsOrNot() throws Exception {
		final byte[] zip;
		try (InputStream in = getClass().getResourceAsStream("plain.zip")) {
			zip = in.readAllBytes();
		}
		final boolean[] closed = new boolean[2];
		final byte[][] data = { zip, "not an archive".getBytes("ISO-8859-1") };
		// An in-memory URL scheme: a path ending in 1 serves bytes that are not an archive, any
		// other path serves the real zip, and close() records which of the two streams was closed.
		URL base = new URL(null, "mem:/", new URLStreamHandler() {
			protected URLConnection openConnection(final URL u) {
				return new URLConnection(u) {
					public void connect() {
					}

					public InputStream getInputStream() {
						final int i = u.getPath().endsWith("1") ? 1 : 0;
						return new ByteArrayInputStream(data[i]) {
							public void close() {
								closed[i] = true;
							}
						};
					}
				};
			}
		});
		AppletSurface s = surface(base, null);
		s.loadDocument(text("a0"), true);
		assertEntries(s);
		s.loadDocument(text("a1"), true);
		assertTrue(s.isDone());
		assertTrue(closed[0]);
		assertTrue(closed[1]);
	}

	@Test
	public void arrowKeysKeepTheirCodes() {
		Component c = new Canvas();
		for (int code : new int[] { KeyEvent.VK_UP, KeyEvent.VK_LEFT, KeyEvent.VK_DOWN }) {
			assertEquals(code, PooledKeyEvent.obtain(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED)).keyCode);
		}
	}
}
