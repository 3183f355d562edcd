/*
 * Keeps the scene record that a live object was built from. attachSource() stores it through
 * onSourceAttached() and only then calls onActivate(), so subclasses that check the source type or
 * read getSpec() on activation see it set. recycle() deletes the record.
 */
package engine.binding;

import app.scene.SceneBase;
import neat.system.Poolable;

/**
 * The live object of a record: made by the record's createBinding(), given the
 * record and activated by the scene context, which owns both from then on.
 */
public abstract class ResourceBinding implements Poolable {
    public SceneBase sourceScene = null;

    public SceneBase getSpec() {
        return sourceScene;
    }

    public final void attachSource(SceneBase source) {
        onSourceAttached(source);
        onActivate();
    }

    protected void onSourceAttached(SceneBase source) {
        sourceScene = source;
    }

    protected void onActivate() {
    }

    public void reuse() {
    }

    public void recycle() {
        if (sourceScene != null) {
            sourceScene.delete();
            sourceScene = null;
        }
    }
}
