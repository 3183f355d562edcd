/*
 * Spawns effects on a repeating countdown while started, hands each one to the listener, and tears
 * itself down after finish(). start() arms it. tick(), run from update() after the children,
 * subtracts the elapsed time. Each time the countdown reaches zero it spawns a PopupEffect from
 * the template's sprite and passes it, with the template's elapsed value, to a SelectCallback
 * listener. After finish() it stops spawning and deletes itself and its children, either at once
 * when the template's repeat flag is set or once no children are left.
 */
package app.ui;

import app.applet.Entity;
import framework.applet.shadow.EffectShadow;
import app.applet.HandleListener;
import app.applet.Registrable;
import app.pool2.CountdownTimer;
import neat.system.TrackedPool;

/**
 * Spawner is a helper entity that, while started, spawns a child effect each
 * time its interval elapses and hands it to its listener. After finish() it
 * deletes itself once its children are gone, or at once if the template says so.
 */
public class Spawner extends Entity implements Registrable {

    /**
     * Set by start(); tick does nothing until then, so a freshly reused spawner stays idle.
     */
    private boolean active;
    private boolean finished;
    private int timer;
    private int spawnInterval;
    private int spawnCount;

    // ------- Script Interface -------

    public void start() {
        active = true;
        finished = false;
    }

    /**
     * Acts only on a started spawner that is not already finishing; the deletion itself happens on
     * a later tick.
     */
    public void finish() {
        if (!active) return;
        if (finished) return;
        finished = true;
    }

    // ------- Internal Logic -------

    private void tick(int elapsed) {
        if (!active) return;

        if (finished) {
            CountdownTimer ctd = (CountdownTimer) getTemplate();
            // With repeat set, the spawner is deleted on the first tick after finish() and takes
            // its children with it through delete(); otherwise it waits until every child is gone.
            if (ctd.repeat || EntityUtil.childCount(this) == 0) {
                delete();
            }
            return;
        }

        // reuse() leaves timer at 0, so the first tick after start() always spawns.
        timer -= elapsed;

        if (timer <= 0) {
            CountdownTimer ctd2 = (CountdownTimer) getTemplate();

            // Catches up on every interval that passed in one frame and stops only once timer is
            // positive. With duration 100, timer 30 and elapsed 250, timer goes -220, -120, -20,
            // then 80, so three effects spawn. The timer advances even when the listener is not a
            // SelectCallback.
            do {
                Registrable target = getListener();
                if (target instanceof SelectCallback) {
                    // The spawned child must be a PopupEffect, or this cast fails.
                    PopupEffect sprite = (PopupEffect) EntityUtil.spawn(ctd2.sprite, this, getScene());
                    ((SelectCallback) target).onSelect(sprite, ctd2.elapsed);
                }
                timer += ctd2.duration;
            } while (timer <= 0);
        }
    }

    // ------- Template Method Overrides -------

    protected void loadTemplate(EffectShadow params) {
        super.loadTemplate(params);

        // tick() casts getTemplate() to CountdownTimer and relies on this check.
        if (!(params instanceof CountdownTimer)) {
            throw new RuntimeException(decodeString("") + params);
        }
    }

    public void update(int elapsed) {
        // Children advance before tick(), so an effect spawned this frame is first updated on the
        // next frame.
        EntityUtil.updateChildren(this, elapsed);
        tick(elapsed);
    }

    public void draw() {
        EntityUtil.drawChildren(this);
    }

    public void clearListener(HandleListener listener) {
    }

    public static Spawner obtain() {
        return (Spawner) pool.acquire();
    }

    public void delete() {
        EntityUtil.deleteChildren(this);
        EntityUtil.remove(this);
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        this.active = false;
        this.finished = false;
        this.timer = 0;
    }

    public void recycle() {
        super.recycle();
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // ------- String Decryption -------

    private static TrackedPool pool = new TrackedPool(Spawner.class);

    /**
     * Builds a string by XOR-ing each character with a key chosen by its position modulo five.
     */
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
                            m = 107;
                            break;
                        case 1:
                            m = 95;
                            break;
                        case 2:
                            m = 89;
                            break;
                        case 3:
                            m = 10;
                            break;
                        default:
                            m = 87;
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
