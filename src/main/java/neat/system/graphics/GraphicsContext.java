/*
 * Puts one of two back ends, a software one drawing to a window handle and a DirectX one, behind
 * the Renderer interface. It records every buffer, surface, canvas and sized or buffered surface
 * it hands out in one of four lists. A release must find the object in its list before the
 * delegate disposes of it. The lists let the context drop and rebuild sprites around a fullscreen
 * switch or a lost DirectX device, and let endFrame merge the bounds of drawables. Contexts are
 * pooled: obtain sets the owner, reuse builds the lists and recycle frees them.
 */
package neat.system.graphics;

import java.awt.Graphics;
import java.awt.Image;

import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.system.ManagedObject;
import neat.system.Poolable;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Buffer;
import neat.system.graphics.renderer.Canvas;
import neat.system.graphics.renderer.Effect;
import neat.system.graphics.renderer.ImageSpec;
import neat.system.graphics.renderer.RenderDelegate;
import neat.system.graphics.renderer.RenderState;
import neat.system.graphics.renderer.Renderer;
import neat.system.graphics.renderer.RendererCore;
import neat.system.graphics.renderer.Surface;
import neat.system.wrapper.awt.DeviceHandle;
import neat.system.wrapper.directx.DirectXService;

public class GraphicsContext implements Renderer, Poolable {

    /**
     * This is the current back end. It is null after obtain until setWindowTarget or
     * setDirectXTarget runs, and every delegate-backed method dereferences it.
     */
    private RenderDelegate delegate;
    private ManagedObject owner;
    private PooledArrayList bufferList;
    private PooledArrayList surfaceList;
    private PooledArrayList canvasList;
    /**
     * Holds what createSizedSurface and createBufferedSurface return, kept apart from surfaceList
     * so that releaseBufferedSurface disposes of them through the delegate's buffered path.
     */
    private PooledArrayList textureList;
    /**
     * beginFrame sets this when the DirectX device reports lost graphics, and reads it on the next
     * frame to decide whether to resume items.
     */
    private boolean needsRestore;

    public GraphicsContext() {
        super();
    }

    RendererCore findRenderer() {
        // Returns null when the owner has nothing under RENDERER_KEY, a case that resumeItems
        // checks for.
        return (RendererCore) owner.lookup(RendererCore.RENDERER_KEY);
    }

    @Override
    public void setWindowTarget(DeviceHandle gdiTarget) {
        // The old delegate is deactivated before its replacement is built, so only one back end is
        // active at a time. The tracked lists are left untouched by the switch.
        if (delegate != null) {
            delegate.setActive(false);
            delegate = null;
        }
        delegate = new SoftwareGraphics(gdiTarget, owner);
        delegate.setActive(true);
    }

    @Override
    public void setDirectXTarget(DirectXService dxTarget) {
        if (delegate != null) {
            delegate.setActive(false);
            delegate = null;
        }
        delegate = new DirectXGraphics(dxTarget, owner);
        delegate.setActive(true);
    }

    @Override
    public boolean isWindowTarget() {
        return delegate instanceof SoftwareGraphics;
    }

    @Override
    public boolean isDirectXTarget() {
        return delegate instanceof DirectXGraphics;
    }

    public boolean consumeWindowDirty() {
        // Valid only on a window target. On a DirectX target the cast throws ClassCastException,
        // and the same holds for getImage.
        return ((SoftwareGraphics) delegate).consumeDirty();
    }

    @Override
    public Image getImage() {
        return ((SoftwareGraphics) delegate).getImage();
    }

    public void paint(Graphics g, boolean b) {
        // Does nothing when there is no Graphics, no delegate, or a DirectX target.
        if (g == null) return;
        if (delegate == null) return;
        if (delegate instanceof SoftwareGraphics) {
            ((SoftwareGraphics) delegate).paint(g, b);
        }
    }

    @Override
    public Buffer createBuffer() {
        Buffer buffer = delegate.createBuffer();
        bufferList.add(buffer);
        return buffer;
    }

    @Override
    public void releaseBuffer(Buffer buffer) {
        // Releasing an object this context did not create, or releasing it a second time, finds
        // nothing in the list and throws instead of disposing. The other release methods follow
        // the same rule.
        if (bufferList.remove(buffer)) {
            delegate.disposeBuffer(buffer);
        } else {
            throw new RuntimeException(decode("") + buffer);
        }
    }

    @Override
    public Surface createSurface() {
        Surface surface = delegate.createSurface();
        surfaceList.add(surface);
        return surface;
    }

    @Override
    public Surface createSurfaceFor(ImageSpec spec) {
        Surface surface = delegate.createSurfaceFor(spec);
        surfaceList.add(surface);
        return surface;
    }

    @Override
    public void releaseSurface(Surface surface) {
        if (surfaceList.remove(surface)) {
            delegate.disposeSurface(surface);
        } else {
            throw new RuntimeException(decode("") + surface);
        }
    }

    @Override
    public Canvas createCanvas() {
        Canvas canvas = delegate.createCanvas();
        canvasList.add(canvas);
        return canvas;
    }

    @Override
    public void releaseCanvas(Canvas canvas) {
        if (canvasList.remove(canvas)) {
            delegate.disposeCanvas(canvas);
        } else {
            throw new RuntimeException(decode("") + canvas);
        }
    }

    @Override
    public Surface createSizedSurface(int width, int height) {
        Surface surface = delegate.createSizedSurface(width, height);
        textureList.add(surface);
        return surface;
    }

    @Override
    public Surface createBufferedSurface(ImageSpec spec) {
        Surface surface = delegate.createBufferedSurface(spec);
        textureList.add(surface);
        return surface;
    }

    @Override
    public void releaseBufferedSurface(Surface surface) {
        if (textureList.remove(surface)) {
            delegate.disposeBufferedSurface(surface);
        } else {
            throw new RuntimeException(decode("") + surface);
        }
    }

    @Override
    public boolean isAccelerated() {
        return delegate.isAccelerated();
    }

    @Override
    public void endFrame() {
        // Only the DirectX path computes a transparent rectangle. The Bounds starts out unset, and
        // each buffer and canvas that is Drawable grows it.
        if (delegate instanceof DirectXGraphics) {
            Bounds b = Bounds.obtain();
            if (bufferList != null) {
                for (int i = 0; i < bufferList.count(); ++i) {
                    Buffer buffer = (Buffer) bufferList.get(i);
                    if (buffer instanceof Drawable) {
                        ((Drawable) buffer).draw(b);
                    }
                }
            }
            if (canvasList != null) {
                for (int i = 0; i < canvasList.count(); ++i) {
                    Canvas canvas = (Canvas) canvasList.get(i);
                    if (canvas instanceof Drawable) {
                        ((Drawable) canvas).draw(b);
                    }
                }
            }
            // When no visible drawable added an area, the bounds stay invalid and the rectangle is
            // sent as 0,0 with width and height -1.
            if (b.isValid()) {
                ((DirectXGraphics) delegate).setTransparentRect(b.x, b.y, b.width, b.height);
            } else {
                ((DirectXGraphics) delegate).setTransparentRect(0, 0, -1, -1);
            }
            b.delete();
        }
        // Both back ends end painting here, after the DirectX rectangle has been set.
        delegate.endPainting();
    }

    @Override
    public void beginFrame() {
        // Trace of the DirectX checks: in frame 1 the device is lost, so needsRestore becomes true
        // and nothing resumes. In frame 2 the device is back, so lost takes the stored true and
        // resumeItems runs once. While the device stays lost, resuming is postponed each frame.
        delegate.beginPainting();
        if (delegate instanceof DirectXGraphics) {
            boolean lost = needsRestore;
            needsRestore = false;
            if (((DirectXGraphics) delegate).isGraphicsLost()) {
                needsRestore = true;
                lost = false;
            }
            if (lost) {
                resumeItems();
            }
        }
    }

    @Override
    public int getWidth() {
        return delegate.getWidth();
    }

    @Override
    public int getHeight() {
        return delegate.getHeight();
    }

    @Override
    public void setFullscreen(boolean fs) {
        // Sprites are released before the mode change and reacquired after it, and resumeItems
        // then also restores the renderer.
        suspendItems();
        delegate.setFullscreen(fs);
        resumeItems();
    }

    @Override
    public boolean isFullscreen() {
        return delegate.isFullscreen();
    }

    /**
     * Goes through surfaces, sized or buffered surfaces, buffers and canvases in that order,
     * releasing the sprite of each one that is a SpriteOwner and skipping the rest. Null lists, as
     * after recycle, are skipped.
     */
    @Override
    public void suspendItems() {
        if (surfaceList != null) {
            for (int i = 0; i < surfaceList.count(); i++) {
                Surface surface = (Surface) surfaceList.get(i);
                if (surface instanceof SpriteOwner) {
                    ((SpriteOwner) surface).release();
                }
            }
        }
        if (textureList != null) {
            for (int i = 0; i < textureList.count(); i++) {
                Surface surface = (Surface) textureList.get(i);
                if (surface instanceof SpriteOwner) {
                    ((SpriteOwner) surface).release();
                }
            }
        }
        if (bufferList != null) {
            for (int i = 0; i < bufferList.count(); i++) {
                Buffer buffer = (Buffer) bufferList.get(i);
                if (buffer instanceof SpriteOwner) {
                    ((SpriteOwner) buffer).release();
                }
            }
        }
        if (canvasList != null) {
            for (int i = 0; i < canvasList.count(); i++) {
                Canvas canvas = (Canvas) canvasList.get(i);
                if (canvas instanceof SpriteOwner) {
                    ((SpriteOwner) canvas).release();
                }
            }
        }
    }

    /**
     * Reverses suspendItems over the same lists in the same order. It then asks the owner's
     * renderer, if one is found, to restore its state.
     */
    @Override
    public void resumeItems() {
        if (surfaceList != null) {
            for (int i = 0; i < surfaceList.count(); i++) {
                Surface surface = (Surface) surfaceList.get(i);
                if (surface instanceof SpriteOwner) {
                    ((SpriteOwner) surface).acquire();
                }
            }
        }
        if (textureList != null) {
            for (int i = 0; i < textureList.count(); i++) {
                Surface surface = (Surface) textureList.get(i);
                if (surface instanceof SpriteOwner) {
                    ((SpriteOwner) surface).acquire();
                }
            }
        }
        if (bufferList != null) {
            for (int i = 0; i < bufferList.count(); i++) {
                Buffer buffer = (Buffer) bufferList.get(i);
                if (buffer instanceof SpriteOwner) {
                    ((SpriteOwner) buffer).acquire();
                }
            }
        }
        if (canvasList != null) {
            for (int i = 0; i < canvasList.count(); i++) {
                Canvas canvas = (Canvas) canvasList.get(i);
                if (canvas instanceof SpriteOwner) {
                    ((SpriteOwner) canvas).acquire();
                }
            }
        }
        RendererCore rendererCore = findRenderer();
        if (rendererCore != null) {
            rendererCore.restore();
        }
    }

    /**
     * Sound and music objects pass straight to the delegate without being tracked, so they are
     * neither suspended nor checked on release.
     */
    @Override
    public RenderState createSound() {
        return delegate.createSound();
    }

    @Override
    public void releaseSound(RenderState sound) {
        delegate.disposeSound(sound);
    }

    @Override
    public Effect createMusic() {
        return delegate.createMusic();
    }

    @Override
    public void releaseMusic(Effect effect) {
        delegate.disposeMusic(effect);
    }

    @Override
    public void shutdown(PooledString reason) {
        // Forwarded to the delegate unchanged, like the document and box calls below.
        delegate.shutdown(reason);
    }

    @Override
    public void openDocument(PooledString document) {
        delegate.openDocument(document);
    }

    @Override
    public PooledString getBox(PooledString key) {
        return delegate.getBox(key);
    }

    @Override
    public void setBox(PooledString key, PooledString value) {
        delegate.setBox(key, value);
    }

    private static TrackedPool pool = new TrackedPool(GraphicsContext.class);

    public static GraphicsContext obtain(ManagedObject owner) {
        GraphicsContext context = (GraphicsContext) pool.acquire();
        // Clearing the delegate stops a pooled context from keeping an earlier back end. The
        // caller must set a target before using any delegate-backed method.
        context.delegate = null;
        context.owner = owner;
        return context;
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Each reuse gives the context fresh empty lists. With needsRestore false, a new context does
     * not resume items on its first frame.
     */
    public void reuse() {
        bufferList = PooledArrayList.create();
        surfaceList = PooledArrayList.create();
        canvasList = PooledArrayList.create();
        textureList = PooledArrayList.create();
        needsRestore = false;
    }

    /**
     * Each list is deleted and set to null, and the null checks in endFrame, suspendItems and
     * resumeItems rely on that.
     */
    public void recycle() {
        if (bufferList != null) {
            bufferList.delete();
            bufferList = null;
        }
        if (surfaceList != null) {
            surfaceList.delete();
            surfaceList = null;
        }
        if (surfaceList != null) {
            surfaceList.delete();
            surfaceList = null;
        }
        if (canvasList != null) {
            canvasList.delete();
            canvasList = null;
        }
        if (textureList != null) {
            textureList.delete();
            textureList = null;
        }
    }

    /**
     * Wraps the checked ClassNotFoundException in a NoClassDefFoundError, which is unchecked, so
     * callers need no try block.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Reverses the XOR obfuscation applied to string constants.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            // The key repeats every five characters by position. XOR is its own inverse, so
            // running the output through again restores the input.
            switch (index % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }

}
