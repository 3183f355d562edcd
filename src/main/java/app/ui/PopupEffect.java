package app.ui;

import app.applet.Entity;
import framework.applet.shadow.EffectShadow;
import app.pool2.ShakeEffect;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

/**
 * PopupEffect is a one-shot pooled effect that grows its canvas scale from
 * zero to a maximum, holds it for a set time, then shrinks it back and
 * deletes itself.
 *
 * PARAMETERS (from ShakeEffect):
 *   amplitude - Grow speed (scale units per millisecond)
 *   steps     - Hold time at the maximum scale (milliseconds)
 *   decay     - Shrink speed (scale units per millisecond)
 *   strength  - Maximum scale
 */
public class PopupEffect extends Entity {

    // =========================================================================
    //  Pooling infrastructure
    // =========================================================================

    private static TrackedPool pool = new TrackedPool(PopupEffect.class);

    public static PopupEffect obtain() {
        return (PopupEffect) pool.acquire();
    }

    public void delete() {
        EntityUtil.remove(this);
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        
        this.state = STATE_GROW;
        this.scale = 0.0f;
    }

    public void recycle() {
        super.recycle();

    }

    // =========================================================================
    //  Constants
    // =========================================================================

    private static final int STATE_GROW = 0;
    private static final int STATE_WAIT = 1;
    private static final int STATE_SHRINK = 2;

    // =========================================================================
    //  Configuration
    // =========================================================================

    /** How fast scale increases while growing (units per millisecond). */
    public float growSpeed;

    /** How fast scale decreases while shrinking (units per millisecond). */
    public float shrinkSpeed;

    /** Time to hold at the maximum scale before shrinking (milliseconds). */
    public int waitTime;

    /** Scale reached at the end of the grow phase. */
    public float maxScale;

    // =========================================================================
    //  Internal State
    // =========================================================================

    private int state;

    /** Milliseconds spent so far in the wait phase. */
    private int waitTimer;

    /** Current scale applied to the canvas. */
    private float scale;

    // =========================================================================
    //  Public API
    // =========================================================================

    /**
     * Places the effect's canvas centered at the given position and makes it visible.
     */
    public void drawCentered(int x, int y) {
        Canvas canvas = getCanvas();
        if (canvas == null) return;
        canvas.setPosition(x - canvas.getWidth() / 2, y - canvas.getHeight() / 2);
        canvas.setVisible(true);
    }

    // =========================================================================
    //  Template Method overrides
    // =========================================================================

    protected void loadTemplate(EffectShadow params) {
        super.loadTemplate(params);
        if (!(params instanceof ShakeEffect)) {
            throw new RuntimeException(decodeString("") + params);
        }
        ShakeEffect cfg = (ShakeEffect) params;

        this.growSpeed = cfg.amplitude;
        this.waitTime = cfg.steps;
        this.shrinkSpeed = cfg.decay;
        this.maxScale = cfg.strength;

        setupCanvas();

        // Remap a positive canvas depth.
        Canvas canvas = getCanvas();
        if (canvas != null && canvas.getLayer() > 0) {
            canvas.setLayer(EntityUtil.mapDepth(canvas.getLayer()));
        }
    }

    public void update(int elapsed) {
        super.update(elapsed);

        float dt = elapsed;

        switch (state) {
            case STATE_GROW:
                // Linear growth up to the maximum scale.
                scale = scale + growSpeed * dt;
                if (scale >= maxScale) {
                    scale = maxScale;
                    state = STATE_WAIT;
                    waitTimer = 0;
                }
                break;

            case STATE_WAIT:
                // Count the time spent holding until the wait time is reached.
                waitTimer += elapsed;
                if (waitTimer >= waitTime) {
                    state = STATE_SHRINK;
                }
                break;

            case STATE_SHRINK:
                // Linear shrink; the effect is deleted once the scale reaches zero.
                scale = scale - shrinkSpeed * dt;
                if (scale <= 0.0f) {
                    delete();
                    return;
                }
                break;
        }
    }

    public void draw() {
        super.draw();

        // Leave the canvas untouched while the scale is negative.
        if (scale < 0) return;

        Canvas canvas = getCanvas();
        if (canvas == null) return;
        canvas.setScale(scale, 1.0f);
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // =========================================================================
    //  String decryption
    // =========================================================================

    private static String decodeString(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int i = 0;

        boolean keepLooping = length != 1;

        for (;;) {
            if (keepLooping) {
                if (i >= length) {
                    return new String(chars);
                }
                keepLooping = false;
            } else {
                char[] chars2 = chars;
                int i2 = i;

                for (;;) {
                    char c = chars2[i2];
                    int m;
                    switch (i % 5) {
                        case 0:
                            m = 'w';
                            break;
                        case 1:
                            m = 'r';
                            break;
                        case 2:
                            m = '+';
                            break;
                        case 3:
                            m = '5';
                            break;
                        default:
                            m = 'G';
                            break;
                    }

                    chars2[i2] = ((char) (c ^ m));
                    i++;

                    if (length == 0) {
                        i2 = length;
                        chars2 = chars;
                    } else {
                        keepLooping = true;
                        break;
                    }
                }
            }
        }
    }
}
