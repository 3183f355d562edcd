/*
 * An abstract back end for the renderer: factories and matching disposers for sprites, canvases,
 * surfaces, sounds and music, frames bracketed by beginPainting and endPainting, and the display's
 * size and full-screen state. It also carries host services: shutdown with a reason, opening a
 * document, and string values stored by key through getBox and setBox. Whatever a create method
 * makes goes back through its own dispose method.
 */
package neat.system.graphics.renderer;

import neat.pool.PooledString;

/**
 * A back end of the renderer: software (AWT) or DirectX.
 */
public abstract class RenderDelegate {

	public abstract Buffer createBuffer();

	public abstract void disposeBuffer(Buffer buffer);

	public abstract Surface createSurface();

	public abstract Surface createSurfaceFor(ImageSpec spec);

	public abstract void disposeSurface(Surface surface);

	public abstract Canvas createCanvas();

	public abstract void disposeCanvas(Canvas canvas);

	public abstract Surface createSizedSurface(int width, int height);

	public abstract Surface createBufferedSurface(ImageSpec spec);

	public abstract void disposeBufferedSurface(Surface surface);

	public abstract boolean isAccelerated();

	public abstract void beginPainting();

	public abstract void endPainting();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void setFullscreen(boolean fullscreen);

	public abstract boolean isFullscreen();

	public abstract boolean setActive(boolean active);

	public abstract RenderState createSound();

	/**
	 * The parameter takes the sound object that createSound made.
	 */
	public abstract void disposeSound(RenderState sprite);

	public abstract Effect createMusic();

	public abstract void disposeMusic(Effect effect);

	public abstract void shutdown(PooledString reason);

	public abstract void openDocument(PooledString document);

	public abstract PooledString getBox(PooledString key);

	public abstract void setBox(PooledString key, PooledString value);
}
