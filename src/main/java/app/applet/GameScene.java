/*
 * Abstract pooled scene that owns a Config delegate built by subclasses and forwards the host's
 * events to it. onFirstActivate runs attach, which listens to the applet surface and frame clock
 * services and creates the delegate. attach then replays the stored config, params and active
 * state into the delegate and hands it the next SceneMember from the surface binding before
 * starting it. Every delegate call is wrapped in bind(this) and unbind(this). Tick events feed the
 * optional FrameProfiler and drive delegate.tick; frame events drive render and then
 * RendererCore.present. onDeactivate detaches the delegate and releases the surface, and stops the
 * session task handler if that fails.
 */
package app.applet;

import app.applet.view.SceneMember;
import app.applet.view.SceneSurface;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.cache.BoundMember;
import neat.system.ManagedObject;
import neat.system.TaskHandler;
import neat.system.TaskRunner;
import neat.system.TrackedPool;
import neat.system.applet.AppletSurface;
import neat.system.applet.AssetService;
import neat.system.applet.PooledKeyEvent;
import neat.system.applet.PooledKeyRelease;
import neat.system.applet.PooledMouseDrag;
import neat.system.applet.PooledMouseMove;
import neat.system.applet.PooledMousePress;
import neat.system.applet.PooledMouseRelease;
import neat.system.applet.ServiceHandle;
import neat.system.graphics.renderer.RendererCore;
import neat.system.event.Event;
import neat.system.timing.FrameClock;
import neat.system.timing.FrameEvent;

public abstract class GameScene extends ManagedObject implements ServiceHandle {
    /**
     * idleThrottle is the clock interval in ms for an inactive scene and the tick period of the
     * timing debug line; activeThrottle is the tick period of the memory line.
     */
    private static final long idleThrottle = 20;
    private static final long activeThrottle = 10;
    /**
     * These statics are shared by every GameScene; receiveEvent writes them during its timing
     * burst, and reportStats shows them and then zeroes them.
     */
    public static int loopTimeMillis;
    public static int perEventTime;
    public static int eventCounter = 0;

    public void setSurface(SceneSurface surface) {
        this.surface = surface;
    }

    private void releaseSurface() {
        if (surface != null) {
            surface.delete();
            surface = null;
        }
    }

    /**
     * The stored string is a duplicate that this object deletes when it is replaced or when the
     * scene is recycled.
     */
    public void setConfig(PooledString config) {
        if (this.config != null) {
            this.config.delete();
            this.config = null;
        }
        if (config != null) {
            this.config = config.duplicate();
        }
    }

    public PooledString getConfig() {
        return config;
    }

    /**
     * active2 and interval are stored so that attach can forward them again to a delegate created
     * later.
     */
    public void setActive(boolean active, long interval) {
        active2 = active;
        this.interval = interval;
        applyState();
    }

    private void applyState() {
        // An active scene asks the frame clock for 1 ms ticks and an inactive one for 20 ms; the
        // stored interval is passed only to the delegate, not to the clock.
        FrameClock frameClock = (FrameClock) lookup(FrameClock.SERVICE_ID);
        if (frameClock != null) {
            if (active2) {
                frameClock.setInterval(1L);
            } else {
                frameClock.setInterval(idleThrottle);
            }
        }
        if (delegate != null) {
            delegate.bind(this);
            delegate.setActive(active2, this.interval);
            delegate.unbind(this);
        }
    }

    public boolean isActive2() {
        return active2;
    }

    /**
     * Both strings are kept as duplicates so attach can replay them into a delegate created later;
     * an existing delegate receives the caller's originals directly.
     */
    public void setParams(PooledString first, PooledString second) {
        if (this.firstParams != null) {
            this.firstParams.delete();
            this.firstParams = null;
        }
        if (first != null) {
            this.firstParams = first.duplicate();
        }
        if (this.secondParams != null) {
            this.secondParams.delete();
            this.secondParams = null;
        }
        if (second != null) {
            this.secondParams = second.duplicate();
        }
        if (delegate != null) {
            delegate.setParams(first, second);
        }
    }

    public StatsDisplay getStats() {
        // Throws a RuntimeException when the session TaskRunner's handler is not a StatsDisplay.
        TaskHandler taskHandler = ((TaskRunner) lookup(TaskRunner.sessionKey)).getHandler();
        if (!(taskHandler instanceof StatsDisplay)) {
            throw new RuntimeException(decode(""));
        }
        return (StatsDisplay) taskHandler;
    }

    protected void resetCounters() {
        callCount = 0;
        tickCount = 0;
        // Also zeroes the static loop timing figures, which affects every GameScene, not only this
        // one.
        startTime = System.currentTimeMillis();
        lastReportTime = -1;
        lastFreeMemory = 0;
        loopTimeMillis = 0;
        perEventTime = 0;
    }

    private void countCall(int index) {
        callCount++;
    }

    private void reportStats() {
        tickCount++;
        StatsDisplay display = getStats();
        // On every 20th tick, avgDelta is the mean milliseconds per tick over those 20: 420 ms
        // gives 21, shown with an overrun of 1 over the 20 ms throttle. Elapsed seconds are split
        // into days, hours, minutes and seconds, so 3725 s gives 1 hour, 2 minutes and 5 seconds,
        // and zero leading units are left out.
        if (tickCount % idleThrottle == 0) {
            long currentTime = System.currentTimeMillis();
            // With no earlier stamp the first interval counts as zero.
            if (lastReportTime < 0) {
                lastReportTime = currentTime;
            }
            long avgDelta = (currentTime - lastReportTime) / idleThrottle;
            lastReportTime = currentTime;
            long elapsedTime = (currentTime - startTime) / 1000;
            int seconds = (int) (elapsedTime % 60);
            elapsedTime /= 60;
            long minutes = elapsedTime % 60;
            elapsedTime /= 60;
            long hours = elapsedTime % 24;
            elapsedTime /= 24;
            TextBuilder textBuilder = TextBuilder.obtain();
            textBuilder.appendString(decode(""));
            if (elapsedTime > 0) {
                textBuilder.appendLong(elapsedTime);
                textBuilder.appendString("");
            }
            if (hours > 0) {
                textBuilder.appendLong(hours);
                textBuilder.appendString("");
            }
            if (minutes > 0) {
                textBuilder.appendLong(minutes);
                textBuilder.appendString("");
            }
            textBuilder.appendInt(seconds);
            textBuilder.appendString(decode(""));
            textBuilder.appendLong(avgDelta);
            textBuilder.appendString(decode(""));
            textBuilder.appendLong(avgDelta - idleThrottle);
            textBuilder.appendString(decode(""));
            textBuilder.appendLong(loopTimeMillis / idleThrottle);
            textBuilder.appendString(decode(""));
            textBuilder.appendInt(perEventTime);
            textBuilder.appendString(decode(""));
            display.setDebugLine(0, textBuilder.freeze());
            loopTimeMillis = 0;
            perEventTime = 0;
        }
        // On every 10th tick, memory figures are shown in thousands of bytes. freeDrop is how far
        // free memory fell since the last line. A rise shows a fixed label instead of a number,
        // which includes the first line, where lastFreeMemory is still 0.
        if (tickCount % activeThrottle == 0) {
            Runtime runtime = Runtime.getRuntime();
            TextBuilder textBuilder = TextBuilder.obtain();
            textBuilder.appendString(decode(""));
            long freeKb = runtime.freeMemory() / 1000;
            long freeDrop = lastFreeMemory - freeKb;
            lastFreeMemory = freeKb;
            if (freeDrop < 0) {
                textBuilder.appendString(decode(""));
            } else if (freeDrop == 0) {
                textBuilder.appendString("");
            } else {
                textBuilder.appendLong(freeDrop);
            }
            textBuilder.appendString(decode(""));
            textBuilder.appendLong(runtime.totalMemory() / 1000);
            textBuilder.appendString(decode(""));
            textBuilder.appendInt(TrackedPool.countInUse());
            display.setDebugLine(1, textBuilder.freeze());
        }
    }

    public void setProfiler(FrameProfiler frameProfiler) {
        // The replaced profiler is returned to its pool before the new one is stored.
        if (profiler != null) {
            profiler.delete();
        }
        profiler = frameProfiler;
    }

    public FrameProfiler getProfiler() {
        return profiler;
    }

    private void notifyProfiler(int elapsed) {
        // The profiling hooks do nothing unless Config.profilingEnabled is set and a profiler is
        // attached.
        if (Config.profilingEnabled && profiler != null) {
            profiler.accumulate(elapsed);
        }
    }

    private void recordFrame() {
        if (Config.profilingEnabled && profiler != null) {
            profiler.recordFrame();
        }
    }

    public void resetProfiler() {
        if (Config.profilingEnabled && profiler != null) {
            profiler.resetWindow();
        }
    }

    private void attach() {
        listenTo(AppletSurface.lockKey);
        listenTo(FrameClock.SERVICE_ID);
        // The delegate must exist and hold the config and params before applyState forwards the
        // active state. applyState leaves the delegate unbound, so it is bound again below for
        // attachMember and start.
        delegate = createDelegate();
        delegate.setConfig(this.config);
        if (firstParams != null || secondParams != null) {
            delegate.setParams(firstParams, secondParams);
        }
        RendererCore rendererCore = (RendererCore) lookup(RendererCore.RENDERER_KEY);
        applyState();
        BoundMember member = surface.binding.nextShadow();
        // The surface binding's next shadow member must be a SceneMember, otherwise attach fails
        // with a RuntimeException naming the surface.
        if (!(member instanceof SceneMember)) {
            throw new RuntimeException(decode("") + surface);
        }
        delegate.bind(this);
        delegate.attachMember((SceneMember) member);
        delegate.start();
        delegate.unbind(this);
    }

    private void activateSuper() {
        super.onActivate();
    }

    private void detach() {
        if (delegate != null) {
            // Binds the delegate first if it is not already bound, so deletion happens in the same
            // bound state as other delegate calls; the surface is released only when a delegate
            // existed.
            if (!delegate.isBound()) {
                delegate.bind(this);
            }
            delegate.delete();
            delegate = null;
            releaseSurface();
        }
    }

    protected abstract Config createDelegate();

    protected void onFirstActivate() {
        attach();
    }

    protected void onActivate() {
        activateSuper();
    }

    protected void onDeactivate() {
        try {
            detach();
        } catch (Throwable e) {
            // A failing detach is reported to the profiler when profiling is on, and then the
            // session's task handler is stopped; any error while stopping is swallowed.
            if (Config.profilingEnabled && profiler != null) {
                profiler.reportError(decode(""), e);
            }
            try {
                TaskRunner taskRunner = (TaskRunner) lookup(TaskRunner.sessionKey);
                taskRunner.getHandler().stop();
            } catch (Throwable ignored) {
            }
        }
    }

    protected int getPriority() {
        return 1;
    }

    public void receiveEvent(Event event) {
        // The event's delta reaches the profiler before the delegate sees it.
        notifyProfiler((int) event.delta);
        if (delegate != null) {
            delegate.bind(this);
            // at the 1,500,000th event, time one burst of 250 extra ticks
            if (eventCounter == 1_500_000) {
                long loopStartTime = System.currentTimeMillis();
                int loopCount = 0;
                for (loopCount = 0; loopCount < 250; loopCount++) {
                    delegate.tick((int) event.delta);
                }
                loopTimeMillis = (int) (System.currentTimeMillis() - loopStartTime);
                // perEventTime is in tenths of a millisecond per tick: 500 ms over 250 ticks gives
                // 5000 / 250 = 20, that is 2.0 ms. Setting tickCount to -1 makes the next
                // reportStats call reach 0, a multiple of both throttles, so both debug lines
                // refresh at once.
                perEventTime = loopTimeMillis * 10 / loopCount;
                tickCount = -1;
            }
            delegate.tick((int) event.delta);
            // A tick may detach the scene and clear the delegate; the method then returns without
            // unbinding and without counting the event.
            if (delegate == null) {
                return;
            }
            delegate.unbind(this);
        }
        eventCounter++;
    }

    public void receiveEvent(FrameEvent frameEvent) {
        // Frames are counted for the profiler and rendered by the delegate if one exists, and
        // RendererCore presents even when there is none.
        recordFrame();
        if (delegate != null) {
            delegate.bind(this);
            delegate.render();
            delegate.unbind(this);
        }
        RendererCore rendererCore = (RendererCore) lookup(RendererCore.RENDERER_KEY);
        rendererCore.present();
    }

    public void receiveEvent(PooledMousePress pooledMousePress) {
        // Each input handler follows this pattern: the event is ignored while no delegate exists
        // and otherwise forwarded inside a bind/unbind pair.
        if (delegate != null) {
            delegate.bind(this);
            delegate.handleEvent(pooledMousePress);
            delegate.unbind(this);
        }
    }

    public void receiveEvent(PooledMouseRelease pooledMouseRelease) {
        if (delegate != null) {
            delegate.bind(this);
            delegate.handleEvent(pooledMouseRelease);
            delegate.unbind(this);
        }
    }

    public void receiveEvent(PooledMouseMove pooledMouseMove) {
        if (delegate != null) {
            delegate.bind(this);
            delegate.handleEvent(pooledMouseMove);
            delegate.unbind(this);
        }
    }

    public void receiveEvent(PooledMouseDrag pooledMouseDrag) {
        if (delegate != null) {
            delegate.bind(this);
            delegate.handleEvent(pooledMouseDrag);
            delegate.unbind(this);
        }
    }

    public void receiveEvent(PooledKeyEvent pooledKeyEvent) {
        if (delegate != null) {
            delegate.bind(this);
            delegate.handleEvent(pooledKeyEvent);
            delegate.unbind(this);
        }
    }

    public void receiveEvent(PooledKeyRelease pooledKeyRelease) {
        if (delegate != null) {
            delegate.bind(this);
            delegate.handleEvent(pooledKeyRelease);
            delegate.unbind(this);
        }
    }

    public AssetService getService() {
        // The asset service is the one registered under AppletSurface.lockKey, the same key attach
        // listens to.
        return (AssetService) lookup(AppletSurface.lockKey);
    }

    public void release() {
    }

    public void reuse() {
        // Restores an inactive state and fresh counters, including the shared static timing
        // figures.
        super.reuse();
        active2 = false;
        interval = 0;
        resetCounters();
    }

    public void recycle() {
        // Drops the profiler and delegate references without deleting them, releases the surface
        // and deletes every held string.
        super.recycle();
        profiler = null;
        delegate = null;
        releaseSurface();
        if (config != null) {
            config.delete();
            config = null;
        }
        if (firstParams != null) {
            firstParams.delete();
            firstParams = null;
        }
        if (secondParams != null) {
            secondParams.delete();
            secondParams = null;
        }
    }

    private Config delegate = null;
    private SceneSurface surface = null;
    private PooledString config = null;
    private boolean active2;
    private long interval;
    private PooledString firstParams = null;
    private PooledString secondParams = null;
    private int callCount;
    private int tickCount;
    private long startTime;
    private long lastReportTime;
    private long lastFreeMemory;
    private FrameProfiler profiler = null;
    public static final Object sharedKey;
    private static Class lazyClass;

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError carrying the same
     * message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // sharedKey is the GameScene class object, fixed once when the class initialises.
        sharedKey = GameScene.class;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        char[] arr = s.toCharArray();
        int len = arr.length;
        // Same position-keyed XOR as in FrameProfiler, but with a different cycle of five keys.
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 39;
                    break;
            }
            arr[i] = (char) (arr[i] ^ key);
        }
        return new String(arr);
    }

}
