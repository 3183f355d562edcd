/*
 * Holds one pooled line of a command menu: its kind, texts, layout, geometry, and the variable
 * names and input options for that kind. obtain(context) takes an item from a class-wide
 * TrackedPool and binds the Config that recycle needs later. configure then reads a kind name and
 * an attribute map. recycle returns every owned pooled string, releases the layout and removes the
 * text canvases through that Config, then unbinds it. reuse resets only plain flags and numbers,
 * so the object fields rely on recycle having cleared them.
 */
package app.ui;

import app.applet.Config;
import app.net.PageLayout;
import app.pool2.ButtonState;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextFactory;
import neat.system.Poolable;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

public class CommandLineItem implements Poolable {

    /**
     * Kind codes stored in type; configure maps each recognised kind name to one of the non-zero
     * codes and anything else to TYPE_NONE.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_VARIABLE = 2;
    public static final int TYPE_SELECT = 3;
    public static final int TYPE_CHECKBOX = 4;
    public static final int TYPE_RADIO = 5;
    public static final int TYPE_INPUT = 6;

    private static TrackedPool pool;

    /**
     * Bound by obtain and used by recycle to release the layout and remove the three canvases; it
     * is set to null only at the very end of recycle.
     */
    private Config context;
    /**
     * Pooled strings owned by this item: recycle deletes each non-null one and nulls the field.
     */
    public PooledString text;
    public int type;
    public PooledString title;
    public PooledString subtitle;
    public PooledString hint;
    /**
     * Released through context rather than deleted.
     */
    public PageLayout layout;
    /**
     * Geometry and state flags; reuse sets every one of these back to zero or false.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int offsetX;
    public int offsetY;
    public boolean dirty;
    public boolean changed;
    /**
     * Names for each kind: configure fills only those of the branch it takes, each stored as the
     * result of duplicate(), and leaves the rest as they were.
     */
    public PooledString variable;
    public PooledString selectVariable;
    public PooledString selectValue;
    public PooledString checkVariable;
    public PooledString trueValue;
    public PooledString falseValue;
    public PooledString radioVariable;
    public PooledString inputVariable;
    /**
     * Input options, set only for TYPE_INPUT. width and pixelWidth are parsed integers, and each
     * flag is true only when its attribute equals the true constant.
     */
    public boolean hasFocus;
    public int width;
    public int pixelWidth;
    public boolean smallLetters;
    public boolean bigLetters;
    public boolean digits;
    public boolean space;
    public boolean specials;
    public boolean nickAndEmailSpecials;
    public PooledString enterVariable;
    public PooledString hintValue;
    /**
     * The canvases are handed back through context.removeText in recycle instead of being deleted.
     */
    public Canvas cursorValues;
    public PooledString helpValue;
    public PooledString tooltipValue;
    /**
     * reuse sets both to -1, a value that no zero-based position can take.
     */
    public int selectedIndex;
    public int hoverIndex;
    public Canvas labelRenderer;
    public Canvas valueRenderer;

    public void configure(PooledString typeName, PooledHashMap attributes) {
        // Kind names are tried in a fixed order and the first match wins; each branch returns, so
        // one call changes the fields of one branch only.
        if (typeName.equals(ButtonState.COMMAND__LINE__TYPE__TEXT)) {
            type = TYPE_TEXT;
            return;
        }
        if (typeName.equals(ButtonState.COMMAND__LINE__TYPE__VARIABLE)) {
            type = TYPE_VARIABLE;
            // A missing attribute leaves the field null; a present one is kept as the result of
            // duplicate(), which recycle later deletes.
            variable = (PooledString) attributes.get(ButtonState.COMMAND__LINE__TYPE__VARIABLE__VARIABLE);
            if (variable != null) {
                variable = variable.duplicate();
            }
            return;
        }
        if (typeName.equals(ButtonState.COMMAND__LINE__TYPE__SELECT)) {
            type = TYPE_SELECT;
            selectVariable = (PooledString) attributes.get(ButtonState.COMMAND__LINE__TYPE__SELECT__VARIABLE);
            if (selectVariable != null) {
                selectVariable = selectVariable.duplicate();
            }
            selectValue = (PooledString) attributes.get(ButtonState.COMMAND__LINE__TYPE__SELECT__VALUE);
            if (selectValue != null) {
                selectValue = selectValue.duplicate();
            }
            return;
        }
        if (typeName.equals(ButtonState.COMMAND__LINE__TYPE__CHECKBOX)) {
            type = TYPE_CHECKBOX;
            checkVariable = (PooledString) attributes.get(ButtonState.COMMAND__LINE__TYPE__CHECKBOX__VARIABLE);
            if (checkVariable != null) {
                checkVariable = checkVariable.duplicate();
            }
            // The true and false values come from the shared VARIABLE__BUTTON__ keys, the same
            // constants the input branch compares its flags against.
            trueValue = (PooledString) attributes.get(ButtonState.VARIABLE__BUTTON__TRUE);
            if (trueValue != null) {
                trueValue = trueValue.duplicate();
            }
            falseValue = (PooledString) attributes.get(ButtonState.VARIABLE__BUTTON__FALSE);
            if (falseValue != null) {
                falseValue = falseValue.duplicate();
            }
            return;
        }
        if (typeName.equals(ButtonState.COMMAND__LINE__TYPE__RADIO)) {
            type = TYPE_RADIO;
            radioVariable = (PooledString) attributes.get(ButtonState.COMMAND__LINE__TYPE__RADIO__VARIABLE);
            if (radioVariable != null) {
                radioVariable = radioVariable.duplicate();
            }
            return;
        }
        if (typeName.equals(ButtonState.COMMAND__LINE__TYPE__INPUT)) {
            type = TYPE_INPUT;
            inputVariable = (PooledString) attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__VARIABLE);
            if (inputVariable != null) {
                inputVariable = inputVariable.duplicate();
            }
            // Unlike the string attributes, each flag attribute here is dereferenced without a
            // null check, so the map must hold the focus key and all six character-class keys for
            // this branch to finish.
            hasFocus = attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__IS_FOCUS).equals(ButtonState.VARIABLE__BUTTON__TRUE);
            width = TextFactory.parseInt((PooledString) attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__WIDTH));
            pixelWidth = TextFactory.parseInt((PooledString) attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__PIXEL_WIDTH));
            // For example, a map holding VARIABLE__BUTTON__TRUE under the small-letters key sets
            // smallLetters to true; VARIABLE__BUTTON__FALSE or any other value sets it to false.
            smallLetters = attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__ARE_SMALL_LETTERS).equals(ButtonState.VARIABLE__BUTTON__TRUE);
            bigLetters = attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__ARE_BIG_LETTERS).equals(ButtonState.VARIABLE__BUTTON__TRUE);
            digits = attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__ARE_DIGITS).equals(ButtonState.VARIABLE__BUTTON__TRUE);
            space = attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__IS_SPACE).equals(ButtonState.VARIABLE__BUTTON__TRUE);
            specials = attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__ARE_SPECIALS).equals(ButtonState.VARIABLE__BUTTON__TRUE);
            nickAndEmailSpecials = attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__ARE_NICK_AND_EMAIL_SPECIALS).equals(ButtonState.VARIABLE__BUTTON__TRUE);
            enterVariable = (PooledString) attributes.get(ButtonState.COMMAND__LINE__TYPE__INPUT__ENTER_VARIABLE);
            if (enterVariable != null) {
                enterVariable = enterVariable.duplicate();
            }
            return;
        }
        // Unrecognised kind names fall through to here and leave every attribute field untouched.
        type = TYPE_NONE;
    }

    /**
     * This is the only place context is bound, so an item must come from here before recycle can
     * release its layout and canvases.
     */
    public static CommandLineItem obtain(Config context) {
        CommandLineItem item = (CommandLineItem) pool.acquire();
        item.context = context;
        return item;
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        // type goes back to TYPE_NONE, so an item that has not been configured reports no kind.
        type = TYPE_NONE;
        left = 0;
        top = 0;
        right = 0;
        bottom = 0;
        offsetX = 0;
        offsetY = 0;
        dirty = false;
        changed = false;
        hasFocus = false;
        width = 0;
        pixelWidth = 0;
        smallLetters = false;
        bigLetters = false;
        digits = false;
        space = false;
        specials = false;
        nickAndEmailSpecials = false;
        selectedIndex = -1;
        hoverIndex = -1;
    }

    public void recycle() {
        // Each release is followed by nulling the field, so a repeated recycle of the same item
        // releases nothing a second time.
        if (this.text != null) {
            this.text.delete();
            this.text = null;
        }
        if (this.title != null) {
            this.title.delete();
            this.title = null;
        }
        if (this.subtitle != null) {
            this.subtitle.delete();
            this.subtitle = null;
        }
        if (this.hint != null) {
            this.hint.delete();
            this.hint = null;
        }
        // The layout and the canvases must be handled while context is still set, which is why
        // context is cleared only after the last of them.
        if (this.layout != null) {
            this.layout.release(this.context);
            this.layout = null;
        }
        if (this.variable != null) {
            this.variable.delete();
            this.variable = null;
        }
        if (this.selectVariable != null) {
            this.selectVariable.delete();
            this.selectVariable = null;
        }
        if (this.selectValue != null) {
            this.selectValue.delete();
            this.selectValue = null;
        }
        if (this.checkVariable != null) {
            this.checkVariable.delete();
            this.checkVariable = null;
        }
        if (this.trueValue != null) {
            this.trueValue.delete();
            this.trueValue = null;
        }
        if (this.falseValue != null) {
            this.falseValue.delete();
            this.falseValue = null;
        }
        if (this.radioVariable != null) {
            this.radioVariable.delete();
            this.radioVariable = null;
        }
        if (this.inputVariable != null) {
            this.inputVariable.delete();
            this.inputVariable = null;
        }
        if (this.enterVariable != null) {
            this.enterVariable.delete();
            this.enterVariable = null;
        }
        if (this.hintValue != null) {
            this.hintValue.delete();
            this.hintValue = null;
        }
        if (this.cursorValues != null) {
            this.context.removeText(this.cursorValues);
            this.cursorValues = null;
        }
        if (this.helpValue != null) {
            this.helpValue.delete();
            this.helpValue = null;
        }
        if (this.tooltipValue != null) {
            this.tooltipValue.delete();
            this.tooltipValue = null;
        }
        if (this.labelRenderer != null) {
            this.context.removeText(this.labelRenderer);
            this.labelRenderer = null;
        }
        if (this.valueRenderer != null) {
            this.context.removeText(this.valueRenderer);
            this.valueRenderer = null;
        }
        this.context = null;
    }

    static {
        pool = new TrackedPool(CommandLineItem.class);
    }

    /**
     * Wraps the checked ClassNotFoundException in a NoClassDefFoundError with the same message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

    // XORs every character with a key that cycles through five values
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if (length == 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true) {
                char current = target[position];
                int key;
                // Index 12 gives 12 % 5 = 2, so that character is XORed with 34.
                switch (index % 5) {
                    case 0:
                        key = 50;
                        break;
                    case 1:
                        key = 46;
                        break;
                    case 2:
                        key = 34;
                        break;
                    case 3:
                        key = 115;
                        break;
                    default:
                        key = 40;
                        break;
                }
                target[position] = (char) (current ^ key);
                index++;
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }
}
