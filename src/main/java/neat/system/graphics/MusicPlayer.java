/*
 * Holds one piece of music loaded through a DxControl and plays it, stops it or reports whether it
 * is playing. load takes the next bound member from a shadow binding, requires it to be a
 * MusicRenderable and hands it to loadMusic. loadMusic frees any previous music and source string
 * before loading the new file. obtain sets the control, which both creates and frees the music, so
 * a player must come from obtain before it loads anything.
 */
package neat.system.graphics;

import neat.pool.PooledString;
import neat.pool.TextFactory;
import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.graphics.renderer.Effect;
import neat.system.graphics.renderer.MusicRenderable;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxMusic;

/**
 * Plays music through DirectX.
 * @see MusicRenderable
 */
public class MusicPlayer implements Effect
{
    private PooledString source = null;
    private DxControl control = null;
    private DxMusic music = null;

    public void load(AssetService assetService, neat.cache.ShadowBinding binding)
    {
        neat.cache.BoundMember member = binding.nextShadow();
        if (member == null)
        {
            // A binding with no further member is an error; the message includes the binding.
            throw new RuntimeException(decode("") + binding);
        }

        if (!(member instanceof MusicRenderable))
        {
            throw new RuntimeException(decode("") + member);
        }

        MusicRenderable musicRenderable = (MusicRenderable) member;
        // The binding's method symbol is passed on as the path, and the renderable is freed once
        // loading is done.
        loadMusic(assetService, musicRenderable, binding.getMethodSymbol());

        musicRenderable.delete();
    }

    public void loadMusic(AssetService assetService, MusicRenderable musicRenderable, PooledString path)
    {
        if (this.source != null)
        {
            this.source.delete();
            this.source = null;
        }

        if (this.music != null)
        {
            this.control.deleteMusic(this.music);
            this.music = null;
        }

        if (musicRenderable.fileName != null)
        {
            PooledString filename;

            if (path != null)
            {
                // With a path, the name is built by TextFactory.combine from the file name and the
                // path. Without one, a duplicate is used, so the filename can be freed below in
                // both cases.
                filename = TextFactory.combine(musicRenderable.fileName, path);
            }
            else
            {
                filename = musicRenderable.fileName.duplicate();
            }

            this.music = this.control.getMusic(filename);
            if (this.music != null)
            {
                // source is recorded only when the control returned music, so getSource returns
                // null after a failed load.
                this.source = filename.duplicate();
            }
            filename.delete();
        }

        // A null fileName or a failed load leaves the player empty; play and stop then do nothing
        // and isPlaying returns false.
        if (this.music != null)
        {
            this.music.setLooping(musicRenderable.looping);
        }
    }

    public PooledString getSource()
    {
        return this.source;
    }

    public void play()
    {
        if (this.music != null)
        {
            this.music.play();
        }
    }

    public void stop()
    {
        if (this.music != null)
        {
            this.music.stop();
        }
    }

    public boolean isPlaying()
    {
        return this.music != null && this.music.isPlaying();
    }

    private static TrackedPool pool = new TrackedPool(MusicPlayer.class);

    public static MusicPlayer obtain(DxControl control)
    {
        MusicPlayer player = (MusicPlayer)pool.acquire();
        player.control = control;
        return player;
    }

    public void delete()
    {
        pool.release(this);
    }

    public void reuse() {}

    public void recycle()
    {
        if (this.source != null)
        {
            this.source.delete();
            this.source = null;
        }

        if (this.music != null)
        {
            this.control.deleteMusic(this.music);
            this.music = null;
        }
    }


    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked error, so callers need no
     * checked handling.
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
            c[i]^=(i%5==0)?107:((i%5==1)?121:((i%5==2)?34:((i%5==3)?36:102)));
        }
        return new String(c);
    }

}
