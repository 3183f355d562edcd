package app.ui;

import static app.ui.CounterTest.find;
import static app.ui.CounterTest.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Frame;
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

import neat.pool.Cursor;

/** The board of the root document, started as the applet host starts it: deal, chains, levels, win. */
public class BoardTest {
    static FormScene applet;
    static Frame viewer;

    /** Starts the program on the root document, with the test's step record and quick drops. */
    @BeforeClass
    public static void start() throws Exception {
        File root = new File(BoardTest.class.getClassLoader().getResource("root/puzzle").toURI()).getParentFile();
        String doc = new String(java.nio.file.Files.readAllBytes(new File(root, "puzzle").toPath()), "UTF-8")
            .replace("[puzzle=", "[puzzless=").replace("[endX=700]", "[endX=60]")
            .replace("[binding=[key=scene]]", "[binding=[key=boardScene]]");
        String nodes = "";
        for (String line : doc.split("\n")) {
            nodes += line.contains("[k0=[key=k0]]") || line.contains("[board=[key=board]]") ? line : "";
        }
        doc += "[boardScene=[class=app.applet.view.SceneMember][nodes=" + nodes + "[step=[key=step]]]]"
            + "[step=[class=app.ui.CounterTest$StepSpec]]";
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
        parameters.put("", "s");
        applet = new FormScene() {
            public synchronized void logError(String method, Throwable error) {
                error.printStackTrace(System.out);
            }
        };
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

    /** The cards in the grid's cell (col, row), or null. */
    static BaseSprite at(int col, int row) {
        Cursor it = HandleRegistry.getGrid().cellEntries(row * HandleRegistry.getGrid().getColumns() + col);
        BaseSprite found = null;
        while (it.hasNext()) {
            Object o = it.next();
            if (o.getClass() == BaseSprite.class && !((BaseSprite) o).isMoving()) found = (BaseSprite) o;
        }
        it.delete();
        return found;
    }

    @Test
    public void playedAsAPlayerWould() throws Exception {
        Board b = find(Board.class);
        for (int i = 0; i < 300 && on(() -> at(0, 6) == null || at(1, 6) == null || at(2, 6) == null || at(3, 6) == null); i++) {
            Thread.sleep(20);
        }
        int[] seen = on(() -> {
            BaseSprite a = at(0, 6), c = at(1, 6), d = at(2, 6), e = at(3, 6);
            CardTable t = b.getCardTable();
            int drawn = a.hasNode() && a.getFrame() == a.getSuit() * 13 + a.getMaxItems() - 1 ? 1 : 0;
            a.setCard(0, 5);
            c.setCard(2, 6);
            d.setCard(1, 9);
            e.setCard(3, 9);
            t.moveSelection(a, true);
            t.moveSelection(c, true);
            t.moveSelection(c, true);
            t.moveSelection(d, true);
            t.moveSelection(e, true);
            t.moveSelection(e, true);
            b.onTick(0);
            return new int[] {drawn, a.isAlive() ? 1 : 0, c.isAlive() ? 1 : 0, d.isAlive() ? 1 : 0, e.isAlive() ? 1 : 0, b.getCurrentScore()};
        });
        assertEquals(1, seen[0]);
        assertEquals("valid pair taken, invalid kept", "0011", "" + seen[1] + seen[2] + seen[3] + seen[4]);

        // no one plays on: the level steps with each deal until a filled board wins
        UnitMover m = find(UnitMover.class);
        int first = on(() -> m.getStepOffset());
        boolean won = false;
        for (int i = 0; i < 1500 && !won; i++) {
            won = on(() -> b.isFinished());
            Thread.sleep(20);
        }
        assertTrue(won);
        assertTrue(on(() -> m.getStepOffset()) > first);
        assertTrue(on(() -> b.getCardTable().checkWin()));
        assertFalse(on(() -> b.canSpawn()));
        int pieces = 0;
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
