/*
 * Base for views that own a set of sprites: it supplies an empty item set, no-op lifecycle hooks
 * and an optional link to a PathSelector held by pooled key. Subclasses provide items and delete,
 * and recycle drops the selector link before the base class recycles.
 */
package app.ui;

import app.core.LifecycleListener;
import app.core.PageListener;
import app.core.Pausable;
import app.scene.SceneBase;
import app.pool2.PooledSource;
import neat.pool.Cursor;
import neat.pool.EmptyIterator;
import neat.pool.PooledString;

public abstract class ItemContainer extends BaseView implements TableResources, PageListener, LifecycleListener, Pausable {
    /**
     * Pooled copy of the selector's spec key, owned here; null when unbound.
     */
    protected PooledString boundHandle = null;

    /**
     * Any earlier key is deleted first, so rebinding does not leak the previous copy.
     */
    protected void bindSelector(PathSelector handle) {
        if (boundHandle != null) {
            boundHandle.delete();
        }

        boundHandle = handle.getSpec().getKey().duplicate();
    }

    /**
     * Looked up through the parent on each call, so it returns null once the selector node is
     * gone.
     */
    protected PathSelector getSelector() {
        return boundHandle == null ? null : (PathSelector)parent.getNodeByKey(boundHandle);
    }

    public Cursor items() {
        return EmptyIterator.EMPTY;
    }

    /**
     * When any item contains the point, a fresh cursor over all items is returned, not only over
     * those hit; otherwise the shared empty cursor. The first cursor is deleted on both paths.
     */
    public Cursor itemsAt(int x, int y) {
        Cursor it = this.items();

        while(it.hasNext()) {
            Sprite sprite = (Sprite)it.next();
            if (sprite.containsPoint(x, y)) {
                it.delete();
                return this.items();
            }
        }

        it.delete();
        return EmptyIterator.EMPTY;
    }

    protected void onSourceAttached(SceneBase definition) {
        super.onSourceAttached(definition);
        // Only PooledSource specs are allowed.
        if (!(definition instanceof PooledSource)) {
            throw new RuntimeException(new StringBuffer(decryptString("")).append(definition).toString());
        }
    }

    public void onStart() {
    }

    public void onTick(int elapsed) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void draw() {
    }

    public void reuse() {
        super.reuse();
    }

    /**
     * The selector is looked up before the key is deleted, and the field is already null by the
     * time releaseIfOwned runs.
     */
    public void recycle() {
        if (boundHandle != null) {
            PathSelector selector = (PathSelector)parent.getNodeByKey(boundHandle);
                boundHandle.delete();
                boundHandle = null;
            if (selector != null) {
                selector.releaseIfOwned(this);
            }

        }
        super.recycle();
    }

    public abstract void delete();

    // XORs each character with a repeating five-value key.
    private static String decryptString(String encrypted) {
        char[] chars = encrypted.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
