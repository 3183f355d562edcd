/*
 * Every pooled type must supply both hooks; most classes here leave reuse() empty and clear
 * references in recycle().
 */
package neat.system;

import java.io.Serializable;

/**
 * An object that a TrackedPool hands out again: reuse() prepares it when it leaves
 * the pool, recycle() clears it when it goes back; delete() gives it back.
 */
public interface Poolable extends Disposable, Serializable {
  public void reuse();

  public void recycle();
}
