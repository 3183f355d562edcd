/*
 * Starts the whole program in the reflected AppletViewer on a rebuilt copy of the bundled root
 * document, then plays its board as a player would. Every read or change of the board goes through
 * CounterTest.on, so it runs on the engine thread one tick at a time. at, pairs and click read the
 * grid and send mouse events, and listen watches the audio player from its own thread. The long
 * test depends on the order of its parts, because each part leaves the pause and mode state that
 * the next part expects.
 */
package app.ui;

import static app.ui.CounterTest.field;
import static app.ui.CounterTest.find;
import static app.ui.CounterTest.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.pool2.StepOrder;
import neat.pool.Cursor;
import neat.pool.PooledString;
import neat.system.applet.PooledMouseMove;

/** The board of the root document, started as the applet host starts it: deal, chains, levels, win. */
public class BoardTest {
    static FormScene applet;
    static Frame viewer;

    /** Starts the program on the root document (the board and the player's page), with the test's step record and a counter. */
    @BeforeClass
    public static void start() throws Exception {
        // This is the directory holding the bundled root/puzzle resource; its .puzzle siblings are
        // copied into the zip below.
        File root = new File(BoardTest.class.getClassLoader().getResource("root/puzzle").toURI()).getParentFile();
        // The root record is renamed to match the zip entry puzzless, and its binding now names
        // the boardScene record appended below instead of scene.
        String doc = new String(java.nio.file.Files.readAllBytes(new File(root, "puzzle").toPath()), "UTF-8")
            .replace("[puzzle=", "[puzzless=")
            .replace("[binding=[key=scene]]", "[binding=[key=boardScene]]");
        String nodes = "";
        // Keeps only the lines that bind the k0 and board nodes, so the new scene reuses them
        // verbatim; every other line adds an empty string.
        for (String line : doc.split("\n")) {
            nodes += line.contains("[k0=[key=k0]]") || line.contains("[board=[key=board]]") ? line : "";
        }
        // The appended scene lists formPage, the kept lines, a points counter and a step node
        // whose StepSpec lets CounterTest.on run code here. points is a BuilderConfig with three
        // digit targets, like CounterTest's counter.
        doc += "[boardScene=[class=app.applet.view.SceneMember][nodes=[formPage=[key=formPage]]" + nodes + "[points=[key=points]][step=[key=step]]]]"
            + "[step=[class=app.ui.CounterTest$StepSpec]][digit=[class=app.net.entry.TextEntry]]"
            + "[points=[class=app.pool2.BuilderConfig][delay=999][level=2][capacity=100000][limit=100000][speedLimit=100000]"
            + "[radius=40000][range=10000][target=[0=[key=digit]][1=[key=digit]][2=[key=digit]]]]";
        // createTempFile reserves a unique name, and deleting it and then calling mkdir turns that
        // name into a fresh empty directory.
        File dir = File.createTempFile("root", "");
        dir.delete();
        dir.mkdir();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "puzzless")));
        zip.putNextEntry(new ZipEntry("puzzless"));
        zip.write(doc.getBytes("UTF-8"));
        for (File f : root.listFiles()) {
            if (f.getName().endsWith(".puzzle")) {
                zip.putNextEntry(new ZipEntry(f.getName() + "ss"));
                zip.write(java.nio.file.Files.readAllBytes(f.toPath()));
            }
        }
        zip.close();
        Map parameters = new HashMap();
        // The empty-named parameter carries the id s. CounterTest.open names entries puzzle plus
        // the id twice, which is why the root and art entries here end in ss.
        parameters.put("", "s");
        // The logError override prints every error the program reports to standard output.
        applet = new FormScene() {
            public synchronized void logError(String method, Throwable error) {
                error.printStackTrace(System.out);
            }
        };
        // The viewer class is looked up by name, so it must be on the test class path. It receives
        // the applet, the zip's directory as base URL and the parameters, and then opens a 640 by
        // 480 window.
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

    /** The plain card resting in the grid's cell (col, row), or null. */
    static BaseSprite at(int col, int row) {
        // Cells are numbered row by row: with 8 columns, cell (2, 3) is index 26.
        Cursor it = HandleRegistry.getGrid().cellEntries(row * HandleRegistry.getGrid().getColumns() + col);
        BaseSprite found = null;
        while (it.hasNext()) {
            Object o = it.next();
            // The exact class match skips subclasses of BaseSprite, and moving cards are skipped
            // too. When several cards qualify, the last one the cursor yields wins.
            if (o.getClass() == BaseSprite.class && !((BaseSprite) o).isMoving()) found = (BaseSprite) o;
        }
        // Hands the pooled cursor back; the loop always runs to its end, so this line is reached
        // on every call.
        it.delete();
        return found;
    }

    /** Two pairs of side by side cards in one row, apart from each other, the first under two cards, or null. */
    static BaseSprite[] pairs() {
        // Rows run from 6 down to 2 so that row - 1 stays on the grid. i goes from 0 to 3 and j
        // from i + 3 to 6, which leaves at least one cell between the pairs; e.g. i = 0, j = 3
        // gives columns 0, 1 and 3, 4.
        for (int row = 6; row > 1; row--) {
            for (int i = 0; i + 4 < 8; i++) {
                for (int j = i + 3; j + 1 < 8; j++) {
                    // The last two entries are the cards one row up over the first pair. They only
                    // have to exist, and they are dropped from the four returned.
                    BaseSprite[] p = {at(i, row), at(i + 1, row), at(j, row), at(j + 1, row), at(i, row - 1), at(i + 1, row - 1)};
                    if (!java.util.Arrays.asList(p).contains(null)) return java.util.Arrays.copyOf(p, 4);
                }
            }
        }
        return null;
    }

    /** A press and release of the left button on the piece, as the applet host delivers them. */
    static void click(Sprite s) throws Exception {
        // The centre is read on the engine thread. The press carries button 1 down and the release
        // carries no mask, as the host sends them.
        int[] p = on(() -> new int[] {s.getCenterX(), s.getCenterY()});
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, p[0], p[1], 1, false, 1));
        applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, 0, 0, p[0], p[1], 1, false, 1));
        // Each empty step waits one more tick, so the board gets three ticks to act on the click
        // before the caller checks.
        for (int i = 0; i < 3; i++) on(() -> null);
    }

    /** Whether the applet's audio player (sun.audio's) starts a clip within the time, beside the streams it plays already. */
    static java.util.concurrent.Future<Boolean> listen(int millis) throws Exception {
        // Reads the private playing map of sun.audio's shared AudioPlayer by reflection, so this
        // needs a JDK that still has that class.
        java.lang.reflect.Field f = sun.audio.AudioPlayer.class.getDeclaredField("playing");
        f.setAccessible(true);
        Map playing = (Map) f.get(sun.audio.AudioPlayer.player);
        java.util.Set before;
        // The map is read under the player's monitor here and in the poll. The snapshot is a copy,
        // so streams that were already playing never count as new.
        synchronized (sun.audio.AudioPlayer.player) {
            before = new java.util.HashSet(playing.keySet());
        }
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> {
            // Polls about once a millisecond. Any key missing from the snapshot means a new clip
            // started and gives true; reaching the deadline gives false.
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(1)) {
                synchronized (sun.audio.AudioPlayer.player) {
                    if (!before.containsAll(playing.keySet())) return true;
                }
            }
            return false;
        });
    }

    // a piece shown in part, as GridLayer clips one at the grid's edge, still plays its sparkle past the first frame while it moves
    @Test
    public void aPartlyShownMovingPiecesSparklePlays() throws Exception {
        String frames = on(() -> {
            Sprite s = CounterTest.Step.current.getBoard().findByKey(PooledString.fromString("gem"));
            s.setActive(true);
            // The inset leaves the piece only partly shown. The y position then alternates between
            // 1 and 2, so the piece is moving on every tick.
            s.setInset(30, 0);
            neat.system.graphics.renderer.Canvas front = (neat.system.graphics.renderer.Canvas) field(s, "frontSprite");
            String f = "";
            for (int t = 0; t < 20; t++) {
                // Each pass moves the piece, advances it 50 ms, draws it and appends the front
                // canvas's frame number, so 20 numbers end up in one string.
                s.setPixelPosition(7, 1 + t % 2);
                s.onTick(50);
                s.draw();
                f += front.getFrame();
            }
            // The piece is taken off its parent through the private parent field, so it does not
            // stay on the board.
            java.lang.reflect.Field owner = app.applet.PooledElement.class.getDeclaredField("parent");
            owner.setAccessible(true);
            ((app.net.BaseScene) owner.get(s)).removeNode(s);
            return f;
        });
        assertTrue(frames, frames.contains("2"));
    }

    @Test
    public void playedAsAPlayerWould() throws Exception {
        Board b = find(Board.class);
        on(() -> { b.onToggle(); return null; });
        BaseSprite[] p = null;
        // Cards are dealt over ticks, so the search is retried on up to 200 steps until a fitting
        // layout appears. If none appears, p stays null and the next line fails.
        for (int i = 0; i < 200 && p == null; i++) {
            p = on(() -> pairs());
        }
        BaseSprite a = p[0], c = p[1], d = p[2], e = p[3];
        // A card's frame is suit * 13 + rank - 1; e.g. suit 2, rank 6 is frame 31.
        assertTrue(on(() -> a.hasNode() && a.getFrame() == a.getSuit() * 13 + a.getRank() - 1));
        // the deal pauses, so taken pieces are not dealt again at once
        on(() -> { b.pause(); a.setCard(0, 5); c.setCard(2, 6); d.setCard(0, 8); e.setCard(1, 9); return null; });
        // a tap plays its sound in the applet's audio player while SOUND is on, and none while it is off
        for (Sprite s : p) {
            // Sound is off only for a, which is checked for silence with a 300 ms wait, while c
            // must be heard within 2 s.
            boolean sound = s != a;
            on(() -> { b.getBubbleStyle().primaryToggle = sound; return null; });
            java.util.concurrent.Future<Boolean> heard = listen(sound ? 2000 : 300);
            click(s);
            if (s == a || s == c) assertEquals(sound, heard.get());
            // c and e get a second tap. With the cards set above, the result checked below is a
            // and c taken and d and e left on the board.
            if (s == c || s == e) click(s);
        }
        assertEquals("a valid pair is taken; one of one colour is kept", "0011", on(() -> "" + (a.isAlive() ? 1 : 0) + (c.isAlive() ? 1 : 0) + (d.isAlive() ? 1 : 0) + (e.isAlive() ? 1 : 0)));
        // Taking the one valid pair brings the board's score to 20.
        assertEquals(20, (int) on(() -> b.getCurrentScore()));
        on(() -> { b.resume(); return null; });

        // in search mode the swapper holds a card and searches the board for a move for it while the deal
        // rests: from a refused drop (here on the paused board) to the next drop, so the mode starts then
        CardTable t = on(() -> b.getCardTable());
        // Both loop bodies are empty because each check of the condition is one on() call, and so
        // one tick. Together they wait up to 100 ticks for the board to become busy, then, once
        // paused, up to 100 for it to go idle.
        for (int i = 0; i < 100 && !on(() -> b.isBusy()); i++) {
        }
        on(() -> { b.pause(); return null; });
        for (int i = 0; i < 100 && on(() -> b.isBusy()); i++) {
        }
        TileSwapper sw = (TileSwapper) on(() -> {
            b.resume();
            ((app.pool2.ParticleEmitter) b.getSpec()).phase = 2;
            StepOrder o = (StepOrder) StepOrder.newShadow();
            o.target = PooledString.fromString("swap");
            b.setValueSource(o);
            return b.getPathSelector().getRoute();
        });
        Sprite[] found = null;
        for (int i = 0; i < 500 && found == null; i++) {
            // A try counts only when the swapper's first item is a piece it contains and the table
            // reports a found card; the held piece and that card are then returned together.
            found = on(() -> { Cursor it = sw.items(); Sprite h = it.hasNext() ? (Sprite) it.next() : null; it.delete(); return h != null && sw.containsPiece(h) && t.isFound() ? new Sprite[] {h, t.getFoundCard()} : null; });
        }
        assertTrue(found != null);
        // the held card, tapped and laid on the card found for it, takes the chain it makes there
        Sprite held = found[0], target = found[1];
        int score = on(() -> b.getCurrentScore());
        click(held);
        click(target);
        // Waits up to 500 ticks for the score to rise past the value read before the taps.
        for (int i = 0; i < 500 && on(() -> b.getCurrentScore()) == score; i++) {
        }
        assertTrue(on(() -> b.getCurrentScore()) > score);
        // Turns search mode back off, so the joker and win parts run with the normal deal.
        on(() -> { ((app.pool2.ParticleEmitter) b.getSpec()).phase = 0; b.setValueSource(null); return null; });

        // the pointer over a joker reaches it: the play area takes its origin off the screen point
        UnitMover mover = find(UnitMover.class);
        Bullet j = on(() -> (Bullet) b.findByKey(PooledString.fromString("joker")));
        Boolean pressed = null;
        for (int i = 0; i < 100 && pressed == null; i++) {
            pressed = on(() -> {
                j.setActive(true);
                j.setPixelPosition(3, 2);
                // An ineligible joker returns null, and the loop tries again on the next tick. An
                // eligible joker gets the pointer moved 20 pixels inside its screen origin, and
                // the private adding flag shows whether the pointer reached it.
                if (!j.isEligible()) return null;
                mover.onMouseMove(PooledMouseMove.obtain(new MouseEvent(applet, MouseEvent.MOUSE_MOVED, 0, 0, j.getScreenX() + 20, j.getScreenY() + 20, 0, false)));
                java.lang.reflect.Field f = Sprite.class.getDeclaredField("adding");
                f.setAccessible(true);
                boolean got = f.getBoolean(j);
                b.removePiece(j, false);
                return got;
            });
        }
        assertEquals(Boolean.TRUE, pressed);

        // no one plays on: the level steps with each deal, the holes under cards are filled too, until a filled board wins
        UnitMover m = find(UnitMover.class);
        int first = on(() -> m.getStepOffset());
        boolean won = false;
        // No more taps are made; the board has up to 1000 ticks to reach its finished state on its
        // own.
        for (int i = 0; i < 1000 && !won; i++) {
            won = on(() -> b.isFinished());
        }
        assertTrue(won);
        assertTrue(on(() -> m.getStepOffset()) > first);
        assertTrue(on(() -> b.getCardTable().checkWin()));
        assertFalse(on(() -> b.canSpawn()));
        int pieces = 0;
        // Each piece class found on the scene must have something to draw, and at least one of
        // these classes must be present.
        for (Class type : new Class[] {Charger.class, AnimatedSpriteA.class, AnimatedSpriteB.class, AnimatedSpriteC.class, Bullet.class}) {
            Sprite s = (Sprite) find(type);
            if (s != null) {
                pieces++;
                assertTrue(on(() -> s.getDrawable() != null));
            }
        }
        assertTrue(pieces > 0);
    }
}
