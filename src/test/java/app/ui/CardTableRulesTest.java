/*
 * Opens the program with id r on an 8 by 6 board whose deck has three cells, plus table, queue,
 * dealer and weights records, and checks the rules that the board's jobs rest on. lay and add
 * place cards or the board's joker on the engine thread. search runs CardTable.findTarget from a
 * tapped piece. The other tests drive the deal controller, the active queue, the weight transform
 * and a piece's pooled data directly. Every lay first makes all earlier laid pieces untouchable,
 * so each search sees only the pieces just placed.
 */
package app.ui;

import static app.ui.CounterTest.field;
import static app.ui.CounterTest.find;
import static app.ui.CounterTest.on;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import app.pool2.SingleHandle;
import app.pool2.TableShadow;
import app.ui.CounterTest.Step;
import neat.system.TrackedPool;

/** The rules under the board's jobs, on a started program: chain search with jokers, the weighted deal, the queue's timing. */
public class CardTableRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        String deck = "";
        // There are three deck cells, where dN sits at row N and column N + 1, giving (0,1), (1,2)
        // and (2,3). The deal test checks col == row + 1 against this.
        for (int i = 0; i < 3; i++) deck += "[d" + i + "=[class=app.pool2.CellEntry][row=" + i + "][col=" + (i + 1) + "]]";
        // An arrived queued piece rests at the queue's 440 and 60. Its step 200 and limit 300
        // match the set-off gap and the travel time the queue test measures in 50 ms ticks. The
        // weights give joker 500 and gem 1500 per mille of rowCount 1000.
        CounterTest.open("r", "[table=[key=table]][queue=[key=queue]][dealer=[key=dealer]][weights=[key=weights]]", "",
            "[board=[class=app.pool2.ParticleEmitter][countA=8][countB=6][width=40][height=40][countC=4][background=[key=card]]"
            + "[mask=[d0=[key=d0]][d1=[key=d1]][d2=[key=d2]]][sprayer=[joker=[key=joker]][gem=[key=joker]]]]" + deck
            + "[joker=[class=app.pool2.BulletData][timeout=100]][table=[class=app.pool2.SlotContainer]][dealer=[class=app.pool2.PooledLine]]"
            + "[queue=[class=app.pool2.PooledRange][startIndex=440][endIndex=60][limit=300][step=200]]"
            + "[weights=[class=app.pool2.TableShadow][rowCount=1000][sortOrder=1][columnCount=20][gutter=10][grid=[joker=[permille=500]][gem=[permille=1500]]]]");
    }

    @AfterClass
    public static void close() {
        CounterTest.close();
    }

    /**
     * Holds every piece ever laid, across all tests. It is never cleared, so each lay switches off
     * all earlier pieces.
     */
    static final java.util.List<Sprite> laid = new java.util.ArrayList<Sprite>();

    /** Takes the pieces laid before off the grid and deals the given ones: {col, row, suit, rank}, suit -1 a joker. */
    static Sprite[] lay(int[]... pieces) throws Exception {
        return on(() -> {
            for (Sprite o : laid) o.setTouchable(false);
            Sprite[] s = new Sprite[pieces.length];
            for (int i = 0; i < s.length; i++) s[i] = add(pieces[i]);
            return s;
        });
    }

    static Sprite add(int... p) {
        Board b = Step.current.getBoard();
        // A negative suit fetches the board's joker by key rather than making a new card.
        Sprite s = p[2] < 0 ? b.findByKey(PooledString.fromString("joker")) : b.newCard(p[2], p[3]);
        s.setActive(true);
        s.setPixelPosition(p[0], p[1]);
        laid.add(s);
        return s;
    }

    /** What the table's search returns for a tap on the piece, then the chain it found and selected. */
    static Object[] search(Sprite tapped) throws Exception {
        return on(() -> {
            CardTable t = Step.current.getBoard().getCardTable();
            PooledArrayList chain = PooledArrayList.create();
            // The returned piece and the filled chain are the two results, and every chained piece
            // must also be movable.
            Sprite got = t.findTarget(null, tapped, true, true, chain);
            Object[] r = new Object[chain.count() + 1];
            r[0] = got;
            for (int i = 0; i < chain.count(); i++) {
                r[i + 1] = chain.get(i);
                assertTrue(t.isMovable((Sprite) chain.get(i)));
            }
            chain.delete();
            return r;
        });
    }

    @Test
    public void theLongestChainRunsThroughAnyNeighbourOneRankAtATimeInOneDirectionAlternatingColour() throws Exception {
        // a zigzag 5-6-7-8; a black 9 after the black 8 and a 7 turning back both stay out
        Sprite[] s = lay(new int[] {0, 1, 0, 5}, new int[] {1, 2, 2, 6}, new int[] {2, 1, 1, 7}, new int[] {3, 2, 3, 8},
            new int[] {4, 1, 2, 9}, new int[] {4, 3, 0, 7});
        // Positions alternate between rows 1 and 2 across columns 0 to 3, so every link is a
        // diagonal neighbour. The result is the tapped 5 itself, then the chain 5, 6, 7, 8.
        assertArrayEquals(new Object[] {s[0], s[0], s[1], s[2], s[3]}, search(s[0]));
    }

    @Test
    public void aJokerStandsForOneRankButAChainWithFewerJokersWins() throws Exception {
        // 7, joker, 5 in a column: the joker links them and is what the search returns
        Sprite[] s = lay(new int[] {6, 1, 0, 5}, new int[] {6, 2, -1, 0}, new int[] {6, 3, 1, 7});
        // Tapping the 7 returns the joker, and the chain runs 7, joker, 5 from the tapped end.
        assertArrayEquals(new Object[] {s[1], s[2], s[1], s[0]}, search(s[2]));
        // a black 8 beside the 7 makes a chain with no joker, which wins though shorter
        Sprite e = on(() -> add(7, 4, 2, 8));
        Object[] got = search(s[2]);
        assertEquals(3, got.length);
        // Two entries follow the returned piece, meaning a two-card chain of the 7 and the 8;
        // either one may be returned.
        assertTrue(got[0] == s[2] || got[0] == e);
        // a tapped joker keeps no second joker: of joker, 7, joker, 9 only the first two are taken
        Sprite[] j = lay(new int[] {0, 1, -1, 0}, new int[] {1, 1, 1, 7}, new int[] {2, 1, -1, 0}, new int[] {3, 1, 0, 9});
        // Tapping the first joker returns that joker, and the chain stops at the 7 before the
        // second joker.
        assertArrayEquals(new Object[] {j[0], j[0], j[1]}, search(j[0]));
    }

    @Test
    public void theDealCyclesTheDeckShufflesItAndCarriesWeightRemaindersOver() throws Exception {
        BoardSpriteController c = find(BoardSpriteController.class);
        String got = on(() -> {
            int joker = 0, gem = 0, shuffled = 0, firstOfPair = 0;
            java.util.Set<Integer> doubled = new java.util.HashSet<Integer>();
            for (int n = 1; n <= 200; n++) {
                // Only the first deal has pendingCount 2, which gives six events, two per deck
                // cell. Every later deal gives four (countC 4 over three cells), so one cell is
                // dealt twice.
                if (n == 1) c.pendingCount = 2;
                c.spawn();
                PooledArrayList q = (PooledArrayList) field(c, "eventQueue");
                assertEquals(n == 1 ? 6 : 4, q.count());
                String cells = "";
                int[] perCell = new int[3];
                for (int i = 0; i < q.count(); i++) {
                    CommandSlot e = (CommandSlot) q.get(i);
                    cells += e.row;
                    perCell[e.row]++;
                    assertEquals(e.row + 1, e.col);
                    if (e.command != null && e.command.equals(PooledString.fromString("joker"))) joker++;
                    if (e.command != null && e.command.equals(PooledString.fromString("gem"))) gem++;
                }
                // each pass deals the whole deck; the card a short pass repeats differs between deals
                if (n == 1) assertArrayEquals(new int[] {2, 2, 2}, perCell);
                else for (int i = 0; i < 3; i++) if (perCell[i] == 2) doubled.add(i); else assertEquals(1, perCell[i]);
                // A deal counts as shuffled when its cells are not in deck order, which is 012012
                // for the first deal and 0120 after it.
                shuffled += cells.equals(n == 1 ? "012012" : "0120") ? 0 : 1;
                // each key's count stays within one of its weight times the deals made
                assertTrue(Math.abs(joker * 1000 - n * 500) < 1000 && Math.abs(gem * 1000 - n * 1500) < 1000);
                // On odd deals n/2 leaves a half over, and joker * 2 > n means that half was
                // rounded up. Counting this over the 100 odd deals tells a fixed rounding (0 or
                // 100) from a random one.
                firstOfPair += n % 2 == 1 && joker * 2 > n ? 1 : 0;
                // Empties the queue, so the next spawn's count starts from zero.
                c.drainEvents();
            }
            // Across the 200 deals, each of the three cells must have been the doubled one at
            // least once.
            assertEquals("deals differ", 3, doubled.size());
            return (shuffled > 0 ? "shuffled" : "in deck order") + (firstOfPair > 0 && firstOfPair < 100 ? ", rounded at random" : ", rounded one way");
        });
        assertEquals("shuffled, rounded at random", got);
    }

    // the search mode's step with no piece held finds nothing
    @Test
    public void aSearchStepWithNoPieceHeldFindsNothing() throws Exception {
        assertEquals(false, on(() -> {
            app.pool2.ParticleEmitter rec = (app.pool2.ParticleEmitter) Step.current.getBoard().getSpec();
            rec.phase = 2;
            try {
                // With phase 2 set and no piece passed, the search step must return false. The
                // finally block restores phase even if the step throws.
                return Step.current.getBoard().getCardTable().trySearchMove(null, 0, 0, 5, false);
            } finally {
                rec.phase = 0;
            }
        }));
    }

    // a deal with no cards left hands its keys nowhere; a deal of one card has nothing to shuffle
    @Test
    public void aDealOfNoCardOrOfOneCardDealsWhatItHas() throws Exception {
        BoardSpriteController c = find(BoardSpriteController.class);
        String got = on(() -> {
            Board b = Step.current.getBoard();
            PooledArrayList deck = (PooledArrayList) field(b, "deck");
            app.pool2.ParticleEmitter rec = (app.pool2.ParticleEmitter) b.getSpec();
            Object card = deck.get(0);
            String r = "";
            try {
                // An empty deck must give no events; after that, one card with countC 1 must give
                // exactly one event.
                deck.clear();
                c.spawn();
                r += ((PooledArrayList) field(c, "eventQueue")).count();
                c.drainEvents();
                deck.add(card);
                rec.countC = 1;
                c.spawn();
                r += " " + ((PooledArrayList) field(c, "eventQueue")).count();
                c.drainEvents();
            } finally {
                // countC goes back to 4, and the count map is cleared so the weight tallies from
                // these deals do not carry into other tests.
                rec.countC = 4;
                ((neat.pool.PooledHashMap) field(c, "countMap")).clearAndDelete();
            }
            return r;
        });
        assertEquals("0 1", got);
    }

    @Test
    public void queuedPiecesSetOffADelayApartArriveAfterTheDurationAndTheLastArrivedIsCurrent() throws Exception {
        Sprite[] s = lay(new int[] {0, 1, 0, 1}, new int[] {1, 1, 0, 2}, new int[] {2, 1, 0, 3});
        String got = on(() -> {
            Board b = Step.current.getBoard();
            ActiveItemQueue q = b.getActiveQueue();
            for (Sprite p : s) q.add(p);
            String log = "";
            for (int t = 1; t <= 16; t++) {
                q.onTick(50);
                for (Sprite p : s) p.onTick(50);
                for (int i = 0; i < 3; i++) {
                    // A scale offset of -30 marks a piece as set off, and peek returning a piece
                    // marks it as arrived. Each of these events is logged once, with its tick.
                    if (s[i].getScaleOffset() == -30 && !log.contains("go" + i)) log += " go" + i + "@" + t;
                    if (q.peek() == s[i] && !log.contains("at" + i)) {
                        // the arrived piece stays where it moved to
                        log += " at" + i + "@" + t;
                        assertEquals(b.toPixelX(440), s[i].getScreenX());
                        assertEquals(b.toPixelY(60), s[i].getScreenY());
                    }
                }
            }
            return log + (q.next() == s[2] ? "" : " next?");
        });
        // Set-offs come 4 ticks (200 ms) apart, and each piece arrives 6 ticks (300 ms) after its
        // own set-off: 1 to 7, 5 to 11, 9 to 15.
        assertEquals(" go0@1 go1@5 at0@7 go2@9 at1@11 at2@15", got);
        assertEquals("the pieces it replaced are gone", "001", on(() -> "" + (s[0].isAlive() ? 1 : 0) + (s[1].isAlive() ? 1 : 0) + (s[2].isAlive() ? 1 : 0)));
    }

    // halfway to a next level whose grid lacks the keys, their weights fall halfway to none
    @Test
    public void aKeyTheNextLevelLacksWeighsTowardNone() throws Exception {
        String got = on(() -> {
            TweenedTransform t = Step.current.getBoard().getTransform();
            TableShadow next = TableShadow.obtain();
            next.rowCount = 1000;
            // The next level's weights have rowCount 1000 but no grid, so neither key exists
            // there.
            t.setSource(next, 1);
            ((TableShadow) t.getSpec()).sortOrder = 2;
            // With the spec's sortOrder at 2 for this build only, each weight comes out at half
            // its own value: joker 500 becomes 250 and gem 1500 becomes 750.
            neat.pool.DualIndexMap m = t.buildValues();
            String r = "";
            for (int i = 0; i < m.size(); i++) r += m.leftAt(i) + "=" + ((neat.pool.IntHolder) m.rightAt(i)).getValue() + " ";
            m.delete();
            ((TableShadow) t.getSpec()).sortOrder = 1;
            t.setSource(null, 0);
            return r.trim();
        });
        assertEquals("joker=250 gem=750", got);
    }

    // a piece taken off the board gives back the data its art was built from
    @Test
    public void aTakenPieceReleasesItsData() throws Exception {
        SingleHandle d = on(() -> SingleHandle.obtain());
        TrackedPool pool = (TrackedPool) field(d, "pool");
        int inUse = on(() -> {
            Board b = Step.current.getBoard();
            Sprite s = b.newCard(0, 1);
            s.loadFrom(d);
            b.removePiece(s, false);
            // The count is read in the same step as the removal. The next step must find one
            // handle fewer, so the data is back in its pool by then.
            return pool.getInUse();
        });
        assertEquals(inUse - 1, (int) on(() -> pool.getInUse()));
    }
}
