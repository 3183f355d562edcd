/*
 * A base drawable image: it wraps an ImageSpec for its size and pixels, keeps the transparency
 * settings that a sprite sets just before drawing it, and counts the images drawn into it. The
 * base drawImage only checks the source and raises the count. reset trims the count, and a reset
 * to zero also wipes the image. reuse puts the surface back to no spec, no draws and opaque with
 * no colour key.
 */
package neat.system.graphics.renderer;

import java.awt.Image;
import java.awt.image.PixelGrabber;

import neat.system.Poolable;

/**
 * An image that can be drawn and drawn into; the transparency is set by the
 * sprite that draws it.
 */
public abstract class Surface implements Poolable {

	private ImageSpec spec;
	private int transparencyMode;
	private int transparencyLevel;
	private int transparencyColor;
	private int marks;

	public void setImageSpec(ImageSpec spec) {
		this.spec = spec;
	}

	public ImageSpec getImageSpec() {
		return spec;
	}

	public Image getImage() {
		return spec.getImage();
	}

	public int getWidth() {
		return spec.getWidth();
	}

	public int getHeight() {
		return spec.getHeight();
	}

	// the ARGB pixels, row by row
	public int[] getPalette() {
		int w = getWidth(), h = getHeight();
		// PixelGrabber fills the array in the default RGB model with a scan width of w, so pixel
		// (x, y) lands at y * w + x.
		int[] pixels = new int[w * h];
		try {
			new PixelGrabber(getImage(), 0, 0, w, h, pixels, 0, w).grabPixels();
		} catch (InterruptedException e) {
			// An interrupt is rethrown unchecked, keeping only its text.
			throw new RuntimeException(e.toString());
		}
		return pixels;
	}

	// mode < 0: opaque; color < 0: no colour key
	public void setTransparency(int mode, int level, int color) {
		transparencyMode = mode;
		transparencyLevel = level;
		transparencyColor = color;
	}

	/**
	 * Mode -1, set on reuse, means opaque; 0 and above mean blending.
	 */
	public boolean hasTransparency() { return transparencyMode >= 0; }

	public int getTransparencyMode() { return transparencyMode; }

	public int getTransparencyLevel() { return transparencyLevel; }

	public boolean hasTransparencyColor() { return transparencyColor >= 0; }

	public int getTransparencyColor() { return transparencyColor; }

	public void drawImage(Surface s, int dstLt, int dstTp, int dstRt, int dstBt, int srcLt, int srcTp, int srcRt, int srcBt) {
		// The source is checked, then the count rises by one; nothing else changes here.
		if (s == null) throw new NullPointerException();
		++marks;
	}

	// how many images were drawn into this surface since it was made or reset
	public int size() {
		return marks;
	}

	// forgets the draws past count; back to none, an image of its own is wiped
	public void reset(int count) {
		// Only a reset to zero wipes the image, and ImageSpec.clear wipes only an owned image.
		if (count == 0 && spec != null) spec.clear();
		// The count never grows here: reset(5) after 3 draws keeps 3, while reset(2) cuts it to 2.
		marks = Math.min(marks, count);
	}

	public void reuse() {
		spec = null;
		marks = 0;
		setTransparency(-1, 0, -1);
	}

	public void recycle() {
		spec = null;
	}
}
