/*
 * A pooled ParameterSlot table of ChoiceEntry records. size and get each walk a fresh parameter
 * cursor and delete it afterwards.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.cache.ParameterSlot;
import neat.pool.Cursor;
import neat.system.TrackedPool;

/** The choices of a WidgetShadow, in table order. */
public class ContentState extends ParameterSlot {
	private static TrackedPool pool = new TrackedPool(ContentState.class);
	public ChoiceEntry defaultType = null;

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	public int size() {
		Cursor entries = parameterCursor();
		int count = 0;
		for (; entries.hasNext(); entries.next()) {
			count++;
		}
		entries.delete();
		return count;
	}

	public Object get(int index) {
		Cursor entries = parameterCursor();
		Object value = null;
		// get reads index + 1 entries and returns the last one read. A negative index therefore
		// gives null, and an index past the end gives the final entry: get(5) on three entries
		// returns the third.
		for (int i = 0; i <= index && entries.hasNext(); i++) {
			value = entries.next();
		}
		entries.delete();
		return value;
	}
}
