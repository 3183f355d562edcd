/*
 * A pooled ElementSpec holding three bindings, one each for the lists, the saved page and its
 * default. Its binding comes from PageController.getInstance instead of a pooled element of its
 * own.
 */
package app.applet.page;

import app.applet.PageController;
import app.applet.scene.ElementSpec;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

/** The record of the PageController: the high-score lists (sourceEntry), the saved page and its first-run default. */
public class PageSpec extends ElementSpec {
	private static TrackedPool pool = new TrackedPool(PageSpec.class);
	public ShadowBinding sourceEntry = null, pageEntry = null, fallbackEntry = null;

	public ResourceBinding createBinding() {
		return PageController.getInstance();
	}

	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}

	public void release() {
		pool.release(this);
	}

	/**
	 * Each non-null binding is deleted and every field nulled before the base recycle.
	 */
	public void recycle() {
		ShadowBinding[] entries = { sourceEntry, pageEntry, fallbackEntry };
		for (int i = 0; i < entries.length; i++)
			if (entries[i] != null)
				entries[i].delete();
		sourceEntry = pageEntry = fallbackEntry = null;
		super.recycle();
	}
}
