/*
 * Builds ScriptData from command text in a fresh ReflectiveBinder session, loads it into a
 * HelpBubble over a ButtonHandler, and drives it with update and tryInteract. The tests check the
 * shown text, the bubble, the help request and the timing. The fade and scroll case needs the
 * CounterTest scene to supply its ButtonHandler.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.net.data.ScriptData;
import neat.cache.BoundMember;
import neat.cache.ReflectiveBinder;
import neat.pool.PooledString;

/** Tutorial bubble scripts played as ButtonHandler plays them. */
public class HelpBubbleTest {
    /**
     * Class prefix for record commands such as help and fade; PanelTest reuses it for its input
     * lines.
     */
    static final String R = "[class=app.net.data.ParamSet]";
    /**
     * Incremented on every script call, so no two scripts in one JVM share a session name.
     */
    static int sessions;

    static ScriptData script(String commands) {
        ReflectiveBinder binder = ReflectiveBinder.obtain();
        BoundMember m = binder.invokeSession(PooledString.fromString("script" + sessions++),
            PooledString.fromString("[root=[class=app.net.data.ScriptData][commands=" + commands + "]]"), PooledString.fromString("root"));
        // The binder is deleted once the root member has been taken out.
        binder.delete();
        return (ScriptData) m;
    }

    static HelpBubble play(String commands) {
        HelpBubble b = HelpBubble.obtain(ButtonHandler.obtain());
        b.load(script(commands));
        // The first update(0) starts the script, so callers see its opening text before any time
        // passes.
        b.update(0);
        return b;
    }

    @Test
    public void textWaitsThenTheBubbleAndHelpFollowATap() {
        HelpBubble b = play("[t=Tap][t=\" here\"][show=on][wait=300][show=interact][wait=-1]"
            + "[help=" + R + "[bubble=arrow][x=5][y=6]][force_help=now][wait=-1][show=off]");
        // The t records append their text; the quoted one keeps its leading space.
        assertEquals("Tap here", b.getShowCommand().toString());
        // With wait=300, 299 shows nothing and 1 more ends the wait; the 5000 after that stays in
        // wait=-1 until a tap.
        b.update(299);
        assertFalse(b.hasBubble());
        b.update(1);
        b.update(5000);
        assertFalse(b.hasBubble());
        // Under show=interact an outside tap is taken, and the next update runs the help record
        // and force_help.
        assertTrue(b.tryInteract(false));
        b.update(0);
        assertEquals("arrow", b.getBubble().toString());
        assertEquals(5, b.getBubbleX());
        assertEquals(6, b.getBubbleY());
        assertTrue(b.isHelpRequested());
        b.tryInteract(true);
        b.update(0);
        // The inside tap ends the last wait, and show=off clears both the text and the bubble.
        assertNull(b.getShowCommand());
        assertFalse(b.hasBubble());
    }

    @Test
    public void aTapOutsideTheBubbleIsRefusedWhereInsideIsAsked() {
        HelpBubble b = play("[t=A][show=on][show=interact_inside][wait=-1][t=B][show=on][wait=-1]");
        // Under interact_inside an outside tap is refused, and time alone does not move the script
        // past wait=-1.
        assertFalse(b.tryInteract(false));
        b.update(100);
        assertEquals("A", b.getShowCommand().toString());
        assertTrue(b.tryInteract(true));
        b.update(0);
        assertEquals("B", b.getShowCommand().toString());
        // B's wait sets no interact mode, so even an inside tap is refused.
        assertFalse(b.tryInteract(true));
    }

    // a fade record fades the bubble in over its time, then a scroll record scrolls it out over its speed
    @Test
    public void aFadeRecordFadesAndAScrollRecordScrolls() throws Exception {
        CounterTest.open("h", "[help=[key=help]]", "", "[help=[class=app.pool2.PageShadow]]");
        try {
            // Fade time 4: after 2 the progress is 0.5; after 2 more the fade ends and a scroll
            // out starts; 40 more, its speed, ends the scroll.
            assertEquals("true true false 0.5 false true false false", CounterTest.on(() -> {
                HelpBubble b = HelpBubble.obtain((ButtonHandler) CounterTest.Step.current.find(ButtonHandler.class));
                b.load(script("[fade=" + R + "[type=in][time=4]][scroll=" + R + "[speed=40]][wait=-1]"));
                b.update(0);
                String s = b.isFading() + " " + b.isFadeIn() + " " + b.isScrolling();
                b.update(2);
                s += " " + b.getFadeProgress();
                b.update(2);
                s += " " + b.isFading() + " " + b.isScrolling() + " " + b.isScrollIn();
                b.update(40);
                return s + " " + b.isScrolling();
            }));
        } finally {
            CounterTest.close();
        }
    }
}
