/*
 * Abstract bound member that may own a pooled native handle; recycle deletes and clears that
 * handle before the superclass recycles.
 */
package app.scene;

import engine.binding.ResourceBinding;

import neat.pool.PooledString;

public abstract class SceneBase extends neat.cache.BoundMember {
    public abstract ResourceBinding createBinding();

    public static int instanceCount = 0;
    public PooledString nativeHandle = null;

    public void reuse() {
        super.reuse();
    }

    public void recycle() {
        if (nativeHandle != null) {
            nativeHandle.delete();
            nativeHandle = null;
        }
        super.recycle();
    }
}
