package app.ui;

import app.applet.Entity;
import framework.applet.shadow.EffectShadow;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

/**
 * FadeEffect is a pooled effect that ramps its canvas value up to a maximum,
 * then oscillates between a minimum and that maximum, and finally ramps back
 * down and deletes itself.
 *
 * The ramp-down starts when the hold countdown begun by startHold() runs out.
 * resume() restarts the ramp-up after a ramp-down and cancels the countdown.
 *
 * PARAMETERS (from app.pool2.FadeEffect):
 *   scaleX   - Ramp-up speed (units per millisecond)
 *   scaleY   - Ramp-down speed (units per millisecond)
 *   duration - Hold countdown started by startHold()
 *   speed    - Oscillation speed (radians per millisecond)
 *   midpoint - Minimum value during the oscillation
 *   opacity  - Maximum value at the end of the ramp-up and during the oscillation
 */
public class FadeEffect extends Entity {

    // =========================================================================
    //  Pooling infrastructure
    // =========================================================================

    private static TrackedPool pool = new TrackedPool(FadeEffect.class);

    /**
     * Retrieves an effect from the pool. Callers should never construct effects
     * with new; always ask the pool.
     */
    public static FadeEffect obtain() {
        return (FadeEffect) pool.acquire();
    }

    /**
     * Returns this effect to the pool so it can be reused later. After calling
     * delete(), this instance must not be used again.
     */
    public void delete() {
        EntityUtil.remove(this);
        pool.release(this);
    }

    /**
     * Called when the effect is pulled from the pool. This is where we return the
     * effect to its default state.
     */
    public void reuse() {
        super.reuse();
        
        // Set up initial state
        this.state = STATE_FADE_IN;
        this.holdTimer = -1;  // -1 means no hold countdown is running
        this.alpha = 0.0f;
        this.pulsePhase = 0.0f;
    }

    /**
     * Called when the effect is put back to the pool.
     */
    public void recycle() {
        super.recycle();

    }

    // =========================================================================
    //  Constants
    // =========================================================================

    /** Ramping up towards the maximum. */
    private static final int STATE_FADE_IN = 0;

    /** Oscillating between the minimum and the maximum. */
    private static final int STATE_PULSE = 1;

    /** Ramping down to zero. */
    private static final int STATE_FADE_OUT = 2;

    // =========================================================================
    //  Configuration
    // =========================================================================

    /** How fast the value increases during the ramp-up (units per millisecond). */
    public float fadeInSpeed;

    /** How fast the value decreases during the ramp-down (units per millisecond). */
    public float fadeOutSpeed;

    /** Length of the hold countdown started by startHold() (milliseconds). */
    public int holdTime;

    /** How fast the oscillation advances (radians per millisecond). */
    public float pulseSpeed;

    /** Minimum value during the oscillation. */
    public float minAlpha;

    /** Maximum value at the end of the ramp-up and during the oscillation. */
    public float maxAlpha;

    // =========================================================================
    //  Internal State
    // =========================================================================

    /** Current phase of the effect: FADE_IN, PULSE, or FADE_OUT. */
    private int state;

    /** Milliseconds remaining before the ramp-down begins; -1 when not counting. */
    private int holdTimer = 0;

    /** Current value applied to the canvas. */
    private float alpha;

    /** Accumulated phase angle for the oscillation. */
    private float pulsePhase;

    // =========================================================================
    //  Public API
    // =========================================================================

    /**
     * Restarts the ramp-up if the effect is ramping down, and cancels any
     * running hold countdown.
     */
    public void resume() {
        if (state == STATE_FADE_OUT) {
            state = STATE_FADE_IN;
        }

        holdTimer = -1;
    }

    /**
     * Starts the hold countdown unless the effect is ramping down or a
     * countdown is already running.
     */
    public void startHold() {
        if (state == STATE_FADE_OUT) return;
        if (holdTimer != -1) return;

        holdTimer = holdTime;
    }

    /**
     * Places the effect's canvas centered at the given position and makes it visible.
     */
    public void drawCentered(int x, int y) {
        Canvas canvas = getCanvas();
        if (canvas == null) return;
        canvas.setPosition(x - (canvas.getWidth() + 1) / 2, y - (canvas.getHeight() + 1) / 2);
        canvas.setVisible(true);
    }

    // =========================================================================
    //  Template Method overrides
    // =========================================================================

    /**
     * Caches the template parameters.
     */
    protected void loadTemplate(EffectShadow params) {
        super.loadTemplate(params);
        if (!(params instanceof app.pool2.FadeEffect)) {
            throw new RuntimeException(decodeString("") + params);
        }
        app.pool2.FadeEffect cfg = (app.pool2.FadeEffect) params;

        this.fadeInSpeed = cfg.scaleX;
        this.fadeOutSpeed = cfg.scaleY;
        this.holdTime = cfg.duration;
        this.pulseSpeed = cfg.speed;
        this.minAlpha = cfg.midpoint;
        this.maxAlpha = cfg.opacity;
        setupCanvas();
    }

    public void update(int elapsed) {
        super.update(elapsed);

        // Count down the hold timer while it is running.
        if (holdTimer >= 0) {
            holdTimer -= elapsed;
            if (holdTimer <= 0) {
                holdTimer = -1;
                state = STATE_FADE_OUT;
            }
        }

        // Advance the effect timeline.
        float dt = elapsed;

        switch (state) {
            case STATE_FADE_IN:
                alpha = alpha + fadeInSpeed * dt;
                if (alpha >= maxAlpha) {
                    alpha = maxAlpha;
                    state = STATE_PULSE;
                    pulsePhase = 0.0f;
                }
                break;

            case STATE_PULSE:
                pulsePhase = pulsePhase + pulseSpeed * dt;
                float cosine = (float) Math.cos(pulsePhase);
                float norm = (cosine + 1.0f) / 2.0f;
                alpha = minAlpha + (maxAlpha - minAlpha) * norm;
                break;

            case STATE_FADE_OUT:
                alpha = alpha - fadeOutSpeed * dt;
                if (alpha <= 0.0f) {
                    delete();
                    return;
                }
                break;
        }
    }

    public void draw() {
        super.draw();

        // Apply the current value to the canvas before it is drawn.
        Canvas canvas = getCanvas();
        if (canvas == null) return;
        canvas.setScale(alpha, 1.0f);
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
                            m = 40;
                            break;
                        case 1:
                            m = 99;
                            break;
                        case 2:
                            m = 114;
                            break;
                        case 3:
                            m = 52;
                            break;
                        default:
                            m = 85;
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
