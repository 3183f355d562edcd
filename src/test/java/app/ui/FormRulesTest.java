/*
 * Runs the real program in a child JVM under AppletViewer, with a Probe binding spliced into the
 * root document, and compares the single line the probe prints. folder() zips the root files and
 * injects the probe, plus a panel when the document has none. play() starts the JVM in that
 * folder, pointed at the local ScoreServer from startServer, and returns the text after the last
 * FORM marker. Inside the child, Probe.onTick plays the scenario one step per tick. The list and
 * ranks helpers instead call SpriteEffect's private parse in this JVM to check ranking.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Label;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.applet.PooledElement;
import app.applet.TickListener;
import app.applet.page.Snapshot;
import app.applet.scene.ElementSpec;
import app.net.BaseScene;
import app.pool2.BubbleStyle;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.pool.Cursor;
import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.applet.PooledKeyEvent;

/**
 * The forms used as a player uses them: the program started by the applet host in its own folder
 * on the shipped root document, with the score server stand-in running here. A probe binding added
 * to the scene plays the scenario named by -Dform.scenario and prints what came back.
 */
public class FormRulesTest {
    /**
     * Started once for the class; its bound port is passed to the child as app.requestAction.
     */
    static HttpServer server;
    // a plain panel for the forms while the shipped document has none
    static final String PANEL = "[xpanel=[class=app.pool2.PooledDrawOp][firstIndex=100][lastIndex=100][minIndex=440][maxIndex=280][hitPath=[key=xfont]]]"
        + "[xfont=[class=app.net.data.SpriteDef][textureNames=[a=back.]][frameMap=[class=app.net.data.ParamSet]][tagList=[class=app.net.data.ParamSet]]]";

    /**
     * Named by class in the injected document; shadows come from its own pool, and the binding it
     * builds is a pooled Probe.
     */
    public static class ProbeSpec extends ElementSpec {
        static TrackedPool pool = new TrackedPool(ProbeSpec.class);
        public static BoundMember newShadow() { return (BoundMember) pool.acquire(); }
        public void release() { pool.release(this); }
        public ResourceBinding createBinding() { return (ResourceBinding) Probe.pool.acquire(); }
    }

    /** Plays one scenario on the program's own thread, a step per tick, once the start's registration form is up. */
    public static class Probe extends PooledElement implements TickListener {
        static TrackedPool pool = new TrackedPool(Probe.class);
        /**
         * Counts ticks from 0; setting it to 200 or -1000 jumps the scenario to a later branch or
         * keeps it out of all of them.
         */
        int step;
        StringBuilder out = new StringBuilder();

        /**
         * Panel values are keyed by PooledString, so both the name and the value are wrapped
         * before the store.
         */
        void set(CommandPanel panel, String name, String value) {
            panel.setValue(PooledString.fromString(name), PooledString.fromString(value));
        }

        /** Whether a request has gone out: BaseScene makes its HTTP worker on the first one. */
        boolean sent() {
            try {
                // Reads the private field by reflection on the parent scene; any failure is
                // rethrown unchecked so it ends up in the child's output.
                Field worker = BaseScene.class.getDeclaredField("worker");
                worker.setAccessible(true);
                return worker.get(parent) != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void onTick(int delta) {
            // The parent's owner is the Board; the node list is walked to find the
            // FormStateController, keeping the last one seen.
            Board board = (Board) parent.getOwner();
            FormStateController form = null;
            Cursor it = parent.getNodeList();
            while (it.hasNext()) {
                Object b = it.next();
                form = b instanceof FormStateController ? (FormStateController) b : form;
            }
            // The cursor from getNodeList is deleted on every tick once the walk ends.
            it.delete();
            CommandPanel panel = board.getCommandPanel();
            BubbleStyle bubble = board.getBubbleStyle();
            String[] args = System.getProperty("form.scenario").split(",", -1);
            // at is the tick count less three, so ticks 0 to 2 return early while the start puts
            // up its form.
            int at = step++ - 3;
            if (at < 0) {
                return;
            } else if (args[0].equals("register") && 2 * at + 2 < args.length) {
                form.setState(FormStateController.STATE_SEARCHING);
                board.openForm(form);
                set(panel, "name", args[1 + 2 * at]);
                set(panel, "email", args[2 + 2 * at]);
                set(panel, "submit", "true");
                // The form is ticked once by hand right after the values are set, so the bubble is
                // read after it has handled them.
                form.onTick(0);
                // One entry per pair: stored name, email, registered flag, and whether a request
                // has gone out.
                out.append(bubble.name).append(' ').append(bubble.email).append(' ').append(bubble.registered).append(' ').append(sent()).append(';');
            } else if (args[0].equals("toggle") && at == 0) {
                // The toggle is read before it is flipped; the test runs twice in one folder and
                // expects false then true, so the flip must persist across runs.
                out.append(bubble.primaryToggle).append(';');
                form.setState(FormStateController.STATE_IDLE);
                board.openForm(form);
                set(panel, "sound", "" + !bubble.primaryToggle);
                set(panel, "ok", "true");
                form.onTick(0);
            } else if (args[0].equals("code") && at == 0) {
                form.setState(FormStateController.STATE_IDLE);
                board.openForm(form);
                set(panel, "choice", "code");
                form.onTick(0);
            } else if (args[0].equals("code") && at == 10) {
                set(panel, "code", "abc123");
                out.append(panel.getValue(PooledString.fromString("codeWait"))).append(' ');
                set(panel, "codeOk", "true");
                form.onTick(0);
                out.append(panel.getValue(PooledString.fromString("codeWait"))).append(';');
            } else if (args[0].equals("code") && at == 11) {
                // Escape reaches the form before the panel's focused input field takes it
                parent.handleEvent(PooledKeyEvent.obtain(new KeyEvent(new Label(), KeyEvent.KEY_PRESSED, 0, 0, 27, (char) 27)));
                out.append(form.isVisible()).append(';');
            } else if (args[0].equals("pause") && at == 0) {
                // the registration form asked at the start, paused and resumed
                out.append(form.isVisible()).append(' ');
                // The expected reading is panel closed and board showing while paused, then form
                // visible, panel open and board hidden after resume.
                form.pause();
                out.append(panel.isOpen()).append(' ').append(board.isShowing()).append(' ');
                form.resume();
                out.append(form.isVisible()).append(' ').append(panel.isOpen()).append(' ').append(board.isShowing()).append(';');
            } else if (args[0].equals("score") && at == 0) {
                // the registration form asked at the start closes first
                form.hide();
            } else if (args[0].equals("score") && at == 1) {
                // The score is set before the score form opens, and whether a request went out is
                // read on the same tick.
                board.setScore(500);
                board.openScoreForm();
                // the list request fails at once, so the form may already have closed again
                out.append(sent()).append(';');
            } else if (args[0].equals("score") && at < 100 && form.isVisible()) {
                return;
            } else if (args[0].equals("score") && at < 100) {
                // Once the form has closed, its visibility and the effect's error flag are
                // recorded; step 200 gives at 197 on the next tick.
                out.append(form.isVisible()).append(' ').append(HandleRegistry.getSpriteEffect().hasError()).append(';');
                step = 200;
            } else if (args[0].equals("score") && at == 197) {
                // then MENU opens the menu again
                board.openForm(form);
                out.append(form.isVisible()).append(';');
            } else if (at > 12) {
                System.out.println("FORM " + out);
                // the applet may not end the VM: its window is closed, as a player closes it
                for (java.awt.Frame f : java.awt.Frame.getFrames())
                    java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new java.awt.event.WindowEvent(f, java.awt.event.WindowEvent.WINDOW_CLOSING));
                // -1000 keeps at negative, so ticks that arrive before the window closes return
                // early instead of printing again.
                step = -1000;
            }
        }

        public void delete() { pool.release(this); }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // ScoreServer sits in the default package and is loaded by name; start is called
        // reflectively with 0, and the returned HttpServer is kept for its port and for stop.
        Class type = Class.forName("ScoreServer");
        server = (HttpServer) type.getMethod("start", int.class).invoke(type.getConstructor().newInstance(), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** A folder holding the shipped root document, its archive named for the applet parameter "f", with the probe in its scene. */
    static File folder() throws Exception {
        // Each call makes a fresh temporary folder; a test that needs state to persist across runs
        // passes the same folder twice.
        File dir = Files.createTempDirectory("form").toFile();
        // The archive is named puzzleff and every entry gets ff appended, to match the applet
        // parameter =f given in play.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "puzzleff")));
        for (File f : new File("src/main/resources/root").listFiles()) {
            // Read and written as ISO-8859-1, so each byte maps to one char and round-trips
            // unchanged.
            String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
            // Only the puzzle document changes: its key is renamed, the probe goes first in its
            // nodes with the ProbeSpec entry appended, and the panel is added only if the text has
            // no PooledDrawOp.
            if (f.getName().equals("puzzle"))
                text = text.replaceFirst("\\[puzzle=", "[puzzleff=").replaceFirst("\\[nodes=", "[nodes=[probe=[key=probe]]" + (text.contains("PooledDrawOp") ? "" : "[xpanel=[key=xpanel]]"))
                    + "[probe=[class=app.ui.FormRulesTest$ProbeSpec]]" + (text.contains("PooledDrawOp") ? "" : PANEL);
            zip.putNextEntry(new ZipEntry(f.getName() + "ff"));
            zip.write(text.getBytes("ISO-8859-1"));
        }
        zip.close();
        return dir;
    }

    /** Runs the program in the folder and returns what the probe printed. */
    public static String play(File dir, String scenario) throws Exception {
        // The child uses this JVM's java binary and the surefire class path if it is set,
        // otherwise java.class.path; it runs in the folder with stderr merged into stdout.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            "-Dform.scenario=" + scenario, "-Dapp.requestTarget=127.0.0.1", "-Dapp.requestAction=" + server.getAddress().getPort(),
            "AppletViewer", "=f").directory(dir).redirectErrorStream(true).start();
        // readAllBytes returns only when the child closes its output, so play blocks until the
        // child ends.
        String text = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        // Only the text after the last FORM marker is returned; if the marker never appears, the
        // whole output comes back so the failed assertion shows it.
        int at = text.lastIndexOf("FORM ");
        return at < 0 ? text : text.substring(at + 5).trim();
    }

    // the request goes out (sent) but cannot reach the server: the URL's protocol is a hidden string
    @Test
    public void registrationRefusesAnEmptyNameAndAMalformedEmail() throws Exception {
        // The first pair leaves both null; the next four keep the name Ann but refuse the email;
        // only the sixth stores both, and only then does a request go out.
        assertEquals("null null false false;Ann null false false;Ann null false false;Ann null false false;Ann null false false;"
            + "Ann ann@ex.org false true;",
            play(folder(), "register,,ann@ex.org,Ann,ann@example,Ann,@example.org,Ann,ann@.org,Ann,ann@example.,Ann,ann@ex.org"));
    }

    @Test
    public void menuTogglesComeBackAfterARestartAndTheRootDocumentStays() throws Exception {
        File dir = folder();
        assertEquals("false;", play(dir, "toggle"));
        assertEquals("true;", play(dir, "toggle"));
        // A file named scene must be in the folder after both runs.
        assertEquals(true, new File(dir, "scene").isFile());
    }

    @Test
    public void anEntryCodeIsRefused() throws Exception {
        // Expects codeWait 1 before confirming and null after, then the form hidden after Escape.
        assertEquals("1 null;false;", play(folder(), "code"));
    }

    @Test
    public void aPausedFormClosesAndOpensAgainOnResume() throws Exception {
        assertEquals("true false true true true false;", play(folder(), "pause"));
    }

    @Test
    public void aFinishedGamesScoreOpensTheFormWhichTakesTheFailurePath() throws Exception {
        // Expects a request sent, then the form closed with the effect reporting an error, then
        // the form visible again when reopened.
        assertEquals("true;false true;true;", play(folder(), "score"));
    }

    /**
     * Builds a SpriteEffect with no network: a Snapshot supplies the list size, the private
     * reversed flag is set, and the private parse runs on the response text.
     */
    static SpriteEffect list(String response, int size, boolean reversed) throws Exception {
        SpriteEffect e = SpriteEffect.obtain();
        Snapshot spec = (Snapshot) Snapshot.newShadow();
        spec.size = size;
        e.attachSource(spec);
        Field f = SpriteEffect.class.getDeclaredField("reversed");
        f.setAccessible(true);
        f.set(e, reversed);
        Method parse = SpriteEffect.class.getDeclaredMethod("parse", PooledString.class);
        parse.setAccessible(true);
        parse.invoke(e, PooledString.fromString(response));
        return e;
    }

    /**
     * Each score becomes its getRank value, or -1 when findRank returns false; the results are
     * joined with spaces.
     */
    static String ranks(SpriteEffect e, int... scores) {
        StringBuilder b = new StringBuilder();
        for (int s : scores)
            b.append(e.findRank(s) ? e.getRank() : -1).append(' ');
        return b.toString().trim();
    }

    @Test
    public void aScoreRanksBelowEqualAndBetterOnesInEitherOrder() throws Exception {
        SpriteEffect best = list("High\nAnn\t500\nBob\t300\n", 3, false);
        assertEquals("High", best.getTitle().toString());
        // Size 3 and descending: 600 ranks 0, 500 ties Ann and ranks below her at 1, 300 ties Bob
        // at 2, and 1 still fits at 2 because only two entries are listed.
        assertEquals("0 1 2 2", ranks(best, 600, 500, 300, 1));
        best.selectEntry(1);
        assertEquals("Bob 300", best.getEntryName() + " " + best.getEntryScore());
        // Index 2 is past the two parsed entries, so selectEntry returns false.
        assertEquals(false, best.selectEntry(2));
        // With size 2 the list is full: 501 ranks 0, but 300 only ties the last entry and gets no
        // rank.
        assertEquals("0 -1", ranks(list("t\nAnn\t500\nBob\t300\n", 2, false), 501, 300));
        // Reversed, a lower score is better: 20 ranks 0, 40 falls between at 1, and 50 ties Bob
        // and ranks below him at 2.
        assertEquals("0 1 2", ranks(list("t\nAnn\t30\nBob\t50\n", 3, true), 20, 40, 50));
    }
}
