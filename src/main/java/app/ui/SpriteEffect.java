/*
 * Works a request-and-poll cycle through the parent scene's worker. prepare() builds a list URL
 * and starts the worker. isLoading() must then be polled; once the worker is ready, it takes the
 * response and parses it into the title, names and scores. The keys, title and names are owned
 * copies that clear() deletes. isReady() matches a loaded list against the wanted order and keys.
 * findRank() and submit() work on the loaded list in memory, and submit() also posts the score.
 */
package app.ui;

import app.applet.Config;
import app.applet.page.Snapshot;
import app.scene.SceneBase;
import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.system.TrackedPool;
import neat.system.applet.AppletSurface;

/**
 * The high-score lists. A list, named by its start and end keys and its order, is
 * loaded from the score server as a title line and "name TAB score" lines, best first;
 * a score is ranked in the loaded list and submitted to it.
 */
public class SpriteEffect extends BaseView {
	private static final PooledString START = PooledString.fromString("start"), END = PooledString.fromString("end");
	private static final PooledString ORDER = PooledString.fromString("order"), SIZE = PooledString.fromString("size");
	private static final PooledString NAME = PooledString.fromString("name"), SCORE = PooledString.fromString("score");
	private static final PooledString ASCENDING = PooledString.fromString("asc"), DESCENDING = PooledString.fromString("desc");

	private static TrackedPool pool = new TrackedPool(SpriteEffect.class);

	private boolean loading, loaded, error, reversed;
	private PooledString startKey = null, endKey = null, title = null;
	private PooledArrayList names = null;
	private int[] scores = new int[0];
	private int count, rank = -1, selected = -1;

	public boolean prepare(boolean reversed, PooledString startKey, PooledString endKey) {
		// Only one request at a time; a second prepare() while loading is refused.
		if (this.loading)
			return false;
		PooledString path = this.buildPath(((Snapshot) this.getSpec()).listPath, reversed, startKey, endKey, null, 0);
		PooledString target = this.getTarget();
		// Without a target nothing is sent; the path and target copies are deleted either way.
		boolean sent = target != null && this.parent.startWorker(target, Config.requestAction, path, false);
		path.delete();
		if (target != null)
			target.delete();
		if (!sent)
			return false;
		// State is cleared only after a successful send, so a refused or failed prepare keeps the
		// previous list.
		this.clear();
		this.reversed = reversed;
		this.startKey = startKey == null ? null : startKey.duplicate();
		this.endKey = endKey == null ? null : endKey.duplicate();
		this.loading = true;
		return true;
	}

	public boolean isLoading() {
		// Polling completes the load: a null result marks an error, and anything else is parsed.
		if (this.loading && this.parent.workerReady()) {
			this.loading = false;
			PooledString response = this.parent.takeWorkerResult();
			if (response == null) {
				this.error = true;
			} else {
				this.parse(response);
				response.delete();
			}
		}
		return this.loading;
	}

	public boolean hasError() {
		return this.error;
	}

	public boolean isReady(boolean reversed, PooledString startKey, PooledString endKey) {
		// loaded is tested first and stays false until a poll of isLoading() parses, so isReady()
		// alone never finishes a pending load.
		return this.loaded && !this.isLoading() && this.reversed == reversed && same(this.startKey, startKey) && same(this.endKey, endKey);
	}

	public PooledString getTitle() {
		return this.title;
	}

	public PooledString getPlayerName() {
		return this.getBoard().getBubbleStyle().name;
	}

	/**
	 * The table's capacity from the spec, not the number of entries loaded.
	 */
	public int getEntryCount() {
		return ((Snapshot) this.getSpec()).size;
	}

	public boolean selectEntry(int index) {
		// Any index at or past the loaded count deselects; getEntryName and getEntryScore need a
		// successful selection.
		this.selected = index < this.count ? index : -1;
		return this.selected >= 0;
	}

	public PooledString getEntryName() {
		return (PooledString) this.names.get(this.selected);
	}

	public int getEntryScore() {
		return this.scores[this.selected];
	}

	// the place the score would take in the list, if it makes the table
	public boolean findRank(int score) {
		int i = 0;
		// For a descending list 900, 700, 500, score 700 passes index 1 on the tie and stops at 2,
		// so ties rank after existing entries.
		while (i < this.count && (this.reversed ? score >= this.scores[i] : score <= this.scores[i]))
			i++;
		// With capacity 5 and three entries, score 400 ranks 3. In a full table, a score below all
		// five gives -1.
		this.rank = i < this.getEntryCount() ? i : -1;
		return this.rank >= 0;
	}

	public int getRank() {
		return this.rank;
	}

	public void submit(PooledString name, int score) {
		if (this.findRank(score)) {
			// A full table drops its last name to make room. The scores array, sized capacity plus
			// one by parse(), absorbs the shift.
			if (this.count == this.getEntryCount())
				((PooledString) this.names.removeAt(--this.count)).delete();
			this.names.insert(this.rank, name.duplicate());
			System.arraycopy(this.scores, this.rank, this.scores, this.rank + 1, this.count - this.rank);
			this.scores[this.rank] = score;
			this.count++;
		}
		// The submission is sent with the current order and keys whether or not the score ranked.
		PooledString path = this.buildPath(((Snapshot) this.getSpec()).submitPath, this.reversed, this.startKey, this.endKey, name, score);
		PooledString target = this.getTarget();
		if (target != null) {
			this.parent.startWorker(target, Config.requestAction, path, true);
			target.delete();
		}
		path.delete();
	}

	public boolean selectByKey(boolean reversed, PooledString key) {
		if (key == null || key.size() == 0)
			return false;
		// The end key is copied before clear() deletes it. The new start key is set, but nothing
		// is sent, and loaded stays false until prepare().
		PooledString end = this.endKey == null ? null : this.endKey.duplicate();
		this.clear();
		this.reversed = reversed;
		this.startKey = key.duplicate();
		this.endKey = end;
		return true;
	}

	public PooledString getStartKey() {
		return this.startKey;
	}

	public PooledString getEndKey() {
		return this.endKey;
	}

	/**
	 * Callers delete the returned string.
	 */
	private PooledString getTarget() {
		if (Config.requestTarget != null)
			return Config.requestTarget.duplicate();
		return ((AppletSurface) this.parent.getService(AppletSurface.lockKey)).getDocumentBase();
	}

	private PooledString buildPath(PooledString base, boolean reversed, PooledString startKey, PooledString endKey, PooledString name, int score) {
		TextBuilder builder = TextBuilder.obtain();
		builder.appendText(base);
		if (startKey != null)
			TextFactory.appendParam(builder, START, startKey);
		if (endKey != null)
			TextFactory.appendParam(builder, END, endKey);
		TextFactory.appendParam(builder, ORDER, reversed ? ASCENDING : DESCENDING);
		// A list request carries size as the capacity; a submission carries name and score
		// instead.
		PooledString number = TextFactory.fromInt(name == null ? this.getEntryCount() : score);
		if (name != null)
			TextFactory.appendParam(builder, NAME, name);
		TextFactory.appendParam(builder, name == null ? SIZE : SCORE, number);
		number.delete();
		return builder.freeze();
	}

	private void parse(PooledString response) {
		int size = this.getEntryCount();
		// Reallocated on every load, with one spare slot for submit()'s shift.
		this.scores = new int[size + 1];
		int line = 0;
		int from = 0;
		while (from < response.size()) {
			int to = response.indexOfFrom('\n', from);
			if (to < 0)
				to = response.size();
			PooledString text = response.substringRange(from, to);
			int tab = text.indexOf('\t');
			if (line++ == 0) {
				this.title = text.duplicate();
			} else if (tab > 0 && this.count < size) {
				PooledString number = text.substring(tab + 1);
				this.scores[this.count++] = TextFactory.parseInt(number);
				number.delete();
				this.names.add(text.substringRange(0, tab));
			}
			text.delete();
			// A final line without a newline ends at the response's size; an empty final line ends
			// the loop.
			from = to + 1;
		}
		this.loaded = true;
	}

	private void clear() {
		this.loaded = false;
		this.error = false;
		this.count = 0;
		this.rank = -1;
		this.selected = -1;
		// Deletes the names themselves as well as emptying the list.
		this.names.clearAndDelete();
		PooledString[] texts = { this.startKey, this.endKey, this.title };
		for (int i = 0; i < texts.length; i++)
			if (texts[i] != null)
				texts[i].delete();
		this.startKey = this.endKey = this.title = null;
	}

	private static boolean same(PooledString a, PooledString b) {
		return a == null ? b == null : a.equals(b);
	}

	protected void onSourceAttached(SceneBase source) {
		super.onSourceAttached(source);
		// Rejects other sources, so getSpec() can be cast to Snapshot throughout.
		if (!(source instanceof Snapshot))
			throw new RuntimeException(String.valueOf(source));
	}

	protected void onActivate() {
		super.onActivate();
		HandleRegistry.spriteEffect = this;
	}

	public static SpriteEffect obtain() {
		return (SpriteEffect) pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		super.reuse();
		this.names = PooledArrayList.create();
		this.loading = false;
	}

	public void recycle() {
		// Unregisters only if this instance is still the registered one.
		if (HandleRegistry.spriteEffect == this)
			HandleRegistry.spriteEffect = null;
		// clear() empties names, so it must run before the list itself is deleted.
		this.clear();
		this.names.delete();
		this.names = null;
		super.recycle();
	}
}
