/*
 * Keeps a pooled marker whose opacity level moves between 0 and 1. update() moves it at the
 * ColorTint template's rates, and draw() applies it together with the frame and, when selected,
 * the template's colour. Callers obtain() a marker, then set its frame, position and selection.
 * After fadeOut(), update() lowers the level, and the marker deletes itself back into the pool
 * once the level reaches zero. revive() before that point cancels the fade.
 */
package app.ui;

import app.applet.Entity;
import app.pool2.ColorTint;
import framework.applet.shadow.EffectShadow;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

/**
 * The chain marker on a card: fades in at scaleX per ms while alive, fades out
 * at scaleY per ms after fadeOut() and then deletes itself. Its frame is the
 * chain's direction; selected, it takes the template's tint.
 */
public class FadingHighlight extends Entity {
    private static TrackedPool pool = new TrackedPool(FadingHighlight.class);

    /**
     * Opacity from 0 to 1; reuse() sets it to 0, so a fresh marker always starts invisible and
     * fades in.
     */
    private float level;
    private boolean fading;
    private boolean selected;
    private int frame;

    public void revive() {
        fading = false;
    }

    public boolean isActive() {
        return !fading;
    }

    public void fadeOut() {
        fading = true;
    }

    public void placeAt(int x, int y) {
        Canvas canvas = getCanvas();
        if (canvas != null) {
            // Centres the canvas on (x, y): a 40 by 20 canvas placed at (100, 50) gets its corner
            // at (80, 40). Without a canvas the call does nothing.
            canvas.setPosition(x - canvas.getWidth() / 2, y - canvas.getHeight() / 2);
        }
    }

    public void drawFrame(int frame) {
        this.frame = frame;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    protected void loadTemplate(EffectShadow params) {
        super.loadTemplate(params);
        // Any other template type is rejected here, so the ColorTint casts in update() and draw()
        // hold.
        if (!(params instanceof ColorTint)) {
            throw new RuntimeException(String.valueOf(params));
        }
        setupCanvas();
    }

    public void update(int elapsed) {
        super.update(elapsed);
        ColorTint cfg = (ColorTint) getTemplate();
        if (fading) {
            level -= cfg.scaleY * elapsed;
            // Level 0.5 with scaleY 0.002 reaches zero after 250 ms of updates; a marker faded at
            // level 0 deletes on its next update.
            if (level <= 0.0f) {
                delete();
            }
        } else if (level < 1.0f) {
            // Clamped at 1: with scaleX 0.004, a 100 ms step lifts 0 to 0.4, and the third such
            // step stops at 1 rather than 1.2.
            level = Math.min(1.0f, level + cfg.scaleX * elapsed);
        }
    }

    public void draw() {
        super.draw();
        Canvas canvas = getCanvas();
        if (canvas == null) {
            return;
        }
        ColorTint cfg = (ColorTint) getTemplate();
        // Frame -1, which reuse() sets, or any index past the canvas's frames hides the marker
        // until drawFrame() gives a valid index.
        canvas.setVisible(frame >= 0 && frame < canvas.getFrameCount());
        canvas.setFrame(frame);
        // When selected, level 0.5 with tintAlpha 0.8 gives 0.4, so setAlpha receives 102.
        float alpha = selected ? level * cfg.tintAlpha : level;
        canvas.setAlpha((int) (alpha * 255.0f));
        // Packs the 0-to-1 colour parts into 0xRRGGBB: red 1, green 0.5 and blue 0 give 0xFF7F00.
        // Unselected markers get -1.
        canvas.setTint(selected ? (int) (cfg.red * 255.0f) << 16 | (int) (cfg.green * 255.0f) << 8 | (int) (cfg.blue * 255.0f) : -1);
    }

    public static FadingHighlight obtain() {
        return (FadingHighlight) pool.acquire();
    }

    public void delete() {
        // The marker leaves the scene before the pool takes the instance back for reuse.
        EntityUtil.remove(this);
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        level = 0.0f;
        fading = false;
        selected = false;
        frame = -1;
    }
}
