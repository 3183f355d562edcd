/*
 * A pooled session service that owns the list of live sprites and canvases: create methods get
 * objects from the Renderer and record them, and release methods forget them and hand them back.
 * present brackets one draw pass between beginFrame and endFrame; the pass sorts a copy of the
 * list by layer and paints each sprite into the attached screen. Surfaces and sounds are not
 * tracked here, so each one must be released by whoever got it. attach takes a core from the pool
 * and registers it in the session under RENDERER_KEY; reuse creates the sprite list and recycle
 * drops every reference.
 */
package neat.system.graphics.renderer;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.Comparator;

import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.system.ManagedObject;
import neat.system.TrackedPool;
import neat.system.applet.AppletSurface;
import neat.system.applet.AssetService;
import neat.system.graphics.DxModeList;
import neat.system.graphics.Renderable;

/**
 * The session's renderer: creates sprites and surfaces through the Renderer
 * and draws the visible sprites into the back buffer once a frame.
 */
public class RendererCore extends ManagedObject {

	public static final Object RENDERER_KEY = RendererCore.class;

	private static TrackedPool pool = new TrackedPool(RendererCore.class);

	// higher layers lie further back and are drawn first
	private static final Comparator BY_LAYER = new Comparator() {
		public int compare(Object a, Object b) {
			// b minus a sorts higher layers first: a on layer 0 against b on layer 100 gives 100,
			// so a comes after b.
			return ((Buffer)b).getLayer() - ((Buffer)a).getLayer();
		}
	};

	private Renderer renderer;
	private Renderable target;
	private RenderTarget screen;
	private PooledArrayList sprites;
	/**
	 * A sort buffer kept between frames, grown when there are more sprites and never shrunk, so a
	 * steady scene allocates nothing per frame.
	 */
	private Buffer[] order = new Buffer[0];

	public static RendererCore attach(ManagedObject session, Renderer renderer) {
		RendererCore core = (RendererCore)pool.acquire();
		core.renderer = renderer;
		core.attachTo(session, RENDERER_KEY);
		return core;
	}

	public void setTarget(Renderable target) {
		this.target = target;
	}

	public void attach(RenderTarget screen) {
		this.screen = screen;
	}

	/**
	 * The display record set through setTarget, returned as its mode list; null until one is set.
	 */
	public DxModeList currentModes() {
		return target;
	}

	public AssetService getAssetService() {
		// The asset service is found in the session under AppletSurface.lockKey and must be
		// registered there before any load.
		return (AssetService)lookup(AppletSurface.lockKey);
	}

	public Buffer createBuffer() {
		Buffer b = renderer.createBuffer();
		sprites.add(b);
		return b;
	}

	public void releaseBuffer(Buffer b) {
		// The sprite leaves the draw list before the renderer takes it back, so later frames don't
		// paint it.
		sprites.remove(b);
		renderer.releaseBuffer(b);
	}

	public Canvas createCanvas() {
		Canvas c = renderer.createCanvas();
		sprites.add(c);
		return c;
	}

	public void releaseCanvas(Canvas c) {
		sprites.remove(c);
		renderer.releaseCanvas(c);
	}

	// a surface of the screen's size for sprites
	public Surface newSurface() {
		return renderer.createSurface();
	}

	// an image for sprites; null when the asset has none
	public Surface loadSurface(PooledString key, int format) {
		Image i = getAssetService().loadImage(key, format);
		// Unlike create, obtain does not mark the image as owned by the spec.
		return i == null ? null : renderer.createSurfaceFor(ImageSpec.obtain(i));
	}

	public void releaseSurface(Surface s) {
		renderer.releaseSurface(s);
	}

	// a texture for canvases
	public Surface createSurface(int width, int height) {
		return renderer.createSizedSurface(width, height);
	}

	// an image for canvases; null when the asset has none
	public Surface loadImage(PooledString key, int format) {
		Image i = getAssetService().loadImage(key, format);
		return i == null ? null : renderer.createBufferedSurface(ImageSpec.obtain(i));
	}

	public void releaseImage(Surface s) {
		renderer.releaseBufferedSurface(s);
	}

	public void present() {
		renderer.beginFrame();
		draw();
		renderer.endFrame();
	}

	private void draw() {
		int n = sprites.count();
		// e.g. 12 sprites with a buffer of 8 makes a new array of 12, which later frames with 12
		// or fewer sprites reuse.
		if (order.length < n) order = new Buffer[n];
		for (int i = 0; i < n; i++) order[i] = (Buffer)sprites.get(i);
		// Arrays.sort is stable for objects, so sprites on the same layer keep the order in which
		// they were created.
		Arrays.sort(order, 0, n, BY_LAYER);
		for (int i = 0; i < n; i++) {
			// Each slot is nulled even when there is no screen, so the buffer never holds a sprite
			// after the pass.
			if (screen != null) order[i].paint(screen);
			order[i] = null;
		}
	}

	// the frame painted to the window reaches the display
	public void flush() {
		// Toolkit.sync flushes drawing that the windowing system still has pending.
		Toolkit.getDefaultToolkit().sync();
	}

	// the device came back with its surfaces acquired anew: draws the scene again
	public void restore() {
		// Paints without beginFrame and endFrame around it, unlike present.
		draw();
	}

	public void openDocument(PooledString document) {
		renderer.openDocument(document);
	}

	// ends the program, telling the user why when a reason is given
	public void showMessage(PooledString reason) {
		renderer.shutdown(reason);
	}

	// values kept by the host between runs
	public PooledString getString(PooledString key) {
		return renderer.getBox(key);
	}

	public void setString(PooledString key, PooledString value) {
		renderer.setBox(key, value);
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		// The base reuse runs first; the sprite list is new on each reuse.
		super.reuse();
		sprites = PooledArrayList.create();
	}

	public void recycle() {
		// The list goes back to its pool but the sprites in it are not released here.
		sprites.delete();
		sprites = null;
		renderer = null;
		target = null;
		screen = null;
		super.recycle();
	}

	// a sound effect from its SoundRenderable record
	public RenderState loadSound(neat.cache.ShadowBinding binding) {
		// The sound is not added to the sprite list; the caller must release it through the
		// renderer.
		RenderState sound = renderer.createSound();
		sound.load(getAssetService(), binding);
		return sound;
	}
}
