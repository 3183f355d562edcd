/*
 * Builds a layered backdrop from the spec's ParticleLayer. onActivate() fetches a canvas from the
 * parent scene for each binding present and draws once. onTick() only accumulates ms, and each
 * draw() repositions the layers from that clock. recycle() removes every fetched canvas from the
 * parent and clears its field. A missing binding leaves its layer null, and every step skips it.
 */
package app.ui;

import app.core.LifecycleListener;
import app.core.PageListener;
import app.pool2.ParticleLayer;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

/**
 * The layered backdrop of a ParticleLayer record: the backdrop, glow and sparkle
 * canvases placed at the record's offset, the backdrop scrolled by scrollX and
 * scrollY pixels a second (wrapping at its size), and the overlay on top.
 */
public class TimerView extends BaseView implements PageListener, LifecycleListener {

    private static TrackedPool pool = new TrackedPool(TimerView.class);

    private Canvas backdrop, glow, sparkles, overlay;
    private int elapsed;

    public static TimerView obtain() {
        return (TimerView) pool.acquire();
    }

    protected void onActivate() {
        ParticleLayer layer = (ParticleLayer) getSpec();
        backdrop = load(layer.backdrop);
        glow = load(layer.glowLayer);
        sparkles = load(layer.sparkles);
        overlay = load(layer.overlay);
        // Places the layers at once instead of waiting for the first draw.
        draw();
    }

    private Canvas load(ShadowBinding binding) {
        return binding == null ? null : parent.getCanvasNode(binding);
    }

    public void onTick(int delta) {
        elapsed += delta;
    }

    public void draw() {
        ParticleLayer layer = (ParticleLayer) getSpec();
        if (backdrop != null) {
            backdrop.setPosition(layer.offsetX - scroll(layer.scrollX, backdrop.getWidth()),
                    layer.offsetY - scroll(layer.scrollY, backdrop.getHeight()));
        }
        place(glow, layer);
        place(sparkles, layer);
        place(overlay, layer);
    }

    private int scroll(int speed, int size) {
        // The long product keeps elapsed times speed from overflowing int, and size <= 0 returns 0
        // instead of dividing by zero. At 2500 ms, speed 40 and width 64, the offset is 100 % 64 =
        // 36.
        return size <= 0 ? 0 : (int) ((long) elapsed * speed / 1000 % size);
    }

    private static void place(Canvas canvas, ParticleLayer layer) {
        if (canvas != null) {
            canvas.setPosition(layer.offsetX, layer.offsetY);
        }
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        elapsed = 0;
    }

    public void recycle() {
        backdrop = release(backdrop);
        glow = release(glow);
        sparkles = release(sparkles);
        overlay = release(overlay);
        super.recycle();
    }

    /**
     * Returns null so each recycle() assignment clears its field.
     */
    private Canvas release(Canvas canvas) {
        if (canvas != null) {
            parent.removeText(canvas);
        }
        return null;
    }
}
