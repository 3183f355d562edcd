/*
 * Plays the bonus round of TileSequenceScreen on a board opened once by CounterTest for the whole
 * class. The tests poll from this thread and run each look at the screen through CounterTest.on.
 * tile() finds sprites by suit, pick() waits until a tap is accepted, and await() retries a
 * condition. One test walks through three rounds in a row, a hit, a miss and a timeout, so each
 * round starts from the state the previous one left behind.
 */
package app.ui;

import static app.ui.CounterTest.find;
import static app.ui.CounterTest.on;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import neat.pool.Cursor;

/** The bonus round on a started board: deal, hide, shuffle, pick; a hit scores, a miss or the clock reveals. */
public class TileSequenceScreenTest {
    @BeforeClass
    public static void start() throws Exception {
        // Opens a board from a layout that names the pic, bar, bonus and counter entries, and from
        // an entry table that gives each entry its class and settings.
        CounterTest.open("t", "[pic=[key=pic]][bar=[key=bar]][bonus=[key=bonus]][counter=[key=counter]]", "",
            "[pic=[class=app.net.entry.ImageEntry]]"
            + "[fill=[class=app.net.entry.TextEntry][children=[a=pic][b=pic][c=pic][d=pic][e=pic]]]"
            + "[bar=[class=app.pool2.ShapeShadow][originX=0][originY=0][fillMode=1][strokeMode=1][maskPath=[key=fill]]]"
            + "[counter=[class=app.pool2.BuilderConfig][delay=9999][duration=100]]"
            + "[bonus=[class=app.pool2.PooledTextStyle][fontSize=0][lineHeight=1][letterSpacing=1][wordSpacing=5][baselineShift=2]"
            + "[underlinePos=3][weight=40][italic=80][alignment=120][direction=80][decoration=200][decorationStyle=80]"
            + "[outlineColor=40][ellipsisIndex=1][shadowX=0][vertAlign=3][glowRadius=1][glowAlpha=1][kerning=1]"
            + "[hangingIndent=2][wrapWidth=30][ellipsisLimit=100000][ellipsisText=[key=fill]][spacing=100]]");
    }

    @AfterClass
    public static void close() {
        CounterTest.close();
    }

    /**
     * Scans every item and keeps the last BaseSprite with the suit, so it returns null once no
     * tile of that suit is left. The cursor is deleted after the scan.
     */
    static BaseSprite tile(TileSequenceScreen s, int suit) {
        BaseSprite found = null;
        Cursor it = s.items();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof BaseSprite && ((BaseSprite) o).getSuit() == suit) found = (BaseSprite) o;
        }
        it.delete();
        return found;
    }

    /** Taps the tile of the suit once the round waits for a pick; returns the fill shown then and the tiles' places and faces. */
    static int[] pick(TileSequenceScreen s, int suit) throws Exception {
        // Up to 400 attempts, 20 ms apart, which is about eight seconds, before the test fails.
        for (int i = 0; i < 400; i++) {
            int[] seen = on(() -> {
                BaseSprite a = tile(s, 0), b = tile(s, 1), c = tile(s, 2);
                // The three tiles are not all dealt yet, so the attempt is retried.
                if (a == null || b == null || c == null) return null;
                int fill = s.getBoard().getProgressWidget().getBar().getFrame();
                int faces = (a.isFacing() ? 1 : 0) + (b.isFacing() ? 1 : 0) + (c.isFacing() ? 1 : 0);
                int[] xs = {a.getScreenX(), b.getScreenX(), c.getScreenX()};
                Arrays.sort(xs);
                // onTileTapped returns false while the round does not accept a pick. The attempt
                // then yields null and is retried. The snapshot is only returned for a tap that
                // was taken.
                return s.onTileTapped(tile(s, suit)) ? new int[] {fill, faces, xs[0], xs[1], xs[2]} : null;
            });
            if (seen != null) return seen;
            Thread.sleep(20);
        }
        throw new AssertionError("no pick");
    }

    /**
     * Retries the condition up to 200 times, 20 ms apart, which is about four seconds, and reports
     * whether it ever held.
     */
    static boolean await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (on(done)) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Whether the canvas is still one of the scene's live canvases. */
    static boolean live(TileSequenceScreen s, Object canvas) throws Exception {
        // Reflection reads the screen's private parent and that parent's textCache list, then
        // checks whether the canvas is still in that list.
        java.lang.reflect.Field p = app.applet.PooledElement.class.getDeclaredField("parent");
        java.lang.reflect.Field t = app.net.BaseScene.class.getDeclaredField("textCache");
        p.setAccessible(true);
        t.setAccessible(true);
        return ((neat.pool.PooledArrayList) t.get(p.get(s))).contains(canvas);
    }

    @Test
    public void roundScoresAHitAndRevealsAMissOrTimeout() throws Exception {
        TileSequenceScreen s = find(TileSequenceScreen.class);
        Board b = s.getBoard();
        // Pixel x of the three board positions 40, 120 and 200, which the dealt tiles are expected
        // to occupy.
        int[] places = on(() -> new int[] {b.toPixelX(40), b.toPixelX(120), b.toPixelX(200)});

        // hit: the middle tile, shuffled among the others, face-down until picked
        int[] seen = pick(s, 1);
        Object overlay = on(() -> CounterTest.field(s, "overlay"));
        // A fill of 2 and no tile face-up at pick time. The tiles' sorted x positions match the
        // three places, so after the shuffle they still fill exactly those slots.
        assertArrayEquals(new int[] {2, 0, places[0], places[1], places[2]}, seen);
        // The hit scores 40 and removes the picked tile.
        assertTrue(await(() -> b.getCurrentScore() == 40 && tile(s, 1) == null));
        assertEquals(3, (int) on(() -> b.getProgressWidget().getBar().getFrame()));

        // miss: a next round on demand; the target is shown and nothing scores
        on(() -> { s.onIdle(); return null; });
        // Tapping suit 0 is a miss, and the fill at pick time is back at 2 for the new round.
        assertEquals(2, pick(s, 0)[0]);
        // the next round shows its overlay again and leaves none of the round before behind
        assertTrue(on(() -> CounterTest.field(s, "overlay") == overlay || !live(s, overlay)));
        // After the miss the bar shows frame 4 and the score stays at the 40 won earlier.
        assertTrue(await(() -> b.getProgressWidget().getBar().getFrame() == 4));
        assertEquals(40, (int) on(() -> b.getCurrentScore()));

        // the pick's clock runs out: a miss, the target face-up
        on(() -> { s.onIdle(); return null; });
        assertTrue(await(() -> tile(s, 1) != null && b.getProgressWidget().getBar().getFrame() == 2));
        boolean[] faces = on(() -> {
            // A tick far longer than any configured delay makes the pick's clock run out.
            s.onTick(100000);
            return new boolean[] {tile(s, 1).isFacing(), tile(s, 0).isFacing(), b.getProgressWidget().getBar().getFrame() == 4};
        });
        // Only the target tile (suit 1) is turned face-up, and the bar reaches frame 4 as it does
        // for a miss.
        assertTrue(faces[0]);
        assertFalse(faces[1]);
        assertTrue(faces[2]);
    }
}
