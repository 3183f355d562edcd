package app.ui;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.applet.PooledElement;
import app.applet.TickListener;
import app.applet.scene.ElementSpec;
import app.pool2.BubbleStyle;
import app.pool2.ButtonState;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.pool.Cursor;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/**
 * The forms used as a player uses them, in the program started by the applet host in its own
 * folder, with the score server stand-in running here. A probe binding in the root document
 * plays the scenario named by -Dform.scenario and prints what came back.
 */
public class FormRulesTest {
    static final String ROOT = "[puzzleff=[class=app.applet.scene.SceneNode][engine=[key=engine]][binding=[key=scene]]]"
        + "[engine=[class=neat.system.graphics.Renderable][width=640][height=480]]"
        + "[scene=[class=app.applet.view.SceneMember][nodes=[a=[key=board]][b=[key=panel]][c=[key=page]][d=[key=form]][e=[key=probe]]]]"
        + "[board=[class=app.pool2.ParticleEmitter][countA=4][countB=4][width=10][height=10]]"
        + "[panel=[class=app.pool2.PooledDrawOp][firstIndex=0][lastIndex=0][minIndex=1][maxIndex=1]]"
        + "[page=[class=app.applet.page.PageSpec][sourceEntry=[key=lists]][pageEntry=[key=saved]][fallbackEntry=[key=fresh]]]"
        + "[lists=[class=app.applet.page.Snapshot][listPath=/list?][submitPath=/submit?][size=10]]"
        + "[fresh=[class=app.applet.page.PageData][bubbleStyle=[scoreTable=all]]]"
        + "[form=[class=app.pool2.SceneLayers][cape=[key=script]][totem=[key=script]][port=[key=script]][tassel=[key=script]]"
        + "[fringe=[key=script]][boots=name][plug=email][latch=submit][glyph=ok][armLayer=toggle][gauntlet=rank]]"
        + "[script=[class=app.net.data.ScriptData][commands=[class=app.net.data.ParamSet]]]"
        + "[probe=[class=app.ui.FormRulesTest$ProbeSpec]]";
    static Object server;
    static int port;

    public static class ProbeSpec extends ElementSpec {
        static TrackedPool pool = new TrackedPool(ProbeSpec.class);
        public static BoundMember newShadow() { return (BoundMember) pool.acquire(); }
        public void release() { pool.release(this); }
        public ResourceBinding createBinding() { return (ResourceBinding) Probe.pool.acquire(); }
    }

    /** Plays one scenario on the program's own thread, a step per tick, and prints the outcome. */
    public static class Probe extends PooledElement implements TickListener {
        static TrackedPool pool = new TrackedPool(Probe.class);
        int step;
        StringBuilder out = new StringBuilder();

        Object find(Class type) {
            Cursor it = parent.getNodeList();
            Object found = null;
            while (found == null && it.hasNext()) {
                Object b = it.next();
                found = type.isInstance(b) ? b : null;
            }
            it.delete();
            return found;
        }

        void set(CommandPanel panel, String name, String value) {
            PooledString k = PooledString.fromString(name), v = PooledString.fromString(value);
            panel.setValue(k, v);
            k.delete();
            v.delete();
        }

        String get(CommandPanel panel, String name) {
            PooledString k = PooledString.fromString(name);
            PooledString v = panel.getValue(k);
            k.delete();
            return String.valueOf(v);
        }

        public void onTick(int delta) {
            Board board = (Board) parent.getOwner();
            FormStateController form = (FormStateController) find(FormStateController.class);
            CommandPanel panel = board.getCommandPanel();
            BubbleStyle bubble = board.getBubbleStyle();
            String[] args = System.getProperty("form.scenario").split(",");
            int at = step++;
            if (args[0].equals("register") && at < 3) {
                form.setState(FormStateController.STATE_SEARCHING);
                board.openForm(form);
                set(panel, "name", args[1 + 2 * at]);
                set(panel, "email", args[2 + 2 * at]);
                set(panel, "submit", "" + ButtonState.VARIABLE__BUTTON__TRUE);
                form.onTick(0);
                out.append(bubble.name).append(' ').append(bubble.email).append(' ').append(bubble.registered).append(';');
            } else if (args[0].equals("toggle") && at == 0) {
                out.append(bubble.primaryToggle).append(';');
                form.setState(FormStateController.STATE_IDLE);
                board.openForm(form);
                set(panel, "toggle", "" + ButtonState.VARIABLE__BUTTON__TRUE);
                set(panel, "ok", "" + ButtonState.VARIABLE__BUTTON__TRUE);
                form.onTick(0);
            } else if (args[0].equals("score") && at == 0) {
                board.setScore(Integer.parseInt(args[2]));
                form.setStateFlags(FormStateController.STATE_CANCEL, false, true, true);
                board.openForm(form);
            } else if (args[0].equals("score") && at < 200 && !get(panel, "rank").equals("null")) {
                out.append(get(panel, "rank")).append(';');
                set(panel, "name", args[1]);
                set(panel, "submit", "" + ButtonState.VARIABLE__BUTTON__TRUE);
                form.onTick(0);
                step = 200;
            } else if (at > 2 && at < 200 && !args[0].equals("score") || at > 300) {
                System.out.println("FORM " + out);
                System.exit(0);
            }
        }

        public void delete() { pool.release(this); }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = Class.forName("ScoreServer").getMethod("start", int.class).invoke(Class.forName("ScoreServer").getConstructor().newInstance(), 0);
        port = ((InetSocketAddress) server.getClass().getMethod("getAddress").invoke(server)).getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.getClass().getMethod("stop", int.class).invoke(server, 0);
    }

    static File folder() throws Exception {
        File dir = File.createTempFile("form", "");
        dir.delete();
        dir.mkdir();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "puzzleff")));
        zip.putNextEntry(new ZipEntry("puzzleff"));
        zip.write(ROOT.getBytes("UTF-8"));
        zip.close();
        return dir;
    }

    /** Runs the program in the folder and returns what the probe printed. */
    static String play(File dir, String scenario) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            "-Dform.scenario=" + scenario, "-Dapp.requestTarget=127.0.0.1", "-Dapp.requestAction=" + port,
            "AppletViewer", "=f").directory(dir).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), "UTF-8");
        p.waitFor();
        int at = text.lastIndexOf("FORM ");
        return at < 0 ? text : text.substring(at + 5).trim();
    }

    @Test
    public void registrationRefusesAnEmptyNameAndAMalformedEmail() throws Exception {
        assertEquals("null null false;Ann null false;Ann ann@example.org true;",
            play(folder(), "register,,ann@example.org,Ann,ann@example,Ann,ann@example.org"));
    }

    @Test
    public void menuTogglesComeBackAfterARestart() throws Exception {
        File dir = folder();
        assertEquals("false;", play(dir, "toggle"));
        assertEquals("true;", play(dir, "toggle"));
    }

    @Test
    public void aLowerScoreRanksBelowAHigherOne() throws Exception {
        assertEquals("1;", play(folder(), "score,Ann,500"));
        assertEquals("2;", play(folder(), "score,Bob,300"));
    }
}
