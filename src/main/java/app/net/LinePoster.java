/*
 * Posts a list of text lines to an HTTP endpoint on a background worker, one request at a time,
 * and keeps nothing of the reply. It uses the same hand-off as a single-slot queue: submit()
 * stores the request under the lock and wakes the worker, and run() copies it out, calls postLines
 * without the lock, then clears pending. Callers can only poll isPending() to learn when the post
 * is done, not whether it succeeded. Instances come from a shared TrackedPool, and recycle() stops
 * the worker.
 */
package app.net;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import neat.pool.PooledString;
import neat.pool.WorkerTask;
import neat.system.Poolable;
import neat.system.TrackedPool;

public class LinePoster implements Poolable, Runnable {
  public static final long RETRY_DELAY_MS = 3000L;
  public static final long CONNECT_TIMEOUT_MS = 20000L;

  private static TrackedPool pool = new TrackedPool(LinePoster.class);

  private Object lock = new Object();
  private WorkerTask session = null;
  /**
   * True from a successful submit until the worker finishes the post, successful or not.
   */
  private boolean pending;
  private PooledString requestHost = null;
  private int requestPort = -1;
  private PooledString requestPath = null;
  private Vector requestLines = null;


  public void start() {
    synchronized (lock) {
      if (session == null) {
        resetState();
        PooledString threadName = PooledString.fromString(unscramble(""));
        session = WorkerTask.obtainNamed(threadName);
        threadName.delete();
        session.start(this);
      }
    }
  }

  public void stop() {
    synchronized (lock) {
      if (session != null) {
        // After session is nulled, a running worker returns at its next check.
        session.cancel();
        session.delete();
        session = null;
        resetState();
      }
    }
  }

  private void resetState() {
    synchronized (lock) {
      if (pending) {
        pending = false;
        if (requestHost != null) {
          requestHost.delete();
          requestHost = null;
        }
        requestPort = -1;
        if (requestPath != null) {
          requestPath.delete();
          requestPath = null;
        }
        // The vector is only unlinked here and never emptied, since the caller owns it.
        requestLines = null;
      }
    }
  }

  public final boolean submit(PooledString hostname, int port, PooledString path, Vector lines) {
    boolean waiting;
    synchronized (lock) {
      waiting = pending;
    }
    // Waits once for 3000 ms outside the lock; if a post is still running afterwards, submit
    // returns false.
    if (waiting) {
      Thread.yield();
      WorkerTask.pause(RETRY_DELAY_MS);
    }
    synchronized (lock) {
      if (pending == false) {
        pending = true;
        // hostname and path are copied and must both be non-null here, because duplicate is called
        // on each without a check.
        requestHost = hostname.duplicate();
        requestPort = port;
        requestPath = path.duplicate();
        // Kept by reference, so the caller must leave the vector unchanged until isPending turns
        // false.
        requestLines = lines;
        lock.notify();
        return true;
      }
    }
    return false;
  }

  public boolean isPending() {
    synchronized (lock) {
      return pending;
    }
  }

  /**
   * Sends each element as a String on its own line, then reads one reply line; a disabled network,
   * a null hostname or any exception ends it silently.
   */
  private static final void postLines(PooledString hostname, int port, PooledString path, Vector lines) {
    if (BaseScene.networkEnabled == false) {
      return;
    }
    try {
      if (hostname == null) {
        return;
      }
      int resolvedPort = (port >= 0 ? port : 80);
      URLConnection uc = new URL(unscramble(""), hostname.toString(), resolvedPort, path.toString()).openConnection();
      uc.setDoOutput(true);
      uc.setDoInput(true);
      uc.setUseCaches(false);
      uc.setRequestProperty(unscramble(""), unscramble(""));
      OutputStream os = uc.getOutputStream();
      PrintWriter pw = new PrintWriter(os);
      for (int i = 0; i < lines.size(); i++) {
        pw.println((String)lines.elementAt(i));
      }
      // Closing the writer ends the request body before the response is requested.
      pw.close();
      InputStream in = uc.getInputStream();
      InputStreamReader isr = new InputStreamReader(in);
      BufferedReader br = new BufferedReader(isr);
      // Only the first reply line is read, and it is discarded.
      br.readLine();
      br.close();
    } catch (Throwable e) {}
  }

  public void run() {
    WorkerTask self = session;
    for (;;) {
      PooledString hostname = null;
      int port = -1;
      PooledString path = null;
      Vector lines = null;
      synchronized (lock) {
        if (self != session) {
          return;
        }
        if (!pending) {
          try {
            // The one-second timeout lets the loop recheck session even without a notify.
            lock.wait(1000L);
          } catch (InterruptedException e) {}
          continue;
        }
        if (requestHost != null) {
          hostname = requestHost.duplicate();
        }
        port = requestPort;
        if (requestPath != null) {
          path = requestPath.duplicate();
        }
        lines = requestLines;
      }
      postLines(hostname, port, path, lines);
      synchronized (lock) {
        if (self != session) {
          return;
        }
        // Cleared whether or not the post succeeded, so a caller cannot tell the two apart.
        pending = false;
        lock.notify();
      }
    }
  }

  public static LinePoster getInstance() {
    return (LinePoster) pool.acquire();
  }

  public void delete() {
    pool.release(this);
  }

  public void reuse() {
    resetState();
  }

  public void recycle() {
    stop();
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Decodes an obfuscated literal by XOR-ing each character with a rotating five-value key.
  private static String unscramble(String value) {
    char[] chars = value.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 92; break;
        case 1: key = 32; break;
        case 2: key = 69; break;
        case 3: key = 88; break;
        default: key = 6; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

  private static Class cachedClass;
}
