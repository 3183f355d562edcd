/*
 * SceneContext.createBinding calls adopt only when an owner is passed.
 */
package app.scene;

import engine.binding.ResourceBinding;

/** A scene that takes each binding made for it before the binding gets its record. */
public interface NodeOwner {
    void adopt(ResourceBinding binding);
}
