/*
 * Runs one HTTP request at a time on a background worker and keeps the response text for callers
 * to poll. A caller calls start(), then submit(), which copies the request into fields under the
 * lock and wakes the worker. run() copies the request out, calls fetchUrl without holding the
 * lock, then stores a copy of the response, sets resultReady and clears pending. Callers check
 * isResultReady() and read getResult(). Instances come from a shared TrackedPool, and recycle()
 * stops the worker.
 */
package app.net;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.WorkerTask;
import neat.system.Poolable;
import neat.system.TrackedPool;

public class HttpFetcher implements Poolable, Runnable {
  public static final long RETRY_DELAY_MS = 3000L;
  public static final long CONNECT_TIMEOUT_MS = 20000L;

  /**
   * Shared pool behind getInstance and delete; reuse and recycle are the hooks the pool calls on
   * an instance.
   */
  private static TrackedPool pool = new TrackedPool(HttpFetcher.class);

  /**
   * Guards every field below against both caller threads and the worker; submit and run also use
   * it for wait and notify.
   */
  private Object lock = new Object();
  private WorkerTask session = null;
  /**
   * True from a successful submit until the worker stores its result; while it is true, a second
   * submit returns false.
   */
  private boolean pending;
  private PooledString requestHost = null;
  private int requestPort = -1;
  private PooledString requestPath = null;
  private boolean hasBody = false;
  /**
   * The worker sets this even when the fetch failed, so a ready result of null means the request
   * produced nothing.
   */
  private boolean resultReady;
  private PooledString result = null;


  public void start() {
    synchronized (lock) {
      if (session == null) {
        resetState();
        clearResult();
        PooledString threadName = PooledString.fromString(unscramble(""));
        session = WorkerTask.obtainNamed(threadName);
        threadName.delete();
        // session is assigned before the worker starts, so run captures it as its own identity and
        // exits once stop or a later start replaces it.
        session.start(this);
      }
    }
  }

  public void stop() {
    synchronized (lock) {
      if (session != null) {
        session.cancel();
        session.delete();
        // Once this is null, a worker still fetching returns at its next check and drops its late
        // result.
        session = null;
        resetState();
        clearResult();
      }
    }
  }

  private void resetState() {
    synchronized (lock) {
      // Acts only while a request is pending; the result is cleared separately by clearResult.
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
        hasBody = false;
      }
    }
  }

  private void clearResult() {
    synchronized (lock) {
      if (resultReady) {
        resultReady = false;
        if (result != null) {
          result.delete();
          result = null;
        }
      }
    }
  }

  public final boolean submit(PooledString hostname, int port, PooledString path, boolean postBody) {
    boolean waiting;
    synchronized (lock) {
      waiting = pending;
    }
    // The single wait of RETRY_DELAY_MS (3000 ms) happens outside the lock, so the worker can
    // finish meanwhile; if it is still busy afterwards, submit returns false.
    if (waiting) {
      Thread.yield();
      WorkerTask.pause(RETRY_DELAY_MS);
    }
    synchronized (lock) {
      if (pending == false) {
        pending = true;
        // The strings are copied, so the caller may delete its own afterwards; path must not be
        // null, while a null hostname is stored and later makes fetchUrl return null.
        requestHost = hostname == null ? null : hostname.duplicate();
        requestPort = port;
        requestPath = path.duplicate();
        hasBody = postBody;
        // Drops the previous response, so isResultReady stays false until this request ends.
        clearResult();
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

  public boolean isResultReady() {
    synchronized (lock) {
      return resultReady;
    }
  }

  public final PooledString getResult() {
    synchronized (lock) {
      // Returns the stored object, not a copy; the next submit, stop, reuse or worker result
      // deletes it, so a caller that keeps it should duplicate it.
      return (resultReady ? result : null);
    }
  }

  /**
   * Returns null when networking is off, when hostname is null, or when anything throws; otherwise
   * it returns the response lines joined with "\n".
   */
  private static final PooledString fetchUrl(PooledString hostname, int port, PooledString path, boolean postBody) {
    if (BaseScene.networkEnabled == false) {
      return null;
    }
    try {
      if (hostname == null) {
        return null;
      }
      PooledString pathOnly = path.duplicate();
      PooledString query = null;
      if (postBody) {
        // Split off the query string so it can be sent as the request body.
        int qIndex = pathOnly.lastIndexOf('?');
        // Splits at the last '?': with postBody set, "/a/b?x=1" is requested as "/a/b" and "x=1"
        // becomes the body.
        if (qIndex >= 0) {
          PooledString base = pathOnly.substringRange(0, qIndex);
          query = pathOnly.substring(qIndex + 1);
          pathOnly.delete();
          pathOnly = base;
        }
      }
      // A negative port falls back to 80.
      int resolvedPort = (port >= 0 ? port : 80);
      String pathStr = pathOnly.toString();
      pathOnly.delete();
      String queryStr = (query == null) ? null : query.toString();
      if (query != null) {
        query.delete();
      }
      URLConnection uc = new URL(unscramble(""), hostname.toString(), resolvedPort, pathStr).openConnection();
      uc.setDoOutput(postBody);
      uc.setDoInput(true);
      uc.setUseCaches(false);
      uc.setRequestProperty(unscramble(""), unscramble(""));
      if (postBody) {
        try {
          PrintWriter pw = new PrintWriter(uc.getOutputStream());
          if (queryStr != null) {
            pw.print(queryStr);
          } else {
            // Without a query string, the POST body is a single line break.
            pw.println("");
          }
          pw.flush();
        } catch (Throwable e) {}
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
      TextBuilder builder = TextBuilder.obtain();
      for (;;) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        builder.appendString(line);
        // Each line gains "\n", so "\r\n" line ends become "\n" and a final line without a
        // terminator gains one.
        builder.appendString("\n");
      }
      reader.close();
      return builder.freeze();
    } catch (Throwable e) {
      return null;
    }
  }

  public void run() {
    WorkerTask self = session;
    for (;;) {
      PooledString hostname = null;
      int port = -1;
      PooledString path = null;
      boolean postBody = false;
      synchronized (lock) {
        if (self != session) {
          return;
        }
        if (!pending) {
          try {
            // The timed wait makes the loop check session at least once a second even if no notify
            // arrives.
            lock.wait(1000L);
          } catch (InterruptedException e) {}
          continue;
        }
        // Copies are taken so that the fetch can run without the lock, out of reach of submit or
        // stop freeing these fields.
        if (requestHost != null) {
          hostname = requestHost.duplicate();
        }
        port = requestPort;
        if (requestPath != null) {
          path = requestPath.duplicate();
        }
        postBody = hasBody;
      }
      PooledString data = fetchUrl(hostname, port, path, postBody);
      synchronized (lock) {
        if (self != session) {
          return;
        }
        // pending is cleared whether the fetch succeeded or not.
        pending = false;
        if (result != null) {
          result.delete();
          result = null;
        }
        if (data != null) {
          result = data.duplicate();
        }
        resultReady = true;
        lock.notify();
      }
    }
  }

  public static HttpFetcher getInstance() {
    return (HttpFetcher) pool.acquire();
  }

  public void delete() {
    pool.release(this);
  }

  public void reuse() {
    // Pool hook that clears the request and the result so that a reused instance starts empty.
    resetState();
    clearResult();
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
        case 0: key = 122; break;
        case 1: key = 112; break;
        case 2: key = 123; break;
        case 3: key = 30; break;
        default: key = 89; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars);
  }

  private static Class cachedClass;
}
