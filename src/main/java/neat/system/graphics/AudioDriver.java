/*
 * Shared base for the audio backends: initialize chooses one process-wide driver, and each driver
 * runs a worker thread that drains a play queue and a stop queue. Callers on any thread use
 * queuePlay and queueStop, which change the queues under the lock and wake the worker. run copies
 * the pending requests while holding the lock, then calls the subclass playSound and stopSound
 * outside it. reuse creates the queues and starts the worker. Shutdown takes two steps: delete
 * asks canRelease, which signals closing, and the worker calls delete again after leaving its
 * loop.
 */
package neat.system.graphics;

import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.pool.WorkerTask;
import neat.system.Poolable;

/**
 * Plays and stops queued sounds on a worker thread.
 * @see SunAudioDriver
 * @see AppletAudioDriver
 */

public abstract class AudioDriver implements Poolable, Runnable
{
    /**
     * Set by initialize; it stays null if neither backend could be obtained, and getInstance then
     * returns null.
     */
    private static AudioDriver instance = null;

    public static boolean fallbackEnabled;

    protected abstract AudioSource createSound();

    protected abstract void playSound(PlayRequest playRequest);

    protected abstract void stopSound(PlayRequest playRequest);

    private boolean active;
    private boolean closing;

    private WorkerTask worker = null;
    private Object lock = new Object();

    private PooledArrayList playQueue = null;
    private PooledArrayList stopQueue = null;

    void queuePlay(PlayRequest playRequest)
    {
        if (playRequest.getSource() == null)
        {
            return;
        }

        synchronized (this.lock)
        {
            // At most three plays can be pending at once. Further requests are dropped until the
            // worker drains the queue, but the notify below still runs.
            if (this.playQueue.count() < 3)
            {
                // Removes a pending stop for this request. Plays run before stops within a batch,
                // so without this a play issued after a stop would be cut off by that stop.
                this.stopQueue.remove(playRequest);
                this.playQueue.add(playRequest);
            }

            this.lock.notify();
        }
    }

    void queueStop(PlayRequest playRequest)
    {
        if (playRequest.getSource() == null)
        {
            return;
        }

        synchronized (this.lock)
        {
            if (this.stopQueue.count() < 3)
            {
                // Mirror of queuePlay: a stop cancels any pending play of the same request.
                this.playQueue.remove(playRequest);
                this.stopQueue.add(playRequest);
            }

            this.lock.notify();
        }
    }

    public final static synchronized void initialize()
    {
        if (instance == null)
        {
            // If the property lookup or the comparison throws, for example on a missing property,
            // this stays false and the Sun backend is tried first.
            boolean preferApplet = false;
            try
            {
                preferApplet = System.getProperty(decode("")).equals(decode(""));
            }
            catch (Throwable t)
            {
            }

            if (! preferApplet)
            {
                try
                {
                    instance = SunAudioDriver.obtain();
                }
                catch (Throwable t)
                {
                    instance = null;
                }
            }

            // Also reached when obtaining the Sun backend threw.
            if (instance == null)
            {
                try
                {
                    instance = AppletAudioDriver.obtain();
                }
                catch (Throwable t)
                {
                    instance = null;
                }
            }
        }
    }

    public final static synchronized AudioDriver getInstance()
    {
        return instance;
    }

    public void run()
    {
        PooledArrayList playList;
        PooledArrayList stopList;

        playList = PooledArrayList.create();
        stopList = PooledArrayList.create();

        while (true)
        {
            synchronized (this.lock)
            {
                if (this.closing)
                {
                    break;
                }

                // Waits only when nothing is pending. A notify from queuePlay, queueStop or
                // canRelease wakes it, and a closing flag set during the wait is seen on the next
                // pass of the loop.
                if (this.playQueue.isEmpty() && this.stopQueue.isEmpty())
                {
                    try
                    {
                        this.lock.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                // copy the queued requests so they can be handled outside the lock
                Cursor cursor;

                cursor = this.playQueue.iterator();
                while (cursor.hasNext())
                {
                    // Each request is copied into a list owned by the worker, so playback works on
                    // its own snapshot after the lock is released.
                    playList.add(((PlayRequest)cursor.next()).copy());
                }
                cursor.delete();

                cursor = this.stopQueue.iterator();
                while (cursor.hasNext())
                {
                    stopList.add(((PlayRequest)cursor.next()).copy());
                }
                cursor.delete();

                this.playQueue.clear();
                this.stopQueue.clear();
            }

            Cursor cursor;

            // Within one batch, all plays run before all stops.
            cursor = playList.iterator();
            while (cursor.hasNext())
            {
                playSound((PlayRequest) cursor.next());
            }
            cursor.delete();

            cursor = stopList.iterator();
            while (cursor.hasNext())
            {
                stopSound((PlayRequest) cursor.next());
            }
            cursor.delete();

            playList.clearAndDelete();
            stopList.clearAndDelete();

            Thread.yield();

            try
            {
                // The 100 ms pause lets requests that arrive during it gather into the next batch.
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            }
        }

        playList.delete();
        stopList.delete();

        synchronized (this.lock)
        {
            if (!this.closing)
            {
                return;
            }

            // Clearing active first lets the delete call below pass canRelease and return the
            // driver to its pool.
            this.active = false;
        }

        delete();
    }

    protected boolean canRelease()
    {
        // Returns true only when no worker is active. Otherwise it sets closing, wakes the worker
        // and returns false, leaving the release to the worker's own delete call.
        synchronized (this.lock)
        {
            if (!this.active)
            {
                return true;
            }
            else
            {
                this.closing = true;
                this.lock.notify();
                return false;
            }
        }
    }

    public void reuse()
    {
        this.playQueue = PooledArrayList.create();
        this.stopQueue = PooledArrayList.create();

        synchronized (this.lock)
        {
            this.active = false;
            this.closing = false;
        }

        PooledString name = PooledString.fromString(decode(""));
        this.worker = WorkerTask.obtainNamed(name);
        // The temporary name string is freed as soon as the worker has been obtained with it.
        name.delete();
        this.worker.start(this);

        synchronized (this.lock)
        {
            // active becomes true only after the worker has started, so a delete made before this
            // point releases at once instead of waiting for the worker.
            this.active = true;
        }
    }

    public void recycle()
    {
        // Frees the worker and both queues. reuse must run again before queuePlay or queueStop,
        // because both dereference the queues.
        this.worker.delete();
        this.worker = null;
        this.playQueue.delete();
        this.playQueue = null;
        this.stopQueue.delete();
        this.stopQueue = null;
    }

    public abstract void delete();

    private static String decode(String s)
    {
        char[] c = s.toCharArray();
        for (int i=0,l=c.length;i<l;i++)
        {
            c[i]^=(i%5==0)?63:((i%5==1)?21:((i%5==2)?99:((i%5==3)?12:91)));
        }
        return new String(c);
    }
}
