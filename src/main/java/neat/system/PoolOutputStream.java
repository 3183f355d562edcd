/*
 * In-memory byte buffer that keeps a final reference to the TrackedPool it was made for.
 */
package neat.system;

import java.io.ByteArrayOutputStream;

/** Keeps what is printed about a pool, for the pool it belongs to. */
public class PoolOutputStream extends ByteArrayOutputStream {
  private final TrackedPool pool;

  public PoolOutputStream(final TrackedPool pool) {
    this.pool = pool;
  }
}
