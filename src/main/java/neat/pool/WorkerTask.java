package neat.pool;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import neat.system.Poolable;
import neat.system.TrackedPool;

/**
	A pooled task that runs a {@link Runnable} on its own {@link Thread}.
	The thread ends after each run; starting the task again once it has
	finished creates a new thread.
*/

public class WorkerTask
    implements Poolable, Runnable
{
	
	public static final int STATE_READY = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_CANCELLED = 2;
	public static final int STATE_WAITING = 3;
	public static final int STATE_FINISHED = 4;
	public static final int STATE_RELEASED = 5;
	public static final int STATE_POOLED = 6;
	/** Internal pool manager for worker tasks. */
	private static TrackedPool pool
		= new TrackedPool(WorkerTask.class);
	/** Text prefix for naming new worker tasks. */
	
   public static final PooledString PREFIX_TEXT
        = PooledString.fromString(decodeString(""));
	/** Text suffix for naming new worker tasks. */
	public static final PooledString SUFFIX_TEXT
        = PooledString.fromString(decodeString(""));
	
	/** For generating names. */
	public static int nextId = 0;
	
	public static final int DEFAULT_PRIORITY = 0;
    
    /** Lock guarding the state. */
    private Object lock = new Object();
	/** Name of worker. */
	private PooledString name = null;
	/** Current state of worker. Synchronize this. */
	private int state = STATE_POOLED;
	/** Task to execute. */
	private Runnable task = null;
	/** Maintain reference to worker thread. */
	private Thread thread = null;
    /** Set to true once {@link #markDaemon()} is invoked. */
    private boolean daemon;
	
    /**
        Makes the thread created by the next start a daemon thread.
        
        @see
        Thread#setDaemon(boolean)
    */
    
    public void markDaemon()
    {
        synchronized (lock)
        {
            daemon = true;
        }
    }
    
    /**
        Invoke this to start the worker task with given {@link Runnable}.
        
        @param in_task
        The runnable to execute.
	*/
	
	public void
	start(Runnable in_task)
	{
		synchronized (lock)
		{
			if (state == STATE_RELEASED || state == STATE_POOLED)
			{
				throw new RuntimeException(decodeString(""));
			}
			else if (state == STATE_READY || state == STATE_RUNNING)
			{
				return;
			}
			else
			{
				int old_state;
				old_state = state;
				state = STATE_READY;
				task = in_task;
				
				if (old_state == STATE_FINISHED)
				{
					thread = new Thread(this, name.toString());
                    if (daemon)
                    {
                        thread.setDaemon(true);
                    }
					thread.start();
				}
				
				lock.notify();
			}
		}
	}
	
    /**
        Invoke this to check whether the task is running.
        
        @return
        Returns {@code true} if task is running, {@code false} otherwise.
    */
    
	public boolean
	isRunning()
	{
		return getState() == STATE_RUNNING;
	}
	
    /**
        Invoke this to check whether this task is running on the current thread
        at the moment.
        
        @return
        Returns {@code true} if the task is presently running on the
        <i>current thread</i>.
    */

	public boolean
	isRunningOnCurrentThread()
	{
        synchronized (lock)
        {
            if (state == STATE_RUNNING)
            {
                return thread == Thread.currentThread();
            }
            else
            {
                return false;
            }
        }
	}
	
	/**
        Yields, then pauses the currently active thread for a given amount of
        time, ignoring interruption.
    */
    
    public static void
    pause(long milliseconds)
    {
        Thread.yield();
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException discard_this)
        {
        }
    }
    
	/**
        Invoke this to cancel a task that is ready or running. The pending
        task is dropped and the worker thread ends when it next checks its
        state.
	*/
    
	public void
	cancel()
	{
        synchronized (lock)
        {
            if (state == STATE_RELEASED || state == STATE_POOLED)
            {
                throw new RuntimeException(decodeString(""));
            }
            else if (state == STATE_READY || state == STATE_RUNNING)
            {
				if (state == STATE_READY) task = null;
				state = STATE_CANCELLED;
                lock.notify();
            }
        }
	}
    
    private boolean
    transitionState(int old_value, int new_value)
    {
        synchronized (lock)
        {
            if (state == old_value)
            {
                state = new_value;
                return true;
            }
            else
            {
                return false;
            }
        }
    }
	
    private int
    getState()
    {
        synchronized (lock)
        {
            return state;
        }
    }
    
	public void
	run()
	{
		for (;;)
		{
			Thread.yield();
		
			int state;
			state = getState();
			
			switch (state) {
				default:
					throw new RuntimeException(new StringBuffer(decodeString("")).append(state).toString());
				case STATE_CANCELLED:
                    transitionState(state, STATE_WAITING);
					break;
				case STATE_READY:
					if (transitionState(state, STATE_RUNNING))
					{
						task.run();
						transitionState(STATE_RUNNING, STATE_WAITING);
					}
                    break;
				case STATE_WAITING:
				case STATE_RELEASED:
                    synchronized (lock)
					{
                        /* Check that state hasn't changed. */
						if (this.state == STATE_WAITING
                            || this.state == STATE_RELEASED)
						{
							if (this.state == STATE_WAITING)
							{
								/* The thread ends here; a later start
								creates a new one. */
								this.state = STATE_FINISHED;
							}
							else if (this.state == STATE_RELEASED)
							{
								this.state = STATE_POOLED;
								pool.release(this);
							}
							return;
						}
					}
					break;
			}
		}
	}
	
	public static WorkerTask
	obtain()
	{
		return obtainNamed(null);
	}
	
	public static WorkerTask
	obtainNamed(PooledString in_name)
	{
		WorkerTask result;
		result = (WorkerTask)pool.acquire();
		
		TextBuilder temp;
		temp = TextBuilder.obtain();
		
		temp.appendText(PREFIX_TEXT);
		if (in_name != null)
		{
			temp.appendText(in_name);
		}
		temp.appendText(SUFFIX_TEXT);
		synchronized (PREFIX_TEXT)
		{
			temp.appendInt(nextId++);
		}
		
		result.name = temp.freeze();
		
		return result;
	}
	
	private void
	writeObject(ObjectOutputStream serializer)
		throws IOException
	{
		throw new NotSerializableException(WorkerTask.class.getName());
	}
	
	private void
	readObject(ObjectInputStream serializer)
		throws IOException, ClassNotFoundException
	{
		throw new NotSerializableException(WorkerTask.class.getName());
	}
	
	public void
	delete()
	{
		synchronized (lock)
		{
			if (state == STATE_FINISHED)
			{
				state = STATE_POOLED;
				pool.release(this);
			}
			else
			{
				state = STATE_RELEASED;
			}
		}
	}
	
	public void
	reuse()
	{
		synchronized (lock)
		{
			if (state == STATE_POOLED)
			{
				state = STATE_FINISHED;
			} 
			else
			{
				state = STATE_WAITING;
			}
            daemon = false;
		}
	}
	
	public void
	recycle()
	{
		task = null;
		if (name != null)
		{
			name.delete();
			name = null;
		}
	}

    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cause)
        {
            throw new NoClassDefFoundError(cause.getMessage());
        }
    }

    private static String decodeString(String source)
    {
        char[] data = source.toCharArray();
        char[] result = data;
        int length = data.length;
        int index = 0;
        boolean unresolved = length == 1 ? false : true;
        loop0: while (true)
        {
            while (unresolved)
            {
                if (index >= length)
                    return new String(result);
                unresolved = false;
            }
            char[] block = result;
            int slot = index;
            while (true)
            {
                char value = block[slot];
                char key = '\0';
                switch (index % 5) {
                case 0: // '\0'
                    key = '#';
                    break;
                case 1: // '\001'
                    key = '\r';
                    break;
                case 2: // '\002'
                    key = 'z';
                    break;
                case 3: // '\003'
                    key = ' ';
                    break;
                default:
                    key = '\f';
                    break;
                }
                block[slot] = (char)(value ^ key);
                index++;
                if (length == 0)
                {
                    block = result;
                    slot = length;
                    continue;
                }
                unresolved = true;
                continue loop0;
            }
        }
    }

}
