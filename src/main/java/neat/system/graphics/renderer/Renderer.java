/*
 * The front the core calls for every drawing object. One of two targets is set, a window device or
 * a DirectX service, and the isWindowTarget and isDirectXTarget checks report which one. Every
 * create call has a matching release call, frames are bracketed by beginFrame and endFrame, and
 * getBox and setBox read and write strings kept by key.
 */
package neat.system.graphics.renderer;

import java.awt.Image;

import neat.pool.PooledString;
import neat.system.wrapper.awt.DeviceHandle;
import neat.system.wrapper.directx.DirectXService;

/**
 * Creates and draws the renderer's objects on the selected back end.
 */
public interface Renderer {

	void setWindowTarget(DeviceHandle target);

	void setDirectXTarget(DirectXService target);

	boolean isWindowTarget();

	boolean isDirectXTarget();

	Image getImage();

	Buffer createBuffer();

	void releaseBuffer(Buffer buffer);

	Surface createSurface();

	Surface createSurfaceFor(ImageSpec spec);

	void releaseSurface(Surface surface);

	Canvas createCanvas();

	void releaseCanvas(Canvas canvas);

	Surface createSizedSurface(int width, int height);

	Surface createBufferedSurface(ImageSpec spec);

	void releaseBufferedSurface(Surface surface);

	boolean isAccelerated();

	void beginFrame();

	void endFrame();

	int getWidth();

	int getHeight();

	void setFullscreen(boolean fullscreen);

	boolean isFullscreen();

	void suspendItems();

	void resumeItems();

	RenderState createSound();

	void releaseSound(RenderState sound);

	Effect createMusic();

	void releaseMusic(Effect effect);

	void shutdown(PooledString reason);

	void openDocument(PooledString document);

	PooledString getBox(PooledString key);

	void setBox(PooledString key, PooledString value);
}
