// Stand-in for the DirectX device settings; the modes are the screen's display modes.
package neat.system.wrapper.directx;

import java.awt.DisplayMode;

public class DxSet {

	public boolean isWindowed, isDirectDraw, isD3D, isDirectMusic, isDirectSound;
	public boolean areRenderingInSystemMemory, areSurfacesInSystemMemory, areSurfacesInVideoMemory, areTransparentSurfacesPaintingInSystemMemory;
	public int deviceType, mode;
	final DisplayMode[] modes;

	DxSet(DisplayMode[] modes) { this.modes = modes; }

	public boolean getModeDesc(int index, DxModeDesc desc) {
		if (index < 0 || index >= modes.length) return false;
		DisplayMode m = modes[index];
		int bits = m.getBitDepth(), g = bits == 16 ? 6 : bits == 15 ? 5 : 8;
		desc.width = m.getWidth();
		desc.height = m.getHeight();
		desc.bitCount = bits;
		desc.rBitCount = desc.bBitCount = bits < 24 ? 5 : 8;
		desc.gBitCount = g;
		desc.aBitCount = bits == 32 ? 8 : 0;
		return true;
	}

	void copyTo(DxSet s) {
		s.isWindowed = isWindowed; s.isDirectDraw = isDirectDraw; s.isD3D = isD3D;
		s.isDirectMusic = isDirectMusic; s.isDirectSound = isDirectSound;
		s.areRenderingInSystemMemory = areRenderingInSystemMemory;
		s.areSurfacesInSystemMemory = areSurfacesInSystemMemory;
		s.areSurfacesInVideoMemory = areSurfacesInVideoMemory;
		s.areTransparentSurfacesPaintingInSystemMemory = areTransparentSurfacesPaintingInSystemMemory;
		s.deviceType = deviceType; s.mode = mode;
	}
}
