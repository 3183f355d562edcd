/*
 * Pooled record that owns a large set of shadow bindings, shadow handles and pooled strings, plus
 * a few size, frame and counter values. It is taken from a class-wide TrackedPool by obtain or
 * newShadow and returned with release. reuse lets the parent reset first and then zeroes width,
 * height, frameIndex, phase, step and the three counters. recycle runs the parent's recycle first
 * and only then deletes and nulls each handle field, starting with bodies. createBinding asks
 * Board.obtain for a binding on each call.
 */
package app.pool2;

import app.ui.Board;
import framework.applet.shadow.RequestHandle;
import engine.binding.ResourceBinding;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.cache.ShadowHandle;
import neat.system.TrackedPool;

public class ParticleEmitter extends RequestHandle {

    /**
     * One pool serves the whole class; obtain and newShadow take from it and release returns to
     * it.
     */
    private static TrackedPool pool = new TrackedPool(ParticleEmitter.class);
    public ShadowBinding background = null;
    /**
     * width and height are floats reset to 0 by reuse; recycle does not touch them.
     */
    public float width;
    public float height;
    public ShadowHandle mask = null;
    public ShadowBinding border = null;
    public ShadowBinding shadow = null;
    public ShadowBinding icon = null;
    public ShadowBinding label = null;
    public ShadowBinding glow = null;
    public ShadowBinding overlay = null;
    public ShadowBinding frame = null;
    public ShadowBinding cursor = null;
    public ShadowBinding highlight = null;
    public ShadowBinding badge = null;
    public ShadowBinding arrow = null;
    public ShadowBinding tail = null;
    public ShadowBinding head = null;
    public ShadowBinding trail = null;
    public ShadowBinding spark = null;
    /**
     * frameIndex, phase, step and countA to countC are zeroed by reuse and kept through recycle.
     */
    public int frameIndex;
    public PooledString idleAnim = null;
    public PooledString hitAnim = null;
    public PooledString deathAnim = null;
    public ShadowBinding pivot = null;
    public int phase;
    public PooledString moveAnim = null;
    public PooledString turnAnim = null;
    public ShadowBinding ribbon = null;
    public ShadowBinding notch = null;
    public ShadowBinding ridge = null;
    public ShadowBinding groove = null;
    public ShadowBinding plate = null;
    public ShadowBinding rim = null;
    public ShadowBinding slab = null;
    public ShadowBinding bolt = null;
    public ShadowBinding rivet = null;
    public ShadowBinding cap = null;
    public ShadowBinding lid = null;
    public ShadowBinding wedge = null;
    public ShadowBinding pin = null;
    public int step;
    public ShadowBinding beam = null;
    public ShadowBinding ray = null;
    public ShadowBinding spike = null;
    public ShadowBinding flare = null;
    public ShadowBinding puff = null;
    public ShadowBinding dust = null;
    public ShadowBinding ember = null;
    public int countA;
    public int countB;
    public int countC;
    public PooledString alternateKey = null;
    public ShadowBinding ripple = null;
    public ShadowBinding wake = null;
    public ShadowHandle sprayer = null;
    public ShadowBinding crest = null;
    public ShadowHandle patterns = null;
    public ShadowHandle keel = null;
    public ShadowBinding fin = null;
    public ShadowBinding tailFin = null;
    /**
     * These three ints and the two flags below are written by neither reuse nor recycle in this
     * class.
     */
    public int phaseThreshold, maxDelay, restartDelay;
    public boolean unlimited, hints;
    // the pieces' art records by body key
    public ShadowHandle bodies = null;

    public ResourceBinding createBinding() {
        // A binding is requested from Board.obtain on each call; this record keeps no reference to
        // it.
        return Board.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public static BoundMember newShadow() {
        // Same pooled object as obtain, cast to BoundMember, which throws ClassCastException if
        // the type does not fit.
        return (BoundMember) pool.acquire();
    }

    public static ParticleEmitter obtain() {
        return (ParticleEmitter) pool.acquire();
    }

    public void reuse() {
        // The parent resets first; then only the eight numeric fields listed are set to zero, and
        // handle fields are left for recycle to clear.
        super.reuse();
        width = 0.0F;
        height = 0.0F;
        frameIndex = 0;
        phase = 0;
        step = 0;
        countA = 0;
        countB = 0;
        countC = 0;
    }

    public void recycle() {
        // The parent's recycle runs before any field here is released, the reverse of the order in
        // the single-handle classes such as ButtonGroup; any change must keep this order in mind.
        super.recycle();
        // bodies is released first, ahead of the rest, which follow declaration order; each
        // deleted handle is nulled so a repeated recycle skips it.
        if (bodies != null) {
            bodies.delete();
            bodies = null;
        }
        if (background != null) {
            background.delete();
            background = null;
        }
        // mask is a ShadowHandle rather than a ShadowBinding; both kinds, and the pooled strings,
        // are freed the same way through delete.
        if (mask != null) {
            mask.delete();
            mask = null;
        }
        if (border != null) {
            border.delete();
            border = null;
        }
        if (shadow != null) {
            shadow.delete();
            shadow = null;
        }
        if (icon != null) {
            icon.delete();
            icon = null;
        }
        if (label != null) {
            label.delete();
            label = null;
        }
        if (glow != null) {
            glow.delete();
            glow = null;
        }
        if (overlay != null) {
            overlay.delete();
            overlay = null;
        }
        if (frame != null) {
            frame.delete();
            frame = null;
        }
        if (cursor != null) {
            cursor.delete();
            cursor = null;
        }
        if (highlight != null) {
            highlight.delete();
            highlight = null;
        }
        if (badge != null) {
            badge.delete();
            badge = null;
        }
        if (arrow != null) {
            arrow.delete();
            arrow = null;
        }
        if (tail != null) {
            tail.delete();
            tail = null;
        }
        if (head != null) {
            head.delete();
            head = null;
        }
        if (trail != null) {
            trail.delete();
            trail = null;
        }
        if (spark != null) {
            spark.delete();
            spark = null;
        }
        // The animation names are PooledStrings and are deleted here like the bindings.
        if (idleAnim != null) {
            idleAnim.delete();
            idleAnim = null;
        }
        if (hitAnim != null) {
            hitAnim.delete();
            hitAnim = null;
        }
        if (deathAnim != null) {
            deathAnim.delete();
            deathAnim = null;
        }
        if (pivot != null) {
            pivot.delete();
            pivot = null;
        }
        if (moveAnim != null) {
            moveAnim.delete();
            moveAnim = null;
        }
        if (turnAnim != null) {
            turnAnim.delete();
            turnAnim = null;
        }
        if (ribbon != null) {
            ribbon.delete();
            ribbon = null;
        }
        if (notch != null) {
            notch.delete();
            notch = null;
        }
        if (ridge != null) {
            ridge.delete();
            ridge = null;
        }
        if (groove != null) {
            groove.delete();
            groove = null;
        }
        if (plate != null) {
            plate.delete();
            plate = null;
        }
        if (rim != null) {
            rim.delete();
            rim = null;
        }
        if (slab != null) {
            slab.delete();
            slab = null;
        }
        if (bolt != null) {
            bolt.delete();
            bolt = null;
        }
        if (rivet != null) {
            rivet.delete();
            rivet = null;
        }
        if (cap != null) {
            cap.delete();
            cap = null;
        }
        if (lid != null) {
            lid.delete();
            lid = null;
        }
        if (wedge != null) {
            wedge.delete();
            wedge = null;
        }
        if (pin != null) {
            pin.delete();
            pin = null;
        }
        if (beam != null) {
            beam.delete();
            beam = null;
        }
        if (ray != null) {
            ray.delete();
            ray = null;
        }
        if (spike != null) {
            spike.delete();
            spike = null;
        }
        if (flare != null) {
            flare.delete();
            flare = null;
        }
        if (puff != null) {
            puff.delete();
            puff = null;
        }
        if (dust != null) {
            dust.delete();
            dust = null;
        }
        if (ember != null) {
            ember.delete();
            ember = null;
        }
        // alternateKey, a PooledString, is released between ember and ripple, matching where it is
        // declared.
        if (alternateKey != null) {
            alternateKey.delete();
            alternateKey = null;
        }
        if (ripple != null) {
            ripple.delete();
            ripple = null;
        }
        if (wake != null) {
            wake.delete();
            wake = null;
        }
        // sprayer, patterns and keel are ShadowHandles placed among the bindings.
        if (sprayer != null) {
            sprayer.delete();
            sprayer = null;
        }
        if (crest != null) {
            crest.delete();
            crest = null;
        }
        if (patterns != null) {
            patterns.delete();
            patterns = null;
        }
        if (keel != null) {
            keel.delete();
            keel = null;
        }
        if (fin != null) {
            fin.delete();
            fin = null;
        }
        // This is the last handle released; after it, all 53 handle fields in this class are null.
        if (tailFin != null) {
            tailFin.delete();
            tailFin = null;
        }
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // Only the message of the ClassNotFoundException survives in the Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Reverses the XOR applied to the string with a five-value rolling key.
    private static String decrypt(String s) {
        char chars[] = s.toCharArray();
        int length = chars.length;
        boolean longEnough;
        // A single character goes straight to XOR; any other length, including zero, begins with
        // the bounds check.
        if (length == 1) {
            longEnough = false;
        } else {
            longEnough = true;
        }
        int index = 0;
        boolean checkEnd = longEnough;
        do {
            int position;
            // Each pass through this branch XORs one character and sets checkEnd, so the next pass
            // always checks the bounds.
            if (!checkEnd) {
                char target[] = chars;
                int slot = index;
                do {
                    int key;
                    // Index mod 5 selects the key; index 12 gives remainder 2 and so takes the
                    // case-2 key.
                    switch (index % 5) {
                    case 0:
                        key = 72;
                        break;
                    case 1:
                        key = 24;
                        break;
                    case 2:
                        key = 52;
                        break;
                    case 3:
                        key = 17;
                        break;
                    default:
                        key = 16;
                        break;
                    }
                    target[slot] ^= key;
                    index++;
                    // length is never 0 here, since an empty input returns at the first bounds
                    // check, so the break is always taken.
                    if (length != 0) {
                        checkEnd = true;
                        break;
                    }
                    target = chars;
                    slot = length;
                } while (true);
            } else {
                position = index;
                checkEnd = false;
                // Index equals length only after the last character has been XORed, so the new
                // String returned covers the whole processed copy, and the argument is left as it
                // was.
                if (position >= length) {
                    return new String(chars);
                }
            }
        } while (true);
    }

    private static Class cachedClass;
}
