/*
 * Pooled surface that draws through the Java AWT Graphics of its own image. drawImage first passes
 * the call to the Surface base, then copies a region from a GraphicsSurface or BufferSurface
 * source; fillRect fills a rectangle with a solid colour. Instances come from a TrackedPool
 * through create and go back through delete, and recycle releases the ImageSpec.
 */
package neat.system.graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.graphics.renderer.ImageSpec;
import neat.system.graphics.renderer.Surface;
import neat.system.wrapper.awt.DeviceHandle;

public class GraphicsSurface extends Surface {

	/**
	 * The numbers go straight to Graphics.drawImage, which reads them as destination corners
	 * followed by source corners, not as widths. Copying a 10x10 block at the origin therefore
	 * passes 0,0,10,10,0,0,10,10.
	 */
	public void drawImage(Surface source, int x, int y, int w0, int h0, int u, int v, int w1, int h1) {

		super.drawImage(source, x, y, w0, h0, u, v, w1, h1);

		Image img;
		if (source instanceof GraphicsSurface) img = ((GraphicsSurface)source).getImage();
		else
		if (source instanceof BufferSurface) img = ((BufferSurface)source).getImage();
		else throw new RuntimeException(decode("")+source.getClass());

		// draw image to this buffer
		Graphics g = getImage().getGraphics();
		// A null Graphics means nothing is drawn and no error is raised.
		if (g==null) return;

		g.drawImage(img,x,y,w0,h0,u,v,w1,h1,null);
	}

	public void fillRect(int x, int y, int w, int h, int rgb) {

		Graphics g = getImage().getGraphics();
		if (g==null) return;

		// draw buffer
		g.setColor(new Color(rgb));
		g.fillRect(x,y,w,h);
	}

	private static TrackedPool pool = new TrackedPool(GraphicsSurface.class);

	public static Surface create(AssetService service, int w, int h) {

		GraphicsSurface surface = (GraphicsSurface)pool.acquire();
		surface.setImageSpec(ImageSpec.create(service,w,h));

		return surface;
	}

	public static Surface create(DeviceHandle device, ImageSpec spec) {

		GraphicsSurface surface = (GraphicsSurface)pool.acquire();
		surface.setImageSpec(spec);

		return surface;
	}

	// cons/des

	public void delete() {

		pool.release(this);
	}

	public void reuse() {

		super.reuse();
	}

	// clean
	public void recycle() {

		ImageSpec spec = getImageSpec();
		// create always sets an ImageSpec, so a missing one throws; it is released before the base
		// class recycles.
		if (spec==null) throw new RuntimeException(decode(""));
		spec.release();

		super.recycle();
	}

	// util
	static Class loadClass(String name) {

		try { return Class.forName(name);
		} catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}

	/**
	 * Undoes a per-character XOR whose key cycles through five values by index modulo five.
	 */
	private static String decode(String value) {

		char[] array = value.toCharArray();
		int l = array.length;

		// keys repeat every five characters
		int k0 = 36;int k1 = 118;int k2 = 106;int k3 = 16;int k4 = 18;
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
