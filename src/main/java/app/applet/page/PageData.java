/*
 * A pooled record that owns every field: five strings plus three nested records, namely the entry
 * store, the bubble style and the item state. newShadow takes an instance from the class pool and
 * release puts it back.
 */
package app.applet.page;

import app.pool2.BubbleStyle;
import app.pool2.ItemState;
import neat.cache.BoundMember;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/** The saved page: its signature parts, the entry code pair, the stored entries and the player's settings. */
public class PageData extends BoundMember {
	private static TrackedPool pool = new TrackedPool(PageData.class);
	public PooledString sourceRef = null, partOne = null, partTwo = null, firstKey = null, secondKey = null;
	public EntryStore entryStore = null;
	public BubbleStyle bubbleStyle = null;
	public ItemState itemState = null;

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	/**
	 * The strings are deleted first, then each nested record, and every field is nulled so a
	 * reused instance starts empty.
	 */
	public void recycle() {
		PooledString[] texts = { sourceRef, partOne, partTwo, firstKey, secondKey };
		for (int i = 0; i < texts.length; i++)
			if (texts[i] != null)
				texts[i].delete();
		sourceRef = partOne = partTwo = firstKey = secondKey = null;
		if (entryStore != null) {
			entryStore.delete();
			entryStore = null;
		}
		if (bubbleStyle != null) {
			bubbleStyle.delete();
			bubbleStyle = null;
		}
		if (itemState != null) {
			itemState.delete();
			itemState = null;
		}
		super.recycle();
	}
}
