/*
 * Runs CommandPanel scripts through panel(), which opens a script, keeps the resulting TextScene
 * in the static scene field and ticks once. Each test then drives the panel with onTick, or reads
 * its variables and offsets, and checks what the scene shows or whether the panel is still open.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.pool2.ButtonState;
import app.pool2.PooledDrawOp;
import neat.pool.Cursor;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;

/** Panel scripts run as CommandPanel runs them: commands, jumps, calls, variables, lines and closing. */
public class ScriptRulesTest {
    static final String R = HelpBubbleTest.R;
    static TextScene scene;

    /**
     * Every panel gets a PooledDrawOp whose minIndex and maxIndex are both 100 as its source
     * scene. The single tick runs the script up to its first blocking wait, which is why the tests
     * can read the shown text right after this returns.
     */
    static CommandPanel panel(String commands) {
        CommandPanel p = CommandPanel.obtain();
        PooledDrawOp def = PooledDrawOp.obtain();
        def.minIndex = def.maxIndex = 100;
        p.sourceScene = def;
        // The scene is kept in a static field so that callers can read it after panel() returns
        // the panel itself.
        scene = p.openScript(HelpBubbleTest.script(commands));
        p.tick();
        return p;
    }

    /**
     * String.valueOf turns a missing variable into the text "null", which is what the check on
     * "unset" relies on.
     */
    static String value(CommandPanel p, String name) {
        return String.valueOf(p.getValue(PooledString.fromString(name)));
    }

    @Test
    public void textWaitsAndShows() {
        CommandPanel p = panel("[t=Hi][t=\" there\"][show=on][wait=100][t=Bye][show=on][wait=-1]");
        TextScene s = scene;
        assertEquals("Hi there", s.getShowObject().toString());
        // 99 of the 100 ticks leave the first text shown; the next single tick completes the wait
        // and shows "Bye".
        p.onTick(99);
        assertEquals("Hi there", s.getShowObject().toString());
        p.onTick(1);
        assertEquals("Bye", s.getShowObject().toString());
    }

    @Test
    public void jumpsCallsAndVariables() {
        // Trace: n is set to abc, and the fit=2 test does not jump, so "short" is never shown. The
        // equals test jumps to yes, where get appends abc, call runs sub (appending +) and
        // returns, and then ! follows, giving "abc+!".
        CommandPanel p = panel("[set=" + R + "[variable=n][value=abc]]"
            + "[if=" + R + "[variable=n][fit=2][go=short]]"
            + "[if=" + R + "[variable=n][equals=abc][go=yes]]"
            + "[t=no][label=yes][get=n][call=sub][t=!][show=on][wait=-1]"
            + "[label=sub][t=+][call_return=x]"
            + "[label=short][t=short][show=on][wait=-1]");
        assertEquals("abc+!", scene.getShowObject().toString());
        assertEquals("abc", value(p, "n"));
        p.setValue(PooledString.fromString("n"), PooledString.fromString("xy"));
        assertEquals("xy", value(p, "n"));
        assertEquals("null", value(p, "unset"));
    }

    @Test
    public void linesOffsetAndTheCloseVariable() {
        CommandPanel p = panel("[line=" + R + "[name=mail][type=input][width=8]][offset=" + R + "[x=3][y=4]]"
            + "[wait=50][set=" + R + "[variable=close_default][value=true]][wait=-1]");
        Cursor lines = scene.getItems();
        assertTrue(lines.hasNext());
        assertEquals("input", ((PooledHashMap) lines.next()).get(ButtonState.COMMAND__LINE__TYPE).toString());
        lines.delete();
        assertEquals(3, p.getOffsetX());
        assertEquals(4, p.getOffsetY());
        assertTrue(p.isOpen());
        // The 50-tick wait ends and close_default is set to true, but only the following
        // zero-length tick closes the panel.
        p.onTick(50);
        p.onTick(0);
        assertFalse(p.isOpen());
    }

    @Test
    public void theScriptEndingClosesThePanel() {
        // The end command closes the panel before the show command is reached.
        CommandPanel p = panel("[t=x][end=now][show=on][wait=-1]");
        assertFalse(p.isOpen());
    }

    // the program's panel (see PanelTest): a font command is taken and the script goes on to show its text
    @Test
    public void aFontCommandIsTakenAndTheScriptGoesOn() throws Exception {
        // PanelTest.play returns its result as a string, so success reads as "true".
        assertEquals("true", PanelTest.play(HelpTest.REGISTER + "P[font=a][t=A][show=on][wait=-1];w300;o"));
    }
}
