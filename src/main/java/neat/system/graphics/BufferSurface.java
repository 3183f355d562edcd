/*
 * Pooled surface that sends its drawing to a shared AwtCanvas which is attached after creation.
 * The static create methods take an instance from a TrackedPool and give it an ImageSpec, either
 * built for a width and height or passed in. A caller such as SoftwareGraphics must then call
 * setBuffer before drawImage or fillRect is used. delete returns the instance to the pool, reuse
 * clears the canvas link, and recycle releases the ImageSpec.
 */
package neat.system.graphics;

import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.graphics.renderer.ImageSpec;
import neat.system.graphics.renderer.Surface;

public class BufferSurface extends Surface {

	// POOL
	private static TrackedPool pool = new TrackedPool(BufferSurface.class);

	// create
	public static BufferSurface create(AssetService service, int width, int height) {

		BufferSurface surface = (BufferSurface)pool.acquire();
		surface.setImageSpec(ImageSpec.create(service,width,height));

		return surface;
	}

	public static BufferSurface create(AssetService service, ImageSpec spec) {

		BufferSurface surface = (BufferSurface)pool.acquire();
		surface.setImageSpec(spec);

		return surface;
	}

	// cons/des
	private AwtCanvas buffer;

	/**
	 * Hands back the attached canvas and clears the field, so a later setBuffer can attach another
	 * one; throws if no canvas is attached.
	 */
	AwtCanvas takeBuffer() {

		if (buffer==null) throw new RuntimeException(decode(""));

		AwtCanvas b = buffer;
		buffer = null; return b;
	}

	/**
	 * Accepts a canvas only when none is held, so a surface cannot replace its canvas without a
	 * takeBuffer first; a null canvas also throws.
	 */
	void setBuffer(AwtCanvas canvas) {

		if (canvas==null) throw new RuntimeException(decode(""));
		if (buffer!=null) throw new RuntimeException(decode(""));

		buffer=canvas;
	}

	public void delete() {

		pool.release(this);
	}

	public void reuse() {

		super.reuse();

		buffer = null;
	}

	// clean
	public void recycle() {

		ImageSpec spec = getImageSpec();
		// create always sets an ImageSpec, so a missing one here throws rather than being skipped;
		// the spec is released before the base class recycles.
		if (spec==null) throw new RuntimeException(decode(""));
		spec.release();

		super.recycle();
	}

	// batch
	public void drawImage(Surface source, int x, int y, int w0, int h0, int u, int v, int w1, int h1) {

		// Only GraphicsSurface sources are accepted; any other surface type, including another
		// BufferSurface, throws.
		if (!(source instanceof GraphicsSurface)) {
			throw new RuntimeException(decode(""));}

		buffer.drawImage(source,x,y,w0,h0,u,v,w1,h1);
	}

	public void fillRect(int x, int y, int w, int h, int rgb) {

		buffer.fillRect(x,y,w,h,rgb);
	}

	// util
	static Class loadClass(String name) {

		try { return Class.forName(name);
		} catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}

	/**
	 * Undoes a per-character XOR whose key cycles through five values by index modulo five; index
	 * 7, for example, uses the third key.
	 */
	private static String decode(String value) {

		char[] array = value.toCharArray();
		int l = array.length;

		// keys repeat every five characters
		int k0 = 40;int k1 = 81;int k2 = 100;int k3 = 125;int k4 = 27;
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
