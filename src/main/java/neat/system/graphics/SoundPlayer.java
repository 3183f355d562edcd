/*
 * Holds one sound effect built from raw bytes and plays or stops it through a DxControl. load
 * takes the next member of a shadow binding, which must be a SoundRenderable. loadSound reads the
 * file bytes through the AssetService and asks the control for a sound over them. The byte array
 * and its length are kept so that copy can build a separate DxSound for the same data. Players
 * come from a pool via obtain, which sets the control that later creates and frees sounds.
 */
package neat.system.graphics;

import neat.pool.PooledString;
import neat.pool.TextFactory;
import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.applet.PooledBuffer;
import neat.system.graphics.renderer.RenderState;
import neat.system.graphics.renderer.SoundRenderable;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxSound;

/**
 * Plays sound effects through DirectX.
 * @see SoundRenderable
 */
public class SoundPlayer implements RenderState
{
    private PooledString source = null;
    private byte[] data = null;
    /**
     * Count of valid bytes in data; zero means no sound data is loaded, and copy checks for that.
     */
    private int size;
    private DxControl control = null;
    private DxSound sound = null;
    private boolean looping;

    public void load(AssetService assetService, neat.cache.ShadowBinding binding)
    {
        neat.cache.BoundMember member = binding.nextShadow();
        if (member == null)
        {
            throw new RuntimeException(decode("") + binding);
        }

        if (!(member instanceof SoundRenderable))
        {
            throw new RuntimeException(decode("") + member);
        }

        SoundRenderable soundRenderable = (SoundRenderable)member;
        loadSound(assetService, soundRenderable, binding.getMethodSymbol());

        soundRenderable.delete();
    }

    public void loadSound(AssetService assetService, SoundRenderable soundRenderable, PooledString path)
    {
        if (this.source != null)
        {
            this.source.delete();
            this.source = null;
        }

        // Old data is dropped before loading, so a failed load leaves size at zero instead of
        // pointing at stale bytes.
        this.data = null;
        this.size = 0;

        if (this.sound != null)
        {
            this.control.deleteSound(this.sound);
            this.sound = null;
        }

        if (soundRenderable.fileName != null)
        {
            PooledString filename;

            if (path != null)
            {
                filename = TextFactory.combine(soundRenderable.fileName, path);
            }
            else
            {
                filename = soundRenderable.fileName.duplicate();
            }

            PooledBuffer pooledBuffer = assetService.loadBuffer(filename);
            // A null buffer leaves source, data and sound empty.
            if (pooledBuffer != null)
            {
                this.source = filename.duplicate();

                this.data = pooledBuffer.getData();
                this.size = pooledBuffer.getLength();

                // The control receives both the array and the length, because only the first size
                // bytes count.
                this.sound = this.control.getSound(this.data, this.size);
            }

            filename.delete();
        }

        // looping is stored even when there is no sound, so isLooping and copy still report the
        // renderable's setting.
        this.looping = soundRenderable.looping;

        if (this.sound != null)
        {
            this.sound.setLooping(this.looping);
        }
    }

    public void play()
    {
        if (this.sound != null)
        {
            this.sound.play();
        }
    }

    public void stop()
    {
        if (this.sound != null)
        {
            this.sound.stop();
        }
    }

    public PooledString getSource()
    {
        return this.source;
    }

    public boolean isLooping()
    {
        return this.looping;
    }

    public RenderState copy()
    {
        SoundPlayer copy = SoundPlayer.obtain(this.control);
        if (this.source != null)
        {
            copy.source = this.source.duplicate();
        }
        // The byte array is shared by reference, not cloned, while each copy gets its own DxSound
        // from the control. Copying a 2048-byte sound twice gives three DxSound objects over one
        // array.
        copy.data = this.data;
        copy.size = this.size;
        if (this.size > 0)
        {
            copy.sound = this.control.getSound(this.data, this.size);
        }
        copy.looping = this.looping;
        if (copy.sound != null)
        {
            copy.sound.setLooping(copy.looping);
        }
        return copy;
    }

    private static TrackedPool pool = new TrackedPool(SoundPlayer.class);

    public static SoundPlayer obtain(DxControl control)
    {
        SoundPlayer player = (SoundPlayer)pool.acquire();
        player.control = control;
        return player;
    }

    public void delete()
    {
        pool.release(this);
    }

    /**
     * Resets looping and size only; recycle clears source, data and sound.
     */
    public void reuse()
    {
        this.looping = false;
        this.size = 0;
    }

    public void recycle()
    {
        if (this.source != null)
        {
            this.source.delete();
            this.source = null;
        }

        this.data = null;

        if (this.sound != null)
        {
            this.control.deleteSound(this.sound);
            this.sound = null;
        }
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
            c[i]^=(i%5==0)?9:((i%5==1)?105:((i%5==2)?78:((i%5==3)?89:43)));
        }
        return new String(c);
    }

}
