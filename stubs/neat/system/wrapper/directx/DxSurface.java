// Stand-in for a DirectX surface: the pixels kept as an image.
package neat.system.wrapper.directx;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class DxSurface {

	final BufferedImage image;

	DxSurface(BufferedImage image) { this.image = image; }

	public void surfaceFill(float x, float y, int w, int h, DxColor color) {
		Graphics2D g = image.createGraphics();
		g.setColor(new java.awt.Color(color.argb, true));
		g.fillRect((int)x, (int)y, w, h);
		g.dispose();
	}

	// copies the region (u0, v0)-(u1, v1) of src, in fractions of its size, to (x, y, w, h)
	public void surfaceCopy(int x, int y, int w, int h, DxSurface src, float u0, float v0, float u1, float v1) {
		int sw = src.image.getWidth(), sh = src.image.getHeight();
		Graphics2D g = image.createGraphics();
		g.setComposite(java.awt.AlphaComposite.Src);
		g.drawImage(src.image, x, y, x + w, y + h, Math.round(u0 * sw), Math.round(v0 * sh), Math.round(u1 * sw), Math.round(v1 * sh), null);
		g.dispose();
	}
}
