/*
 * Plays action scripts through PanelTest.play that first register on the start form, then click
 * screen spots and read panel, board and bubble state, comparing the child's printed line.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The help and the tutorial used as a player uses them, on the program as it starts (see PanelTest). */
public class HelpTest {
    /**
     * Waits for the panel, types Ann, sends Tab (9), types the email, sends Enter (10), then waits
     * 2000 for the form to close.
     */
    static final String REGISTER = "F;kAnn;K9;ka@b.cd;K10;w2000;";

    @Test
    public void helpOpensOverTheBoardAndOkClosesIt() throws Exception {
        // Expects help open with the board hidden, then after OK the panel closed and the board
        // showing.
        assertEquals("true false false true", PanelTest.play(REGISTER + "c590,460;w500;o;s;c320,352;w500;o;s"));
    }

    // with HINTS switched on in the menu, the card handed to the tutorial is highlighted under its bubble;
    // tapping it moves the hint on, and the last hint's force_help opens the help
    @Test
    public void theTutorialsHintMovesOnWhenTheCardIsTapped() throws Exception {
        assertEquals("TAP_THIS_CARD LAST_ONE:_LINKED! true false",
            PanelTest.play(REGISTER + "c40,460;w500;c230,168;w300;c200,278;w500;f;w300;h;t;w300;h;w3500;o;s"));
    }

    // the help open, the menu then HIGH SCORES: the form turns the help off, so the board plays on and HELP opens it at once
    @Test
    public void aFormTurningTheHelpOffReleasesIt() throws Exception {
        assertEquals("true true", PanelTest.play(REGISTER + "c590,460;w500;c40,460;w500;c220,188;w1500;s;c590,460;w500;o"));
    }
}
