/*
 * A pooled holder of an AWT image and a flag saying whether the spec owns it. create makes a blank
 * image through the asset service and marks it owned, while obtain only wraps an existing image.
 * Only owned images are wiped by clear and flushed by release, and reuse resets the flag so a
 * reused spec never inherits ownership.
 */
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
	private boolean owned;

	// a blank image of its own
	public static ImageSpec create(AssetService service, int width, int height) {
		ImageSpec spec = obtain(service.createImage(width, height));
		spec.owned = true;
		return spec;
	}

	// an image the asset service keeps
	static ImageSpec obtain(Image image) {
		ImageSpec spec = (ImageSpec)pool.acquire();
		spec.image = image;
		return spec;
	}

	public Image getImage() {
		return image;
	}

	public int getWidth() {
		// The null observer means AWT returns -1 while the image's size is not yet known.
		return image.getWidth(null);
	}

	public int getHeight() {
		return image.getHeight(null);
	}

	// wipes an image of its own; a loaded image is left as it is
	public void clear() {
		if (!owned) return;
		// The Clear composite sets every pixel to fully transparent instead of painting a colour.
		java.awt.Graphics2D g = (java.awt.Graphics2D)image.getGraphics();
		g.setComposite(java.awt.AlphaComposite.Clear);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.dispose();
	}

	// frees its own image's resources and gives the spec back
	public void release() {
		if (owned) image.flush();
		delete();
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		owned = false;
	}

	public void recycle() {
		image = null;
	}
}
