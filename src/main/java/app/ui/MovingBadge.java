/*
 * Shows a pooled score badge that moves and fades on its own. attach() builds a text node through
 * an actor. setPosition() sets the start point. update() accumulates time, drifts the point and
 * deletes the badge at zoomLimit. draw() derives scale and blend from the accumulated time.
 * recycle() destroys the node through the same actor.
 */
package app.ui;

import app.applet.Entity;
import app.net.Actor;
import app.net.PageLayout;
import app.pool2.CameraState;
import framework.applet.shadow.EffectShadow;
import neat.pool.PooledString;
import neat.system.TrackedPool;

/**
 * A score badge: the text, written with an actor, drifts by panX/panY per ms,
 * grows by zoom per ms and fades from alpha to nothing over zoomLimit ms,
 * then deletes itself.
 */
public class MovingBadge extends Entity {
    private static TrackedPool pool = new TrackedPool(MovingBadge.class);

    private Actor actor = null;
    private PageLayout node = null;
    private float x;
    private float y;
    private int elapsed;

    public void attach(Actor actor, PooledString text) {
        this.actor = actor;
        // The node is made through this actor and destroyed through it in recycle(). attach() must
        // run before setPosition() for the text to appear.
        node = actor.createNode(getScene());
        node.setText(getScene(), text);
        node.commit(getScene());
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        // Before attach(), the point is only stored in x and y.
        if (node != null) {
            node.setPosition(getScene(), x, y);
            node.setVisible(getScene(), true);
        }
    }

    protected void loadTemplate(EffectShadow params) {
        super.loadTemplate(params);
        if (!(params instanceof CameraState)) {
            throw new RuntimeException(String.valueOf(params));
        }
    }

    public void update(int elapsed) {
        super.update(elapsed);
        CameraState cfg = (CameraState) getTemplate();
        this.elapsed += elapsed;
        // Tests the running total, not this step. With zoomLimit 1000, the badge deletes on the
        // update that brings the total to 1000 or more, and it returns before moving.
        if (this.elapsed >= cfg.zoomLimit) {
            delete();
            return;
        }
        // The drift uses this step's ms, the parameter that shadows the field.
        x += cfg.panX * elapsed;
        y += cfg.panY * elapsed;
    }

    public void draw() {
        super.draw();
        if (node == null) {
            return;
        }
        CameraState cfg = (CameraState) getTemplate();
        // zoom 0.001 at 500 ms gives a scale of 1.5.
        float scale = 1.0f + cfg.zoom * this.elapsed;
        // Alpha 1 with zoomLimit 1000 gives 0.75 at 250 ms, and 0.25 is passed as the second blend
        // weight.
        float alpha = cfg.alpha * (1.0f - (float) this.elapsed / cfg.zoomLimit);
        node.setPosition(getScene(), (int) x, (int) y);
        node.setScale(getScene(), scale, scale);
        node.setBlend(getScene(), alpha, 1.0f - alpha);
    }

    public static MovingBadge obtain() {
        return (MovingBadge) pool.acquire();
    }

    public void delete() {
        EntityUtil.remove(this);
        pool.release(this);
    }

    public void reuse() {
        super.reuse();
        // Only the clock resets; the position comes from the next setPosition().
        elapsed = 0;
    }

    public void recycle() {
        if (node != null) {
            // Destroys the node through the actor that made it, before the actor reference is
            // dropped.
            actor.destroyNode(getScene(), node);
            node = null;
        }
        actor = null;
        super.recycle();
    }
}
