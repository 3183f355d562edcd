/*
 * A pooled settings record holding twelve owned PooledStrings and ten flags. reuse clears the
 * flags and recycle deletes and nulls the strings, so each half is reset by one method only. Board
 * reads primaryToggle as its SOUND switch and secondaryToggle as its HINTS switch.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/** The player's saved settings: last choice, name and e-mail, score range, links and toggles. */
public class BubbleStyle extends BoundMember {
	private static TrackedPool pool = new TrackedPool(BubbleStyle.class);
	public PooledString primaryKey = null, secondaryKey = null, urlBase = null, url = null, name = null, email = null;
	public PooledString rangeStart = null, rangeEnd = null, checkoutUrl = null, helpUrl = null, scoreTable = null, exitTarget = null;
	public boolean wrapText, centered, autoHide, repeatable, primaryToggle, secondaryToggle, tertiaryToggle, quaternaryToggle, registered, fallbackSent;

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		wrapText = centered = autoHide = repeatable = false;
		primaryToggle = secondaryToggle = tertiaryToggle = quaternaryToggle = registered = fallbackSent = false;
	}

	public void recycle() {
		// Gathering the twelve fields into an array lets one loop delete those that are set; the
		// fields themselves are nulled afterwards.
		PooledString[] texts = { primaryKey, secondaryKey, urlBase, url, name, email, rangeStart, rangeEnd, checkoutUrl, helpUrl, scoreTable, exitTarget };
		for (int i = 0; i < texts.length; i++) {
			if (texts[i] != null) {
				texts[i].delete();
			}
		}
		primaryKey = secondaryKey = urlBase = url = name = email = null;
		rangeStart = rangeEnd = checkoutUrl = helpUrl = scoreTable = exitTarget = null;
		super.recycle();
	}
}
