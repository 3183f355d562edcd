/*
 * Starts the program in a child JVM on a zip of the root documents, with a Probe added to the
 * puzzle scene. The probe takes its actions from panel.play. On each tick, once its wait has run
 * out, it performs the next action on the applet window or the board and appends what it reads.
 * After the last action it prints the readings after a PLAY marker and exits the VM. play() copies
 * the child's output to a file on a side thread and returns that line.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import app.applet.PooledElement;
import app.applet.TickListener;
import app.applet.scene.ElementSpec;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.pool.Cursor;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/**
 * Panels used as a player uses them: the program started by the applet host on the shipped root
 * document, keys and clicks sent to the applet window. A probe in the scene plays -Dpanel.play, one
 * action at a time: F wait for an open panel, k type text, K key code, c click x,y, w wait ms,
 * v panel variable, o panel open, s board showing, h bubble text, f hand the tutorial a dealt card
 * (as TileSwapper hands it the card it found), t tap that card, P open a panel script, H hide and show
 * the panel, b its background shown; what it reads is printed.
 */
public class PanelTest {
    /**
     * Same shape as FormRulesTest's spec: pooled shadows, and a pooled Probe as the binding.
     */
    public static class ProbeSpec extends ElementSpec {
        static TrackedPool pool = new TrackedPool(ProbeSpec.class);
        public static BoundMember newShadow() { return (BoundMember) pool.acquire(); }
        public void release() { pool.release(this); }
        public ResourceBinding createBinding() { return (ResourceBinding) Probe.pool.acquire(); }
    }

    public static class Probe extends PooledElement implements TickListener {
        static TrackedPool pool = new TrackedPool(Probe.class);
        /**
         * Split drops trailing empty strings, so a final ';' is harmless; the k action rewrites
         * entries in place.
         */
        String[] acts = System.getProperty("panel.play").split(";");
        /**
         * at indexes the next action; wait counts down by each tick's delta.
         */
        int at, wait;
        /**
         * The dealt card picked by f and tapped by t; once found it is kept.
         */
        Sprite card;
        StringBuilder out = new StringBuilder();

        static void send(java.awt.AWTEvent e) {
            ((Component) e.getSource()).dispatchEvent(e);
        }

        static Component applet() {
            // The applet is taken as the first component of the first frame.
            return Frame.getFrames()[0].getComponent(0);
        }

        static void key(int code, char c) {
            // Only a press is sent, carrying its char; no release or typed event follows.
            send(new KeyEvent(applet(), KeyEvent.KEY_PRESSED, 0, 0, code, c));
        }

        static void click(int x, int y) {
            // Press and release at the same point with button 1, dispatched directly to the applet
            // component.
            send(new MouseEvent(applet(), MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
            send(new MouseEvent(applet(), MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
        }

        public void onTick(int delta) {
            Board board = (Board) parent.getOwner();
            CommandPanel panel = board.getCommandPanel();
            // A pending wait or a finished list skips the tick; the wait may go below zero by part
            // of a delta before the next w overwrites it.
            if ((wait -= delta) > 0 || at >= acts.length) {
                return;
            }
            // at advances before the action runs, so actions that retry step it back.
            String a = acts[at++], arg = a.substring(1);
            switch (a.charAt(0)) {
                // F repeats itself every tick until the panel is open.
                case 'F': at -= panel.isOpen() ? 0 : 1; break;
                case 'k': // one key a tick, shifted for capitals
                    char c = arg.charAt(0);
                    send(new KeyEvent(applet(), KeyEvent.KEY_PRESSED, 0, Character.isUpperCase(c) ? KeyEvent.SHIFT_DOWN_MASK : 0, KeyEvent.getExtendedKeyCodeForChar(c), c));
                    if (arg.length() > 1)
                        acts[--at] = "k" + arg.substring(1);
                    break;
                // Codes below 32, such as 8, 9, 10 and 27, carry the same value as their char;
                // others, such as 37, carry CHAR_UNDEFINED.
                case 'K': key(Integer.parseInt(arg), Integer.parseInt(arg) < 32 ? (char) Integer.parseInt(arg) : KeyEvent.CHAR_UNDEFINED); break;
                case 'c': click(Integer.parseInt(arg.split(",")[0]), Integer.parseInt(arg.split(",")[1])); break;
                case 'w': wait = Integer.parseInt(arg); break;
                case 'v': out.append(panel.getValue(PooledString.fromString(arg))).append(' '); break;
                case 'o': out.append(panel.isOpen()).append(' '); break;
                case 's': out.append(board.isShowing()).append(' '); break;
                case 'h': out.append(bubble(board.getButtonHandler())).append(' '); break;
                case 'f':
                    Cursor it = parent.getNodeList();
                    while (it.hasNext()) {
                        Object o = it.next();
                        // Picks the first BaseSprite found below screen y 300 and keeps it once
                        // set.
                        card = card == null && o instanceof BaseSprite && ((Sprite) o).getScreenY() > 300 ? (Sprite) o : card;
                    }
                    it.delete();
                    // No card found yet, so f retries on the next tick.
                    if (card == null) {
                        at--;
                        break;
                    }
                    // The card is held first, then added as a piece.
                    board.getComboTracker().hold(card);
                    board.getComboTracker().addPiece(card);
                    break;
                // Taps 20 pixels right of and below the card's screen position.
                case 't': click(card.getScreenX() + 20, card.getScreenY() + 20); break;
                case 'H': panel.hide(); panel.show(); break;
                // The background is read through the panel's private backgroundSprite field.
                case 'b': out.append(((neat.system.graphics.renderer.Buffer) field(panel, "backgroundSprite")).isVisible()).append(' '); break;
                // S loads FILTERS and P loads its argument; each script is shown and ticked once
                // so its lines take effect before the next action.
                case 'S': panel.openScript(HelpBubbleTest.script(FILTERS)); panel.show(); panel.tick(); break;
                case 'P': panel.openScript(HelpBubbleTest.script(arg)); panel.show(); panel.tick(); break;
            }
            // System.exit ends the child right after the print, which is what play waits for.
            if (at == acts.length) {
                System.out.println("PLAY " + out.toString().trim());
                System.exit(0);
            }
        }

        static Object field(Object o, String name) {
            try {
                Field f = o.getClass().getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        static String bubble(ButtonHandler h) {
            try {
                Field f = ButtonHandler.class.getDeclaredField("bubble");
                f.setAccessible(true);
                HelpBubble b = (HelpBubble) f.get(h);
                // A missing bubble prints '-', and spaces become underscores so each text stays
                // one space-separated token.
                return b == null ? "-" : String.valueOf(b.getShowCommand()).replace(' ', '_');
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void delete() { pool.release(this); }
    }

    /** Runs the program on the shipped root document with the probe in its scene; returns what the probe printed. */
    static String play(String acts) throws Exception {
        // Same rewrite of the root documents as FormRulesTest.folder, with qq suffixes for the =q
        // parameter and no panel added.
        File dir = Files.createTempDirectory("panel").toFile();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "puzzleqq")));
        for (File f : new File("src/main/resources/root").listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
            if (f.getName().equals("puzzle"))
                text = text.replaceFirst("\\[puzzle=", "[puzzleqq=").replaceFirst("\\[nodes=", "[nodes=[probe=[key=probe]]")
                    + "[probe=[class=app.ui.PanelTest$ProbeSpec]]";
            zip.putNextEntry(new ZipEntry(f.getName() + "qq"));
            zip.write(text.getBytes("ISO-8859-1"));
        }
        zip.close();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
            "-Dpanel.play=" + acts, "AppletViewer", "=q").directory(dir).redirectErrorStream(true).start();
        File log = new File(dir, "out");
        // The output is copied on a side thread so that waitFor can time out even when the child
        // never exits.
        new Thread(() -> {
            try {
                Files.copy(p.getInputStream(), log.toPath());
            } catch (java.io.IOException e) {
            }
        }).start();
        // A child still running after 30 seconds is destroyed; the second waitFor waits for it to
        // end before the log is read.
        if (!p.waitFor(30, TimeUnit.SECONDS)) {
            p.destroy();
        }
        p.waitFor();
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        int i = text.lastIndexOf("PLAY ");
        // Returns the text after the last PLAY marker, or the whole log when none was printed.
        return i < 0 ? text : text.substring(i + 5).trim();
    }

    /**
     * Input attributes shared by both lines of FILTERS.
     */
    static final String INPUT = "[type=input][pixel_width=-1][is_space=false][are_specials=false][are_nick_and_email_specials=false]";
    /**
     * Two input lines: up, focused, capitals only, width 4; num, digits only, width 3, whose Enter
     * sets done.
     */
    static final String FILTERS = "[line=" + HelpBubbleTest.R + "[name=up][variable=up][text=\"UP: \"][x=0][y=30][is_focus=true][width=4]"
        + "[are_small_letters=false][are_big_letters=true][are_digits=false]" + INPUT + "]"
        + "[line=" + HelpBubbleTest.R + "[name=num][variable=num][text=\"NUM: \"][x=0][y=60][is_focus=false][width=3]"
        + "[are_small_letters=false][are_big_letters=false][are_digits=true][enter_variable=done]" + INPUT + "][show=on][wait=-1]";

    // capitals only: small letters come up, digits and the space are refused, the width stops the fifth;
    // Backspace takes the last, Left then a letter inserts before the caret; Tab moves to the digits,
    // which refuse letters and the fourth digit; Enter there sets its variable; Tab wraps to the first field
    @Test
    public void inputFiltersCaretTabAndEnter() throws Exception {
        // Trace: ab1C de gives A, B and C, refuses 1 and the space, adds D, and the width refuses
        // e; Backspace leaves ABC, Left then x gives ABXC; 12a34 gives 123; after Tab wraps back,
        // Backspace takes the C.
        assertEquals("ABXC 123 true ABX", play("F;kAnn;K9;ka@b.cd;K10;w2000;S;w300;kab1C de;K8;K37;kx;K9;k12a34;K10;w300;vup;vnum;vdone;K9;K8;w300;vup"));
    }

    // the registration form's panel hidden and shown again shows its background
    @Test
    public void aPanelShownAgainShowsItsBackground() throws Exception {
        // b reads the background before and after H hides and shows the panel, then o confirms the
        // panel is still open.
        assertEquals("true true true", play("F;w300;b;H;w300;b;o"));
    }

    // a button's panel: a refresh with no item chosen fills what it can; deactivated while it runs, it closes
    // and gives the board back; activated again, it opens again
    @Test
    public void aButtonsPanelRefreshesWithNoItemAndClosesWhileDeactivated() throws Exception {
        // Runs in this JVM on a CounterTest scene holding PANEL and a WidgetShadow whose script
        // only waits.
        CounterTest.open("p", "[xpanel=[key=xpanel]][anim=[key=anim]]", "", FormRulesTest.PANEL
            + "[anim=[class=app.pool2.WidgetShadow][contentPeer=[key=script]][shownVar=shown][labelVar=label][defaultLabel=none][refreshVar=refresh]]"
            + "[script=[class=app.net.data.ScriptData][commands=[wait=-1]]]");
        // Expects the panel open and the board hidden on start, label none and shown null after
        // the refresh, closed with the board back on deactivate, and open with the board hidden
        // again on activate.
        assertEquals("true false none null false true true false", CounterTest.on(() -> {
            Board b = CounterTest.Step.current.getBoard();
            AnimationController a = (AnimationController) CounterTest.Step.current.find(AnimationController.class);
            CommandPanel p = b.getCommandPanel();
            a.start();
            String r = p.isOpen() + " " + b.isShowing();
            p.setValue(PooledString.fromString("refresh"), PooledString.fromString("true"));
            a.onTick(0);
            r += " " + p.getValue(PooledString.fromString("label")) + " " + p.getValue(PooledString.fromString("shown"));
            a.deactivate();
            r += " " + p.isOpen() + " " + b.isShowing();
            a.activate();
            return r + " " + p.isOpen() + " " + b.isShowing();
        }));
        CounterTest.close();
    }

    // registration at start: the name refuses a space and '#', Tab moves on to the e-mail, Enter sends it;
    // MENU opens the menu, a click on SOUND flips it, OK closes it
    @Test
    public void typingTabEnterAndAToggleInTheFormsPanels() throws Exception {
        // A n# yields An because the space and # are refused; the board shows only after Enter and
        // the 3000 wait; then the menu opens, SOUND goes from false to true, and OK closes the
        // menu and returns the board.
        assertEquals("An a@b.cd false true true false true false true",
            play("F;w300;kA n#;K9;ka@b.cd;w300;vname;vemail;s;K10;w3000;s;c40,460;w500;o;vsound;c230,150;w300;vsound;c200,278;w500;o;s"));
    }
}
