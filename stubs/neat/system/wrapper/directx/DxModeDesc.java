// Stand-in for the DirectX display mode description.
package neat.system.wrapper.directx;

public class DxModeDesc {

	public int width, height, bitCount, rBitCount, gBitCount, bBitCount, aBitCount;

	public static DxModeDesc newDxModeDesc() { return new DxModeDesc(); }

	public void delete() {}
}
