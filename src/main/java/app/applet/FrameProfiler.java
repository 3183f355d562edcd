/*
 * Tracks elapsed time, frame rate and memory use, and periodically emits them as a text report.
 * accumulate adds time and walks a threshold through a static step schedule, calling emitReport
 * each time the accumulated time passes the threshold. recordFrame measures frames per second over
 * two-second windows. emitReport gets its body from appendExtra, which adds these figures, JVM
 * memory, the TrackedPool in-use count and an optional payload. Instances come from a TrackedPool
 * through obtain and delete. reuse sets startMillis and nextThreshold to -1 so the next accumulate
 * call starts a fresh schedule.
 */
package app.applet;

import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.stats.StatsReporter;
import neat.system.TrackedPool;

public class FrameProfiler extends StatsReporter {

    /**
     * Replaces the held payload: the previous copy is deleted first, then a duplicate of the
     * argument is stored, so the argument itself stays with the caller; passing null just clears
     * it.
     */
    public void setPayload(PooledString payload) {
        if (this.payload != null) {
            this.payload.delete();
            this.payload = null;
        }
        if (payload != null) {
            this.payload = payload.duplicate();
        }
    }

    public void emitReport() {
        // If appendExtra throws anything, the partial text is discarded and the body becomes a
        // fixed label followed by TextFactory's description of the throwable, so a report is still
        // queued.
        TextBuilder textBuilder = TextBuilder.obtain();
        try {
            appendExtra(textBuilder);
        } catch (Throwable t) {
            textBuilder.setLength(0);
            textBuilder.appendString(decode(""));
            textBuilder.appendString(TextFactory.describe(t));
        }
        PooledString body = textBuilder.freeze();
        // The header and body are deleted right after enqueueReport, so this method keeps neither.
        PooledString header = PooledString.fromString(decode(""));
        enqueueReport(header, body);
        header.delete();
        body.delete();
    }

    public void accumulate(int millis) {
        // The first call stamps startMillis, which appendExtra later subtracts from the current
        // time to report wall-clock elapsed time.
        if (startMillis < 0) {
            startMillis = System.currentTimeMillis();
        }
        accumulated += millis;
        // Trace with the default steps 2, 10, 30 after reuse. nextThreshold starts at -1, so the
        // first call only sets stepIndex 0 and the threshold 0, then adds 2 minutes (120000).
        // Passing 120000 emits a report and moves to step 1, making the threshold 720000. After
        // that, step 2 adds 30 minutes each time, because stepIndex is clamped at the last entry.
        if (accumulated > nextThreshold) {
            if (nextThreshold < 0) {
                stepIndex = 0;
                nextThreshold = 0;
            } else {
                stepIndex++;
                if (stepIndex >= currentSteps.length) {
                    stepIndex = currentSteps.length - 1;
                }
                emitReport();
            }
            // positive steps are minutes, negative ones are taken as they are
            int nextDelay = currentSteps[stepIndex] * 1000;
            if (nextDelay >= 0) {
                nextDelay *= 60;
            } else {
                nextDelay = -nextDelay;
            }
            nextThreshold += nextDelay;
        }
    }

    public void recordFrame() {
        framesInWindow++;
        long now = System.currentTimeMillis();
        if (windowStart < 0) {
            windowStart = now;
        }
        int windowDuration = (int) (now - windowStart);
        // A window closes on the first frame at least windowMillis (2000 ms) after it opened; for
        // example 125 frames over 2050 ms gives 125000 / 2050 = 60 fps in integer division.
        if (windowDuration >= windowMillis) {
            int windowFps = framesInWindow * 1000 / windowDuration;
            // The first closed window always lands in the else branch because minFps is -1, so it
            // sets the minimum. Later windows at or above the minimum may raise the maximum, while
            // any lower window becomes the new minimum.
            if (windowFps >= minFps && minFps >= 0) {
                if (windowFps > maxFps || maxFps < 0) {
                    maxFps = windowFps;
                }
            } else {
                minFps = windowFps;
            }
            totalFrames += framesInWindow;
            totalDuration += windowDuration;
            // The average is cumulative over all windows closed since the last resetWindow, not
            // just the latest one.
            averageFps = totalFrames * 1000 / totalDuration;
            framesInWindow = 0;
            windowStart = now;
        }
    }

    public void resetWindow() {
        // -1 marks windowStart and the fps figures as unset; recordFrame tests windowStart, minFps
        // and maxFps for it.
        windowStart = -1;
        framesInWindow = 0;
        totalFrames = 0;
        totalDuration = 0;
        minFps = -1;
        maxFps = -1;
        averageFps = -1;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            currentSteps = defaultSteps;
        } else {
            currentSteps = emptySteps;
        }
    }

    @Override
    protected void appendExtra(TextBuilder textBuilder) {
        // Adds the base class text first, then labelled fields: elapsed time since startMillis,
        // accumulated time, average, minimum and maximum fps, JVM free and total memory, the
        // TrackedPool in-use count, and the payload if one is set. The text ends with a newline,
        // and each formatted number is deleted once appended.
        super.appendExtra(textBuilder);
        PooledString elapsed = TextFactory.formatNumber((int) (System.currentTimeMillis() - startMillis), true);
        textBuilder.appendString(decode(""));
        textBuilder.appendText(elapsed);
        elapsed.delete();
        PooledString accum = TextFactory.formatNumber(accumulated, true);
        textBuilder.appendString(decode(""));
        textBuilder.appendText(accum);
        accum.delete();
        textBuilder.appendString(decode(""));
        textBuilder.appendInt(averageFps);
        textBuilder.appendString(decode(""));
        textBuilder.appendInt(minFps);
        textBuilder.appendString(decode(""));
        textBuilder.appendInt(maxFps);
        textBuilder.appendString(decode(""));
        textBuilder.appendString(decode(""));
        textBuilder.appendLong(Runtime.getRuntime().freeMemory());
        textBuilder.appendString(decode(""));
        textBuilder.appendLong(Runtime.getRuntime().totalMemory());
        textBuilder.appendString(decode(""));
        textBuilder.appendInt(TrackedPool.countInUse());
        textBuilder.appendString("");
        if (payload != null) {
            textBuilder.appendString(decode(""));
            textBuilder.appendText(payload);
            textBuilder.appendString("");
        }
        textBuilder.appendString("\n");
    }

    protected long startMillis;
    protected int accumulated;
    private long windowStart;
    private int framesInWindow;
    private int totalFrames;
    private int totalDuration;
    private int minFps;
    private int maxFps;
    private int averageFps;

    /**
     * stepIndex selects the current entry of currentSteps, and nextThreshold is the
     * accumulated-millisecond value at which the next report is due.
     */
    private int stepIndex;
    private int nextThreshold;

    private PooledString payload = null;

    private static int windowMillis = 2000;
    private static int[] emptySteps = new int[0];
    /**
     * Positive entries are minutes, so the defaults space reports 2, 10 and then 30 minutes apart.
     */
    private static int[] defaultSteps = new int[]{2, 10, 30};
    private static int[] currentSteps = defaultSteps;

    private static Class lazyClass;
    /**
     * Shared pool behind obtain and delete; reuse resets counters for a pooled instance and
     * recycle deletes its payload.
     */
    private static TrackedPool pool = new TrackedPool(FrameProfiler.class);

    public static FrameProfiler obtain() {
        return (FrameProfiler) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    @Override
    public void reuse() {
        super.reuse();
        startMillis = -1;
        accumulated = 0;
        resetWindow();
        stepIndex = 0;
        nextThreshold = -1;
    }

    public void recycle() {
        if (payload != null) {
            payload.delete();
            payload = null;
        }
        super.recycle();
    }

    /**
     * Looks up a class by name, turning the checked ClassNotFoundException into an unchecked
     * NoClassDefFoundError with the same message.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        // Each character is XORed with one of five fixed keys chosen by its index modulo 5; XOR is
        // its own inverse, so applying the method twice returns the input.
        char[] arr = s.toCharArray();
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 109;
                    break;
            }
            arr[i] = (char) (arr[i] ^ key);
        }
        return new String(arr);
    }

}
