package app.net;

import app.net.data.SpriteDef;
import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.system.Poolable;
import neat.system.TrackedPool;
import neat.system.graphics.ShadowBounds;
import neat.system.graphics.renderer.RendererCore;
import neat.system.graphics.renderer.Surface;

/**
 * Encapsulates behaviour of a specific animated object that can be spawned and
 * temporarily attached to nodes. It stores all states and variables related to
 * current animation.
 * 
 * Actor is defined by a sprite which contains set of frames that are needed for
 * this actor.
 */
public class Actor implements Poolable {
	private static TrackedPool pool = new TrackedPool(Actor.class);
	//
	private SpriteDef definition = null;
	private PooledHashMap textures = null;
	private Surface surface = null;
	private PooledHashMap frames = null;
	//
	public float x, y;
	public int layer;
	public int depth;
	public float scaleX, scaleY;
	public boolean visible;
	//
	public PooledArrayList tags = null;
	//
	public PooledString ownerId = null;
	//
	private PooledArrayList children = null; // of node objects
	private PooledArrayList spareTextures = null; // of surfaces

	/**
	 * Loads content of this definition for this actor: textures, frames,
	 * placement and tags. Spare textures are created when the definition asks
	 * for preloading.
	 */
	public void load(BaseScene scene, SpriteDef definition) {
		// release current data if any
		unload(scene);
		// store updated definition
		this.definition = definition;
		// load textures
		if (this.definition.textureNames == null) {
			throw new RuntimeException(decode("") + definition);
		}
		Cursor keys = this.definition.textureNames.parameterCursor();
		while (keys.hasNext()) {
			PooledString texturePath = (PooledString) keys.next();
			PooledString name = definition.textureNames.parameterName(keys.nextIndex());
			// load
			Surface texture = scene.loadImage(texturePath, definition.depth);
			if (texture == null) {
				throw new RuntimeException(decode("") + texturePath);
			}
			// switch
			if (surface == null) {
				surface = texture;
			}
			// store
			textures.put(name.duplicate(), texture);
		}
		keys.delete();
		// create frames
		keys = definition.frameMap.parameterCursor();
		while (keys.hasNext()) {
			ShadowBounds frame = (ShadowBounds) keys.next();
			PooledString name = definition.frameMap.parameterName(keys.nextIndex());
			// store
			frames.put(name, frame);
		}
		keys.delete();
		//
		this.x = definition.x;
		this.y = definition.y;
		this.layer = definition.layer;
		this.depth = definition.depth;
		this.scaleX = definition.scaleX;
		this.scaleY = definition.scaleY;
		// owner id is set only when the sprite has the owner frame
		if (frames.get(PageLayout.OWNER_FRAME) != null) {
			ownerId = PageLayout.OWNER_FRAME.duplicate();
		}
		// copy tags
		if (definition.tagList != null) {
			keys = definition.tagList.parameterCursor();
			while (keys.hasNext()) {
				PooledString tag = (PooledString) keys.next();
				tags.add(tag.duplicate());
			}
			keys.delete();
		}
		//
		loadSpareTextures(scene);
		//
		update(scene);
	}

	/**
	 * Unloads any previously loaded data. Child nodes are paused and spare
	 * textures released. If previous data are not present this method does
	 * nothing. Own id is released too.
	 */
	public void unload(BaseScene scene) {
		//
		pause(scene);
		//
		surface = null;
		textures.clear();
		frames.clearEntries();
		layer = 0;
		visible = false;
		scaleX = 1;
		scaleY = 0;
		tags.clearAndDelete();
		if (ownerId != null) {
			ownerId.delete();
			ownerId = null;
		}
		// release
		if (definition != null) {
			definition.delete();
			definition = null;
		}
	}

	/**
	 * Checks whether a definition of actor is loaded.
	 */
	public boolean isLoaded() {
		return definition != null;
	}

	/**
	 * Places actor to position with one coordinate only.
	 */
	public void setPositionUniform(BaseScene scene, float xy) {
		setPosition(scene, xy, xy);
	}

	/**
	 * Places the actor to position and updates the child nodes if it changed.
	 */
	public void setPosition(BaseScene scene, float x, float y) {
		// check conditions
		if (this.x == x && this.y == y) {
			return;
		}
		// use values
		this.x = x;
		this.y = y;
		// update
		update(scene);
	}

	/**
	 * Changes texture that this actor uses.
	 */
	public boolean selectTexture(BaseScene scene, PooledString textureId) {
		if (textureId == null) {
			return false;
		}
		Surface texture = (Surface) textures.get(textureId);
		if (texture == null) {
			return false;
		}
		this.surface = texture;
		// update
		update(scene);
		//
		return true;
	}

	public PooledString getOwnerId() {
		return ownerId;
	}

	/**
	 * Current surface instance being used.
	 */
	Surface getTexture() {
		if (isLoaded() == false) {
			throw new RuntimeException(decode(""));
		}
		return surface;
	}

	/**
	 * Surface instance for provided texture id. If map does not contain
	 * provided id we return current surface.
	 */
	Surface findTextureFor(PooledString textureId) {
		if (isLoaded() == false) {
			throw new RuntimeException(decode(""));
		}
		Surface texture = (Surface) textures.get(textureId);
		if (texture != null) {
			return texture;
		}
		return surface;
	}

	public int getFrameX() {
		if (isLoaded() == false) {
			throw new RuntimeException(decode(""));
		}
		return definition.frameX;
	}

	public int getFrameY() {
		if (isLoaded() == false) {
			throw new RuntimeException(decode(""));
		}
		return definition.frameY;
	}

	public int getFrameWidth() {
		if (isLoaded() == false) {
			throw new RuntimeException(decode(""));
		}
		return definition.frameWidth;
	}

	public int getFrameHeight() {
		if (isLoaded() == false) {
			throw new RuntimeException(decode(""));
		}
		return definition.frameHeight;
	}

	/**
	 * Gets frame delay.
	 */
	public int getFrameDelay() {
		if (isLoaded() == false) {
			throw new RuntimeException(decode(""));
		}
		return definition.frameDelay;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getFrameIndex() {
		return definition.frameIndex;
	}

	/**
	 * Provided an id performs lookup for a frame definition inside current
	 * sprite (might return null if not found).
	 */
	ShadowBounds lookupFrame(PooledString frameName) {
		if (isLoaded() == false) {
			throw new RuntimeException(decode(""));
		}
		return (ShadowBounds) frames.get(frameName);
	}

	/**
	 * Creates new {@link PageLayout} object, initialised from this actor and
	 * attached to current scene.
	 */
	public PageLayout createNode(BaseScene scene) {
		// create new instance
		final PageLayout node = PageLayout.obtain();
		node.attachTo(scene, this);
		// set attributes
		node.setLayer(scene, layer);
		if (depth >= 0) {
			node.setDepth(scene, depth);
		} else {
			node.clearDepth(scene);
		}
		node.setScale(scene, scaleX, scaleY);
		if (tags.isEmpty() == false) {
			Cursor cursor = tags.iterator();
			node.setTags(scene, cursor);
			cursor.delete();
		}
		//
		return node;
	}

	/**
	 * Performs removal and deletion of a node attached to this actor.
	 */
	public void destroyNode(BaseScene scene, PageLayout node) {
		// release
		node.detach(scene);
		// release self
		node.release(scene);
		// delete
		node.delete();
	}

	/**
	 * Registers a child node; the node must not be registered yet.
	 */
	void addChild(PageLayout node) {
		// check
		if (children.contains(node)) {
			throw new RuntimeException(decode("") + node);
		}
		// add
		children.add(node);
	}

	/**
	 * Removes a child node; the node must be registered.
	 */
	void removeChild(PageLayout node) {
		// remove
		if (children.remove(node) == false) {
			throw new RuntimeException(decode("") + node);
		}
	}

	/**
	 * Pauses all nodes attached to this actor and releases spare textures.
	 */
	public void pause(BaseScene scene) {
		// operate
		Cursor cursor = children.iterator();
		while (cursor.hasNext()) {
			PageLayout node = (PageLayout) cursor.next();
			node.pause(scene);
		}
		cursor.delete();
		// release textures
		unloadTextures(scene);
	}

	/**
	 * Invoked when actor position is changed or when selected frame is
	 * modified. This updates all child nodes.
	 */
	public void update(BaseScene scene) {
		// update position in child nodes
		Cursor cursor = children.iterator();
		while (cursor.hasNext()) {
			PageLayout node = (PageLayout) cursor.next();
			node.update(scene);
		}
		cursor.delete();
	}

	/**
	 * Creates the spare textures of a sprite. Applicable only for preload set
	 * to true.
	 */
	private void loadSpareTextures(BaseScene scene) {
		// check
		if (definition.preload == false) {
			return;
		}
		// release all spare textures before making any new
		unloadTextures(scene);
		// nothing to create without a size
		if (definition.spareWidth <= 0 || definition.spareHeight <= 0) {
			return;
		}
		// preallocate operation
		RendererCore r = scene.getRenderer();
		// create textures according to current configuration
		for (int i = 0; i < definition.spareCount; ++i) {
			Surface texture = null;
			try {
				texture = r.createSurface(definition.spareWidth, definition.spareHeight);
			} catch (Throwable t) {
				break;
			}
			if (texture == null) {
				break;
			}
			// store
			spareTextures.add(texture);
		}
	}

	/**
	 * Tries to find a spare texture of at least the requested size and takes
	 * it out of the spare list. When none fits and textures are not
	 * preloaded, a new texture is created at 120% of the needed size; returns
	 * null when no texture can be provided.
	 */
	Surface findFreeTexture(BaseScene scene, int minWidth, int minHeight) {
		// check current list of textures
		Surface optimal = null;
		Cursor cursor = spareTextures.iterator();
		while (cursor.hasNext()) {
			Surface texture = (Surface) cursor.next();
			// width and height needs to match or be larger
			if (texture.getWidth() < minWidth || texture.getHeight() < minHeight) {
				continue;
			}
			optimal = texture;
			// remove this texture as we will use it
			cursor.remove();
			break;
		}
		cursor.delete();
		// we are done
		if (optimal != null) {
			return optimal;
		}
		// check configuration
		// no new textures are created when textures are preloaded
		if (definition.preload) {
			return null;
		}
		// create a new optimal texture
		RendererCore r = scene.getRenderer();
		// save last texture to test
		Surface lastTexture = null;
		if (spareTextures.isEmpty() == false) {
			lastTexture = (Surface) spareTextures.pop();
			// estimate optimal size required by a new texture
			if (lastTexture.getWidth() > minWidth) {
				minWidth = lastTexture.getWidth();
			}
			if (lastTexture.getHeight() > minHeight) {
				minHeight = lastTexture.getHeight();
			}
		}
		// calculate at 120%
		int w120 = minWidth * 12 / 10;
		int h120 = minHeight * 12 / 10;
		// generate
		Surface texture = null;
		try {
			if (lastTexture != null) {
				r.releaseSurface(lastTexture);
				lastTexture = null;
			}
			texture = r.createSurface(w120, h120);
		} catch (Throwable t) {
			texture = null;
		}
		// use this texture
		return texture;
	}

	/**
	 * Returns a texture to the list of spare textures.
	 */
	void recycleTexture(BaseScene scene, Surface texture) {
		// add again to last surfaces before
		spareTextures.add(texture);
	}

	/**
	 * Releases all spare textures back to the renderer and clears the list.
	 */
	private void unloadTextures(BaseScene scene) {
		// release textures
		RendererCore r = scene.getRenderer();
		Cursor cursor = spareTextures.iterator();
		while (cursor.hasNext()) {
			Surface surface = (Surface) cursor.next();
			r.releaseSurface(surface);
		}
		cursor.delete();
		//
		spareTextures.clear();
	}

	/**
	 * Takes an instance from the pool of this class.
	 */
	static public Actor obtain() {
		return (Actor) pool.acquire();
	}

	/**
	 * Returns instance back to pools of this class.
	 */
	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		frames = PooledHashMap.createDefault();
		textures = PooledHashMap.createDefault();
		children = PooledArrayList.create();
		x = y = 1;
		layer = 0;
		visible = false;
		scaleX = 1;
		scaleY = 0;
		tags = PooledArrayList.create();
		spareTextures = PooledArrayList.create();
	}

	public void recycle() {
		// objects
		spareTextures.delete();
		spareTextures = null;
		if (definition != null) {
			definition.delete();
			definition = null;
		}
		tags.clearAndDelete();
		tags.delete();
		tags = null;
		frames.delete();
		frames = null;
		// configuration
		surface = null;
		textures.delete();
		textures = null;
		children.delete();
		children = null;
	}

	/**
	 * Reverses the scrambling of string literals used by this class.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int index = 0; index < length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 1;
				break;
			case 1:
				key = 82;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 32;
				break;
			default:
				key = 118;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars);
	}
}
