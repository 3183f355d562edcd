/*
 * Audio driver backend that plays ByteStreamSource sounds through the shared sun.audio
 * AudioPlayer. The base worker calls playSound and stopSound, which open the source's stream for
 * the request's looping flag and then start or stop that stream on the player. A silence stream is
 * started when the driver is reused and stopped when it is recycled.
 */
package neat.system.graphics;

import java.io.IOException;
import java.io.InputStream;

import neat.system.TrackedPool;
import sun.audio.AudioPlayer;

public class SunAudioDriver extends AudioDriver
{

    private static TrackedPool pool = new TrackedPool(SunAudioDriver.class);

    private void startStream(InputStream inputStream)
    {
        if (inputStream != null)
        {
            try
            {
                // Rewinds the stream to its mark before playing. A failed reset is ignored, and
                // playback then starts from the current position.
                inputStream.reset();
            }
            catch (IOException e)
            {
            }

            AudioPlayer.player.start(inputStream);
        }
    }

    private void stopStream(InputStream inputStream)
    {
        if (inputStream != null)
        {
            AudioPlayer.player.stop(inputStream);
        }
    }

    protected AudioSource createSound()
    {
        return ByteStreamSource.obtain();
    }

    protected void playSound(PlayRequest playRequest)
    {
        AudioSource sound = playRequest.getSource();
        // Sources of other types are skipped, because only a ByteStreamSource provides a stream
        // here.
        if (!(sound instanceof ByteStreamSource))
        {
            return;
        }

        ByteStreamSource streamSource = (ByteStreamSource) sound;
        InputStream inputStream = streamSource.openStream(playRequest.isLooping());
        startStream(inputStream);
    }

    protected void stopSound(PlayRequest playRequest)
    {
        AudioSource sound = playRequest.getSource();
        if (!(sound instanceof ByteStreamSource))
        {
            return;
        }

        ByteStreamSource streamSource = (ByteStreamSource) sound;
        InputStream inputStream = streamSource.openStream(playRequest.isLooping());
        stopStream(inputStream);
    }

    public static SunAudioDriver obtain()
    {
        return (SunAudioDriver) pool.acquire();
    }

    public void delete()
    {
        // Deferred release, as in the base driver: the first call only signals the worker to
        // close.
        if (!canRelease())
        {
            return;
        }

        pool.release(this);
    }

    public void reuse()
    {
        super.reuse();
        startStream(ByteStreamSource.silence);
    }

    public void recycle()
    {
        stopStream(ByteStreamSource.silence);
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
            c[i]^=(i%5==0)?50:((i%5==1)?40:((i%5==2)?61:((i%5==3)?92:64)));
        }
        return new String(c);
    }
}
