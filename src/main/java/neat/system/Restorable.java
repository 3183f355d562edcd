package neat.system;

import java.io.ObjectInputValidation;
import java.io.Serializable;

/** A session object that is serialized and re-linked to its session in validateObject(). */
public interface Restorable extends Serializable, ObjectInputValidation {
}
