// Stand-in for a DirectX sprite: a region of a surface drawn to the display,
// with alpha blending (any mode is drawn as plain alpha) and a colour key.
package neat.system.wrapper.directx;

public class DxSprite {

	DxSurface surface;
	float u0, v0, u1, v1;
	int x, y, w, h;
	int mode = -1, level = 255, key = -1;

	public void setSurfaceUV(float u0, float v0, float u1, float v1) {
		this.u0 = u0; this.v0 = v0; this.u1 = u1; this.v1 = v1;
	}

	public void setTopLeft(int x, int y) { this.x = x; this.y = y; }

	public void setSize(int w, int h) { this.w = w; this.h = h; }

	public void tempSetSurface(DxSurface surface) { this.surface = surface; }

	public void tempSetTransparency(int mode, int level) { this.mode = mode; this.level = level; }

	public void tempDisableTransparency() { mode = -1; }

	public void tempSetTransparencyColor(int rgb) { key = rgb; }

	public void paint(DxControl control) { control.draw(this); }
}
