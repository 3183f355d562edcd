package neat.system.graphics.renderer;

/**
 * The screen's back buffer, which the renderer draws the scene into.
 */
public abstract class RenderTarget extends Surface {
}
