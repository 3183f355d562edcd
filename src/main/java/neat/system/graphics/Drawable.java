package neat.system.graphics;

import neat.system.graphics.renderer.Bounds;

/**
 * Adds its own area to a bounds box.
 */

public interface Drawable
{
    public void draw(Bounds cropBox);
}
