/*
 * Exercises TaskRunner end to end with test doubles: Host stands in for the display, Probe logs
 * each event it is sent as a short string, and Handler drives frames, injects AWT input on the
 * third frame and asks the runner to exit after the twelfth. The main test waits on Handler's
 * latch, which onError releases, then splits the shared log into clock letters and input lines and
 * checks their order. The other tests cover a duplicate attach key, dispatchers handing listeners
 * over, replay of a recorded event, an error kept by a recorded step, and restarting a runner
 * restored by Java serialization.
 */
package neat.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import neat.pool.PooledString;
import neat.pool.WorkerTask;
import neat.system.applet.AppletHost;
import neat.system.applet.DisplayHost;
import neat.system.applet.AppletSurface;
import neat.system.applet.PooledKeyEvent;
import neat.system.applet.PooledKeyRelease;
import neat.system.applet.PooledMouseDrag;
import neat.system.applet.PooledMouseMove;
import neat.system.applet.PooledMousePress;
import neat.system.applet.PooledMouseRelease;
import neat.system.dispatch.PooledEvent;
import neat.system.event.Event;
import neat.system.pool.ChainedDispatcher;
import neat.system.pool.MultiDispatcher;
import neat.system.timing.FrameClock;
import neat.system.timing.FrameEvent;

public class TaskRunnerTest {
	/**
	 * Records listeners so a test can check that all of them were removed once the runner ends; it
	 * offers no applet service, and a null path gives a null root path.
	 */
	public static class Host implements DisplayHost {
		final Component component = new Canvas();
		final List<EventListener> listeners = new ArrayList<EventListener>();
		final URL url;
		final String path;

		public Host(URL url, String path) {
			this.url = url;
			this.path = path;
		}

		public void addListener(EventListener listener) { this.listeners.add(listener); }
		public void removeListener(EventListener listener) { this.listeners.remove(listener); }
		public Component getComponent() { return this.component; }
		public AppletHost getAppletService() { return null; }
		public URL getRootURL() { return this.url; }
		public PooledString getRootPath() { return this.path == null ? null : PooledString.fromString(this.path); }
	}

	/** Listens to the clock and the surface, and logs what it gets. */
	public static class Probe extends ManagedObject {
		final List<String> log;

		/**
		 * Calls reuse() at construction; the tests pass a null log only where no event is expected
		 * to reach the probe.
		 */
		Probe(List<String> log) {
			this.log = log;
			this.reuse();
		}

		/**
		 * Subscribes on first activation to the frame clock and to AppletSurface.lockKey; the main
		 * test expects every tick, frame and input line to come from these two.
		 */
		protected void onFirstActivate() {
			this.listenTo(FrameClock.SERVICE_ID);
			this.listenTo(AppletSurface.lockKey);
		}

		protected int getPriority() { return 1; }
		/**
		 * With the clock interval set to 5 in onBind, every tick is expected to carry a delta of
		 * at least 5; a shorter one logs "early tick", whose letter 'e' breaks the (tf) pattern
		 * the main test checks.
		 */
		public void receiveEvent(Event e) { this.log.add(e.delta >= 5 ? "tick" : "early tick"); }
		public void receiveEvent(FrameEvent e) { this.log.add("frame"); }
		public void receiveEvent(PooledKeyEvent e) { this.log.add("key " + e.keyCode); }
		public void receiveEvent(PooledKeyRelease e) { this.log.add("up " + e.keyChar); }
		public void receiveEvent(PooledMousePress e) { this.log.add("press " + e.x + "," + e.y + " " + e.button1Down); }
		/**
		 * Logs "drag", which the main test expects for the mouseDragged call at x 6; the overload
		 * for PooledMouseDrag logs "move" and is expected for mouseMoved at x 8.
		 */
		public void receiveEvent(PooledMouseMove e) { this.log.add("drag " + e.x); }
		public void receiveEvent(PooledMouseRelease e) { this.log.add("release " + e.x); }
		public void receiveEvent(PooledMouseDrag e) { this.log.add("move " + e.x); }

		/**
		 * Logs before recycling, so the main test sees "delete" come just before onStop's
		 * "resume".
		 */
		public void delete() {
			this.log.add("delete");
			this.recycle();
		}
	}

	/**
	 * Counts frames in canYield and writes its own callbacks into the same log as the probe, so
	 * that the order of both can be checked together.
	 */
	static class Handler implements TaskHandler {
		final List<String> log = new ArrayList<String>();
		final CountDownLatch done = new CountDownLatch(1);
		final Host host = new Host(null, null);
		int frames;

		public DisplayHost getDisplayHost() { return this.host; }

		/**
		 * Sets the clock interval to 5 ms, the threshold Probe compares deltas against, and
		 * attaches the probe under key "probe"; "bind" must be the first log entry.
		 */
		public void onBind(TaskRunner runner) {
			this.log.add("bind");
			((FrameClock)runner.lookup(FrameClock.SERVICE_ID)).setInterval(5L);
			new Probe(this.log).attachTo(runner, "probe");
		}

		/**
		 * On frame 3 it feeds six AWT events straight into the runner's surface: LEFT (key code
		 * 37), release of 'a', a button-1 press at (4, 5), a drag to x 6, a release at x 7 and a
		 * move to x 8. From frame 13 on it asks the runner to exit; waitOrYield runs on every
		 * frame either way.
		 */
		public boolean canYield(TaskRunner runner) {
			if (++this.frames == 3) {
				AppletSurface surface = runner.getDescriptor();
				Component c = this.host.component;
				surface.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
				surface.keyReleased(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_A, 'a'));
				surface.mousePressed(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK, 4, 5, 1, false, MouseEvent.BUTTON1));
				surface.mouseDragged(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0L, InputEvent.BUTTON1_DOWN_MASK, 6, 5, 0, false));
				surface.mouseReleased(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0L, 0, 7, 5, 1, false, MouseEvent.BUTTON1));
				surface.mouseMoved(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0L, 0, 8, 5, 0, false));
			}
			if (this.frames > 12) {
				runner.exitIfStarted();
			}
			runner.waitOrYield();
			return true;
		}

		public void onStop() { this.log.add("resume"); }

		/**
		 * The log write comes before the countdown, because releasing the latch lets the test
		 * thread read the log at once.
		 */
		public void onError() {
			this.log.add("end");
			this.done.countDown();
		}

		public void stop() {
		}
	}

	/** Steps without activating anything until told to stop. */
	static class Idle extends Handler {
		/**
		 * volatile because the test thread sets stop and reads stepped while the runner's thread
		 * does the reverse.
		 */
		volatile boolean stop, stepped;

		/**
		 * Never calls waitOrYield; it sleeps 5 ms per step instead and exits once stop is set.
		 */
		public boolean canYield(TaskRunner runner) {
			this.stepped = true;
			if (this.stop) {
				runner.exitIfStarted();
			}
			WorkerTask.pause(5L);
			return true;
		}
	}

	@Test
	public void runsFramesAndDeliversEventsInOrder() throws Exception {
		Handler handler = new Handler();
		TaskRunner runner = TaskRunner.obtain(handler);
		runner.start();
		// The latch opens in onError; after that, every listener the runner added to the host must
		// be gone.
		assertTrue(handler.done.await(10L, TimeUnit.SECONDS));
		assertTrue(handler.host.listeners.isEmpty());

		List<String> input = new ArrayList<String>();
		StringBuilder clock = new StringBuilder();
		for (String s : handler.log) {
			// Clock entries become one letter each: 't' for "tick", 'e' for "early tick", 'f' for
			// "frame"; everything except the four lifecycle words counts as input.
			if (s.endsWith("tick") || s.equals("frame")) {
				clock.append(s.charAt(0));
			} else if (!s.equals("bind") && !s.equals("delete") && !s.equals("resume") && !s.equals("end")) {
				input.add(s);
			}
		}
		assertEquals("bind", handler.log.get(0));
		assertEquals("[delete, resume, end]", handler.log.subList(handler.log.size() - 3, handler.log.size()).toString());
		// At least ten tick-frame pairs in strict alternation, such as "tftftf..."; one early tick
		// or two frames in a row fails the match.
		assertTrue(clock.toString(), clock.toString().matches("(tf){10,}"));
		// Input must arrive in injection order, all from the single burst on frame 3; 37 is
		// KeyEvent.VK_LEFT.
		assertEquals("[key 37, up a, press 4,5 true, drag 6, release 7, move 8]", input.toString());
	}

	@Test
	public void sessionRefusesSecondKeyAndUnknownLookup() {
		// A runner with no handler is enough here: a second object under an existing key and a
		// lookup of a key never registered must both throw IllegalArgumentException.
		TaskRunner runner = TaskRunner.obtain(null);
		new Probe(null).attachTo(runner, "probe");
		try {
			new Probe(null).attachTo(runner, "probe");
			fail();
		} catch (IllegalArgumentException e) {
		}
		try {
			runner.lookup("none");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void dispatchersDeliverImmediatelyAndHandListenersOver() {
		List<String> log = new ArrayList<String>();
		Probe probe = new Probe(log);
		// Both the async and the sync dispatcher, once set immediate, are expected to deliver
		// during dispatch itself, so each pass adds one "tick".
		for (boolean sync : new boolean[] { false, true }) {
			MultiDispatcher d = MultiDispatcher.obtainSync(sync);
			d.addListener(probe);
			d.setImmediate(true);
			d.dispatch(Event.obtain(5L));
		}
		assertEquals("[tick, tick]", log.toString());

		MultiDispatcher from = MultiDispatcher.obtainMulti(), to = MultiDispatcher.obtainMulti();
		from.addListener(probe);
		// The copy takes over the probe, and the event reaches it only once dispatchNext runs,
		// bringing the log size to 3.
		to.copyListenersFrom(from);
		to.dispatch(Event.obtain(5L));
		to.dispatchNext();
		assertEquals(3, log.size());

		// a listener that came before the first activation still hears the runner
		TaskRunner runner = TaskRunner.obtain(null);
		// The context is created before the probe attaches and subscribes, and initHandler runs
		// only after both.
		PooledEvent.obtain(runner);
		probe.attachTo(runner, "probe");
		probe.listenTo(TaskRunner.sessionKey);
		runner.initHandler();
		runner.addEvent(Event.obtain(5L));
		runner.onUpdate();
		assertEquals(4, log.size());
	}

	@Test
	public void replayDeliversTheRecordedEventAndReleasesTheQueuedOne() {
		List<String> log = new ArrayList<String>();
		ChainedDispatcher d = ChainedDispatcher.obtainChained();
		d.addListener(new Probe(log));
		PooledEvent context = PooledEvent.obtain(TaskRunner.obtain(null));
		context.addMember(d);
		// The context records an event of delta 5 in mode 2, while the event actually dispatched
		// has delta 1 and would log "early tick"; getting "tick" shows the recorded event was
		// delivered, and the queued one must end up no longer in use.
		context.setValue(0, Event.obtain(5L));
		context.setMode(2);
		Event queued = Event.obtain(1L);
		d.dispatch(queued);
		assertTrue(d.dispatchNext());
		assertEquals("[tick]", log.toString());
		assertFalse(queued.isInUse());
	}

	@Test
	public void failedRecordedStepKeepsItsError() {
		// The step throws at once; with the runner in mode 1 and the context marked ready, execute
		// is expected to store the exception on the context, where the assertion reads its
		// message.
		TaskRunner runner = TaskRunner.obtain(new Handler() {
			public boolean canYield(TaskRunner r) {
				throw new IllegalStateException("step");
			}
		});
		PooledEvent context = PooledEvent.obtain(runner);
		runner.setMode(1);
		context.markReady();
		runner.execute();
		assertEquals("step", context.getError().getMessage());
	}

	@Test(timeout = 10000)
	public void restoredRunningRunnerStartsWithoutStopping() throws Exception {
		Idle idle = new Idle();
		TaskRunner runner = TaskRunner.obtain(idle);
		PooledEvent.obtain(runner);
		runner.start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(runner);
		out.close();
		// Set only after the bytes are written, and only on the original handler, so just the
		// original runner is told to exit.
		idle.stop = true;

		TaskRunner copy = (TaskRunner)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The copy's context is validated and given a fresh Idle under the session key before the
		// runner itself is validated, which is expected to start it.
		PooledEvent context = (PooledEvent)copy.lookup(PooledEvent.tag);
		context.validateObject();
		Idle again = new Idle();
		context.putLink(TaskRunner.sessionKey, again);
		copy.validateObject();
		// Waits for the copy's first step; the 10 s test timeout bounds this loop.
		while (!again.stepped) {
			Thread.sleep(10L);
		}
		// An empty log means the restored runner stepped without calling onBind, onStop or
		// onError.
		assertEquals("[]", again.log.toString());
	}
}
