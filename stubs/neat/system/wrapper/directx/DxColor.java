// Stand-in for the DirectX colour value: an RGB colour, drawn opaque.
package neat.system.wrapper.directx;

public class DxColor {

	int argb;

	public static DxColor newDxColor() { return new DxColor(); }

	public void set(int rgb) { argb = 0xFF000000 | rgb; }

	public void delete() {}
}
