/*
 * Holds the statics that app.ui code reaches without a scene: one Grid, one Random, and the
 * SpriteEffect that registers itself on activation.
 */
package app.ui;

import app.grid.Grid;
import java.util.Random;

/**
 * What the board's objects share beyond their scene (BaseScene, the `parent` of
 * every binding): the map grid and the random source.
 */
public final class HandleRegistry {
    private static final Grid grid = new Grid();
    private static final Random random = new Random();

    private HandleRegistry() {
    }

    public static Grid getGrid() {
        return grid;
    }

    /** A random int in [0, n). */
    public static int random(int n) {
        // Random.nextInt throws for n <= 0; n = 6 yields 0 to 5.
        return random.nextInt(n);
    }

    /** The high-score lists in play; set while the SpriteEffect is active. */
    static SpriteEffect spriteEffect;

    /**
     * Null until a SpriteEffect activates, and null again once the registered one recycles.
     */
    public static SpriteEffect getSpriteEffect() {
        return spriteEffect;
    }
}
