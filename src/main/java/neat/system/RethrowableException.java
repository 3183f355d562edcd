/*
 * Unchecked exception with an optional message, so it passes through methods that have no throws
 * clause.
 */
package neat.system;

/** Unchecked exception that stops the task loop and is passed on as it is. */
public class RethrowableException extends RuntimeException {
  public RethrowableException() {
    super();
  }

  public RethrowableException(final String message) {
    super(message);
  }
}
