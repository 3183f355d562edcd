/*
 * SceneContext calls nodeChanged after adding a binding and before deleting one.
 */
package app.scene;

import engine.binding.ResourceBinding;

/** Told when a binding enters or leaves a scene context. */
public interface NodeListener {
    void nodeChanged(ResourceBinding binding, boolean added);
}
