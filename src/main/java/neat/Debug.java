/*
 * Holds one shared trace stream, settable by any code.
 */
package neat;

import java.io.PrintStream;

/** Where debug traces go; null while tracing is off. */
public class Debug {
  public static PrintStream out = null;
}
