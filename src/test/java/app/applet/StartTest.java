/*
 * End-to-end tests that write a root document archive into a temporary folder and start the
 * program in its hosts: an applet viewer in this VM, and a native host in a child process. A probe
 * record's binding counts ticks, frames and input, and on its first tick it exercises the image
 * cache and text canvases. It leaves its results in static fields that the test thread polls with
 * await. Screen checks read one pixel with Robot and look for green, so the tests need a display
 * and the root/ resources on the class path.
 */
package app.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import app.applet.scene.ElementSpec;
import app.net.entry.TextEntry;
import app.ui.FormScene;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.applet.PooledKeyEvent;
import neat.system.applet.PooledMousePress;
import neat.system.graphics.renderer.Canvas;
import neat.system.graphics.renderer.Surface;
import neat.system.pool.EventReceiver;
import neat.system.pool.RefCounted;

/** The program started as its hosts start it, on root documents written here. */
public class StartTest {
    /**
     * Records appended to each document: the engine record with a 640 by 480 display, and a sprite
     * on layer 100 whose image key back. matches an entry that document writes.
     */
    static final String HEAD = "[engine=[class=neat.system.graphics.Renderable][width=640][height=480]]"
        + "[back=[class=app.net.entry.SpriteEntry][key=back.][layer=100]]";

    /** A record whose binding counts what the engine passes it and works the image cache. */
    public static class ProbeSpec extends ElementSpec {
        static TrackedPool pool = new TrackedPool(ProbeSpec.class);
        public static BoundMember newShadow() { return (BoundMember) pool.acquire(); }
        public void release() { pool.release(this); }
        /**
         * Each binding comes from Probe's pool, so Probe.released counts the recycles of bindings
         * made this way.
         */
        public ResourceBinding createBinding() { return (ResourceBinding) Probe.pool.acquire(); }
    }

    public static class Probe extends PooledElement implements TickListener, AnimationListener, EventReceiver {
        static TrackedPool pool = new TrackedPool(Probe.class);
        /**
         * Volatile because the engine's threads write these and the test thread polls them.
         */
        static volatile int ticks, frames, presses, keys, released;
        static volatile String rootKey, cache, text;

        public void onTick(int delta) {
            // ticks++ == 0 is true only on the first tick, so the checks run once.
            if (ticks++ == 0) {
                rootKey = parent.getRootKey().toString();
                PooledString key = PooledString.fromString("probe.");
                String result = "first unload failed";
                // Loading one key twice should return one cached surface; two unloads follow, and
                // the second must throw. Traced: same surface, so the result becomes second unload
                // passed, and a throw then turns it into ok. Without a throw it stays second
                // unload passed, and a throw on the first unload leaves first unload failed.
                try {
                    Surface first = parent.loadSprite(key, -1);
                    boolean same = first != null && first == parent.loadSprite(key, -1);
                    parent.unloadSprite(key);
                    result = same ? "second unload passed" : "not cached";
                    parent.unloadSprite(key);
                } catch (RuntimeException e) {
                    result = result.startsWith("second") ? "ok" : result;
                }
                cache = result;
                // The pooled key goes back once the cache checks are done.
                key.delete();
                // a text canvas whose image is missing is built and then updated
                TextEntry entry = (TextEntry) TextEntry.newShadow();
                entry.key = PooledString.fromString("none.");
                Canvas canvas = parent.buildTextEntry(entry);
                // A new record with the same missing key updates the canvas; any runtime exception
                // is kept as text so the assertion shows it.
                entry = (TextEntry) TextEntry.newShadow();
                entry.key = PooledString.fromString("none.");
                try {
                    parent.updateText(canvas, entry);
                    text = "updated";
                } catch (RuntimeException e) {
                    text = e.toString();
                }
                // The canvas is handed back so the probe leaves nothing behind.
                parent.removeText(canvas);
            }
        }
        public void draw() { frames++; }
        /**
         * Only mouse presses and key events are counted; other events pass without effect.
         */
        public void receiveEvent(RefCounted e) {
            if (e instanceof PooledMousePress) presses++;
            if (e instanceof PooledKeyEvent) keys++;
        }
        public void delete() { pool.release(this); }
        /**
         * Counts the recycle before passing it on to the base.
         */
        public void recycle() { released++; super.recycle(); }
    }

    /**
     * Turns a fresh temp file into a directory and writes an archive called name into it. The
     * archive holds the records under name and one image under back. and probe., each with name
     * appended, e.g. back.puzzlett.
     */
    static File document(String name, String records) throws Exception {
        File dir = File.createTempFile("root", "");
        dir.delete();
        dir.mkdir();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
        zip.putNextEntry(new ZipEntry(name));
        zip.write(records.getBytes("UTF-8"));
        // The image resource must be on the test class path, or the null stream makes this throw.
        byte[] image = StartTest.class.getClassLoader().getResourceAsStream("root/back.puzzle").readAllBytes();
        for (String key : new String[] {"back.", "probe."}) {
            zip.putNextEntry(new ZipEntry(key + name));
            zip.write(image);
        }
        zip.close();
        return dir;
    }

    static boolean await(java.util.function.BooleanSupplier done) throws Exception {
        // Polls every 50 ms up to 200 times, about 10 seconds, then checks once more so a success
        // at the very end still counts.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        return done.getAsBoolean();
    }

    static boolean green(Point p) {
        Color c;
        try {
            // Robot reads the real screen, so the point must be visible and not covered.
            c = new Robot().getPixelColor(p.x, p.y);
        } catch (java.awt.AWTException e) {
            throw new RuntimeException(e);
        }
        // Green means a green level above 80 with red below 40 and blue below 70.
        return c.getGreen() > 80 && c.getRed() < 40 && c.getBlue() < 70;
    }

    static Process host(File dir, String... args) throws Exception {
        // The command is this VM's java with the test class path, Surefire's when that is set,
        // followed by the caller's arguments. It starts in the document folder, with the child's
        // output shown here.
        String[] command = new String[args.length + 3];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        System.arraycopy(args, 0, command, 3, args.length);
        return new ProcessBuilder(command).directory(dir).inheritIO().start();
    }

    /** The applet in the applet host, on the folder's root document named for the parameter. */
    static Frame open(Applet applet, File dir, String parameter) throws Exception {
        Map parameters = new HashMap();
        parameters.put("", parameter);
        // The viewer is found by name at run time and gets the applet, the folder as its base URL
        // and the parameters.
        Frame viewer = (Frame) Class.forName("AppletViewer").getConstructor(Applet.class, URL.class, Map.class)
            .newInstance(applet, dir.toURI().toURL(), parameters);
        // open is called reflectively at 640 by 480, the size HEAD gives.
        viewer.getClass().getMethod("open", int.class, int.class).invoke(viewer, 640, 480);
        return viewer;
    }

    @Test
    public void appletHostStartsDrawsTakesInputAndStops() throws Exception {
        // The root record puzzlett points at the engine record and the scene binding; the scene
        // has two nodes, the background and the probe, whose record is ProbeSpec.
        File dir = document("puzzlett", "[puzzlett=[class=app.applet.scene.SceneNode][engine=[key=engine]][binding=[key=scene]]]"
            + "[scene=[class=app.applet.view.SceneMember][nodes=[back=[key=back]][probe=[key=probe]]]]"
            + "[probe=[class=app.applet.StartTest$ProbeSpec]]" + HEAD);
        FormScene applet = new FormScene();
        // Starting ten events below 1,500,000 brings the timed burst within reach of a short run.
        GameScene.eventCounter = 1_499_990;
        Frame viewer = open(applet, dir, "t");
        try {
            // Waits for several ticks and frames and for the counter to pass 20 events beyond its
            // start.
            assertTrue(await(() -> Probe.ticks > 3 && Probe.frames > 3 && GameScene.eventCounter > 1_500_010));
            // one timed burst of 250 ticks at the 1,500,000th event, not one at every event after it
            assertTrue(Probe.ticks <= GameScene.eventCounter - 1_499_990 + 250);
            assertEquals("scene", Probe.rootKey);
            assertEquals("ok", Probe.cache);
            assertEquals("updated", Probe.text);
            // The centre of the 640 by 480 applet on screen, where the background should show
            // green.
            Point at = applet.getLocationOnScreen();
            at.translate(320, 240);
            assertTrue(await(() -> green(at)));

            // Events are dispatched straight to the applet, so neither real input nor focus is
            // needed.
            applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
            applet.dispatchEvent(new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a'));
            assertTrue(await(() -> Probe.presses > 0 && Probe.keys > 0));

            // Stopping must release the probe's binding exactly once and halt the ticks, so the
            // count is the same 200 ms later.
            applet.stop();
            assertEquals(1, Probe.released);
            int ticks = Probe.ticks;
            Thread.sleep(200);
            assertEquals(ticks, Probe.ticks);
            applet.destroy();
        } finally {
            // The viewer is disposed even when an assertion fails, so later tests start without
            // it.
            viewer.dispose();
        }
    }

    @Test
    public void nativeHostStartsAndDraws() throws Exception {
        // The real root document from the resources, written under the name puzzle for the native
        // host.
        File dir = document("puzzle", new String(StartTest.class.getClassLoader().getResourceAsStream("root/puzzle").readAllBytes(), "UTF-8"));
        // beside the registration form that opens at the first start
        assertTrue(await(() -> !green(new Point(600, 200))));
        // The point must not be green before the start, so green afterwards comes from the host.
        Process p = host(dir, "NativeHost");
        try {
            assertTrue(await(() -> green(new Point(600, 200))));
            assertTrue(p.isAlive());
        } finally {
            // Destroy and wait, so the child process does not outlive the test.
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    public void anEnabledProfilerStepsThroughItsTable() {
        // Only checks that enabling the profiler and one accumulate step do not throw.
        FrameProfiler profiler = FrameProfiler.obtain();
        profiler.setEnabled(true);
        profiler.accumulate(1);
        profiler.delete();
    }

    // in an applet host, as in a browser, the program may not end the VM: the applet leaves the page
    @Test
    public void brokenRootRecordStopsTheApplet() throws Exception {
        // The engine record points at key none, which this document does not hold, so the start
        // fails.
        File dir = document("puzzlebb", "[puzzlebb=[class=app.applet.scene.SceneNode][engine=[key=none]][binding=[key=scene]]]" + HEAD);
        FormScene applet = new FormScene();
        Frame viewer = open(applet, dir, "b");
        try {
            // The failed start shows as the applet going invisible within await's limit, with the
            // VM still running.
            assertTrue(await(() -> !applet.isVisible()));
        } finally {
            viewer.dispose();
        }
    }
}
