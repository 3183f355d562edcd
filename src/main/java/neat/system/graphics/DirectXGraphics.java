/*
 * Render delegate backed by a DirectX control that creates and disposes sprite-based buffers,
 * surfaces, canvases, sound and music objects, and manages the display mode. setActive drops any
 * previous SpriteDrawer, runs updateDisplayMode, sizes a new SpriteDrawer from the renderer's
 * current mode list and attaches it to the renderer. createSurface and createSurfaceFor hand out
 * that shared drawer, so they rely on setActive having run. updateDisplayMode and applyMode
 * negotiate windowed or fullscreen settings through DxSet objects, falling back step by step when
 * the control refuses a set. beginPainting and endPainting bracket each frame.
 */
package neat.system.graphics;

import neat.pool.Cursor;
import neat.pool.PooledString;
import neat.system.ManagedObject;
import neat.system.graphics.renderer.Buffer;
import neat.system.graphics.renderer.Canvas;
import neat.system.graphics.renderer.Effect;
import neat.system.graphics.renderer.ImageSpec;
import neat.system.graphics.renderer.RenderDelegate;
import neat.system.graphics.renderer.RenderState;
import neat.system.graphics.renderer.RendererCore;
import neat.system.graphics.renderer.Surface;
import neat.system.wrapper.directx.DirectXService;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxModeDesc;
import neat.system.wrapper.directx.DxSet;

public class DirectXGraphics extends RenderDelegate {

	// model
	private int width;
	private int height;
	/**
	 * Requested screen state; updateDisplayMode may overwrite it with the window state the control
	 * actually granted.
	 */
	private boolean fullscreen;

	// mode
	private boolean modeChanged;

	// dx
	private DxControl control;

	// surface
	private RendererCore renderer;
	/**
	 * Created by setActive at the current mode's size and null while inactive; each SpriteSurface
	 * made here shares it.
	 */
	private SpriteDrawer buffer;


	public Buffer createBuffer() {

		SpriteDrawable result = SpriteDrawable.obtain(control);
		if (result==null) throw new RuntimeException(decode(""));

		return result;
	}

	public void disposeBuffer(Buffer drawable) {

		((SpriteDrawable)drawable).delete();
	}

	public Surface createSurface() {

		SpriteSurface result = SpriteSurface.obtain(renderer.getAssetService(),control,buffer);
		if (result==null) throw new RuntimeException(decode(""));

		return result;
	}

	public Surface createSurfaceFor(ImageSpec spec) {

		SpriteSurface result = SpriteSurface.obtainWithBuffer(control, buffer, spec);
		if (result==null) throw new RuntimeException(decode(""));

		return result;
	}

	public void disposeSurface(Surface surface) {

		((SpriteSurface)surface).delete();
	}

	public Canvas createCanvas() {

		SpriteNode layer = SpriteNode.obtain(control);
		if (layer==null) throw new RuntimeException(decode(""));

		return layer;
	}

	public void disposeCanvas(Canvas canvas) {

		((SpriteNode)canvas).delete();
	}

	public Surface createSizedSurface(int w, int h) {

		SurfaceCanvas result = SurfaceCanvas.obtain(renderer.getAssetService(),control,w,h);
		if (result==null) throw new RuntimeException(decode(""));

		return result;
	}

	public Surface createBufferedSurface(ImageSpec spec) {

		SurfaceCanvas result = SurfaceCanvas.obtainWithBuffer(this.control,spec);
		if (result==null) throw new RuntimeException(decode(""));

		return result;
	}

	public void disposeBufferedSurface(Surface surface) {

		((SurfaceCanvas)surface).delete();
	}

	public boolean isGraphicsLost() {

		return control.getGraphicsLost();
	}

	public boolean isAccelerated() {

		return true;
	}

	public void beginPainting() {

		if (control==null) throw new RuntimeException(decode(""));

		control.beginPainting();
	}

	/**
	 * Ends the frame first and only then presents it with showDisplay.
	 */
	public void endPainting() {

		if (control==null) throw new RuntimeException(decode(""));
		control.endPainting();

		control.showDisplay();
	}

	public int getWidth() {

		return width;
	}

	public int getHeight() {

		return height;
	}

	/**
	 * Returns without change when the state already matches or when modeChanged is false.
	 * updateDisplayMode sets modeChanged when it configures DirectDraw and clears it when the
	 * control grants a different window state than requested. On a failed update the old flag is
	 * restored, so fullscreen keeps describing the active mode.
	 */
	public void setFullscreen(boolean wanted) {

		if (fullscreen==wanted) return;
		if (!modeChanged) return;

		boolean oldFullscreen = fullscreen;
		this.fullscreen = wanted;

		// update
		if (!updateDisplayMode()) this.fullscreen = oldFullscreen;
	}

	public boolean isFullscreen() {

		return fullscreen;
	}

	public void setTransparentRect(int x0, int y0, int x1, int y1) {

		control.setTransparentRect(x0,y0,x1,y1);
	}

	/**
	 * A windowed set is applied as given. For fullscreen it searches the renderer's mode list in
	 * two passes: the first wants the exact width and height, the second accepts any mode at least
	 * that large. Within each pass the pixel formats are tried in list order, each against every
	 * mode index until getModeDesc returns false. A negative bit count in a format matches any
	 * value. The first mode the control accepts through update wins; for example, when 800x600 is
	 * wanted and no exact mode exists, a 1024x768 mode of matching depth is taken in the second
	 * pass.
	 */
	private boolean applyMode(DxSet set) {

		if (set.isWindowed) {
			if (!control.update(set)) return false;

		} else {
			// mode-list
			DxModeList modes = renderer.currentModes();
			if (modes==null) return false;

			// needs a size and pixel formats
			if (modes.width<0 || modes.height<0 || modes.entries==null) return false;
			DxModeDesc desc = DxModeDesc.newDxModeDesc();

			// loop modes, exact size first, then larger ones
			boolean matched = false;
			DxSet dxSet = control.getSet();
			for (int flags = 0; flags<2; flags++) {

				boolean exact = (flags==0);
				Cursor cursor = modes.entries.cursor();
				while (cursor.hasNext()) {
					PixelFormat depth = (PixelFormat)cursor.next();
					// Starts at -1 so the pre-increment probes index 0 first.
					int index = -1;
					while (dxSet.getModeDesc(++index,desc)) {
						// try match
						boolean equal = true;
						equal&= exact? (desc.width==modes.width) && (desc.height==modes.height):
						      (desc.width>=modes.width) && (desc.height>=modes.height);
						equal&= (depth.bitCount<0 || desc.bitCount==depth.bitCount);
						equal&= (depth.rBitCount<0 || desc.rBitCount==depth.rBitCount);
						equal&= (depth.gBitCount<0 || desc.gBitCount==depth.gBitCount);
						equal&= (depth.bBitCount<0 || desc.bBitCount==depth.bBitCount);
						equal&= (depth.aBitCount<0 || desc.aBitCount==depth.aBitCount);

						// apply mode
						if (!equal) continue;
						set.mode = index;
						if (!control.update(set)) continue;
						matched=true; break;
					}

					if (matched) break;
				}
				// The cursor and the descriptor are pooled objects and are deleted before leaving
				// the search.
				cursor.delete();

				if (matched) break;
			}
			desc.delete();

			// exit if failed
			if (!matched) return false;
		}

		return true;
	}

	/**
	 * Reads the control's current settings into a new DxSet. If DirectDraw is not active yet, it
	 * starts from the optimal set, turns off Direct3D and tries applyMode with fewer options each
	 * time: the requested window state with audio, then without audio, then the opposite window
	 * state with audio, then that without audio. It then reads back what was applied and adopts
	 * the granted window state. Each return path deletes the DxSet.
	 */
	private boolean updateDisplayMode() {

		// get current mode
		DxSet set = control.createSet();
		control.getSet(set);

		// set up DirectDraw if not active
		if (!set.isDirectDraw) {
			control.getOptimalSet(set);

			set.isD3D = false;
			set.deviceType = 0;

			// device
			set.areRenderingInSystemMemory = false;
			set.areSurfacesInSystemMemory = true;
			set.areSurfacesInVideoMemory = true;
			set.areTransparentSurfacesPaintingInSystemMemory = true;

			// apply changes
			modeChanged = true;

			// flags
			boolean withAudio = true;
			set.isWindowed = !fullscreen;
			set.isDirectMusic = withAudio;
			set.isDirectSound = withAudio;

			// apply
			if (!applyMode(set)) {
				// without audio
				if (withAudio) {
					set.isDirectMusic = false;
					set.isDirectSound = false;
					if (!applyMode(set)) {
						// without window
						set.isWindowed = fullscreen;
						set.isDirectMusic = withAudio;
						set.isDirectSound = withAudio;
						if (!applyMode(set)) {
							if (!withAudio) {
								control.deleteSet(set);
								return false;
							}
							// basic
							set.isDirectMusic = false;
							set.isDirectSound = false;
							if (!applyMode(set)) {
								control.deleteSet(set);
								return false;
							}
						}
					}
				}
			}

			// update desired
			control.getSet(set);
			if (fullscreen!=!set.isWindowed) {
				fullscreen=!set.isWindowed;
				modeChanged=false;
			}
		}

		// If the window state still differs from the request, the requested state is applied. If
		// that fails, the set is flipped back; when that succeeds, fullscreen is made to match the
		// state actually in force.
		if (set.isWindowed!=!fullscreen) {
			set.isWindowed = !fullscreen;
			if (!applyMode(set)) {
				set.isWindowed = !set.isWindowed;
				if (!applyMode(set)) {
					control.deleteSet(set);
					return false;
				}
				modeChanged = false;
				fullscreen = !set.isWindowed;
			}
		}

		control.deleteSet(set);
		return true;
	}

	/**
	 * Always discards the previous drawer first, clearing its control link before deleting it;
	 * with enable false it stops there. It throws if the display mode cannot be set, but returns
	 * false when the renderer has no mode list. Width and height come from that list, so getWidth
	 * and getHeight reflect the last activation.
	 */
	public boolean setActive(boolean enable) {

		if (buffer!=null) { buffer.control = null; buffer.delete(); buffer = null; }
		if (!enable) return true;

		// apply display mode
		if (!updateDisplayMode()) throw new RuntimeException(decode(""));

		// pick display-mode
		DxModeList modes = renderer.currentModes();
		if (modes==null) return false;

		// use that
		this.width = modes.width; this.height = modes.height;
		this.buffer = SpriteDrawer.obtain(renderer.getAssetService(),this.width,this.height);
		if (buffer==null) throw new RuntimeException(decode(""));
		this.buffer.control = control;

		// combine
		renderer.attach(buffer);
		control.clearDisplay();

		return true;
	}

	public RenderState createSound() {

		return SoundPlayer.obtain(control);
	}

	public void disposeSound(RenderState sound) {

		sound.delete();
	}

	public Effect createMusic() {

		return MusicPlayer.obtain(control);
	}

	public void disposeMusic(Effect music) {

		music.delete();
	}

	/**
	 * Asks the control to exit with the reason, then sleeps ten seconds, or less if interrupted,
	 * before ending the JVM with status 0.
	 */
	public void shutdown(PooledString reason) {

		control.exit(reason);

		try { Thread.sleep(10000); } catch (Throwable t) {}
		System.exit(0);
	}

	public void openDocument(PooledString document) {

		control.openDocument(document);
	}

	public PooledString getBox(PooledString key) {

		return control.getBox(key);
	}

	public void setBox(PooledString key, PooledString value) {

		control.setBox(key,value);
	}

	/**
	 * A DxControl is required at construction. The renderer is looked up under
	 * RendererCore.RENDERER_KEY and is used by createSurface, createSizedSurface and setActive.
	 */
	DirectXGraphics(DirectXService service, ManagedObject managed) {

		this.control = service.getDxControl();
		if (control==null) throw new RuntimeException(decode(""));
		this.renderer = (RendererCore)managed.lookup(RendererCore.RENDERER_KEY);
	}

	/**
	 * Undoes a per-character XOR whose key cycles through five values by index modulo five.
	 */
	private static String decode(String value) {

		char[] array = value.toCharArray();
		int l = array.length;

		// keys repeat every five characters
		int k0 = 53;int k1 = 72;int k2 = 82;int k3 = 53;int k4 = 78;
		int i = 0;
		while (i<l) {
			int ik;
			switch (i%5) {
				case 0: ik = k0; break;
				case 1: ik = k1; break;
				case 2: ik = k2; break;
				case 3: ik = k3; break;
				default: ik = k4;
			}
			array[i] = (char)(array[i] ^ ik);
			i++;
		}

		return new String(array);
	}
}
