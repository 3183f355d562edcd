package neat.system.graphics;

/**
 * Releases and reacquires implementation-specific sprite resources.
 * @see SpriteDrawable
 */

public interface SpriteOwner
{
    public void release();

    public void acquire();
}
