/*
 * Abstract shadow record of a wanted display mode, which owns its PixelFormatList.
 */
package neat.system.graphics;

import neat.cache.BoundMember;

/**
 * Record of the display wanted: its size (-1 unknown) and the pixel formats
 * it may have.
 */
public abstract class DxModeList extends BoundMember {

	public int width;
	public int height;
	public PixelFormatList entries;

	public void reuse() {
		super.reuse();
		width = height = -1;
	}

	public void recycle() {
		// The owned list is deleted before the parent's recycle runs.
		if (entries != null) {
			entries.delete();
			entries = null;
		}
		super.recycle();
	}
}
