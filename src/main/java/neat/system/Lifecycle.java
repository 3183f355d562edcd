package neat.system;

/** Root of the types whose instances have a managed life span. */
public interface Lifecycle {
}
