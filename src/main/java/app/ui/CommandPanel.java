/*
 * Runs an on-screen script panel: it shows a background and hover sprite, loads a ScriptData into
 * a TextScene runner, and turns the runner's item maps into CommandLineItem fields that show text,
 * toggle or select script variables, or take typed input. Geometry comes from the attached
 * PooledDrawOp spec, whose firstIndex, lastIndex, minIndex and maxIndex give the text area's x, y,
 * width and height, shifted by the panel offset. Mouse events only record the pointer; draw
 * applies a pending move through updateFieldStates, a mouse release runs handleClick, key presses
 * edit the focused input, and ticks advance the runner and the caret blink. Script variables are
 * the shared state: fields read and write them, and optional bound buttons toggle them. setup (run
 * from onActivate) must come before show or open, and a help script started by showHelp runs
 * modally until the panel is hidden.
 */
package app.ui;

import app.applet.ElementListener;
import app.net.Actor;
import app.net.PageLayout;
import app.net.data.ScriptData;
import app.pool2.ButtonGroup;
import app.pool2.ButtonState;
import app.pool2.PooledDrawOp;
import app.core.KeyInputListener;
import app.core.MouseButtonListener;
import app.core.MouseMotionListener;
import app.core.LifecycleListener;
import app.core.PageListener;
import app.scene.SceneBase;
import neat.pool.Cursor;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.cache.BoundMember;
import neat.cache.ReflectiveBinder;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;
import neat.system.applet.AppletSurface;
import neat.system.applet.PooledKeyEvent;
import neat.system.applet.PooledKeyRelease;
import neat.system.applet.PooledMouseDrag;
import neat.system.applet.PooledMouseMove;
import neat.system.applet.PooledMousePress;
import neat.system.applet.PooledMouseRelease;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.Canvas;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class CommandPanel extends BaseView implements PageListener, LifecycleListener, ElementListener, MouseButtonListener, MouseMotionListener, KeyInputListener {
    /**
     * Key handed to the reflective binder in runCommand when a help script is invoked.
     */
    private static final PooledString scriptKey = PooledString.fromString(decodeString(""));
    /**
     * Passed, together with a class name, to TextFactory.encode when buildHelpText stores each
     * help block.
     */
    private static final PooledString encodingKey = PooledString.fromString(decodeString(""));
    /**
     * Help blocks read by buildHelpText: element 0 becomes the helpTable key and every later
     * element becomes one line of the stored text.
     */
    private static PooledString[] helpLinesPrimary;
    private static PooledString[] helpLinesSecondary;

    static {
        PooledString[] primary = new PooledString[14];
        primary[0] = PooledString.fromString(decodeString(""));
        primary[1] = PooledString.fromString(decodeString(""));
        primary[2] = PooledString.fromString(decodeString(""));
        primary[3] = PooledString.fromString(decodeString(""));
        primary[4] = PooledString.fromString(decodeString(""));
        primary[5] = PooledString.fromString(decodeString(""));
        primary[6] = PooledString.fromString(decodeString(""));
        primary[7] = PooledString.fromString(decodeString(""));
        primary[8] = PooledString.fromString(decodeString(""));
        primary[9] = PooledString.fromString(decodeString(""));
        primary[10] = PooledString.fromString(decodeString(""));
        primary[11] = PooledString.fromString(decodeString(""));
        primary[12] = PooledString.fromString(decodeString(""));
        primary[13] = PooledString.fromString("");
        helpLinesPrimary = primary;
        PooledString[] secondary = new PooledString[25];
        secondary[0] = PooledString.fromString(decodeString(""));
        secondary[1] = PooledString.fromString(decodeString(""));
        secondary[2] = PooledString.fromString(decodeString(""));
        secondary[3] = PooledString.fromString(decodeString(""));
        secondary[4] = PooledString.fromString(decodeString(""));
        secondary[5] = PooledString.fromString(decodeString(""));
        secondary[6] = PooledString.fromString(decodeString(""));
        secondary[7] = PooledString.fromString(decodeString(""));
        secondary[8] = PooledString.fromString(decodeString(""));
        secondary[9] = PooledString.fromString(decodeString(""));
        secondary[10] = PooledString.fromString(decodeString(""));
        secondary[11] = PooledString.fromString(decodeString(""));
        secondary[12] = PooledString.fromString(decodeString(""));
        secondary[13] = PooledString.fromString(decodeString(""));
        secondary[14] = PooledString.fromString(decodeString(""));
        secondary[15] = PooledString.fromString(decodeString(""));
        secondary[16] = PooledString.fromString(decodeString(""));
        secondary[17] = PooledString.fromString(decodeString(""));
        secondary[18] = PooledString.fromString(decodeString(""));
        secondary[19] = PooledString.fromString(decodeString(""));
        secondary[20] = PooledString.fromString(decodeString(""));
        secondary[21] = PooledString.fromString(decodeString(""));
        secondary[22] = PooledString.fromString(decodeString(""));
        secondary[23] = PooledString.fromString(decodeString(""));
        secondary[24] = PooledString.fromString("");
        helpLinesSecondary = secondary;
    }

    /**
     * Holds recycled panel instances for obtain and delete.
     */
    private static TrackedPool pool;

    static {
        pool = new TrackedPool(CommandPanel.class);
    }

    /**
     * Panel background; spriteX to spriteHeight keep its unshifted position and size so
     * layoutSprites can reapply the offset from a fixed base instead of accumulating shifts.
     */
    private Canvas backgroundSprite = null;
    private int spriteX;
    private int spriteY;
    private int spriteWidth;
    private int spriteHeight;
    /**
     * Hover sprite; overlayX and overlayY keep its unshifted position for the same reason as the
     * background values.
     */
    private Canvas overlaySprite = null;
    private int overlayX;
    private int overlayY;
    /**
     * Fonts from the spec's hit, inner and outer paths; getFont picks among them by index 2 or 3
     * and otherwise falls back to primaryFont.
     */
    private Actor primaryFont = null;
    private Actor secondaryFont = null;
    private Actor tertiaryFont = null;
    /**
     * Panel shift added to every spec position; setOffset moves existing nodes by the change
     * rather than rebuilding them.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Whether the panel is shown; rebuildLines builds the label and fields only while this is true
     * and a visible runner exists.
     */
    private boolean active;
    /**
     * Script being displayed, or null when closed; value accessors, ticking, clicks and keys
     * become no-ops without it.
     */
    private TextScene runner = null;
    /**
     * Text node for the runner's show object, released and rebuilt on each rebuildLines.
     */
    private PageLayout labelRenderer = null;
    /**
     * Fields built from the runner's items, keyed by a copy of each line name. It is created in
     * reuse and deleted in recycle, so moveBy, clearFields and the field loops depend on reuse
     * having run.
     */
    private PooledHashMap commandFields = null;
    private PooledHashMap spareFields = null;
    /**
     * Sprite named by the runner's sprite value, placed relative to the text area origin.
     */
    private Canvas selectionSprite = null;
    /**
     * Last pointer position; reuse sets it to -1 so no field counts as hovered before the first
     * mouse event.
     */
    private int pointerX;
    private int pointerY;
    /**
     * Set by setPointer and cleared by flushPointerMove, so hover state is recomputed at most once
     * per draw however many mouse events arrive in between.
     */
    private boolean pointerMoved;
    private int tickCounter;
    /**
     * Elapsed time gathered toward the next blink flip; reset whenever the caret or text changes
     * so the cursor stays visible while typing.
     */
    private int blinkTimer;
    /**
     * Blink phase of the caret marker in the focused input.
     */
    private boolean cursorVisible;
    /**
     * Caret index in the focused input; -1 means the caret is pulled to the end of the text on the
     * next render or key.
     */
    private int caretPosition;
    /**
     * Keys of the bound buttons made by setButtonsFull; onEntityActivated and onEntityRemoved
     * compare a button's key against them.
     */
    private PooledString primaryCallbackName = null;
    private PooledString secondaryCallbackName = null;
    private PooledString tertiaryCallbackName = null;
    /**
     * Script variable names the bound buttons toggle: A and C in the two-button layout, B in the
     * single-button one.
     */
    private PooledString toggleVarA = null;
    private PooledString toggleVarB = null;
    private PooledString toggleVarC = null;
    private PooledString spareText = null;
    private PooledString spareLabel = null;
    private PooledString spareValue = null;
    /**
     * Encoded help blocks keyed by their first element, built once by initHelp and freed by
     * disposeHelp.
     */
    private PooledHashMap helpTable = null;
    /**
     * True while a script started by runCommand runs modally; endCommand clears it so the board
     * leaves modal mode only once per runCommand.
     */
    private boolean scriptActive;

    // Panels lie above the board, its effects and its numbers (the font's layer, -10); their text above them
    static final int LAYER = -20, TEXT_LAYER = -30;

    // Lazily loaded class lookups
    private static Class cachedNameClass;
    private static Class cachedHandlerClass;

    /**
     * Rebuilds every sprite and font from the spec. Starting with releaseSprites lets setup run
     * again without leaving old nodes behind. Each optional path that is set must resolve or setup
     * throws with the path in the message. Sprites start hidden at LAYER with blend 0.8/0.2 and
     * are placed at their spec position plus the current offset.
     */
    public void setup() {
        releaseSprites();
        PooledDrawOp def = (PooledDrawOp) getSpec();
        if (def.focusPath != null) {
            this.backgroundSprite = parent.getCanvasNode(def.focusPath);
            if (this.backgroundSprite == null) {
                throw new RuntimeException(decodeString("") + def.focusPath);
            }
            // Hidden until show; refreshSprites ties visibility to active afterwards.
            this.backgroundSprite.setVisible(false);
            this.backgroundSprite.setLayer(LAYER);
            this.backgroundSprite.setBlend(0.8f, 0.2f);
            this.spriteX = this.backgroundSprite.getX();
            this.spriteY = this.backgroundSprite.getY();
            this.spriteWidth = this.backgroundSprite.getWidth();
            this.spriteHeight = this.backgroundSprite.getHeight();
            this.backgroundSprite.setPosition(this.spriteX + getOffsetX(), this.spriteY + getOffsetY());
        }
        if (def.hoverPath != null) {
            this.overlaySprite = parent.getCanvasNode(def.hoverPath);
            if (this.overlaySprite == null) {
                throw new RuntimeException(decodeString("") + def.hoverPath);
            }
            this.overlaySprite.setVisible(false);
            this.overlaySprite.setLayer(LAYER);
            this.overlaySprite.setBlend(0.8f, 0.2f);
            this.overlayX = this.overlaySprite.getX();
            this.overlayY = this.overlaySprite.getY();
            this.overlaySprite.setPosition(this.overlayX + getOffsetX(), this.overlayY + getOffsetY());
        }
        // Fonts are actors created from the spec paths and released through releaseActor in
        // releaseSprites.
        if (def.hitPath != null) {
            this.primaryFont = parent.createActor(def.hitPath);
            if (this.primaryFont == null) {
                throw new RuntimeException(decodeString("") + def.hitPath);
            }
        }
        if (def.innerPath != null) {
            this.secondaryFont = parent.createActor(def.innerPath);
            if (this.secondaryFont == null) {
                throw new RuntimeException(decodeString("") + def.innerPath);
            }
        }
        if (def.outerPath != null) {
            this.tertiaryFont = parent.createActor(def.outerPath);
            if (this.tertiaryFont == null) {
                throw new RuntimeException(decodeString("") + def.outerPath);
            }
        }
        // The spec's text area needs a non-negative origin (firstIndex, lastIndex) and a positive
        // size (minIndex, maxIndex); rebuildLines, handleClick and layoutField use these four as
        // x, y, width and height. Any other combination throws with the spec in the message.
        if (def.firstIndex >= 0 && def.lastIndex >= 0 && def.minIndex > 0 && def.maxIndex > 0) {
            // hide acts only when the panel was shown, so a fresh panel stays hidden and a shown
            // one is taken down.
            hide();
            return;
        }
        throw new RuntimeException(decodeString("") + def);
    }

    /**
     * close comes first so fields, selection and the runner are gone before the sprites and fonts
     * they were drawn with are released.
     */
    public void releaseSprites() {
        close();
        if (this.backgroundSprite != null) {
            parent.removeText(this.backgroundSprite);
            this.backgroundSprite = null;
        }
        if (this.overlaySprite != null) {
            parent.removeText(this.overlaySprite);
            this.overlaySprite = null;
        }
        if (this.primaryFont != null) {
            parent.releaseActor(this.primaryFont);
            this.primaryFont = null;
        }
        if (this.secondaryFont != null) {
            parent.releaseActor(this.secondaryFont);
            this.secondaryFont = null;
        }
        if (this.tertiaryFont != null) {
            parent.releaseActor(this.tertiaryFont);
            this.tertiaryFont = null;
        }
    }

    /**
     * Splits the weight between the two blend arguments: 0.8 gives (0.8, 0.2), the same split
     * setup applies.
     */
    public void setFadeAmount(float blend) {
        if (this.backgroundSprite != null) {
            this.backgroundSprite.setBlend(blend, 1.0f - blend);
        }
        if (this.overlaySprite != null) {
            this.overlaySprite.setBlend(blend, 1.0f - blend);
        }
    }

    public void dim() {
        setFadeAmount(0.8f);
    }

    /**
     * Index 2 and 3 choose the inner and outer fonts when they exist; any other index, or an
     * absent font, falls back to primaryFont, which is null when the spec has no hit path.
     */
    Actor getFont(int idx) {
        if (idx == 2 && this.secondaryFont != null) {
            return this.secondaryFont;
        }
        if (idx == 3 && this.tertiaryFont != null) {
            return this.tertiaryFont;
        }
        return this.primaryFont;
    }

    Actor getPrimaryFont() {
        return this.primaryFont;
    }

    /**
     * Selects a texture of the font by name; rebuildLines passes the runner's font name here and
     * uses the spec's hitPaint when the runner names none.
     */
    void applyStyle(Actor font, PooledString style) {
        font.selectTexture(parent, style);
    }

    void applyDefaultStyle(Actor font) {
        PooledDrawOp def = (PooledDrawOp) getSpec();
        font.selectTexture(parent, def.hitPaint);
    }

    /**
     * Places the background again from its unshifted values. A downward offset shortens it so its
     * bottom edge stays put: height 200 with oy 30 moves it 30 lower and clips and sizes it to
     * 170. Negative offsets leave the height unchanged.
     */
    private void layoutSprites() {
        if (this.backgroundSprite != null) {
            int ox = getOffsetX();
            int oy = getOffsetY();
            this.backgroundSprite.setPosition(this.spriteX + ox, this.spriteY + oy);
            int h = this.spriteHeight;
            if (oy > 0) {
                h -= oy;
            }
            this.backgroundSprite.setClip(0, 0, this.spriteWidth, h);
            this.backgroundSprite.setSize(this.spriteWidth, h);
        }
        if (this.overlaySprite != null) {
            this.overlaySprite.setPosition(this.overlayX + getOffsetX(), this.overlayY + getOffsetY());
        }
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    /**
     * Stores the new offset and shifts existing nodes by the difference: moving from (0, 0) to (5,
     * -3) calls moveBy(5, -3). Equal offsets skip the work.
     */
    void setOffset(int ox, int oy) {
        if (this.offsetX != ox || this.offsetY != oy) {
            int dx = ox - this.offsetX;
            int dy = oy - this.offsetY;
            this.offsetX = ox;
            this.offsetY = oy;
            moveBy(dx, dy);
        }
    }

    /**
     * active must change before refreshSprites because rebuildLines reads it to decide whether to
     * build fields. Showing also hides the board button handler's bubble when there is a handler.
     */
    public void show() {
        if (this.active) {
            return;
        }
        this.active = true;
        refreshSprites();
        ButtonHandler handler = getBoard().getButtonHandler();
        if (handler != null) {
            handler.hideBubble();
        }
    }

    /**
     * Clearing active before refreshSprites makes rebuildLines drop the label, selection and
     * fields while keeping the runner loaded.
     */
    public void hide() {
        if (!this.active) {
            return;
        }
        this.active = false;
        refreshSprites();
    }

    public boolean isShown() {
        return this.active;
    }

    /**
     * Brings sprite visibility in line with active, then rebuilds text and fields to match.
     */
    private void refreshSprites() {
        if (this.backgroundSprite != null) {
            this.backgroundSprite.setVisible(this.active);
        }
        if (this.overlaySprite != null) {
            this.overlaySprite.setVisible(this.active);
        }
        rebuildLines();
    }

    /**
     * Takes the binder's next member, which must be a ScriptData or this throws; the binder is
     * unbound only after the script has been opened.
     */
    public TextScene open(ShadowBinding binder) {
        BoundMember member = binder.nextShadow();
        if (!(member instanceof ScriptData)) {
            throw new RuntimeException(decodeString("") + member);
        }
        TextScene scene = openScript((ScriptData) member);
        binder.unbind();
        return scene;
    }

    /**
     * close first deletes any earlier runner, fields and bound buttons. Fields are not built here;
     * they appear when rebuildLines next runs with the panel shown, which runCommand forces by
     * hiding and then showing.
     */
    public TextScene openScript(ScriptData script) {
        close();
        this.runner = TextScene.create(this);
        this.runner.load(script);
        this.runner.setVisible(true);
        dim();
        return this.runner;
    }

    /**
     * Fields and selection go first, then the runner; rebuildLines then runs with no runner,
     * releasing the label. releaseVariables last removes bound buttons and frees their toggle
     * names.
     */
    public void close() {
        clearFields();
        releaseSelection();
        if (this.runner != null) {
            this.runner.delete();
            this.runner = null;
            rebuildLines();
        }
        releaseVariables();
    }

    public boolean isOpen() {
        return this.runner != null;
    }

    /**
     * Without a runner, setValue and clearValue do nothing and getValue returns null.
     */
    public void setValue(PooledString name, PooledString value) {
        if (this.runner == null) {
            return;
        }
        this.runner.setVariable(name, value);
    }

    public PooledString getValue(PooledString name) {
        if (this.runner == null) {
            return null;
        }
        return this.runner.getVariable(name);
    }

    public void clearValue(PooledString name) {
        if (this.runner == null) {
            return;
        }
        this.runner.removeVariable(name);
    }

    /**
     * Runs a zero-length step: the script updates but the blink timer does not advance.
     */
    public void tick() {
        advanceTime(0);
    }

    /**
     * After each script update the close-default variable is checked; TRUE hides and closes the
     * panel, and tickBlink then finds no runner and does nothing. finishIfIdle runs with or
     * without a runner, so a modal help script that hid the panel ends in the same step.
     */
    private void advanceTime(int elapsed) {
        if (this.runner != null) {
            this.runner.update(elapsed);
            PooledString v = getValue(ButtonState.VARIABLE__BUTTON__CLOSE_DEFAULT);
            if (v != null && v.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
                hide();
                close();
            }
            tickBlink(elapsed);
        }
        finishIfIdle(elapsed);
    }

    /**
     * Moves every positioned node by the delta. The background is placed again from its stored
     * base by layoutSprites, while text nodes are translated and sprites are shifted from their
     * current positions.
     */
    private void moveBy(int dx, int dy) {
        layoutSprites();
        if (this.labelRenderer != null) {
            this.labelRenderer.translate(parent, dx, dy);
        }
        if (this.selectionSprite != null) {
            this.selectionSprite.setPosition(this.selectionSprite.getX() + dx, this.selectionSprite.getY() + dy);
        }
        Cursor i = this.commandFields.entryIterator();
        while (i.hasNext()) {
            PooledString name = (PooledString) i.next();
            CommandLineItem f = (CommandLineItem) this.commandFields.get(name);
            if (f.layout != null) {
                f.layout.translate(parent, dx, dy);
            }
            if (f.cursorValues != null) {
                f.cursorValues.setPosition(f.cursorValues.getX() + dx, f.cursorValues.getY() + dy);
            }
            if (f.labelRenderer != null) {
                f.labelRenderer.setPosition(f.labelRenderer.getX() + dx, f.labelRenderer.getY() + dy);
            }
            if (f.valueRenderer != null) {
                f.valueRenderer.setPosition(f.valueRenderer.getX() + dx, f.valueRenderer.getY() + dy);
            }
        }
        i.delete();
        afterMove();
    }

    /**
     * Rebuilds the label, selection sprite and fields from the runner. showing is false when the
     * panel is hidden, closed or the runner is invisible; the old label, selection and fields are
     * then still released but nothing new is built.
     */
    void rebuildLines() {
        boolean showing = false;
        if (this.active && this.runner != null) {
            showing = this.runner.isVisible();
        }
        if (this.backgroundSprite != null) {
            this.backgroundSprite.setVisible(this.active);
        }
        if (this.overlaySprite != null) {
            this.overlaySprite.setVisible(this.active);
        }
        // The runner's font index chooses the font and its font name, when set, chooses the
        // texture; otherwise the spec's hitPaint texture is used.
        Actor font = getPrimaryFont();
        if (showing) {
            font = getFont(this.runner.getFontIndex());
        }
        PooledString cmds = null;
        if (showing) {
            cmds = this.runner.getShowObject();
            PooledString typeName = this.runner.getFont();
            if (typeName == null) {
                applyDefaultStyle(font);
            } else {
                applyStyle(font, typeName);
            }
        }
        // Text area in panel coordinates, shifted by the offset.
        PooledDrawOp def = (PooledDrawOp) getSpec();
        int cx = def.firstIndex + getOffsetX();
        int cy = def.lastIndex + getOffsetY();
        int cw = def.minIndex;
        int ch = def.maxIndex;
        // A positive runner clip narrows the area and centres it: width 300 with clip width 200
        // moves cx right by 50 and sets cw to 200. Height works the same way with the clip height.
        if (this.runner != null) {
            int clipW = this.runner.getClipWidth();
            if (clipW > 0) {
                cx += (cw - clipW) / 2;
                cw = clipW;
            }
            int clipH = this.runner.getClipHeight();
            if (clipH > 0) {
                cy += (ch - clipH) / 2;
                ch = clipH;
            }
        }
        // The previous label is released on every call, so after rebuildLines a label exists only
        // while there is show text.
        if (this.labelRenderer != null) {
            this.labelRenderer.release(parent);
            this.labelRenderer = null;
        }
        if (cmds != null) {
            if (this.labelRenderer == null) {
                this.labelRenderer = font.createNode(parent);
                this.labelRenderer.setLayer(parent, TEXT_LAYER);
            }
            this.labelRenderer.setPosition(parent, cx, cy);
            this.labelRenderer.setArea(parent, cx, cy, cw, ch);
            this.labelRenderer.setText(parent, cmds);
            this.labelRenderer.commit(parent);
            this.labelRenderer.setVisible(parent, true);
        }
        releaseSelection();
        if (showing) {
            // The runner's sprite name is looked up among the spec's shapes; the sprite's own x
            // and y act as offsets from the area origin.
            PooledString shapeName = this.runner.getSprite();
            if (shapeName != null && def.hitShape != null) {
                ShadowBinding shape = (ShadowBinding) def.hitShape.lookup(shapeName);
                if (shape != null) {
                    this.selectionSprite = parent.getCanvasNode(shape);
                    if (this.selectionSprite != null) {
                        this.selectionSprite.setLayer(LAYER);
                        this.selectionSprite.setPosition(cx + this.selectionSprite.getX(), cy + this.selectionSprite.getY());
                        this.selectionSprite.setVisible(true);
                    }
                }
            }
        }
        // Fields are rebuilt from scratch on each call; the caret restarts visible and is pulled
        // to the end of the text on first render.
        clearFields();
        if (showing) {
            this.cursorVisible = true;
            this.blinkTimer = 0;
            this.caretPosition = -1;
            Cursor i = this.runner.getItems();
            while (i.hasNext()) {
                PooledHashMap line = (PooledHashMap) i.next();
                PooledString fname = (PooledString) line.get(ButtonState.COMMAND__LINE__NAME);
                // Lines without a name make no field.
                if (fname != null) {
                    CommandLineItem item = CommandLineItem.obtain(parent);
                    // The map key and item.text are separate copies of the name, and title,
                    // subtitle and hint are copied too, so the items do not share strings with the
                    // runner's line maps.
                    this.commandFields.put(fname.duplicate(), item);
                    item.text = fname.duplicate();
                    item.configure((PooledString) line.get(ButtonState.COMMAND__LINE__TYPE), line);
                    item.title = (PooledString) line.get(ButtonState.COMMAND__LINE__TEXT);
                    if (item.title != null) {
                        item.title = item.title.duplicate();
                    }
                    item.subtitle = (PooledString) line.get(ButtonState.COMMAND__LINE__NORMAL_TEXT);
                    if (item.subtitle != null) {
                        item.subtitle = item.subtitle.duplicate();
                    }
                    item.hint = (PooledString) line.get(ButtonState.COMMAND__LINE__ACTIVE_TEXT);
                    if (item.hint != null) {
                        item.hint = item.hint.duplicate();
                    }
                    // X and Y are relative to the area, with -1 meaning unset: X of 10 with cx 40
                    // gives left 50. Unset values are filled with the area origin further down,
                    // after the button and shape sprites have used the -1.
                    item.left = -1;
                    PooledString pn = (PooledString) line.get(ButtonState.COMMAND__LINE__X);
                    if (pn != null) {
                        item.left = TextFactory.parseInt(pn);
                    }
                    if (item.left >= 0) {
                        item.left += cx;
                    }
                    item.top = -1;
                    pn = (PooledString) line.get(ButtonState.COMMAND__LINE__Y);
                    if (pn != null) {
                        item.top = TextFactory.parseInt(pn);
                    }
                    if (item.top >= 0) {
                        item.top += cy;
                    }
                    // right, bottom, offsetX and offsetY start as the area's x, y, width and
                    // height; they become the layout area of the field's text node.
                    item.right = cx;
                    item.bottom = cy;
                    item.offsetX = cw;
                    item.offsetY = ch;
                    PooledString idxVal = (PooledString) line.get(ButtonState.COMMAND__LINE__BUTTON_INDEX);
                    if (idxVal != null) {
                        int idx = TextFactory.parseInt(idxVal);
                        // Take the first button sprite that exists at or above the requested index
                        if ((idx > 1 || def.pressPath == null || (item.labelRenderer = parent.getCanvasNode(def.pressPath)) == null) && (idx > 2 || def.disabledPath == null || (item.labelRenderer = parent.getCanvasNode(def.disabledPath)) == null) && (idx > 3 || def.activePath == null || (item.labelRenderer = parent.getCanvasNode(def.activePath)) == null) && (idx > 4 || def.selectedPath == null || (item.labelRenderer = parent.getCanvasNode(def.selectedPath)) == null) && idx <= 5 && def.checkedPath != null) {
                            item.labelRenderer = parent.getCanvasNode(def.checkedPath);
                        }
                        // A found button sprite replaces the area: it is centred on the X/Y point,
                        // or on the area centre when unset, and its size becomes the text area.
                        // With cx 40, cw 300, no X and a sprite 80 wide, the centre is 190 and
                        // left becomes 150.
                        if (item.labelRenderer != null) {
                            item.labelRenderer.setLayer(LAYER);
                            item.right = item.left;
                            if (item.right < 0) {
                                item.right = cx + cw / 2;
                            }
                            item.bottom = item.top;
                            if (item.bottom < 0) {
                                item.bottom = cy + ch / 2;
                            }
                            item.offsetX = item.labelRenderer.getWidth();
                            item.offsetY = item.labelRenderer.getHeight();
                            item.right -= item.offsetX / 2;
                            item.bottom -= item.offsetY / 2;
                            item.left = item.right;
                            item.top = item.bottom;
                            // buttonOffsetX and buttonOffsetY shift only the sprite; the text area
                            // stays at the computed corner.
                            item.labelRenderer.setPosition(item.right + def.buttonOffsetX, item.bottom + def.buttonOffsetY);
                            item.labelRenderer.setVisible(true);
                            // Checkbox buttons get an icon sprite and radio buttons a label
                            // sprite, each placed at spec offsets from the button.
                            if (item.type == CommandLineItem.TYPE_CHECKBOX) {
                                if (def.iconPath != null) {
                                    item.valueRenderer = parent.getCanvasNode(def.iconPath);
                                    item.valueRenderer.setLayer(LAYER);
                                    item.valueRenderer.setPosition(item.labelRenderer.getX() + def.iconX, item.labelRenderer.getY() + def.iconY);
                                    item.valueRenderer.setVisible(true);
                                }
                            } else if (item.type == CommandLineItem.TYPE_RADIO && def.labelPath != null) {
                                item.valueRenderer = parent.getCanvasNode(def.labelPath);
                                item.valueRenderer.setLayer(LAYER);
                                item.valueRenderer.setPosition(item.labelRenderer.getX() + def.labelX, item.labelRenderer.getY() + def.labelY);
                                item.valueRenderer.setVisible(true);
                            }
                        }
                    }
                    // A sprite value that is not a shape name is tried as a variable whose value
                    // names the shape; the variable name goes into helpValue so layoutField can
                    // follow later changes of that variable.
                    PooledString shapeValue = (PooledString) line.get(ButtonState.COMMAND__LINE__SPRITE);
                    if (shapeValue != null && def.hitShape != null) {
                        ShadowBinding binding = (ShadowBinding) def.hitShape.lookup(shapeValue);
                        if (binding == null) {
                            PooledString alt = this.runner.getVariable(shapeValue);
                            if (alt != null) {
                                item.helpValue = shapeValue.duplicate();
                                binding = (ShadowBinding) def.hitShape.lookup(alt);
                                shapeValue = alt;
                            }
                        }
                        // selectedIndex and hoverIndex hold the shape sprite position, where -1
                        // makes layoutField centre it in the area.
                        item.selectedIndex = item.left;
                        item.hoverIndex = item.top;
                        item.tooltipValue = shapeValue.duplicate();
                        layoutField(item);
                    }
                    if (item.left < 0) {
                        item.left = cx;
                    }
                    if (item.top < 0) {
                        item.top = cy;
                    }
                    // The line's own font index overrides the runner's.
                    PooledString typeValue = (PooledString) line.get(ButtonState.COMMAND__LINE__FONT);
                    int fontIdx = 0;
                    if (typeValue != null) {
                        fontIdx = TextFactory.parseInt(typeValue);
                    } else {
                        fontIdx = this.runner.getFontIndex();
                    }
                    Actor lineFont = getFont(fontIdx);
                    item.layout = lineFont.createNode(parent);
                    item.layout.setLayer(parent, TEXT_LAYER);
                    item.layout.setPosition(parent, item.left, item.top);
                    item.layout.setArea(parent, item.right, item.bottom, item.offsetX, item.offsetY);
                    item.layout.commit(parent);
                    // Input fields stay hidden here and become visible when updateFieldStates
                    // renders them.
                    PooledString itemType = (PooledString) line.get(ButtonState.COMMAND__LINE__TYPE);
                    if (!itemType.equals(ButtonState.COMMAND__LINE__TYPE__INPUT)) {
                        item.layout.setVisible(parent, true);
                    }
                    // dirty false marks the item for rendering in updateFieldStates, which sets it
                    // to true once text and frames are applied; changed holds the current
                    // highlight state.
                    item.dirty = false;
                    item.changed = false;
                    // An input starts with a copy of its variable's current value, or an empty
                    // pooled string, so hintValue is never null when the input is rendered or
                    // edited.
                    PooledString inputVar = (PooledString) line.get(ButtonState.COMMAND__LINE__TYPE__INPUT__VARIABLE);
                    if (inputVar != null) {
                        item.hintValue = getValue(inputVar);
                        if (item.hintValue != null) {
                            item.hintValue = item.hintValue.duplicate();
                        }
                    }
                    if (item.hintValue == null) {
                        item.hintValue = PooledString.obtain();
                    }
                }
            }
            i.delete();
            // Renders every newly built field once.
            updateFieldStates();
        }
    }

    private void clearFields() {
        this.commandFields.clearAndDelete();
    }

    /**
     * Recomputes highlight state for each field and re-renders those whose state changed or that
     * were marked with dirty false. Highlight comes from the pointer inside the text bounds or any
     * visible sprite of the field, from a selected radio, or from input focus. Rectangles are
     * half-open: a node 50 wide at x 10 is hit for x from 10 to 59.
     */
    private void updateFieldStates() {
        if (this.active && this.runner != null) {
            Cursor i = this.commandFields.entryIterator();
            while (i.hasNext()) {
                PooledString name = (PooledString) i.next();
                CommandLineItem f = (CommandLineItem) this.commandFields.get(name);
                boolean isActive = false;
                if (f.layout != null && f.layout.getContent() != null) {
                    Bounds bounds = f.layout.getBounds();
                    if (bounds.isValid()) {
                        isActive = this.pointerX >= bounds.getX() && this.pointerY >= bounds.getY() && this.pointerX < bounds.getX() + bounds.getWidth() && this.pointerY < bounds.getY() + bounds.getHeight();
                    }
                }
                if (f.cursorValues != null) {
                    isActive |= f.cursorValues.isVisible() && this.pointerX >= f.cursorValues.getX() && this.pointerY >= f.cursorValues.getY() && this.pointerX < f.cursorValues.getX() + f.cursorValues.getWidth() && this.pointerY < f.cursorValues.getY() + f.cursorValues.getHeight();
                }
                if (f.labelRenderer != null) {
                    isActive |= f.labelRenderer.isVisible() && this.pointerX >= f.labelRenderer.getX() && this.pointerY >= f.labelRenderer.getY() && this.pointerX < f.labelRenderer.getX() + f.labelRenderer.getWidth() && this.pointerY < f.labelRenderer.getY() + f.labelRenderer.getHeight();
                }
                if (f.valueRenderer != null) {
                    isActive |= f.valueRenderer.isVisible() && this.pointerX >= f.valueRenderer.getX() && this.pointerY >= f.valueRenderer.getY() && this.pointerX < f.valueRenderer.getX() + f.valueRenderer.getWidth() && this.pointerY < f.valueRenderer.getY() + f.valueRenderer.getHeight();
                }
                boolean isSelected = false;
                // A radio counts as selected when its variable equals the field's name; a focused
                // input is highlighted regardless of the pointer.
                if (f.type == CommandLineItem.TYPE_RADIO) {
                    PooledString tval = this.runner.getVariable(f.radioVariable);
                    isSelected = tval != null && tval.equals(f.text);
                } else if (f.type == CommandLineItem.TYPE_INPUT && f.hasFocus) {
                    isActive = true;
                }
                if (isSelected) {
                    isActive = true;
                }
                // A change in highlight forces a re-render; otherwise only fields already marked
                // with dirty false are redrawn.
                if (f.changed != isActive) {
                    f.changed = isActive;
                    f.dirty = false;
                }
                if (!f.dirty) {
                    f.dirty = true;
                    if (f.type == CommandLineItem.TYPE_RADIO) {
                        PooledString tval = this.runner.getVariable(f.radioVariable);
                        isSelected = tval != null && tval.equals(f.text);
                    }
                    // Text is built as hint when highlighted or subtitle otherwise, then title,
                    // then the content of the field's type.
                    TextBuilder tb = TextBuilder.obtain();
                    boolean showCheck = false;
                    boolean isTrue = false;
                    if (f.changed) {
                        if (f.hint != null) {
                            tb.appendText(f.hint);
                        }
                    } else if (f.subtitle != null) {
                        tb.appendText(f.subtitle);
                    }
                    if (f.title != null) {
                        tb.appendText(f.title);
                    }
                    switch (f.type) {
                        case 0:
                            break;
                        // Case 2 appends the current value of the field's variable when it has
                        // one.
                        case 2:
                            if (f.variable != null) {
                                PooledString var = this.runner.getVariable(f.variable);
                                if (var != null) {
                                    tb.appendText(var);
                                    break;
                                }
                            }
                            break;
                        // Case 4 shows trueValue when the check variable is TRUE and falseValue
                        // otherwise, so a missing or other value counts as unchecked.
                        case 4:
                            showCheck = true;
                            boolean isCheck = false;
                            if (f.checkVariable != null) {
                                PooledString tval = this.runner.getVariable(f.checkVariable);
                                if (tval != null && tval.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
                                    isCheck = true;
                                }
                            }
                            if (isCheck) {
                                isTrue = true;
                                if (f.trueValue != null) {
                                    tb.appendText(f.trueValue);
                                }
                            } else if (f.falseValue != null) {
                                tb.appendText(f.falseValue);
                            }
                            break;
                        // Case 5 uses the radio selection computed just above.
                        case 5:
                            showCheck = true;
                            if (isSelected) {
                                isTrue = true;
                            }
                            break;
                        // Case 6 renders an editable input with a caret marker; an unfocused input
                        // puts the marker after the last character.
                        case 6:
                            int inputIdx;
                            if (f.hasFocus) {
                                if (this.caretPosition < 0 || this.caretPosition > f.hintValue.size()) {
                                    this.caretPosition = f.hintValue.size();
                                }
                                inputIdx = this.caretPosition;
                            } else {
                                inputIdx = f.hintValue.size();
                            }
                            PooledString before = null;
                            if (before != null) {
                                before.delete();
                            }
                            // Works on a copy so the window code can replace text without touching
                            // hintValue.
                            PooledString text = f.hintValue.duplicate();
                            if (f.layout != null && text.size() != 0) {
                                // Grow a window around the caret, alternating sides and skipping {...} markup, until it no longer fits
                                TextBuilder smallText = TextBuilder.obtain();
                                // Growth starts at the caret, or at the end when unfocused or the
                                // caret is at the end. For ABCDEFG with caret 3, passes take C, D,
                                // B, E, A, F, G in turn until the test string stops fitting or
                                // both ends are reached.
                                int start = text.size();
                                if (f.hasFocus && this.caretPosition >= 0 && this.caretPosition < text.size()) {
                                    start = this.caretPosition;
                                }
                                int lowerBound = start - 1;
                                int higherBound = start;
                                int direction = -1;
                                grow:
                                while (true) {
                                    int lastSize = smallText.getLength();
                                    // Both ends are exhausted, so the whole text is kept.
                                    if (lowerBound < 0 && higherBound >= text.size()) {
                                        break;
                                    }
                                    // Reads leftward on a left turn, or whenever the right end is
                                    // exhausted.
                                    if ((direction < 0 || higherBound >= text.size()) && lowerBound >= 0) {
                                        char c = text.charAt(lowerBound);
                                        // A closing brace met while moving left skips back past
                                        // its opening brace, so braced markup stays inside the
                                        // window but is not measured; a lone opening brace is
                                        // stepped over.
                                        if (c == '}') {
                                            do {
                                                if (--lowerBound < 0) {
                                                    continue grow;
                                                }
                                            } while (text.charAt(lowerBound) != '{');
                                            lowerBound--;
                                            continue;
                                        }
                                        if (c == '{') {
                                            lowerBound--;
                                            continue;
                                        }
                                        smallText.appendChar(c);
                                        lowerBound--;
                                    }
                                    // Reads rightward on a right turn, or whenever the left end is
                                    // exhausted, skipping braced markup the same way.
                                    if ((direction > 0 || lowerBound < 0) && higherBound < text.size()) {
                                        char c = text.charAt(higherBound);
                                        if (c == '{') {
                                            do {
                                                higherBound++;
                                                if (higherBound >= text.size()) {
                                                    continue grow;
                                                }
                                            } while (text.charAt(higherBound) != '}');
                                            higherBound++;
                                            continue;
                                        }
                                        if (c == '}') {
                                            higherBound++;
                                            continue;
                                        }
                                        smallText.appendChar(c);
                                        higherBound++;
                                    }
                                    direction = -direction;
                                    // Stops if the pass added no character.
                                    if (lastSize == smallText.getLength()) {
                                        break;
                                    }
                                    // The test string holds the gathered characters in gathered
                                    // order, not text order, plus a marker; it fails when fitText
                                    // reports overflow or its width exceeds pixelWidth, and a
                                    // negative pixelWidth turns that width limit off.
                                    String mark = decodeString("");
                                    smallText.appendString(mark);
                                    PooledString candidate = smallText.toFrozenText();
                                    smallText.setLength(smallText.getLength() - mark.length());
                                    TextBuilder overflow = TextBuilder.obtain();
                                    int w = f.layout.fitText(candidate, overflow);
                                    int cut = candidate.size() - overflow.getLength();
                                    candidate.delete();
                                    overflow.delete();
                                    if (cut > 0 || f.pixelWidth >= 0 && f.pixelWidth < w) {
                                        break;
                                    }
                                }
                                smallText.delete();
                                // The loop leaves lowerBound at the next index it would read, so
                                // incrementing gives the first kept index, and the clamps hold the
                                // range inside the text. The window keeps every character taken
                                // before the loop stopped, including those of the last tested
                                // pass.
                                if (++lowerBound < 0) {
                                    lowerBound = 0;
                                }
                                if (higherBound >= text.size()) {
                                    higherBound = text.size();
                                }
                                if (lowerBound > higherBound) {
                                    lowerBound = higherBound;
                                }
                                PooledString visibleText = text.substringRange(lowerBound, higherBound);
                                if (text != null) {
                                    text.delete();
                                }
                                text = visibleText;
                                // The caret becomes relative to the window: caret 3 with a window
                                // starting at index 1 is drawn after two visible characters.
                                inputIdx -= lowerBound;
                            }
                            int len = text.size();
                            PooledString left = null;
                            if (inputIdx > 0) {
                                left = text.substringRange(0, inputIdx);
                            }
                            PooledString right = null;
                            if (inputIdx < len) {
                                right = text.substring(inputIdx);
                            }
                            if (left != null) {
                                tb.appendText(left);
                                left.delete();
                            }
                            // The on marker appears only for the focused field during the visible
                            // blink phase.
                            if (f.hasFocus && this.cursorVisible) {
                                tb.appendText(ButtonState.COMMAND__LINE__TYPE__INPUT__CURSOR_ON);
                            } else {
                                tb.appendText(ButtonState.COMMAND__LINE__TYPE__INPUT__CURSOR_OFF);
                            }
                            if (right != null) {
                                tb.appendText(right);
                                right.delete();
                            }
                            // Each render writes the current input text back to its script
                            // variable, so the script sees typed text as soon as it is drawn.
                            if (f.inputVariable != null) {
                                setValue(f.inputVariable, f.hintValue);
                            }
                            f.layout.setVisible(parent, true);
                            text.delete();
                            break;
                        default:
                            break;
                    }
                    PooledString value = tb.freeze();
                    if (f.layout != null) {
                        f.layout.setText(parent, value);
                    }
                    value.delete();
                    layoutField(f);
                    // Frame choice for each sprite: bit 1 when highlighted and at least two frames
                    // exist, bit 2 when at least four exist and the field is a check or radio
                    // type. A four-frame button on a highlighted checkbox shows frame 3.
                    if (f.cursorValues != null) {
                        int frameFlags = 0;
                        int frameCount = f.cursorValues.getFrameCount();
                        if (frameCount > 0) {
                            if (frameCount >= 2 && f.changed) {
                                frameFlags |= 1;
                            }
                            if (frameCount >= 4 && showCheck) {
                                frameFlags |= 2;
                            }
                            f.cursorValues.setFrame(frameFlags);
                        }
                    }
                    if (f.labelRenderer != null) {
                        int frameFlags = 0;
                        int frameCount = f.labelRenderer.getFrameCount();
                        if (frameCount > 0) {
                            if (frameCount >= 2 && f.changed) {
                                frameFlags |= 1;
                            }
                            if (frameCount >= 4 && showCheck) {
                                frameFlags |= 2;
                            }
                            f.labelRenderer.setFrame(frameFlags);
                        }
                    }
                    // The value sprite sets bit 2 only when the box is checked or the radio
                    // selected, unlike the other two sprites.
                    if (f.valueRenderer != null) {
                        int frameFlags = 0;
                        int frameCount = f.valueRenderer.getFrameCount();
                        if (frameCount > 0) {
                            if (frameCount >= 2 && f.changed) {
                                frameFlags |= 1;
                            }
                            if (frameCount >= 4 && isTrue) {
                                frameFlags |= 2;
                            }
                            f.valueRenderer.setFrame(frameFlags);
                        }
                    }
                }
            }
            i.delete();
        }
    }

    /**
     * Runs on mouse release with the pointer already updated. For each interactive field it builds
     * a hit rectangle from its text bounds and visible sprites, acts on the field when the pointer
     * is inside, plays the spec's fillPaint sound when state changes, and re-renders if any field
     * changed.
     */
    private void handleClick() {
        // A click in the top-left corner opens the built-in help
        if (this.active && this.pointerX < 10 && this.pointerY < 50) {
            showHelp();
        }
        if (this.active && this.runner != null) {
            boolean anyChanged = false;
            boolean focusMoved = false;
            PooledDrawOp def = (PooledDrawOp) getSpec();
            // These are spec values without the panel offset.
            int cx = def.firstIndex;
            int cw = def.minIndex;
            Cursor i = this.commandFields.entryIterator();
            while (i.hasNext()) {
                PooledString name = (PooledString) i.next();
                CommandLineItem f = (CommandLineItem) this.commandFields.get(name);
                if (f.text != null && f.type != CommandLineItem.TYPE_NONE) {
                    Bounds bounds = Bounds.obtain();
                    if (f.layout != null) {
                        // An input's hit area spans the full area width at the text node's row,
                        // one font frame tall, so clicking beside short text still focuses it.
                        if (f.type == CommandLineItem.TYPE_INPUT) {
                            bounds.set(cx, f.layout.getY(), cw, f.layout.getActor().getFrameHeight());
                        }
                        if (f.layout.getContent() != null) {
                            Bounds bounds2 = f.layout.getBounds();
                            if (bounds2.isValid()) {
                                if (bounds.isValid()) {
                                    bounds.union(bounds2);
                                } else {
                                    bounds.copyFrom(bounds2);
                                }
                            }
                        }
                    }
                    if (f.cursorValues != null && f.cursorValues.isVisible()) {
                        Bounds bounds2 = Bounds.obtain();
                        bounds2.set(f.cursorValues.getX(), f.cursorValues.getY(), f.cursorValues.getWidth(), f.cursorValues.getHeight());
                        if (bounds.isValid()) {
                            bounds.union(bounds2);
                        } else {
                            bounds.copyFrom(bounds2);
                        }
                        bounds2.delete();
                    }
                    if (f.labelRenderer != null && f.labelRenderer.isVisible()) {
                        Bounds bounds2 = Bounds.obtain();
                        bounds2.set(f.labelRenderer.getX(), f.labelRenderer.getY(), f.labelRenderer.getWidth(), f.labelRenderer.getHeight());
                        if (bounds.isValid()) {
                            bounds.union(bounds2);
                        } else {
                            bounds.copyFrom(bounds2);
                        }
                        bounds2.delete();
                    }
                    if (f.valueRenderer != null && f.valueRenderer.isVisible()) {
                        Bounds bounds2 = Bounds.obtain();
                        bounds2.set(f.valueRenderer.getX(), f.valueRenderer.getY(), f.valueRenderer.getWidth(), f.valueRenderer.getHeight());
                        if (bounds.isValid()) {
                            bounds.union(bounds2);
                        } else {
                            bounds.copyFrom(bounds2);
                        }
                        bounds2.delete();
                    }
                    boolean hit = false;
                    if (bounds.isValid()) {
                        hit = this.pointerX >= bounds.getX() && this.pointerY >= bounds.getY() && this.pointerX < bounds.getX() + bounds.getWidth() && this.pointerY < bounds.getY() + bounds.getHeight();
                    }
                    bounds.delete();
                    boolean dirty = false;
                    if (hit) {
                        switch (f.type) {
                            case 0:
                                break;
                            case 2:
                            default:
                                break;
                            // Case 3 sets the select variable to the field's select value;
                            // clicking the value already selected does nothing.
                            case 3:
                                if (f.selectVariable != null && f.selectValue != null) {
                                    PooledString selValue = this.runner.getVariable(f.selectVariable);
                                    if (!f.selectValue.equals(selValue)) {
                                        getBoard().playSound(def.fillPaint);
                                        this.runner.setVariable(f.selectVariable, f.selectValue);
                                        dirty = true;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            // Case 4 swaps TRUE and FALSE; an absent variable is ignored, and any
                            // other value plays the sound but stays unchanged.
                            case 4:
                                if (f.checkVariable != null) {
                                    PooledString checkValue = this.runner.getVariable(f.checkVariable);
                                    if (checkValue != null) {
                                        getBoard().playSound(def.fillPaint);
                                        if (checkValue.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
                                            this.runner.setVariable(f.checkVariable, ButtonState.VARIABLE__BUTTON__FALSE);
                                            dirty = true;
                                        } else if (checkValue.equals(ButtonState.VARIABLE__BUTTON__FALSE)) {
                                            this.runner.setVariable(f.checkVariable, ButtonState.VARIABLE__BUTTON__TRUE);
                                            dirty = true;
                                        }
                                    }
                                }
                                break;
                            // Case 5 stores the field's name in the radio variable, which is what
                            // makes updateFieldStates treat it as selected.
                            case 5:
                                if (f.radioVariable != null && f.text != null) {
                                    PooledString selValue = this.runner.getVariable(f.radioVariable);
                                    if (!f.text.equals(selValue)) {
                                        getBoard().playSound(def.fillPaint);
                                        this.runner.setVariable(f.radioVariable, f.text);
                                        dirty = true;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            // Case 6 gives the input focus and resets the caret to the end; a
                            // click on an already focused input changes nothing.
                            case 6:
                                if (!f.hasFocus) {
                                    getBoard().playSound(def.fillPaint);
                                    f.hasFocus = true;
                                    dirty = true;
                                    focusMoved = true;
                                    this.cursorVisible = true;
                                    this.blinkTimer = 0;
                                    this.caretPosition = -1;
                                    break;
                                } else {
                                    break;
                                }
                        }
                    }
                    if (dirty) {
                        anyChanged = true;
                        f.dirty = false;
                    }
                }
            }
            i.delete();
            if (focusMoved) {
                // Drop focus from every other input field that is up to date
                i = this.commandFields.entryIterator();
                while (i.hasNext()) {
                    PooledString name = (PooledString) i.next();
                    CommandLineItem f = (CommandLineItem) this.commandFields.get(name);
                    if (f.text != null && f.type != CommandLineItem.TYPE_NONE) {
                        switch (f.type) {
                            case 0:
                                break;
                            case 6:
                                // The newly focused field was just marked with dirty false, so
                                // only inputs that held focus and were already rendered lose it
                                // here, each marked for re-render.
                                if (f.hasFocus && f.dirty) {
                                    f.hasFocus = false;
                                    f.dirty = false;
                                    break;
                                }
                                break;
                        }
                    }
                }
                i.delete();
            }
            if (anyChanged) {
                updateFieldStates();
            }
        }
    }

    private void releaseSelection() {
        if (this.selectionSprite != null) {
            parent.removeText(this.selectionSprite);
            this.selectionSprite = null;
        }
    }

    /**
     * Records only real changes; the hover update waits for the next draw.
     */
    private void setPointer(int x, int y) {
        if (this.pointerX == x && this.pointerY == y) {
            return;
        }
        this.pointerX = x;
        this.pointerY = y;
        this.pointerMoved = true;
    }

    private void flushPointerMove() {
        if (this.pointerMoved) {
            this.pointerMoved = false;
            updateFieldStates();
        }
    }

    /**
     * Redraws the show-text label and every field text node that has content; draw calls it before
     * pending hover changes are applied.
     */
    private void detachSprites() {
        if (this.labelRenderer != null) {
            this.labelRenderer.redraw(parent);
        }
        Cursor i;
        if (this.commandFields != null) {
            i = this.commandFields.entryIterator();
            while (i.hasNext()) {
                PooledString name = (PooledString) i.next();
                CommandLineItem f = (CommandLineItem) this.commandFields.get(name);
                if (f.layout != null && f.layout.getContent() != null) {
                    f.layout.redraw(parent);
                }
            }
            i.delete();
        }
    }

    /**
     * Creates or replaces a field's shape sprite. Nothing happens without spec shapes, and the
     * sprite is rebuilt only when the field has none yet or when the variable in helpValue now
     * names a different shape; an absent value removes the sprite.
     */
    private void layoutField(CommandLineItem item) {
        PooledDrawOp def = (PooledDrawOp) getSpec();
        if (def.hitShape == null) {
            return;
        }
        boolean dirty = false;
        if (item.cursorValues == null) {
            dirty = true;
        }
        if (item.helpValue != null) {
            PooledString value = this.runner.getVariable(item.helpValue);
            if (value == null) {
                if (item.tooltipValue != null) {
                    item.tooltipValue.delete();
                    item.tooltipValue = null;
                    dirty = true;
                }
            } else if (!value.equals(item.tooltipValue)) {
                if (item.tooltipValue != null) {
                    item.tooltipValue.delete();
                }
                item.tooltipValue = value.duplicate();
                dirty = true;
            }
        }
        if (!dirty) {
            return;
        }
        if (item.cursorValues != null) {
            parent.removeText(item.cursorValues);
            item.cursorValues = null;
        }
        if (item.tooltipValue != null) {
            ShadowBinding binding = (ShadowBinding) def.hitShape.lookup(item.tooltipValue);
            if (binding != null) {
                item.cursorValues = parent.getCanvasNode(binding);
                if (item.cursorValues != null) {
                    item.cursorValues.setLayer(LAYER);
                    int cx = def.firstIndex;
                    int cy = def.lastIndex;
                    int cw = def.minIndex;
                    int ch = def.maxIndex;
                    int px;
                    // An unset position centres the sprite in the spec area without the panel
                    // offset: firstIndex 40, minIndex 300 and a sprite 60 wide give x 160.
                    if (item.selectedIndex < 0) {
                        px = cx + cw / 2 - item.cursorValues.getWidth() / 2;
                    } else {
                        px = item.selectedIndex;
                    }
                    int py;
                    if (item.hoverIndex < 0) {
                        py = cy + ch / 2 - item.cursorValues.getHeight() / 2;
                    } else {
                        py = item.hoverIndex;
                    }
                    item.cursorValues.setPosition(px, py);
                    item.cursorValues.setVisible(true);
                }
            }
        }
    }

    /**
     * Once 350 units of elapsed time accumulate, the blink phase flips and each focused input is
     * marked and re-rendered. tick passes 0, so only onTick moves the blink forward.
     */
    private void tickBlink(int elapsed) {
        if (this.active && this.runner != null) {
            this.blinkTimer += elapsed;
            if (this.blinkTimer >= 350) {
                this.blinkTimer = 0;
                this.cursorVisible = !this.cursorVisible;
                boolean needsRefresh = false;
                Cursor i = this.commandFields.entryIterator();
                while (i.hasNext()) {
                    PooledString name = (PooledString) i.next();
                    CommandLineItem f = (CommandLineItem) this.commandFields.get(name);
                    if (f.text != null && f.type != CommandLineItem.TYPE_NONE) {
                        switch (f.type) {
                            case 0:
                                break;
                            case 6:
                                boolean focused = false;
                                if (f.type == CommandLineItem.TYPE_INPUT && f.hasFocus) {
                                    focused = true;
                                }
                                if (focused) {
                                    needsRefresh = true;
                                    f.dirty = false;
                                }
                                break;
                        }
                    }
                }
                i.delete();
                if (needsRefresh) {
                    updateFieldStates();
                }
            }
        }
    }

    /**
     * Applies one key to each focused input. Each edit builds the new text in a TextBuilder and
     * replaces hintValue only when it differs. Returns true when a focused input took the key or
     * focus moved; with no shown script it returns false.
     */
    private boolean handleKey(int modifiers, int keyCode, char keyChar) {
        if (this.active && this.runner != null) {
            boolean anyDirty = false;
            boolean handled = false;
            Cursor i = this.commandFields.entryIterator();
            while (i.hasNext()) {
                PooledString name = (PooledString) i.next();
                CommandLineItem f = (CommandLineItem) this.commandFields.get(name);
                if (f.text != null && f.type != CommandLineItem.TYPE_NONE) {
                    switch (f.type) {
                        case 0:
                            break;
                        case 6:
                            boolean focused = false;
                            if (f.type == CommandLineItem.TYPE_INPUT && f.hasFocus) {
                                focused = true;
                                PooledString currentTemp = f.hintValue;
                                int len = currentTemp.size();
                                int pos = this.caretPosition;
                                // An out-of-range caret, including -1, is pulled to the end first;
                                // pos keeps the earlier value so a caret move can be detected
                                // later.
                                if (this.caretPosition < 0 || this.caretPosition > len) {
                                    this.caretPosition = len;
                                }
                                TextBuilder tb = TextBuilder.obtain();
                                tb.appendText(currentTemp);
                                // Code 8 removes the character before the caret: ABCD with caret 2
                                // becomes ACD with caret 1. At caret 0 the text is rebuilt
                                // unchanged.
                                if (keyCode == 8) {
                                    if (len > 0) {
                                        PooledString left = null;
                                        if (this.caretPosition - 1 > 0) {
                                            left = currentTemp.substringRange(0, this.caretPosition - 1);
                                        }
                                        PooledString right = null;
                                        if (this.caretPosition < len) {
                                            right = currentTemp.substring(this.caretPosition);
                                        }
                                        tb.setLength(0);
                                        if (left != null) {
                                            tb.appendText(left);
                                            left.delete();
                                        }
                                        if (right != null) {
                                            tb.appendText(right);
                                            right.delete();
                                        }
                                        if (this.caretPosition > 0) {
                                            this.caretPosition--;
                                        }
                                    }
                                } else if (keyCode == 37) {
                                    if (this.caretPosition > 0) {
                                        this.caretPosition--;
                                    }
                                } else if (keyCode == 39) {
                                    if (this.caretPosition < len) {
                                        this.caretPosition++;
                                    }
                                } else if (keyCode == 36) {
                                    this.caretPosition = 0;
                                } else if (keyCode == 35) {
                                    this.caretPosition = len;
                                } else if (keyCode == 9) {
                                    handled = true;
                                } else if (keyCode == 10) {
                                    if (f.enterVariable != null) {
                                        this.runner.setVariable(f.enterVariable, ButtonState.VARIABLE__BUTTON__TRUE);
                                    } else {
                                        handled = true;
                                    }
                                } else if (keyCode == 127) {
                                    if (this.caretPosition < len) {
                                        PooledString left = null;
                                        if (this.caretPosition > 0) {
                                            left = currentTemp.substringRange(0, this.caretPosition);
                                        }
                                        PooledString right = null;
                                        if (this.caretPosition + 1 < len) {
                                            right = currentTemp.substring(this.caretPosition + 1);
                                        }
                                        tb.setLength(0);
                                        if (left != null) {
                                            tb.appendText(left);
                                            left.delete();
                                        }
                                        if (right != null) {
                                            tb.appendText(right);
                                            right.delete();
                                        }
                                    }
                                } else if (keyCode == 86 && (modifiers & 2) != 0) {
                                    // Ctrl+V: paste letters and digits only, upper-cased
                                    try {
                                        Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
                                        if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                                            String text = (String) transferable.getTransferData(DataFlavor.stringFlavor);
                                            // A paste replaces the whole text, keeps at most width
                                            // characters and puts the caret at the end: ab-12
                                            // becomes AB12. A clipboard that cannot be read leaves
                                            // the text unchanged.
                                            tb.setLength(0);
                                            int textLength = text.length();
                                            for (int index = 0; index < textLength && tb.getLength() < f.width; index++) {
                                                char cc = text.charAt(index);
                                                boolean keep =
                                                    (cc >= '0' && cc <= '9') ||
                                                    (cc >= 'a' && cc <= 'z') ||
                                                    (cc >= 'A' && cc <= 'Z');

                                                if (keep) {
                                                    if (cc >= 'a' && cc <= 'z') {
                                                        cc -= 32;
                                                    }
                                                    tb.appendChar(cc);
                                                }
                                            }
                                            this.caretPosition = tb.getLength();
                                        }
                                    } catch (Throwable t) {
                                    }
                                } else {
                                    // A typed character is kept only if one of the field's allowed
                                    // sets accepts it; later checks overwrite earlier ones and 0
                                    // means rejected. With both letter cases allowed, modifier bit
                                    // 1 picks upper case; with one case allowed, letters are
                                    // forced to it; a tab becomes a space.
                                    char setting = 0;
                                    if ((f.smallLetters || f.bigLetters) && ((keyChar >= 'a' && keyChar <= 'z') || (keyChar >= 'A' && keyChar <= 'Z'))) {
                                        char cc = keyChar;
                                        if (!f.bigLetters) {
                                            setting = Character.toLowerCase(cc);
                                        } else if (!f.smallLetters) {
                                            setting = Character.toUpperCase(cc);
                                        } else if ((modifiers & 1) != 0) {
                                            setting = Character.toUpperCase(cc);
                                        } else {
                                            setting = Character.toLowerCase(cc);
                                        }
                                    }
                                    if (f.digits && keyChar >= '0' && keyChar <= '9') {
                                        setting = keyChar;
                                    }
                                    if (f.space && (keyChar == ' ' || keyChar == '\t')) {
                                        setting = ' ';
                                    }
                                    if (f.specials && (keyChar == '*' || keyChar == '!' || keyChar == '?' || keyChar == ':' || keyChar == ',' || keyChar == '.' || keyChar == ';' || keyChar == '-' || keyChar == '&' || keyChar == '@' || keyChar == '_' || keyChar == '+' || keyChar == '/' || keyChar == '%' || keyChar == '~' || keyChar == '(' || keyChar == ')' || keyChar == '^')) {
                                        setting = keyChar;
                                    }
                                    if (f.nickAndEmailSpecials && (keyChar == '.' || keyChar == '-' || keyChar == '@' || keyChar == '_')) {
                                        setting = keyChar;
                                    }
                                    // Insertion needs the current length below width and puts the
                                    // character at the caret, moving the caret after it.
                                    if (setting != 0 && len < f.width) {
                                        tb.setLength(0);
                                        PooledString left = null;
                                        if (this.caretPosition > 0) {
                                            left = currentTemp.substringRange(0, this.caretPosition);
                                        }
                                        PooledString right = null;
                                        if (this.caretPosition < len) {
                                            right = currentTemp.substring(this.caretPosition);
                                        }
                                        if (left != null) {
                                            tb.appendText(left);
                                            left.delete();
                                        }
                                        tb.appendChar(setting);
                                        if (this.caretPosition < tb.getLength()) {
                                            this.caretPosition++;
                                        }
                                        if (right != null) {
                                            tb.appendText(right);
                                            right.delete();
                                        }
                                    }
                                }
                                PooledString nxtTemp = tb.freeze();
                                // A text change or a caret move restarts the blink with the cursor
                                // shown.
                                if (!currentTemp.equals(nxtTemp)) {
                                    if (f.hintValue != null) {
                                        f.hintValue.delete();
                                    }
                                    f.hintValue = nxtTemp.duplicate();
                                    this.blinkTimer = 0;
                                    this.cursorVisible = true;
                                } else if (pos != this.caretPosition) {
                                    this.blinkTimer = 0;
                                    this.cursorVisible = true;
                                }
                                nxtTemp.delete();
                            }
                            // Focused inputs are re-rendered after every key, even one that
                            // changed nothing, and the key counts as taken.
                            if (focused) {
                                anyDirty = true;
                                f.dirty = false;
                            }
                            break;
                    }
                }
            }
            i.delete();
            if (handled) {
                // Move focus to the next input field, wrapping to the first one
                CommandLineItem firstField = null;
                boolean foundCurrent = false;
                CommandLineItem toFocus = null;
                i = this.commandFields.entryIterator();
                scan:
                while (i.hasNext()) {
                    PooledString name = (PooledString) i.next();
                    CommandLineItem f = (CommandLineItem) this.commandFields.get(name);
                    if (f.text != null && f.type != CommandLineItem.TYPE_NONE) {
                        switch (f.type) {
                            case 0:
                                break;
                            case 6:
                                boolean dirty = false;
                                if (f.type == CommandLineItem.TYPE_INPUT) {
                                    if (firstField == null) {
                                        firstField = f;
                                    }
                                    // Fields are scanned in map order and the first input after
                                    // the focused one gets focus. If none follows, or no input had
                                    // focus, the first input gets it.
                                    if (foundCurrent) {
                                        toFocus = f;
                                        break scan;
                                    }
                                    if (f.hasFocus) {
                                        f.hasFocus = false;
                                        dirty = true;
                                        foundCurrent = true;
                                    }
                                }
                                if (dirty) {
                                    anyDirty = true;
                                    f.dirty = false;
                                }
                                break;
                        }
                    }
                }
                i.delete();
                if (toFocus == null) {
                    toFocus = firstField;
                }
                if (toFocus != null) {
                    // The caret restarts at the end of the newly focused text.
                    toFocus.hasFocus = true;
                    toFocus.dirty = false;
                    anyDirty = true;
                    this.cursorVisible = true;
                    this.blinkTimer = 0;
                    this.caretPosition = -1;
                }
            }
            if (anyDirty) {
                updateFieldStates();
            }
            return anyDirty;
        }
        return false;
    }

    /**
     * Single-button form of setButtonsFull.
     */
    public void setButtons(int idx, PooledString type, PooledString on, PooledString off) {
        setButtonsFull(idx, type, on, off, null, null, null);
    }

    /**
     * Replaces the bound buttons; earlier ones are removed first, so a null type just clears them.
     * idx picks the button shape with fallback: 1 uses pressPath, else disabledPath, else
     * activePath; 2 starts at disabledPath; 3 needs activePath. Any other index, or no shape
     * found, binds nothing.
     */
    public void setButtonsFull(int idx, PooledString type, PooledString on, PooledString off, PooledString type2, PooledString off2, PooledString off3) {
        releaseVariables();
        if (type == null) {
            return;
        }
        boolean dual = type2 != null;
        PooledDrawOp def = (PooledDrawOp) getSpec();
        ShadowBinding shape = null;
        if (idx == 1) {
            if (def.pressPath != null) {
                shape = def.pressPath;
            } else {
                idx = 2;
            }
        }
        if (idx == 2) {
            if (def.disabledPath != null) {
                shape = def.disabledPath;
            } else {
                idx = 3;
            }
        }
        if (idx == 3) {
            if (def.activePath == null) {
                return;
            }
            shape = def.activePath;
        }
        if (shape == null) {
            return;
        }
        // With type2 set, two buttons are bound: one from badgePath labelled off and one from
        // overlayPath at tooltipX/Y labelled off3. Otherwise one button from tooltipPath at
        // badgeX/Y labelled off. Each path's next member must be a ButtonGroup or this throws.
        if (dual) {
            if (def.badgePath != null) {
                BoundMember member = def.badgePath.nextShadow();
                if (!(member instanceof ButtonGroup)) {
                    throw new RuntimeException(decodeString("") + member);
                }
                // The key is kept so releaseVariables can find and remove the node and
                // onEntityActivated can match activations to it.
                this.primaryCallbackName = member.getKey().duplicate();
                CardSprite card = (CardSprite) parent.bindRequest((ButtonGroup) member);
                if (card != null) {
                    card.addListener(this);
                    card.setButtonShape(shape);
                    card.setIconSize(def.iconW, def.iconH);
                    if (off != null) {
                        card.setLabel(off);
                    }
                    card.setVisible(true);
                }
            }
            if (def.overlayPath != null) {
                BoundMember member = def.overlayPath.nextShadow();
                if (!(member instanceof ButtonGroup)) {
                    throw new RuntimeException(decodeString("") + member);
                }
                this.tertiaryCallbackName = member.getKey().duplicate();
                CardSprite card = (CardSprite) parent.bindRequest((ButtonGroup) member);
                if (card != null) {
                    card.addListener(this);
                    card.setButtonShape(shape);
                    card.setPosition(def.tooltipX, def.tooltipY);
                    if (off3 != null) {
                        card.setLabel(off3);
                    }
                    card.setVisible(true);
                }
            }
        } else if (def.tooltipPath != null) {
            BoundMember member = def.tooltipPath.nextShadow();
            if (!(member instanceof ButtonGroup)) {
                throw new RuntimeException(decodeString("") + member);
            }
            this.secondaryCallbackName = member.getKey().duplicate();
            CardSprite card = (CardSprite) parent.bindRequest((ButtonGroup) member);
            if (card != null) {
                card.addListener(this);
                card.setButtonShape(shape);
                card.setPosition(def.badgeX, def.badgeY);
                if (off != null) {
                    card.setLabel(off);
                }
                card.setVisible(true);
            }
        }
        // Toggle variable names are copied and set to FALSE only when the script lacks them, so
        // existing values survive a rebind; without a runner no toggle names are stored.
        if (this.runner != null) {
            if (dual) {
                if (on != null) {
                    this.toggleVarA = on.duplicate();
                    if (!this.runner.hasVariable(this.toggleVarA)) {
                        this.runner.setVariable(this.toggleVarA, ButtonState.VARIABLE__BUTTON__FALSE);
                    }
                }
                if (off2 != null) {
                    this.toggleVarC = off2.duplicate();
                    if (!this.runner.hasVariable(this.toggleVarC)) {
                        this.runner.setVariable(this.toggleVarC, ButtonState.VARIABLE__BUTTON__FALSE);
                    }
                }
            } else if (on != null) {
                this.toggleVarB = on.duplicate();
                if (!this.runner.hasVariable(this.toggleVarB)) {
                    this.runner.setVariable(this.toggleVarB, ButtonState.VARIABLE__BUTTON__FALSE);
                }
            }
        }
    }

    /**
     * For each bound button, looks it up by key, unregisters this panel and removes the node, then
     * frees the stored key and toggle name. A key already cleared by onEntityRemoved is skipped.
     */
    private void releaseVariables() {
        CardSprite element;
        if (this.primaryCallbackName != null && (element = (CardSprite) parent.getNodeByKey(this.primaryCallbackName)) != null) {
            element.removeListener(this);
            parent.removeNode(element);
        }
        if (this.primaryCallbackName != null) {
            this.primaryCallbackName.delete();
            this.primaryCallbackName = null;
        }
        if (this.toggleVarA != null) {
            this.toggleVarA.delete();
            this.toggleVarA = null;
        }
        if (this.secondaryCallbackName != null && (element = (CardSprite) parent.getNodeByKey(this.secondaryCallbackName)) != null) {
            element.removeListener(this);
            parent.removeNode(element);
        }
        if (this.secondaryCallbackName != null) {
            this.secondaryCallbackName.delete();
            this.secondaryCallbackName = null;
        }
        if (this.toggleVarB != null) {
            this.toggleVarB.delete();
            this.toggleVarB = null;
        }
        if (this.tertiaryCallbackName != null && (element = (CardSprite) parent.getNodeByKey(this.tertiaryCallbackName)) != null) {
            element.removeListener(this);
            parent.removeNode(element);
        }
        if (this.tertiaryCallbackName != null) {
            this.tertiaryCallbackName.delete();
            this.tertiaryCallbackName = null;
        }
        if (this.toggleVarC != null) {
            this.toggleVarC.delete();
            this.toggleVarC = null;
        }
    }

    private void afterMove() {
    }

    /**
     * TRUE removes the variable rather than writing FALSE; any other state, including absent,
     * becomes TRUE. Toggle names are stored only while a runner exists and close releases them, so
     * runner is set whenever a name is.
     */
    private void toggleFirstVariable() {
        if (this.toggleVarA != null) {
            if (ButtonState.VARIABLE__BUTTON__TRUE.equals(this.runner.getVariable(this.toggleVarA))) {
                this.runner.removeVariable(this.toggleVarA);
            } else {
                this.runner.setVariable(this.toggleVarA, ButtonState.VARIABLE__BUTTON__TRUE);
            }
        }
    }

    private void toggleSecondVariable() {
        if (this.toggleVarB != null) {
            if (ButtonState.VARIABLE__BUTTON__TRUE.equals(this.runner.getVariable(this.toggleVarB))) {
                this.runner.removeVariable(this.toggleVarB);
            } else {
                this.runner.setVariable(this.toggleVarB, ButtonState.VARIABLE__BUTTON__TRUE);
            }
        }
    }

    private void toggleThirdVariable() {
        if (this.toggleVarC != null) {
            if (ButtonState.VARIABLE__BUTTON__TRUE.equals(this.runner.getVariable(this.toggleVarC))) {
                this.runner.removeVariable(this.toggleVarC);
            } else {
                this.runner.setVariable(this.toggleVarC, ButtonState.VARIABLE__BUTTON__TRUE);
            }
        }
    }

    /**
     * Builds the help table once; later calls reuse it until disposeHelp frees it.
     */
    private void initHelp() {
        if (this.helpTable != null) {
            return;
        }
        this.helpTable = PooledHashMap.createDefault();
        buildHelpText(helpLinesPrimary);
        buildHelpText(helpLinesSecondary);
    }

    /**
     * Joins every element after the first, each followed by a newline, encodes the result with
     * encodingKey and a class name, and stores it under a copy of the first element. A null array
     * or one with fewer than two elements throws.
     */
    private void buildHelpText(PooledString[] lines) {
        if (lines == null) {
            throw new RuntimeException(decodeString(""));
        }
        if (lines.length < 2) {
            throw new RuntimeException(decodeString(""));
        }
        TextBuilder tb = TextBuilder.obtain();
        for (int i = 1; i < lines.length; i++) {
            tb.appendText(lines[i]);
            tb.appendString("\n");
        }
        PooledString multi = tb.freeze();
        PooledString name = PooledString.fromString(((cachedNameClass != null) ? cachedNameClass : (cachedNameClass = loadClass(decodeString("")))).getName());
        PooledString encoded = TextFactory.encode(multi, encodingKey, name);
        name.delete();
        multi.delete();
        this.helpTable.put(lines[0].duplicate(), encoded);
    }

    private void disposeHelp() {
        if (this.helpTable != null) {
            this.helpTable.clearAndDelete();
            this.helpTable.delete();
            this.helpTable = null;
        }
    }

    /**
     * Looks up the encoded block for cmd, throwing if it is absent, and runs it through a
     * ReflectiveBinder given the parent's config name as handle and the applet surface. The result
     * must be a ScriptData or this throws. The panel then drops board focus, closes and hides,
     * opens the new script and shows it; hiding first makes show rebuild the fields. The board
     * stays modal until endCommand.
     */
    private void runCommand(PooledString cmd) {
        PooledString code = (PooledString) this.helpTable.get(cmd);
        if (code == null) {
            throw new RuntimeException(decodeString(""));
        }
        ReflectiveBinder binder = ReflectiveBinder.obtain();
        binder.setDefaultClass((cachedHandlerClass != null) ? cachedHandlerClass : (cachedHandlerClass = loadClass(decodeString(""))));
        binder.setHandle(parent.getConfigName());
        binder.attach((AppletSurface) parent.getService(AppletSurface.lockKey));
        PooledString tmpName = PooledString.fromString(decodeString(""));
        BoundMember member = binder.invokeSession(scriptKey, code, tmpName);
        tmpName.delete();
        binder.delete();
        if (!(member instanceof ScriptData)) {
            throw new RuntimeException(decodeString(""));
        }
        getBoard().setFocusView((BaseView) null);
        close();
        hide();
        openScript((ScriptData) member);
        show();
        getBoard().enterModal();
        this.scriptActive = true;
    }

    /**
     * Closes, hides and leaves modal mode only when runCommand started a script; finishIfIdle
     * calls it once the panel has been hidden.
     */
    void endCommand() {
        if (this.scriptActive) {
            this.scriptActive = false;
            close();
            hide();
            getBoard().leaveModal();
        }
    }

    /**
     * Ends a modal script once the panel is hidden, for example after the close-default variable
     * was set.
     */
    private void finishIfIdle(int elapsed) {
        if (this.scriptActive && !this.active) {
            endCommand();
        }
    }

    /**
     * The help key combines a fixed name with the parent's config name; it has to equal the first
     * element of one help block or runCommand throws.
     */
    public void showHelp() {
        initHelp();
        PooledString name = PooledString.fromString(decodeString(""));
        PooledString helpCmd = TextFactory.combine(name, parent.getConfigName());
        name.delete();
        runCommand(helpCmd);
        helpCmd.delete();
    }

    /**
     * Rejects any spec that is not a PooledDrawOp, which the getSpec casts throughout this class
     * rely on.
     */
    protected void onSourceAttached(SceneBase def) {
        super.onSourceAttached(def);
        if (!(def instanceof PooledDrawOp)) {
            throw new RuntimeException(decodeString("") + def);
        }
    }

    protected void onActivate() {
        setup();
    }

    public void onTick(int elapsed) {
        advanceTime(elapsed);
    }

    /**
     * Redraws text nodes, then applies any pointer move recorded since the last draw.
     */
    public void draw() {
        detachSprites();
        flushPointerMove();
    }

    public void onEntityChanged(CardSprite element) {
    }

    /**
     * Matches the activated button by key to its toggle variable and flips it.
     */
    public void onEntityActivated(CardSprite element) {
        PooledString name = element.getKey();
        if (name.equals(this.primaryCallbackName)) {
            toggleFirstVariable();
        }
        if (name.equals(this.secondaryCallbackName)) {
            toggleSecondVariable();
        }
        if (name.equals(this.tertiaryCallbackName)) {
            toggleThirdVariable();
        }
    }

    /**
     * Forgets the key of a button removed elsewhere so releaseVariables does not look it up again.
     */
    public void onEntityRemoved(CardSprite element) {
        PooledString name = element.getKey();
        if (name.equals(this.primaryCallbackName)) {
            this.primaryCallbackName.delete();
            this.primaryCallbackName = null;
        }
        if (name.equals(this.secondaryCallbackName)) {
            this.secondaryCallbackName.delete();
            this.secondaryCallbackName = null;
        }
        if (name.equals(this.tertiaryCallbackName)) {
            this.tertiaryCallbackName.delete();
            this.tertiaryCallbackName = null;
        }
    }

    public boolean onMousePress(PooledMousePress event) {
        setPointer(event.x, event.y);
        return false;
    }

    /**
     * Only a release counts as a click, after the pointer is updated; all mouse handlers return
     * false.
     */
    public boolean onMouseRelease(PooledMouseRelease event) {
        setPointer(event.x, event.y);
        handleClick();
        return false;
    }

    public boolean onMouseDrag(PooledMouseDrag event) {
        setPointer(event.x, event.y);
        return false;
    }

    public boolean onMouseMove(PooledMouseMove event) {
        setPointer(event.x, event.y);
        return false;
    }

    /**
     * Returns whether a focused input took the key.
     */
    public boolean onKeyPress(PooledKeyEvent event) {
        return handleKey(event.modifiers, event.keyCode, event.keyChar);
    }

    public boolean onKeyRelease(PooledKeyRelease event) {
        return false;
    }

    /**
     * Takes an instance from the pool; delete returns it there.
     */
    public static CommandPanel obtain() {
        return (CommandPanel) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Resets per-use state and creates the field maps that the other methods expect to exist.
     */
    @Override
    public void reuse() {
        super.reuse();
        this.active = false;
        this.pointerMoved = false;
        this.pointerX = -1;
        this.pointerY = -1;
        this.commandFields = PooledHashMap.createDefault();
        this.spareFields = PooledHashMap.createDefault();
        this.scriptActive = false;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * releaseSprites must run before the maps are deleted because its close call clears the field
     * map.
     */
    @Override
    public void recycle() {
        releaseSprites();
        disposeHelp();
        this.commandFields.delete();
        this.commandFields = null;
        this.spareFields.delete();
        this.spareFields = null;
        super.recycle();
    }

    /**
     * Turns a missing class into NoClassDefFoundError carrying the same message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }

    // Reverses the XOR masking applied to string constants
    private static String decodeString(String input) {
        // Each character is XORed with one of five masks chosen by its position modulo 5, one
        // character per pass of the outer loop; an empty input returns at once and a one-character
        // input returns after its single pass. Applying it twice gives back the input.
        char[] cArr = input.toCharArray();
        int length = cArr.length;
        boolean multiChar = true;
        if (length == 1) {
            multiChar = false;
        }
        boolean checkEnd = multiChar;
        int index = 0;

        while (true) {
            if (checkEnd) {
                if (index >= length) {
                    return new String(cArr);
                }
                checkEnd = false;
            }
            char[] target = cArr;
            int i = index;
            while (true) {
                char c = target[i];
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 117;
                        break;
                    case 1:
                        mask = 18;
                        break;
                    case 2:
                        mask = 85;
                        break;
                    case 3:
                        mask = 31;
                        break;
                    default:
                        mask = 114;
                        break;
                }
                target[i] = (char) (c ^ mask);
                index++;
                if (length != 0) {
                    checkEnd = true;
                    break;
                } else {
                    target = cArr;
                    i = length;
                }
            }
        }
    }
}
