/*
 * Audio driver backend that plays queued requests through java.applet.AudioClip. The base worker
 * thread calls playSound and stopSound for each request, and any request whose source is not an
 * AppletSound, or whose clip is null, is skipped silently. Instances come from a tracked pool.
 * delete returns a driver to that pool only once canRelease reports that its worker has stopped.
 */
package neat.system.graphics;

import java.applet.AudioClip;

import neat.system.TrackedPool;

public class AppletAudioDriver extends AudioDriver
{

    private static TrackedPool pool = new TrackedPool(AppletAudioDriver.class);

    protected AudioSource createSound()
    {
        return AppletSound.obtain();
    }

    protected void playSound(PlayRequest playRequest)
    {
        AudioSource sound = playRequest.getSource();
        if (!(sound instanceof AppletSound))
        {
            return;
        }

        AudioClip clip = ((AppletSound)sound).getClip();
        if (clip == null)
        {
            return;
        }

        // Looping requests use AudioClip.loop, which repeats until stop is called; all other
        // requests play once.
        if (playRequest.isLooping())
        {
            clip.loop();
        }
        else
        {
            clip.play();
        }
    }

    protected void stopSound(PlayRequest playRequest)
    {
        AudioSource sound = playRequest.getSource();
        if (!(sound instanceof AppletSound))
        {
            return;
        }

        AudioClip clip = ((AppletSound)sound).getClip();
        if (clip == null)
        {
            return;
        }

        clip.stop();
    }

    public static AppletAudioDriver obtain()
    {
        return (AppletAudioDriver)pool.acquire();
    }

    public void delete()
    {
        // While the worker still runs, canRelease asks it to close and returns false. The worker
        // calls delete again as it exits, and that second call releases this driver.
        if (!canRelease())
        {
            return;
        }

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
            c[i]^=(i%5==0)?68:((i%5==1)?44:((i%5==2)?19:((i%5==3)?57:61)));
        }
        return new String(c);
    }
}
