/*
 * Checks CardTable.rankCompare for a card made by card(suit, rank) against a second rank: it
 * returns 1 when that rank is one higher and -1 when one lower, wrapping so that 13 then 1 counts
 * as up and 1 then 13 as down, and 0 for any other gap, e.g. 5 against 7.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The card table's rank rule: a step up or down, wrapping from king to ace; jokers and suitless pieces never link. */
public class BoardRulesTest {
    static BaseSprite card(int suit, int rank) {
        BaseSprite s = BaseSprite.obtain();
        s.setCard(suit, rank);
        return s;
    }

    @Test
    public void ranksLinkOneStepEitherWayAndWrap() {
        CardTable t = CardTable.instance();
        assertEquals(1, t.rankCompare(card(0, 5), 2, 6, 0, 1));
        assertEquals(-1, t.rankCompare(card(0, 5), 3, 4, 0, 1));
        assertEquals(1, t.rankCompare(card(1, 13), 0, 1, 0, 1));
        assertEquals(-1, t.rankCompare(card(1, 1), 0, 13, 0, 1));
        assertEquals(1, t.rankCompare(card(2, 12), 0, 1, 0, 2));
        assertEquals(0, t.rankCompare(card(0, 5), 0, 7, 0, 1));
    }

    @Test
    public void aChainKeepsItsDirectionAndJokersStayOut() {
        CardTable t = CardTable.instance();
        // A fourth argument of 1 or -1 refuses a step the other way, so 5 to 4 is refused under 1.
        // A second argument of -1 or a null card also gives 0.
        assertEquals(0, t.rankCompare(card(0, 5), 0, 4, 1, 1));
        assertEquals(0, t.rankCompare(card(0, 5), 0, 6, -1, 1));
        assertEquals(0, t.rankCompare(card(0, 5), -1, 6, 0, 1));
        assertEquals(0, t.rankCompare(null, 0, 6, 0, 1));
    }
}
