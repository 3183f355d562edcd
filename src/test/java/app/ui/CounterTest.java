/*
 * Starts the program in an applet viewer on a generated root document and checks the score
 * counter; it also holds the shared tools the other board tests import. Every scene includes a
 * step node. Its StepSpec hands out pooled Step views, and on every tick a Step runs at most one
 * task queued by on(). As a result, test code touches the program only on the engine thread and
 * waits for the outcome. open writes the document and the bundled .puzzle art into a fresh zip,
 * and find and field reach nodes and private fields.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.Applet;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.applet.TickListener;
import app.applet.scene.ElementSpec;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.pool.Cursor;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

/** Scoring on a started board: wrapped digits, percentage steps, timed multipliers. */
public class CounterTest {
    /**
     * These records go into every generated document: a 640 by 480 engine, an 8 by 6 board with
     * width and height 40 and card art, and the digit entry that counter targets name.
     */
    static final String BOARD = "[engine=[class=neat.system.graphics.Renderable][width=640][height=480]]"
        + "[board=[class=app.pool2.ParticleEmitter][countA=8][countB=6][width=40][height=40][background=[key=card]]]"
        + "[card=[class=app.pool2.ItemData][timeout=100]][digit=[class=app.net.entry.TextEntry]]";

    /** Runs the test's steps on the engine thread, one at each tick. */
    public static class StepSpec extends ElementSpec {
        static TrackedPool pool = new TrackedPool(StepSpec.class);
        public static BoundMember newShadow() { return (BoundMember) pool.acquire(); }
        public void release() { pool.release(this); }
        public neat.cache.ShadowBinding effect;
        /**
         * Every binding made from this spec is a Step taken from Step's pool.
         */
        public ResourceBinding createBinding() { return (ResourceBinding) Step.pool.acquire(); }
    }

    public static class Step extends BaseView implements TickListener, app.applet.Registrable, SelectCallback {
        static TrackedPool pool = new TrackedPool(Step.class);
        static final LinkedBlockingQueue<Runnable> steps = new LinkedBlockingQueue<Runnable>();
        /**
         * This is the Step running the current task, which code inside on() uses to reach the
         * board and scene.
         */
        static volatile Step current;
        static volatile int generation;
        int gen;
        /**
         * A Step keeps the generation it was activated in, and it takes tasks only while that
         * generation matches the latest open.
         */
        protected void onActivate() { gen = generation; }
        public void onTick(int delta) {
            if (gen != generation) return;
            current = this;
            // Runs at most one task per tick; a tick with an empty queue does nothing.
            Runnable r = steps.poll();
            if (r != null) r.run();
        }
        Object find(Class type) {
            Object found = null;
            // Walks the parent's nodes and returns the first instance of the type, or null. The
            // pooled cursor is deleted either way.
            Cursor it = parent.getNodeList();
            while (found == null && it.hasNext()) {
                Object b = it.next();
                if (type.isInstance(b)) found = b;
            }
            it.delete();
            return found;
        }
        int selected, cleared;
        public void onSelect(PopupEffect p, int range) { selected++; }
        public void clearListener(app.applet.HandleListener child) { cleared++; }
        Spawner spawn() { return (Spawner) EntityUtil.spawn(((StepSpec) getSpec()).effect, this, parent); }
        public void delete() { pool.release(this); }
    }

    static FormScene applet;
    static Frame viewer;

    /**
     * Queues the task for the next tick and blocks for up to 20 seconds. An exception thrown by
     * the task comes back as an ExecutionException, and a stalled engine as a TimeoutException.
     */
    static <T> T on(Callable<T> step) throws Exception {
        FutureTask<T> t = new FutureTask<T>(step);
        Step.steps.add(t);
        return t.get(20, TimeUnit.SECONDS);
    }

    static <T> T find(Class<T> type) throws Exception {
        return type.cast(on(() -> Step.current.find(type)));
    }

    static Object field(Object o, String name) throws Exception {
        // Only fields declared by the object's own class are found, not inherited ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Starts the program on a root document (named by id) of the given nodes, step fields and records. */
    static void open(String id, String nodes, String step, String records) throws Exception {
        Step.generation++;
        // Entry names append the id twice, so id c gives puzzlecc, and the id is also passed as
        // the empty-named parameter.
        String root = "puzzle" + id + id;
        File dir = File.createTempFile("root", "");
        dir.delete();
        dir.mkdir();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, root)));
        zip.putNextEntry(new ZipEntry(root));
        zip.write(("[" + root + "=[class=app.applet.scene.SceneNode][engine=[key=engine]][binding=[key=scene]]]"
            + "[scene=[class=app.applet.view.SceneMember][nodes=[board=[key=board]]" + nodes + "[step=[key=step]]]]"
            + "[step=[class=app.ui.CounterTest$StepSpec]" + step + "]" + BOARD + records).getBytes("UTF-8"));
        // the root document's art, for the records that take it
        for (File f : new File("src/main/resources/root").listFiles((d, n) -> n.endsWith(".puzzle"))) {
            // Art is read from src/main/resources relative to the working directory, so the tests
            // must run from the project root.
            zip.putNextEntry(new ZipEntry(f.getName() + id + id));
            zip.write(java.nio.file.Files.readAllBytes(f.toPath()));
        }
        zip.close();
        Map parameters = new HashMap();
        parameters.put("", id);
        applet = new FormScene();
        viewer = (Frame) Class.forName("AppletViewer").getConstructor(Applet.class, URL.class, Map.class)
            .newInstance(applet, dir.toURI().toURL(), parameters);
        viewer.getClass().getMethod("open", int.class, int.class).invoke(viewer, 640, 480);
    }

    @AfterClass
    public static void close() {
        applet.stop();
        applet.destroy();
        viewer.dispose();
    }

    @BeforeClass
    public static void start() throws Exception {
        open("c", "[nd=[key=nd]][counter=[key=counter]]", "", "[nd=[class=app.pool2.BrushShadow]][counter=[class=app.pool2.BuilderConfig][delay=999][duration=150][level=2]"
            + "[capacity=100000][limit=100000][speedLimit=100000][radius=40000][range=10000][extraBuffer=[key=digit]]"
            + "[target=[0=[key=digit]][1=[key=digit]][2=[key=digit]]]]");
    }

    int[] digits(Counter c) throws Exception {
        // Reads the frames of the three digit canvases; the score test expects the ones digit
        // first.
        Canvas[] d = (Canvas[]) field(c, "digitRenderers");
        return new int[] {d[0].getFrame(), d[1].getFrame(), d[2].getFrame()};
    }

    @Test
    public void scoreReachesTheBoardAndWrapsOnTheDigits() throws Exception {
        Counter c = find(Counter.class);
        // 998 + 5 = 1003, so the three digits show 3, 0, 0 and the thousands digit is dropped.
        on(() -> { c.resetCount(); c.addScore(998); return c.addScore(5); });
        int[] shown = null;
        // The digits catch up over ticks, so they are read up to 50 times until they match.
        for (int i = 0; i < 50 && !java.util.Arrays.equals(shown, new int[] {3, 0, 0}); i++) {
            shown = on(() -> digits(c));
        }
        assertArrayEquals(new int[] {3, 0, 0}, shown);
        assertEquals(1003, (int) on(() -> c.getBoard().getCurrentScore()));
        NumberDisplay n = find(NumberDisplay.class);
        assertEquals(1003, (int) on(() -> n.getTargetValue()));
        // A negative score throws on the engine thread, and on() delivers it as the cause of an
        // ExecutionException.
        try {
            on(() -> c.addScore(-1));
            fail();
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof RuntimeException);
        }
    }

    @Test
    public void percentageStepsScaleUpToTheirLimit() throws Exception {
        Counter c = find(Counter.class);
        int[] got = on(() -> {
            c.resetCount();
            int a = c.addPercentOfBase(10);
            c.applyScaleStep();
            int b = c.addPercentOfBase(10);
            c.applyScaleStep();
            c.applyScaleStep();
            return new int[] {a, b, c.addPercentOfBase(10), c.getScaleSteps(), c.getCount()};
        });
        // Payouts of 10 come out as 10, then 15, then 23. The third applyScaleStep adds nothing,
        // since getScaleSteps stays at 2, and the count is the sum of the payouts, 48.
        assertArrayEquals(new int[] {10, 15, 23, 2, 48}, got);
    }

    @Test
    public void multiplierBlinksBeforeItExpires() throws Exception {
        Counter c = find(Counter.class);
        Object[] got = on(() -> {
            c.resetCount();
            c.setMode(3);
            int tripled = c.addPercentOfBase(10);
            // 65 s into the tripled mode the overlay is not showing. After 105 s in all, the
            // overlay field is null and a payout of 10 is back to 10.
            c.onTick(65000);
            boolean lit = ((Canvas) field(c, "overlay")).isVisible();
            c.onTick(40000);
            return new Object[] {tripled, lit, field(c, "overlay"), c.addPercentOfBase(10)};
        });
        assertEquals(30, got[0]);
        assertFalse((Boolean) got[1]);
        assertEquals(null, got[2]);
        assertEquals(10, got[3]);
    }

    @Test
    public void aChainTakenInOneTickSwitchesOnItsMultiplier() throws Exception {
        Counter c = find(Counter.class);
        int[] got = on(() -> {
            c.resetCount();
            // Three scores of 10 in one step bring the count to 40, and the next payout of 10
            // comes out tripled at 30.
            c.getBoard().addScore(10, 0, 0);
            c.getBoard().addScore(10, 0, 0);
            c.getBoard().addScore(10, 0, 0);
            return new int[] {c.getCount(), c.addPercentOfBase(10)};
        });
        assertArrayEquals(new int[] {40, 30}, got);
    }
}
