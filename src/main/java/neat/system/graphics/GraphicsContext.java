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

    private RenderDelegate delegate;
    private ManagedObject owner;
    private PooledArrayList surfaceList;
    private PooledArrayList handleList;
    private PooledArrayList nodeList;
    private PooledArrayList sliceList;
    private boolean needsRestore;

    public GraphicsContext() {
        super();
    }

    RendererCore findRenderer() {
        return (RendererCore) owner.lookup(RendererCore.RENDERER_KEY);
    }

    @Override
    public void setWindowTarget(DeviceHandle gdiTarget) {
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

    public boolean isGdiReady() {
        return ((SoftwareGraphics) delegate).isValid();
    }

    @Override
    public Image getImage() {
        return ((SoftwareGraphics) delegate).getImage();
    }

    public void paint(Graphics g, boolean b) {
        if (g == null) return;
        if (delegate == null) return;
        if (delegate instanceof SoftwareGraphics) {
            ((SoftwareGraphics) delegate).paint(g, b);
        }
    }

    @Override
    public Buffer createBuffer() {
        Buffer bitmap = delegate.createViewport();
        surfaceList.add(bitmap);
        return bitmap;
    }

    @Override
    public void releaseBuffer(Buffer bitmap) {
        if (surfaceList.remove(bitmap)) {
            delegate.disposeViewport(bitmap);
        } else {
            throw new RuntimeException(decode("") + bitmap);
        }
    }

    @Override
    public Surface getSurface() {
        Surface amiBitmap = delegate.createSurface();
        handleList.add(amiBitmap);
        return amiBitmap;
    }

    @Override
    public Surface createTrackedSurface(ImageSpec config) {
        Surface amiBitmap = delegate.createSurfaceFor(config);
        handleList.add(amiBitmap);
        return amiBitmap;
    }

    @Override
    public void releaseSurface(Surface surface) {
        if (handleList.remove(surface)) {
            delegate.disposeSurface(surface);
        } else {
            throw new RuntimeException(decode("") + surface);
        }
    }

    @Override
    public Canvas createNode() {
        Canvas su = delegate.createCanvas();
        nodeList.add(su);
        return su;
    }

    @Override
    public void releaseNode(Canvas sprite) {
        if (nodeList.remove(sprite)) {
            delegate.disposeCanvas(sprite);
        } else {
            throw new RuntimeException(decode("") + sprite);
        }
    }

    @Override
    public Surface createSizedSurface(int width, int height) {
        Surface bitmaps = delegate.createSizedSurface(width, height);
        sliceList.add(bitmaps);
        return bitmaps;
    }

    @Override
    public Surface createSurfaceFrom(ImageSpec config) {
        Surface bitmaps = delegate.createBufferedSurface(config);
        sliceList.add(bitmaps);
        return bitmaps;
    }

    @Override
    public void releaseSurfaceCopy(Surface bitmaps) {
        if (sliceList.remove(bitmaps)) {
            delegate.disposeBufferedSurface(bitmaps);
        } else {
            throw new RuntimeException(decode("") + bitmaps);
        }
    }

    @Override
    public boolean isDirty() {
        return delegate.isAccelerated();
    }

    @Override
    public void endFrame() {
        if (delegate instanceof DirectXGraphics) {
            Bounds b = Bounds.obtain();
            if (surfaceList != null) {
                for (int i = 0; i < surfaceList.count(); ++i) {
                    Buffer bitmap = (Buffer) surfaceList.get(i);
                    if (bitmap instanceof Drawable) {
                        ((Drawable) bitmap).draw(b);
                    }
                }
            }
            if (nodeList != null) {
                for (int i = 0; i < nodeList.count(); ++i) {
                    Canvas sprite = (Canvas) nodeList.get(i);
                    if (sprite instanceof Drawable) {
                        ((Drawable) sprite).draw(b);
                    }
                }
            }
            if (b.isValid()) {
                ((DirectXGraphics) delegate).setTransparentRect(b.x, b.y, b.width, b.height);
            } else {
                ((DirectXGraphics) delegate).setTransparentRect(0, 0, -1, -1);
            }
            b.delete();
        }
        delegate.endPainting();
    }

    @Override
    public void beginFrame() {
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
        suspendItems();
        delegate.setWindowed(fs);
        resumeItems();
    }

    @Override
    public boolean isReady() {
        return delegate.isWindowed();
    }

    @Override
    public void suspendItems() {
        if (handleList != null) {
            for (int i = 0; i < handleList.count(); i++) {
                Surface bitmap = (Surface) handleList.get(i);
                if (bitmap instanceof SpriteOwner) {
                    ((SpriteOwner) bitmap).release();
                }
            }
        }
        if (sliceList != null) {
            for (int i = 0; i < sliceList.count(); i++) {
                Surface bitmap = (Surface) sliceList.get(i);
                if (bitmap instanceof SpriteOwner) {
                    ((SpriteOwner) bitmap).release();
                }
            }
        }
        if (surfaceList != null) {
            for (int i = 0; i < surfaceList.count(); i++) {
                Buffer bitmap = (Buffer) surfaceList.get(i);
                if (bitmap instanceof SpriteOwner) {
                    ((SpriteOwner) bitmap).release();
                }
            }
        }
        if (nodeList != null) {
            for (int i = 0; i < nodeList.count(); i++) {
                Canvas surQuad = (Canvas) nodeList.get(i);
                if (surQuad instanceof SpriteOwner) {
                    ((SpriteOwner) surQuad).release();
                }
            }
        }
    }

    @Override
    public void resumeItems() {
        if (handleList != null) {
            for (int i = 0; i < handleList.count(); i++) {
                Surface bitmap = (Surface) handleList.get(i);
                if (bitmap instanceof SpriteOwner) {
                    ((SpriteOwner) bitmap).acquire();
                }
            }
        }
        if (sliceList != null) {
            for (int i = 0; i < sliceList.count(); i++) {
                Surface bitmap = (Surface) sliceList.get(i);
                if (bitmap instanceof SpriteOwner) {
                    ((SpriteOwner) bitmap).acquire();
                }
            }
        }
        if (surfaceList != null) {
            for (int i = 0; i < surfaceList.count(); i++) {
                Buffer bitmap = (Buffer) surfaceList.get(i);
                if (bitmap instanceof SpriteOwner) {
                    ((SpriteOwner) bitmap).acquire();
                }
            }
        }
        if (nodeList != null) {
            for (int i = 0; i < nodeList.count(); i++) {
                Canvas surQuad = (Canvas) nodeList.get(i);
                if (surQuad instanceof SpriteOwner) {
                    ((SpriteOwner) surQuad).acquire();
                }
            }
        }
        RendererCore rendererCore = findRenderer();
        if (rendererCore != null) {
            rendererCore.restore();
        }
    }

    @Override
    public RenderState getRenderState() {
        return delegate.createSprite();
    }

    @Override
    public void setRenderState(RenderState state) {
        delegate.disposeSprite(state);
    }

    @Override
    public Effect getViewport() {
        return delegate.createEffect();
    }

    @Override
    public void setViewport(Effect viewportInfo) {
        delegate.disposeEffect(viewportInfo);
    }

    @Override
    public void setTransform(PooledString transformKey) {
        delegate.shutdown(transformKey);
    }

    @Override
    public void multiplyTransform(PooledString matrixKey) {
        delegate.openDocument(matrixKey);
    }

    @Override
    public PooledString getTransform(PooledString matrixKey) {
        return delegate.getBox(matrixKey);
    }

    @Override
    public void setClipTransform(PooledString matrixKey, PooledString matrixKey2) {
        delegate.setBox(matrixKey, matrixKey2);
    }

    private static TrackedPool pool = new TrackedPool(GraphicsContext.class);

    public static GraphicsContext obtain(ManagedObject owner) {
        GraphicsContext rit = (GraphicsContext) pool.acquire();
        rit.delegate = null;
        rit.owner = owner;
        return rit;
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        surfaceList = PooledArrayList.create();
        handleList = PooledArrayList.create();
        nodeList = PooledArrayList.create();
        sliceList = PooledArrayList.create();
        needsRestore = false;
    }

    public void recycle() {
        if (surfaceList != null) {
            surfaceList.delete();
            surfaceList = null;
        }
        if (handleList != null) {
            handleList.delete();
            handleList = null;
        }
        if (handleList != null) {
            handleList.delete();
            handleList = null;
        }
        if (nodeList != null) {
            nodeList.delete();
            nodeList = null;
        }
        if (sliceList != null) {
            sliceList.delete();
            sliceList = null;
        }
    }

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
