/*
 * Applet subclass that builds a configuration name in a pooled text builder and hands creation of
 * the game scene and frame profiler to factories. The name joins fixed pieces, Config.baseText and
 * an applet parameter inserted twice. It picks different pieces for compact versus full output and
 * for Config.mode 1 versus other modes.
 */
package app.ui;

import app.applet.BaseApplet;

import app.applet.FrameProfiler;
import app.applet.Config;
import app.applet.GameScene;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.system.TaskRunner;

public class FormScene extends BaseApplet {
    protected final PooledString createConfigName(boolean compact) {
        TextBuilder builder = TextBuilder.obtain();
        builder.appendString(decode(""));
        builder.appendString(Config.baseText);
        builder.appendString(decode(""));
        // A missing parameter, or one equal to one specific value, becomes an empty string, so the
        // two insertions below never append null.
        String parameter = getParameter(decode(""));

        if (parameter == null) {
            parameter = "";
        } else if (parameter.equals(decode(""))) {
            parameter = "";
        }

        builder.appendString(decode(""));
        builder.appendString(parameter);
        builder.appendString(decode(""));

        builder.appendString(decode(""));
        builder.appendString(parameter);
        builder.appendString(decode(""));

        // The compact flag and Config.mode each choose one of two piece sets; every other piece is
        // appended unconditionally and in the same order.
        if (!compact) {
            builder.appendString(decode(""));
            builder.appendString(decode(""));
        } else {
            builder.appendString(decode(""));
            builder.appendString(decode(""));
        }

        builder.appendString(decode(""));
        builder.appendString(decode(""));

        if (Config.mode == 1) {
            builder.appendString(decode(""));
        } else {
            builder.appendString(decode(""));
        }

        // The accumulated builder text is returned as a PooledString.
        return builder.freeze();
    }

    protected final GameScene createGameScene(TaskRunner taskRunner) {
        return SessionFactory.create(taskRunner);
    }

    protected final FrameProfiler createLogger() {
        return ContextFactory.create();
    }

    // XORs each character with a five-value rotating key
    private static String decode(String input) {
        char [] chars = input.toCharArray();
        boolean checkEnd = false;
        checkEnd = true;

        int i = 0;
        int j = chars.length;

        // Each pass either checks the index against the length or transforms one character, so
        // index 6 is XORed with the key for 6 % 5 == 1, which is 100.
        while (true) {
            if (!checkEnd) {
                chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? 40 : (i % 5 == 1) ? 100 : (i % 5 == 2) ? 24 : (i % 5 == 3) ? 114 : 127));
                i++;

                if (j != 0) {
                    checkEnd = true;
                } else {
                    i = j; i = chars[i];
                }
            } else {
                if (i >= j) {
                    return new String(chars);
                } else {
                    checkEnd = false;
                }
            }
        }
    }
}
