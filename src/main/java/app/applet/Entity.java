/*
 * A pooled effect tied to a Registrable and a BaseScene through setListener, with the scene
 * supplying and taking back its canvas. onSourceAttached casts the source to EffectShadow and
 * passes it through loadTemplate, so subclasses can act on the typed template and still chain to
 * the base. setListener must come before setupCanvas. recycle releases the canvas before it drops
 * the scene that release needs.
 */
package app.applet;

import app.net.BaseScene;
import app.scene.SceneBase;
import engine.binding.ResourceBinding;
import framework.applet.shadow.EffectShadow;
import neat.system.graphics.renderer.Canvas;

/** A short-lived effect made from an EffectShadow for an owner; moved on and drawn by it. */
public abstract class Entity extends ResourceBinding implements HandleListener {
    private Registrable listener = null;
    private BaseScene scene = null;
    private Canvas canvas = null;

    public void setListener(Registrable listener, BaseScene scene) {
        this.listener = listener;
        this.scene = scene;
    }

    public Registrable getListener() {
        return listener;
    }

    public BaseScene getScene() {
        return scene;
    }

    protected EffectShadow getTemplate() {
        return (EffectShadow) getSpec();
    }

    protected void onSourceAttached(SceneBase src) {
        loadTemplate((EffectShadow) src);
    }

    protected void loadTemplate(EffectShadow template) {
        super.onSourceAttached(template);
    }

    protected Canvas getCanvas() {
        return canvas;
    }

    /** The template's art; hidden until placed. */
    protected void setupCanvas() {
        // Any earlier canvas is given back first, so calling this again swaps it rather than
        // holding two.
        releaseCanvas();
        if (getTemplate().canvas != null) {
            canvas = scene.getCanvasNode(getTemplate().canvas);
            if (canvas != null) {
                canvas.setVisible(false);
            }
        }
    }

    private void releaseCanvas() {
        if (canvas != null) {
            scene.removeText(canvas);
            canvas = null;
        }
    }

    // moved on and drawn by the owner; subclasses chain to these
    public void update(int elapsed) {
    }

    public void draw() {
    }

    public void recycle() {
        releaseCanvas();
        listener = null;
        scene = null;
        super.recycle();
    }
}
