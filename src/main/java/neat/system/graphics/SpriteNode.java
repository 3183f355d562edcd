/*
 * A canvas drawn by a DirectX sprite taken from a DxControl. The sprite is sized to the attached
 * surface's image and mapped over its full texture range. The surface, which must be a
 * SurfaceCanvas, attaches the sprite to rendering and detaches it. release and acquire let
 * GraphicsContext drop and rebuild the sprite around a device loss or mode change, and draw adds
 * the node's area to the frame's bounds.
 */
package neat.system.graphics;

import neat.system.TrackedPool;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Canvas;
import neat.system.graphics.renderer.Surface;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxSprite;
import neat.system.wrapper.directx.DxSurface;

public class SpriteNode extends Canvas implements SpriteOwner, Drawable {

    private DxSprite sprite;
    private DxControl control;
    private boolean pending;

    public SpriteNode() {}

    /**
     * A one-shot flag: it reads true once after each acquire and false from then until the next
     * acquire.
     */
    public boolean consumePending() {
        if (!pending) return false;
        pending = false;
        return true;
    }

    @Override
    public void attach(Surface source) {
        super.attach(source);
        // The cast fails unless the source is a SurfaceCanvas. UV 0,0 to 1,1 maps the whole
        // surface texture onto a sprite with the image's width and height.
        DxSurface dxSrc = ((SurfaceCanvas) source).getSurface();
        sprite.setSize(source.getImageSpec().getWidth(), source.getImageSpec().getHeight());
        sprite.tempSetSurface(dxSrc);
        sprite.setSurfaceUV(0.0F, 0.0F, 1.0F, 1.0F);
    }

    @Override
    protected void attachToRenderer() {
        ((SurfaceCanvas) this.getSurface()).attachSprite(this.sprite);
    }

    @Override
    protected void detachFromRenderer() {
        ((SurfaceCanvas) this.getSurface()).detachSprite(this.sprite);
    }

    public void release() {
        // A second call does nothing, because sprite is null after the first.
        if (sprite != null) {
            control.deleteSprite(sprite);
            sprite = null;
        }
    }

    public void acquire() {
        // Any existing sprite is deleted first, so repeated calls hold one sprite at most. If the
        // control returns none, acquire throws with sprite left null.
        release();
        sprite = control.getSprite();
        if (sprite == null) {
            throw new RuntimeException(decode(""));
        }
        Surface src = this.getSurface();
        // Without an attached surface the new sprite is left unbound until attach binds it.
        if (src != null) {
            DxSurface dxSrc = ((SurfaceCanvas) src).getSurface();
            sprite.setSize(src.getImageSpec().getWidth(), src.getImageSpec().getHeight());
            sprite.tempSetSurface(dxSrc);
            sprite.setSurfaceUV(0.0F, 0.0F, 1.0F, 1.0F);
        }
        pending = true;
    }

    public void draw(Bounds target) {
        // Hidden nodes add nothing. The first visible node sets the bounds to its own rectangle,
        // and later ones are merged in with union.
        if (isVisible()) {
            if (!target.isValid()) {
                target.set(getX(), getY(), getWidth(), getHeight());
            } else {
                target.union(getX(), getY(), getWidth(), getHeight());
            }
        }
    }

    private static TrackedPool pool = new TrackedPool(SpriteNode.class);

    public static SpriteNode obtain(DxControl control) {
        SpriteNode node = (SpriteNode) pool.acquire();
        if (control == null) {
            throw new RuntimeException(decode(""));
        }
        // A pooled node that still holds a control was never recycled, so it is refused. A control
        // that cannot supply a sprite also causes a throw.
        if (node.control != null) {
            throw new RuntimeException(decode(""));
        }
        node.control = control;
        node.sprite = control.getSprite();
        if (node.sprite == null) {
            throw new RuntimeException(decode(""));
        }
        return node;
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        pending = false;
    }

    public void recycle() {
        // Recycling needs a live sprite, so a node whose sprite was released and not reacquired
        // throws here. Clearing control lets obtain's check accept this node again.
        if (sprite == null) {
            throw new RuntimeException(decode(""));
        }
        control.deleteSprite(this.sprite);
        this.sprite = null;
        this.control = null;
        super.recycle();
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
                    key = 11;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }

}
