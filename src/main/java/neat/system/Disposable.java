/*
 * Declares delete on top of the Lifecycle contract, plus fixed boolean switches that implementers
 * inherit; every switch here is false except AUTO_RECYCLE.
 */
package neat.system;

public interface Disposable extends Lifecycle {
  public static final boolean DEBUG_ENABLED = false;
  public static final boolean TRACE_ENABLED = false;
  public static final boolean VERBOSE = false;
  public static final boolean STRICT_MODE = false;
  public static final boolean CACHE_ENABLED = false;
  public static final boolean POOLING_ENABLED = false;
  public static final boolean ASYNC_MODE = false;
  public static final boolean LOG_TO_FILE = false;
  public static final boolean SHOW_WINDOW = false;
  public static final boolean AUTO_RECYCLE = true;

  public void delete();
}
