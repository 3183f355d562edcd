/*
 * Runs a handler-driven loop on a named worker task. start() stops any earlier run and hands this
 * runner to the worker, and run() then calls execute() repeatedly until the worker stops or a
 * RethrowableException ends it. Each step either lets the handler yield or calls activateAll().
 * The lock guards started and the worker's running checks across threads. Pooled instances are
 * prepared by obtain() and reuse(). After deserialization, readObject() and validateObject()
 * rebuild the transient state and restart the runner if it was started when written.
 */
package neat.system;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.pool.WorkerTask;
import neat.system.applet.AppletSurface;
import neat.system.dispatch.Attachable;
import neat.system.dispatch.PooledEvent;
import neat.system.monitor.TaskMonitor;

public class TaskRunner extends ManagedObject implements Runnable, Attachable, Restorable {
	private static TrackedPool pool = new TrackedPool(TaskRunner.class);
	/**
	 * Key this runner attaches itself under, and the link key on the PooledEvent that
	 * validateObject() uses to find the handler again.
	 */
	public static final Object sessionKey = TaskRunner.class;
	private static final long DEFAULT_TIMEOUT = 1000L;
	/**
	 * Transient, so after deserialization it is restored from the PooledEvent link in
	 * validateObject().
	 */
	private transient TaskHandler handler = null;
	/**
	 * Guards started and the worker's state; recreated in readObject() because it is transient.
	 */
	private transient Object lock = new Object();
	private transient boolean started;
	private transient WorkerTask worker = null;
	/**
	 * Mode 0 clears the event's error after each step; mode 3 makes steps yield the thread instead
	 * of calling activateAll(); reuse() sets it back to 0.
	 */
	private int mode;
	private PooledArrayList registry = PooledArrayList.create();

	/**
	 * Runs one step. Outside mode 0, when the event reports ready, an exception from the step is
	 * stored on the event instead of propagating.
	 */
	public void execute()
	throws RethrowableException {
		if(this.mode == 0) {
			this.doStep();
		} else {
			PooledEvent event = (PooledEvent)this.lookup(PooledEvent.tag);
			if(event.isReady()) {
				try {
					this.doStep();
				} catch(Exception e) {
					event.setError(e);
				}
			} else {
				this.doStep();
			}
		}

		// a recorded or replayed step keeps its failure on the context
		PooledEvent current = (PooledEvent)this.lookup(PooledEvent.tag);
		if(current != null && this.mode == 0) {
			current.clearError();
		}

	}

	/**
	 * Does nothing while the handler reports it can yield; otherwise it acts like waitOrYield().
	 */
	private void doStep() {
		if(!this.handler.canYield(this)) {
			if(this.mode != 3) {
				this.activateAll();
			} else {
				Thread.yield();
			}
		}

	}

	public void waitOrYield() {
		if(this.mode != 3) {
			this.activateAll();
		} else {
			Thread.yield();
		}

	}

	/**
	 * Stopping first means a restart cancels the current worker and fires onStop() before the new
	 * run; the flag and the worker start change together under the lock.
	 */
	public void start() {
		this.stop();
		synchronized(this.lock) {
			this.started = true;
			this.worker.start(this);
		}

	}

	/**
	 * Returns at once when not started, so a second call does nothing and onStop() fires once per
	 * run. The handler is read before deleteAll(), and onStop() is then called on that reference.
	 */
	public void stop() {
		synchronized(this.lock) {
			if(!this.started) {
				return;
			}

			this.worker.cancel();
			this.started = false;
		}

		TaskHandler handler = this.handler;
		this.deleteAll();
		handler.onStop();
	}

	/**
	 * Throws only while started: a RuntimeException from any other thread, and a
	 * RethrowableException on the worker's own thread, which run() turns into stop() followed by
	 * onError().
	 */
	public void exitIfStarted() {
		synchronized(this.lock) {
			if(this.started) {
				if(!this.worker.isRunningOnCurrentThread()) {
					throw new RuntimeException(TaskRunner.decodeString(""));
				} else {
					throw new RethrowableException();
				}
			}
		}
	}

	public AppletSurface getDescriptor() {
		return (AppletSurface)this.lookup(AppletSurface.lockKey);
	}

	public TaskHandler getHandler() {
		return this.handler;
	}

	/**
	 * Order matters: the runner registers with the monitor, joins the event, and builds the
	 * surface from the handler's display host. The handler is linked under sessionKey before
	 * onBind(), so it is bound to a runner that is already set up.
	 */
	protected void onFirstActivate() {
		TaskMonitor.register(this);
		PooledEvent event = PooledEvent.obtain(this);
		event.addMember(this);
		AppletSurface.create(this, this.handler.getDisplayHost());
		this.initHandler();
		event.putLink(sessionKey, this.handler);
		this.handler.onBind(this);
	}

	protected void onActivate() {
		super.onActivate();
	}

	/**
	 * The running flag is re-read under the lock after every step; on RethrowableException the
	 * handler is captured before stop() so onError() still reaches it.
	 */
	public void run() {
		boolean running;
		synchronized(this.lock) {
			running = this.worker.isRunning();
		}

		while(running) {
			try {
				this.execute();
			} catch(RethrowableException e) {
				TaskHandler handler = this.handler;
				this.stop();
				handler.onError();
				return;
			}

			synchronized(this.lock) {
				running = this.worker.isRunning();
			}
		}

	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTarget(PooledEvent event, int slot) {
	}

	public void reset() {
	}

	/**
	 * started is transient, so it is written by hand after the default fields and read under the
	 * lock.
	 */
	private void writeObject(ObjectOutputStream stream)
	throws IOException {
		stream.defaultWriteObject();
		synchronized(this.lock) {
			stream.writeBoolean(this.started);
		}
	}

	/**
	 * Rebuilds the transient lock, started flag and named worker. The handler waits for
	 * validateObject() because it comes from the restored event links.
	 */
	private void readObject(ObjectInputStream stream)
	throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		this.lock = new Object();
		this.started = stream.readBoolean();
		PooledString name = PooledString.fromString(TaskRunner.decodeString(""));
		this.worker = WorkerTask.obtainNamed(name);
		name.delete();
	}

	public void validateObject()
	throws InvalidObjectException {
		this.handler = (TaskHandler)((PooledEvent)this.lookup(PooledEvent.tag)).getLink(sessionKey);
		if(this.started) {
			// the restored flag asks for a start: nothing runs yet that start() must stop
			this.started = false;
			this.start();
		}

	}

	/**
	 * The handler is set before attaching under sessionKey, so it is in place once the runner is
	 * attached.
	 */
	public static TaskRunner obtain(TaskHandler handler) {
		TaskRunner runner = (TaskRunner)pool.acquire();
		runner.handler = handler;
		runner.attach(sessionKey);
		return runner;
	}

	public void delete() {
		pool.release(this);
	}

	/**
	 * Each reuse gets a fresh named worker, a stopped state, mode 0 and an empty registry.
	 */
	public void reuse() {
		super.reuse();
		this.started = false;
		PooledString name = PooledString.fromString(TaskRunner.decodeString(""));
		this.worker = WorkerTask.obtainNamed(name);
		name.delete();
		this.mode = 0;
		registry.clear();
	}

	/**
	 * Releases the worker and drops the handler before the superclass recycle.
	 */
	public void recycle() {
		this.worker.delete();
		this.worker = null;
		this.handler = null;
		super.recycle();
	}

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError, so the method can be used in
   * static initializers.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The output has the same length as the input, and running the output through again gives back
   * the input.
   */
  private static String decodeString(String encoded) {
    char[] token = encoded.toCharArray();
    int length = token.length;
    int index = 0;
    // XOR with a repeating five-character key
    while (index < length) {
      char currentChar = token[index];
      char xorKey;
      switch (index % 5) {
      case(0): xorKey = 16; break;
      case(1): xorKey = 59; break;
      case(2): xorKey = 124; break;
      case(3): xorKey = 112; break;
      default: xorKey = 122; break;
      }
      token[index] = (char)(currentChar ^ xorKey);
      index++;
    }
    return new String(token);
  }
}
