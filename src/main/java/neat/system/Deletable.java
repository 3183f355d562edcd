package neat.system;

/** A pooled object that may be copied with clone(). */
public interface Deletable extends Cloneable {
}
