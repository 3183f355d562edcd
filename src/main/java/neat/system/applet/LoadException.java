/*
 * Checked IOException built from a message alone, with no cause.
 */
package neat.system.applet;

import java.io.IOException;

/** A resource could not be loaded or saved. */
public class LoadException extends IOException {
    public LoadException(String message) {
        super(message);
    }
}
