/*
 * Shows at most one help bubble at a time. showBubble loads a ScriptData record into a pooled
 * HelpBubble, and onTick advances it and presses the board's status indicator once when it asks
 * for help. draw rebuilds the bubble's canvas and text node only after requestRedraw or
 * requestLayout has set a flag. clear() is shared by hideBubble and draw, so each rebuild first
 * releases the nodes the last one made.
 */
package app.ui;

import app.core.LifecycleListener;
import app.core.PageListener;
import app.net.Actor;
import app.net.PageLayout;
import app.net.data.ScriptData;
import app.pool2.PageShadow;
import app.scene.SceneBase;
import app.core.MouseButtonListener;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.applet.PooledMousePress;
import neat.system.applet.PooledMouseRelease;
import neat.system.graphics.renderer.Canvas;

/** Plays the tutorial's help bubbles: one HelpBubble script at a time, its text over the bubble canvas. */
public class ButtonHandler extends BaseView implements PageListener, LifecycleListener, MouseButtonListener {
    private static TrackedPool pool = new TrackedPool(ButtonHandler.class);
    private HelpBubble bubble = null;
    private Actor font = null;
    private PageLayout text = null;
    private Canvas canvas = null;
    /**
     * redraw and layout are dirty flags that draw consumes. helpForced makes the help press fire
     * once per bubble, and showBubble resets it.
     */
    private boolean redraw, layout, helpForced;

    public static ButtonHandler obtain() {
        return (ButtonHandler) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    protected void onSourceAttached(SceneBase source) {
        super.onSourceAttached(source);
        // Every getSpec() cast to PageShadow below relies on this check.
        if (!(source instanceof PageShadow)) {
            throw new RuntimeException(String.valueOf(source));
        }
    }

    protected void onActivate() {
        PageShadow def = (PageShadow) getSpec();
        if (def.labelPeer != null) {
            // Without labelPeer no font actor exists, so draw never makes a text node.
            font = parent.createActor(def.labelPeer);
        }
    }

    public HelpBubble showBubble(ShadowBinding script, boolean replace) {
        // Returns null and leaves the current bubble alone unless replace is set; otherwise the
        // old bubble is deleted first.
        if (bubble != null && !replace) {
            return null;
        }
        hideBubble();
        BoundMember member = script.nextShadow();
        // The old bubble is already hidden when a non-ScriptData record throws here.
        if (!(member instanceof ScriptData)) {
            throw new RuntimeException(String.valueOf(member));
        }
        helpForced = false;
        bubble = HelpBubble.obtain(this);
        bubble.load((ScriptData) member);
        script.unbind();
        bubble.setShown(true);
        return bubble;
    }

    public void hideBubble() {
        if (bubble != null) {
            bubble.delete();
            bubble = null;
        }
        // Runs even with no bubble, so nodes left from the last draw are always released.
        clear();
    }

    /** Idle: no bubble waits for the player's tap (the tutorial's own plain bubbles leave it idle). */
    public boolean isIdle() {
        return bubble == null || !bubble.isInteractable();
    }

    void requestRedraw() {
        redraw = true;
    }

    void requestLayout() {
        layout = true;
    }

    void onFinished() {
        hideBubble();
    }

    void onFontChanged(PooledString name) {
        if (font != null) {
            // A null name falls back to the spec's defaultTexture.
            font.selectTexture(parent, name != null ? name : ((PageShadow) getSpec()).defaultTexture);
        }
        redraw = true;
    }

    /** A bubble's force_help opens the help once: the board's indicator is pressed. */
    public void onTick(int elapsed) {
        if (bubble != null) {
            bubble.update(elapsed);
        }
        // While the indicator is null, helpForced stays false, so the press is retried on later
        // ticks.
        if (bubble != null && bubble.isHelpRequested() && !helpForced && getBoard().getStatusIndicator() != null) {
            helpForced = true;
            getBoard().getStatusIndicator().press();
        }
    }

    public void draw() {
        if (bubble == null || !redraw && !layout) {
            return;
        }
        redraw = false;
        layout = false;
        // Old text and canvas nodes are released before new ones are made.
        clear();
        PageShadow def = (PageShadow) getSpec();
        int x = bubble.getBubbleX();
        int y = bubble.getBubbleY();
        if (bubble.hasBubble() && def.cursor != null) {
            ShadowBinding shape = (ShadowBinding) def.cursor.lookup(bubble.getBubble());
            if (shape != null && (canvas = parent.getCanvasNode(shape)) != null) {
                // The canvas's bottom edge sits on the bubble point: y 300 with height 40 puts its
                // top at 260.
                canvas.setPosition(x, y - canvas.getHeight());
                canvas.setVisible(bubble.isShown());
            }
        }
        PooledString shown = bubble.getShowCommand();
        if (shown != null && font != null) {
            text = font.createNode(parent);
            // The text's top lines up with the canvas top when there is a canvas, else with the
            // bubble's y.
            text.setPosition(parent, x, canvas != null ? canvas.getY() : y);
            text.setText(parent, shown);
            text.commit(parent);
            text.setVisible(parent, bubble.isShown());
        }
        // Fading in uses the progress, fading out uses 1 minus it; 0.25 into a fade-out gives
        // 0.75, and no fade gives 1.
        float level = bubble.isFading() ? (bubble.isFadeIn() ? bubble.getFadeProgress() : 1f - bubble.getFadeProgress()) : 1f;
        if (canvas != null) {
            canvas.setBlend(level, 1f - level);
        }
    }

    private void clear() {
        if (text != null) {
            text.release(parent);
            text = null;
        }
        if (canvas != null) {
            parent.removeText(canvas);
            canvas = null;
        }
    }

    public boolean onMousePress(PooledMousePress event) {
        // Presses are never consumed; only the release counts.
        return false;
    }

    public boolean onMouseRelease(PooledMouseRelease event) {
        // The bubble is told whether the release fell inside the canvas (right and bottom edges
        // excluded) and decides if it is consumed; with no canvas the hit is false.
        return bubble != null && bubble.tryInteract(canvas != null && event.x >= canvas.getX() && event.y >= canvas.getY()
                && event.x < canvas.getX() + canvas.getWidth() && event.y < canvas.getY() + canvas.getHeight());
    }

    public void recycle() {
        // The bubble and font actor go back before the base class recycles.
        hideBubble();
        if (font != null) {
            parent.releaseActor(font);
            font = null;
        }
        super.recycle();
    }
}
