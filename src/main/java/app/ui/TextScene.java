/*
 * Runs a script and turns its commands into display state on a CommandPanel: shown text, font,
 * font index, clip size, sprite, line items, offset and buttons. executeCommand and executeRecord
 * dispatch each command name to a setter. Most setters call screen.rebuildLines() so the panel
 * redraws from the getters. update() counts down any wait, then steps the script until a command
 * starts a new wait or the script ends, which closes the screen. create() pairs a pooled scene
 * with its screen; reuse() allocates the text builder and item list that recycle() frees.
 */
package app.ui;

import app.net.ScriptRunner;
import app.net.data.ScriptData;
import app.pool2.ButtonState;
import neat.system.TrackedPool;
import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;

public class TextScene extends ScriptRunner {

	// /////////////////////
	// pooling

	private static TrackedPool pool = new TrackedPool(TextScene.class);

	/**
	 * The screen must be set before any command runs, because nearly every setter calls into it.
	 */
	public static TextScene create(CommandPanel screen) {
		TextScene result = (TextScene) pool.acquire();
		result.setScreen(screen);
		return result;
	}

	@Override
	public void delete() {
		pool.release(TextScene.this);
	}

	@Override
	public void reuse() {
		super.reuse();
		state = TextBuilder.obtain();
		visible = false;
		waiting = false;
		countingDown = false;
		// -1 marks that no clip is set; a CLIP record that omits a width or height also yields -1.
		clipWidth = -1;
		clipHeight = -1;
		spriteList = PooledArrayList.create();
		// Index 1 is the default, which clearAll() and reset() restore.
		fontIndex = 1;
	}

	@Override
	public void recycle() {
		clearItems();
		super.recycle();
		clearSprite();
		// The builder and list are freed here and rebuilt by reuse(), so the scene must not be
		// used between recycle and the next acquire.
		state.delete();
		state = null;
		spriteList.delete();
		spriteList = null;
		screen = null;
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	private CommandPanel screen = null;

	private void setScreen(CommandPanel screen) {
		this.screen = screen;
	}

	// /////////////////////
	// DATA INTERFACE

	private TextBuilder state = null;

	private PooledString shown = null;
	private boolean visible;
	private boolean waiting;
	private boolean countingDown;
	private int waitTime;
	private int clipWidth;
	private int clipHeight;
	private PooledArrayList spriteList = null;
	private PooledString sprite = null;
	private int fontIndex;

	void endWait() {
		waiting = false;
		countingDown = false;
		screen.rebuildLines();
	}

	void setVisible(boolean v) {
		if (visible == v) {
			return;
		}
		visible = v;
		screen.rebuildLines();
	}

	boolean isVisible() {
		return visible;
	}

	void update(int elapsed) {
		// A negative wait time is never counted down, so that wait ends only through endWait(),
		// for example from onStep(). For example, waitTime 100 with frames of 40 and 70 goes to
		// 60, then -10, and the wait ends.
		if (countingDown && waitTime >= 0) {
			waitTime -= elapsed;
			if (waitTime <= 0) {
				countingDown = false;
				waiting = false;
			}
		}
		// The loop exits only when a step starts a new wait or step() returns false; the second
		// case closes the screen.
		while (!waiting) {
			if (!step(state)) {
				screen.close();
				break;
			}
		}
	}

	boolean isWaiting() {
		return waiting;
	}

	private PooledString font = null;

	/**
	 * Keeps its own duplicate of the declaration and frees the previous one, while the screen
	 * receives the original, null included.
	 */
	private void setFont(PooledString decl) {
		if (font != null) {
			font.delete();
			font = null;
		}
		if (decl != null) {
			font = decl.duplicate();
		}
		screen.applyStyle(screen.getPrimaryFont(), decl);
	}

	PooledString getFont() {
		return font;
	}

	private void setFontIndex(int index) {
		fontIndex = index;
		screen.rebuildLines();
	}

	int getFontIndex() {
		return fontIndex;
	}

	private void startWait(int duration) {
		if (waiting) {
			throw new RuntimeException(decodeString(""));
		}
		// countingDown lets update() end the wait by time; endWait() clears both flags at once.
		waiting = true;
		countingDown = true;
		waitTime = duration;
	}

	private void setShowObject(PooledString result) {
		if (waiting) {
			throw new RuntimeException(decodeString(""));
		}
		if (shown != null) {
			shown.delete();
			shown = null;
		}
		// Keeps its own duplicate; a null argument instead wipes the items, sprite, font index and
		// offset.
		if (result != null) {
			shown = result.duplicate();
		} else {
			clearAll();
		}
		screen.rebuildLines();
	}

	PooledString getShowObject() {
		return shown;
	}

	private void setClip(int width, int height) {
		// Only zero is rejected; negative values, including the -1 used for an omitted dimension,
		// are stored.
		if (width == 0 || height == 0) {
			throw new RuntimeException(decodeString(""));
		}
		clipWidth = width;
		clipHeight = height;
		screen.rebuildLines();
	}

	int getClipWidth() {
		return clipWidth;
	}

	int getClipHeight() {
		return clipHeight;
	}

	private void clearItems() {
		// Each line item is a map that owns duplicated strings, so every map is freed before the
		// list itself.
		Cursor keys = spriteList.iterator();
		while (keys.hasNext()) {
			PooledHashMap item = (PooledHashMap) keys.next();
			item.clearAndDelete();
		}
		keys.delete();
		spriteList.clearAndDelete();
	}

	private void addItem(PooledHashMap item) {
		spriteList.add(item);
	}

	Cursor getItems() {
		return spriteList.iterator();
	}

	private void clearSprite() {
		if (sprite != null) {
			sprite.delete();
			sprite = null;
		}
	}

	private void setSprite(PooledString decl) {
		clearSprite();
		if (decl != null) {
			sprite = decl.duplicate();
		}
	}

	PooledString getSprite() {
		return sprite;
	}

	private void clearAll() {
		clearItems();
		clearSprite();
		fontIndex = 1;
		screen.setOffset(0, 0);
		screen.rebuildLines();
	}

	/**
	 * Unlike the other setters, this does not rebuild the lines.
	 */
	private void setOffset(int x, int y) {
		screen.setOffset(x, y);
	}

	// /////////////////////
	// COMMANDS

	public void load(ScriptData sd) {
		super.load(sd);
	}

	/**
	 * Ends any wait and frees the builder text, shown text, font and line items; the sprite, clip
	 * and offset keep their values.
	 */
	public void reset() {
		super.reset();
		endWait();
		state.setLength(0);
		if (shown != null) {
			shown.delete();
			shown = null;
		}
		if (font != null) {
			font.delete();
			font = null;
		}
		fontIndex = 1;
		Cursor keys = spriteList.iterator();
		while (keys.hasNext()) {
			PooledHashMap item = (PooledHashMap) keys.next();
			item.clearAndDelete();
		}
		keys.delete();
		spriteList.clearAndDelete();
	}

	protected boolean executeCommand(PooledString name, PooledString decl, TextBuilder state) {
		if (name.equals(ButtonState.COMMAND__FONT)) {
			setFont(decl);
		} else if (name.equals(ButtonState.COMMAND__FONT_INDEX)) {
			setFontIndex(TextFactory.parseInt(decl));
		} else if (name.equals(ButtonState.COMMAND__SHOW)) {
			// While a wait is running, SHOW and WAIT return false without acting.
			if (isWaiting()) {
				return false;
			}
			if (decl.equals(ButtonState.COMMAND__SHOW__ON)) {
				// Freezes the text built so far into the shown text and empties the builder. The
				// frozen copy is freed afterwards because setShowObject keeps its own duplicate.
				// Any other value hides the text and clears the scene.
				PooledString result = state.toFrozenText();
				state.setLength(0);
				setShowObject(result);
				result.delete();
			} else {
				setShowObject(null);
			}
		} else if (name.equals(ButtonState.COMMAND__WAIT)) {
			if (isWaiting()) {
				return false;
			}
			startWait(TextFactory.parseInt(decl));
		} else if (name.equals(ButtonState.COMMAND__SPRITE)) {
			// An empty declaration clears the sprite instead of storing an empty one.
			if (decl.size() == 0) {
				clearSprite();
			} else {
				setSprite(decl);
			}
		} else if (name.equals(ButtonState.COMMAND__CLEAR)) {
			clearAll();
		} else if (name.equals(ButtonState.COMMAND__GET_SCORE)) {
			// The score is appended as text, so it shows in whatever the next SHOW ON displays.
			state.appendInt(screen.getBoard().getCurrentScore());
		} else {
			return super.executeCommand(name, decl, state);
		}
		return true;
	}

	protected boolean executeRecord(PooledString name, PooledHashMap record, TextBuilder state) {
		if (name.equals(ButtonState.COMMAND__CLIP)) {
			int width = -1;
			// An omitted dimension stays -1; a zero makes setClip throw.
			PooledString p0 = (PooledString) record.get(ButtonState.COMMAND__CLIP__WIDTH);
			if (p0 != null) {
				width = TextFactory.parseInt(p0);
			}
			int height = -1;
			PooledString p1 = (PooledString) record.get(ButtonState.COMMAND__CLIP__HEIGHT);
			if (p1 != null) {
				height = TextFactory.parseInt(p1);
			}
			setClip(width, height);
		} else if (name.equals(ButtonState.COMMAND__BUTTON)) {
			int size = 1;
			PooledString p0 = (PooledString) record.get(ButtonState.COMMAND__BUTTON__SIZE);
			if (p0 != null) {
				size = TextFactory.parseInt(p0);
			}
			// A center entry selects a single centered button. Otherwise left and right buttons
			// are set, with any missing entry passed as null. Size defaults to 1.
			PooledString center = (PooledString) record.get(ButtonState.COMMAND__BUTTON__CENTER);
			if (center != null) {
				screen.setButtons(size,
						center,
						(PooledString) record.get(ButtonState.COMMAND__BUTTON__CENTER_VARIABLE),
						(PooledString) record.get(ButtonState.COMMAND__BUTTON__CENTER_TEXT));
			} else {
				screen.setButtonsFull(size,
						(PooledString) record.get(ButtonState.COMMAND__BUTTON__LEFT),
						(PooledString) record.get(ButtonState.COMMAND__BUTTON__LEFT_VARIABLE),
						(PooledString) record.get(ButtonState.COMMAND__BUTTON__LEFT_TEXT),
						(PooledString) record.get(ButtonState.COMMAND__BUTTON__RIGHT),
						(PooledString) record.get(ButtonState.COMMAND__BUTTON__RIGHT_VARIABLE),
						(PooledString) record.get(ButtonState.COMMAND__BUTTON__RIGHT_TEXT));
			}
		} else if (name.equals(ButtonState.COMMAND__LINE)) {
			PooledHashMap block = PooledHashMap.createDefault();
			// Copies each non-null entry with a duplicated key and value, so the item owns its
			// strings apart from the record; clearItems frees them.
			Cursor keys = record.entryIterator();
			while (keys.hasNext()) {
				PooledString key = (PooledString) keys.next();
				PooledString decl = (PooledString) record.get(key);
				if (decl != null) {
					block.put(key.duplicate(), decl.duplicate());
				}
			}
			keys.delete();
			addItem(block);
		} else if (name.equals(ButtonState.COMMAND__OFFSET)) {
			// Missing coordinates default to 0.
			int x = 0;
			PooledString p0 = (PooledString) record.get(ButtonState.COMMAND__OFFSET__X);
			if (p0 != null) {
				x = TextFactory.parseInt(p0);
			}
			int y = 0;
			PooledString p1 = (PooledString) record.get(ButtonState.COMMAND__OFFSET__Y);
			if (p1 != null) {
				y = TextFactory.parseInt(p1);
			}
			setOffset(x, y);
		} else {
			return super.executeRecord(name, record, state);
		}
		return true;
	}

	// /////////////////////
	// STEP INTERFACE

	protected void onStep() {
		// Each step ends any running wait and rebuilds the lines.
		endWait();
	}

	/**
	 * String decryption
	 */

	private static String decodeString(String text) {
		// Builds a string by XOR-ing each character with a key chosen by its position modulo five.
		char[] chars = text.toCharArray();
		int length = chars.length;
		int i = 0;

		boolean keepLooping = (length != 1);

		for (;;) {
			if (keepLooping) {
				if (i >= length) {
					return new String(chars);
				}
				keepLooping = false;
			}

			else {
				char[] chars2 = chars;
				int i2 = i;

				for (;;) {
					char c = chars2[i2];
					int m;
					switch (i % 5) {
					case 0:
						m = 41;
						break;
					case 1:
						m = 90;
						break;
					case 2:
						m = 94;
						break;
					case 3:
						m = 64;
						break;
					default:
						m = 16;
						break;
					}

					chars2[i2] = ((char) (c ^ m));
					i++;

					if (length == 0) {
						i2 = length;
						chars2 = chars;
					}

					else {
						keepLooping = true;
						break;
					}
				}

			}
		}
	}

}
