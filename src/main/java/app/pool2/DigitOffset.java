/*
 * A pooled per-frame placement for digits: a flag, an offset and a scale. reuse sets enabled to
 * true and both scales to 1, so a fresh entry shows the digits unmoved and at full size.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.system.TrackedPool;

/** How a NumberDisplay's digits sit on one background frame; not enabled hides them. */
public class DigitOffset extends BoundMember {
    private static TrackedPool pool = new TrackedPool(DigitOffset.class);

    public boolean enabled;
    public int offsetX;
    public int offsetY;
    public float scaleX;
    public float scaleY;

    public static BoundMember newShadow() {
        return (BoundMember) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        enabled = true;
        offsetX = offsetY = 0;
        scaleX = scaleY = 1.0F;
    }
}
