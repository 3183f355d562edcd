package neat.system.graphics.renderer;

import java.awt.Image;

import neat.system.Poolable;
import neat.system.TrackedPool;
import neat.system.applet.AssetService;

/**
 * The image behind a surface.
 */
public class ImageSpec implements Poolable {

	private static TrackedPool pool = new TrackedPool(ImageSpec.class);

	private Image image;

	public static ImageSpec create(AssetService service, int width, int height) {
		return obtain(service.createImage2(width, height));
	}

	static ImageSpec obtain(Image image) {
		ImageSpec spec = (ImageSpec)pool.acquire();
		spec.image = image;
		return spec;
	}

	public Image getImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth(null);
	}

	public int getHeight() {
		return image.getHeight(null);
	}

	// frees the image's resources and gives the spec back
	public void release() {
		image.flush();
		delete();
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {}

	public void recycle() {
		image = null;
	}
}
