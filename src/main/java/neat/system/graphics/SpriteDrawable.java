/*
 * Buffer shown on screen through one DirectX sprite taken from a DxControl. The surface it
 * attaches to must be a SpriteSurface. attach sizes the sprite to that surface and binds its
 * DxSurface, and the renderer hooks add the sprite to the surface or remove it. release and
 * acquire let the sprite be dropped and rebuilt while the drawable keeps its surface. draw only
 * grows a crop box by this buffer's area.
 */
package neat.system.graphics;

import neat.system.TrackedPool;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Buffer;
import neat.system.graphics.renderer.Surface;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxSprite;
import neat.system.wrapper.directx.DxSurface;

/**
 * Buffer drawn through a DirectX sprite.
 */

public class SpriteDrawable extends Buffer implements SpriteOwner, Drawable
{
    private DxSprite sprite;

    private DxControl control;

    public void attach(Surface surface)
    {
        super.attach(surface);

        DxSurface dxSurface = ((SpriteSurface)surface).surface;

        sprite.setSize(surface.getWidth(), surface.getHeight());
        sprite.tempSetSurface(dxSurface);
        // UV 0,0 to 1,1 maps the whole surface texture onto the sprite.
        sprite.setSurfaceUV(0, 0, 1, 1);
    }

    protected void attachToRenderer()
    {
        SpriteSurface spriteSurface = (SpriteSurface)getSurface();
        spriteSurface.attachSprite(this.sprite);
    }

    protected void detachFromRenderer()
    {
        SpriteSurface spriteSurface = (SpriteSurface)getSurface();
        spriteSurface.detachSprite(this.sprite);
    }

    public void release()
    {
        if (this.sprite != null)
        {
            control.deleteSprite(this.sprite);
            this.sprite = null;
        }
    }

    public void acquire()
    {
        // Any current sprite goes back to the control first, so calling acquire twice does not
        // hold two sprites.
        release();

        this.sprite = control.getSprite();
        if (sprite == null)
        {
            throw new RuntimeException(decode(""));
        }

        Surface surface = getSurface();
        if (surface != null)
        {
            DxSurface dxSurface = ((SpriteSurface)surface).surface;
            // Sizes from the surface's image spec, where attach uses the surface's own width and
            // height.
            sprite.setSize(surface.getImageSpec().getWidth(), surface.getImageSpec().getHeight());
            sprite.tempSetSurface(dxSurface);
            sprite.setSurfaceUV(0, 0, 1, 1);
        }
    }

    // implements Drawable

    public void draw(Bounds cropBox)
    {
        if (! isVisible())
        {
            return;
        }

        // An invalid box starts as this buffer's rectangle. A buffer at 10,20 of size 30x40 sets
        // the box to that; a later one at 50,20 of size 10x10 widens it to 10,20 of size 50x40.
        if (! cropBox.isValid())
        {
            cropBox.set(getX(), getY(), getWidth(), getHeight());
        }
        else
        {
            cropBox.union(getX(), getY(), getWidth(), getHeight());
        }
    }

    private static TrackedPool pool = new TrackedPool(SpriteDrawable.class);

    public static SpriteDrawable obtain(DxControl control)
    {
        SpriteDrawable drawable = (SpriteDrawable)pool.acquire();

        if (control == null)
        {
            throw new RuntimeException(decode(""));
        }

        // recycle clears control, so an instance that arrives with a control already set is
        // rejected.
        if (drawable.control != null)
        {
            throw new RuntimeException(decode(""));
        }

        drawable.control = control;
        drawable.sprite = control.getSprite();

        if (drawable.sprite == null)
        {
            throw new RuntimeException(decode(""));
        }

        return drawable;
    }

    public void delete()
    {
        pool.release(this);
    }

    public void reuse()
    {
            super.reuse();
    }

    public void recycle()
    {
        // recycle requires a live sprite, so a call to release must be followed by acquire before
        // the drawable goes back to the pool.
        if (this.sprite == null)
        {
            throw new RuntimeException(decode(""));
        }

        control.deleteSprite(this.sprite);
        this.sprite = null;
        this.control = null;

        super.recycle();
    }


    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decode(String s)
    {
        char[] c = s.toCharArray();
        for (int i=0,l=c.length;i<l;i++)
        {
            c[i]^=(i%5==0)?71:((i%5==1)?68:((i%5==2)?21:((i%5==3)?126:65)));
        }
        return new String(c);
    }
}
