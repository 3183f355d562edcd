/*
 * Pooled Buffer whose attach and detach hooks do nothing, so it keeps its buffer state without
 * registering anything with a renderer.
 */
package neat.system.graphics;

import neat.system.TrackedPool;
import neat.system.graphics.renderer.Buffer;

public class OverlaySprite extends Buffer
{

    private static TrackedPool pool = new TrackedPool(OverlaySprite.class);

    /**
     * Empty overrides: unlike SpriteDrawable, this class registers no sprite with a surface.
     */
    protected void attachToRenderer() {}

    protected void detachFromRenderer() {}

    public static OverlaySprite obtain()
    {
        return (OverlaySprite) pool.acquire();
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
        super.recycle();
    }


    /**
     * Turns a missing class into an unchecked NoClassDefFoundError.
     */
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
            c[i]^=(i%5==0)?6:((i%5==1)?96:((i%5==2)?24:((i%5==3)?104:61)));
        }
        return new String(c);
    }
}
