/*
 * Opens a shared scene through CounterTest once for the class, then checks a sparkle spawner over
 * a run of updateChildren ticks. It counts the spawner's popups and reads the owner's selected and
 * cleared counters, from start through finish until everything is removed.
 */
package app.ui;

import static app.ui.CounterTest.on;
import static org.junit.Assert.assertArrayEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A sparkle spawner and its popups: spawned at the interval, grown, held, shrunk and gone. */
public class EffectsTest {
    @BeforeClass
    public static void start() throws Exception {
        // The sparkle entry runs a CountdownTimer with duration 10 and elapsed 4, and each popup
        // is a ShakeEffect whose values are set in the pop entry.
        CounterTest.open("e", "", "[effect=[key=sparkle]]",
            "[sparkle=[class=app.pool2.CountdownTimer][sprite=[key=pop]][duration=10][elapsed=4]]"
            + "[pop=[class=app.pool2.ShakeEffect][amplitude=1][strength=2][steps=5][decay=1]]");
    }

    @AfterClass
    public static void close() {
        CounterTest.close();
    }

    @Test
    public void spawnerFeedsItsOwnerThenGoesWithItsPopups() throws Exception {
        int[] got = on(() -> {
            CounterTest.Step s = CounterTest.Step.current;
            Spawner sp = s.spawn();
            EntityUtil.updateChildren(s, 25);
            sp.start();
            EntityUtil.updateChildren(s, 25);
            // Two updates of 25 each, one before start and one after, are expected to leave three
            // popups under the spawner.
            int popups = EntityUtil.childCount(sp);
            sp.finish();
            EntityUtil.updateChildren(s, 3);
            int held = EntityUtil.childCount(sp);
            EntityUtil.updateChildren(s, 5);
            EntityUtil.updateChildren(s, 3);
            return new int[] {popups, s.selected, held, EntityUtil.childCount(sp), EntityUtil.childCount(s), s.cleared};
        });
        // Expected: three popups and three selections at finish, still three held after 3 more,
        // then none on the spawner or the step after 5 and 3 more, and one clear.
        assertArrayEquals(new int[] {3, 3, 3, 0, 0, 1}, got);
    }
}
