/*
 * Render delegate for plain Java AWT rendering without acceleration. setActive builds an AwtCanvas
 * of the device size and attaches it to the renderer. createSurface and createSurfaceFor give out
 * BufferSurfaces that draw into that same canvas, so they must come after setActive. paint copies
 * the changed region of the canvas onto a Graphics and then flushes the renderer. Fullscreen,
 * documents, stored boxes and music are not supported: those calls do nothing, return fixed values
 * or throw.
 */
package neat.system.graphics;

import java.awt.Graphics;
import java.awt.Image;

import neat.pool.PooledString;
import neat.system.ManagedObject;
import neat.system.applet.AppletSurface;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Buffer;
import neat.system.graphics.renderer.Canvas;
import neat.system.graphics.renderer.Effect;
import neat.system.graphics.renderer.ImageSpec;
import neat.system.graphics.renderer.RenderDelegate;
import neat.system.graphics.renderer.RenderState;
import neat.system.graphics.renderer.RendererCore;
import neat.system.graphics.renderer.Surface;
import neat.system.wrapper.awt.DeviceHandle;

public class SoftwareGraphics extends RenderDelegate {

	// services
	private RendererCore renderer;
	private AppletSurface assets;
	private DeviceHandle device;

	// surface
	private AwtCanvas buffer;


	public Buffer createBuffer() {

		return OverlaySprite.obtain();
	}

	public void disposeBuffer(Buffer sprite) {

		sprite.delete();
	}

	/**
	 * Each BufferSurface gets the shared canvas, while its own ImageSpec is sized to the current
	 * device width and height.
	 */
	public Surface createSurface() {

		BufferSurface result = BufferSurface.create(assets,getWidth(),getHeight());
		result.setBuffer(buffer);

		return result;
	}

	public Surface createSurfaceFor(ImageSpec spec) {

		BufferSurface result = BufferSurface.create(assets,spec);
		result.setBuffer(buffer);

		return result;
	}

	public void disposeSurface(Surface surface) {

		surface.delete();
	}

	public Canvas createCanvas() {

		return BaseRenderTarget.obtain();
	}

	public void disposeCanvas(Canvas canvas) {

		canvas.delete();
	}

	public Surface createSizedSurface(int w, int h) {

		return GraphicsSurface.create(assets,w,h);
	}

	public Surface createBufferedSurface(ImageSpec spec) {

		return GraphicsSurface.create(device,spec);
	}

	public void disposeBufferedSurface(Surface surface) {

		surface.delete();
	}

	public boolean isAccelerated() {

		return false;
	}

	public void beginPainting() {}

	public void endPainting() {}

	public int getWidth() {

		return device.getWidth();
	}

	public int getHeight() {

		return device.getHeight();
	}

	public void setFullscreen(boolean enable) {}

	public boolean isFullscreen() {

		return false;
	}

	/**
	 * Deletes any previous canvas before building a new one. With b false nothing is rebuilt, so a
	 * surface created afterwards is handed a null canvas and BufferSurface.setBuffer throws.
	 */
	public boolean setActive(boolean b) {

		if (buffer!=null) { buffer.delete(); buffer = null; }
		if (!b) return true;

		buffer = AwtCanvas.obtain(assets,getWidth(),getHeight());
		renderer.attach(buffer);

		return true;
	}

	/**
	 * Returns whatever the canvas's acquire gives, so an active canvas is required.
	 */
	public Image getImage() {

		return buffer.acquire();
	}

	boolean consumeDirty() {

		return buffer.consumeDirty();
	}

	/**
	 * Copies only when clear is set or the canvas reports dirty, and consumeDirty is not called
	 * when clear is set. The bounds from flushTo become corner pairs: bounds at 10,20 sized 30x40
	 * give 10,20 to 40,60. The same rectangle is used as source and destination, so pixels stay in
	 * place. With clear set, the whole canvas is copied instead. renderer.flush runs even when
	 * nothing was drawn.
	 */
	void paint(Graphics g, boolean clear) {

		if (g==null) return;
		if (clear || consumeDirty()) {

			// region to repaint
			Bounds bounds = Bounds.obtain();
			buffer.flushTo(bounds);
			int x0 = bounds.x; int y0 = bounds.y;
			int x1 = bounds.x + bounds.width;
			int y1 = bounds.y + bounds.height;
			bounds.delete();

			// clear
			if (clear) { x0=0; y0=0; x1=buffer.getWidth(); y1=buffer.getHeight(); }
			g.drawImage(buffer.acquire(),x0,y0,x1,y1,x0,y0,x1,y1,null);
		}

		// clean up
		renderer.flush();
	}

	public RenderState createSound() {

		return PlayRequest.obtainState();
	}

	public void disposeSound(RenderState sound) {

		sound.delete();
	}

	public Effect createMusic() {

		// Music is unavailable in this delegate, so both music calls throw.
		throw new RuntimeException(decode(""));
	}

	public void disposeMusic(Effect music) {

		throw new RuntimeException(decode(""));
	}

	public void shutdown(PooledString reason) {

		// Ends the JVM at once with status 0, without the wait that DirectXGraphics uses.
		System.exit(0);
	}

	public void openDocument(PooledString document) {}

	public PooledString getBox(PooledString key) {

		return null;
	}

	public void setBox(PooledString key, PooledString value) {}

	/**
	 * The asset surface and the renderer are looked up by key in the managed object and cast to
	 * their expected types.
	 */
	SoftwareGraphics(DeviceHandle device, ManagedObject managed) {

		this.device = device;
		this.assets = (AppletSurface)managed.lookup(AppletSurface.lockKey);
		this.renderer = (RendererCore)managed.lookup(RendererCore.RENDERER_KEY);
	}

	/**
	 * Undoes a per-character XOR whose key cycles through five values by index modulo five.
	 */
	private static String decode(String value) {

		char[] array = value.toCharArray();
		int l = array.length;

		// keys repeat every five characters
		int k0 = 85;int k1 = 56;int k2 = 10;int k3 = 63;int k4 = 30;
		int i = 0;
		while (i<l) {
			int ik;
			switch (i%5) {
				case 0: ik = k0; break;
				case 1: ik = k1; break;
				case 2: ik = k2; break;
				case 3: ik = k3; break;
				default: ik = k4;
			}
			array[i] = (char)(array[i] ^ ik);
			i++;
		}

		return new String(array);
	}
}
