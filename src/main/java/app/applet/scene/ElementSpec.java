/*
 * Adds typeId to SceneBase; reuse resets it to 0 after the base.
 */
package app.applet.scene;

import app.scene.SceneBase;

/** A record whose binding is a PooledElement; typeId tells the element its kind. */
public abstract class ElementSpec extends SceneBase {
    public int typeId;

    public void reuse() {
        super.reuse();
        typeId = 0;
    }
}
