/*
 * Keeps the live bindings of one scene in creation order and also, per record key, in a list under
 * that key. createBinding builds, registers and attaches a binding and then tells the listeners;
 * removeBinding undoes those steps and deletes the binding. beginUpdate and endUpdate nest a
 * counter, and while it is above zero removals are only queued, so code walking the node list can
 * ask for removals without the list changing under it.
 */
package app.scene;

import engine.binding.ResourceBinding;
import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * The bindings of a scene, in the order they were made and by their record's
 * key. Removals asked for during an update are done when the update ends.
 */
public class SceneContext implements Poolable {
    private static TrackedPool pool = new TrackedPool(SceneContext.class);

    private PooledArrayList nodes = null;
    private PooledHashMap byKey = null;
    private PooledArrayList listeners = null;
    private PooledArrayList removed = null;
    private PooledString rootKey = null;
    /**
     * The number of beginUpdate calls not yet matched by an endUpdate.
     */
    private int updating;

    public static SceneContext create() {
        return (SceneContext) pool.acquire();
    }

    public ResourceBinding createBinding(SceneBase scene) {
        return createBinding(scene, null);
    }

    public ResourceBinding createBinding(SceneBase scene, NodeOwner owner) {
        // The owner adopts the binding before it is listed, keyed or given its source.
        ResourceBinding binding = scene.createBinding();
        if (owner != null) {
            owner.adopt(binding);
        }
        nodes.add(binding);
        PooledString key = scene.getKey();
        if (key != null) {
            PooledArrayList named = (PooledArrayList) byKey.get(key);
            if (named == null) {
                named = PooledArrayList.create();
                // Only the first binding for a key stores a duplicate of that key in the map; the
                // scene keeps its own copy.
                byKey.put(key.duplicate(), named);
            }
            named.add(binding);
        }
        binding.attachSource(scene);
        notifyListeners(binding, true);
        return binding;
    }

    public void removeBinding(ResourceBinding binding) {
        // Inside an update the binding is queued once; a repeated request is ignored, so the
        // binding is deleted only once.
        if (updating > 0) {
            if (!removed.contains(binding)) {
                removed.add(binding);
            }
            return;
        }
        // A binding that is not in this context, or was already removed, throws with the binding's
        // text.
        if (!nodes.remove(binding)) {
            throw new RuntimeException(String.valueOf(binding));
        }
        // The key comes from the binding's spec, so it must match the scene key used at creation,
        // or the keyed list is not found.
        PooledString key = binding.getSpec().getKey();
        if (key != null) {
            PooledArrayList named = (PooledArrayList) byKey.get(key);
            named.remove(binding);
            if (named.isEmpty()) {
                byKey.removeKey(key);
            }
        }
        // Listeners hear of the removal before delete runs, while the binding is still usable.
        notifyListeners(binding, false);
        binding.delete();
    }

    private void notifyListeners(ResourceBinding binding, boolean added) {
        Cursor cursor = listeners.iterator();
        while (cursor.hasNext()) {
            ((NodeListener) cursor.next()).nodeChanged(binding, added);
        }
        cursor.delete();
    }

    public void setRootKey(PooledString key) {
        if (rootKey != null) {
            rootKey.delete();
        }
        // The context keeps its own duplicate and deletes the previous one; null clears the root
        // key.
        rootKey = key == null ? null : key.duplicate();
    }

    public PooledString getRootKey() {
        return rootKey;
    }

    /**
     * Must be called with no update open: otherwise each removal is only queued, nodes never
     * empties, and the loop does not end.
     */
    public void clearAll() {
        while (!nodes.isEmpty()) {
            removeBinding((ResourceBinding) nodes.last());
        }
    }

    public boolean hasKey(PooledString key) {
        return byKey.containsKey(key);
    }

    public ResourceBinding getBinding(PooledString key) {
        PooledArrayList named = (PooledArrayList) byKey.get(key);
        // Returns the earliest binding under the key; empty lists are dropped from byKey, so
        // get(0) always finds an entry.
        return named == null ? null : (ResourceBinding) named.get(0);
    }

    public Cursor getBindings(PooledString key) {
        PooledArrayList named = (PooledArrayList) byKey.get(key);
        return named == null ? null : named.iterator();
    }

    public Cursor getNodeList() {
        return nodes.iterator();
    }

    public void beginUpdate() {
        updating++;
    }

    public void endUpdate() {
        // Only the outermost endUpdate flushes the queue. For example, begin, begin, remove A, end
        // leaves A listed, and the second end removes it. Each queued removal now runs directly
        // because the counter is zero.
        if (--updating == 0) {
            while (!removed.isEmpty()) {
                removeBinding((ResourceBinding) removed.pop());
            }
        }
    }

    public boolean isUpdating() {
        return updating > 0;
    }

    public void addListener(NodeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NodeListener listener) {
        listeners.remove(listener);
    }

    public void delete() {
        pool.release(this);
    }

    public void reuse() {
        nodes = PooledArrayList.create();
        byKey = PooledHashMap.createDefault();
        listeners = PooledArrayList.create();
        removed = PooledArrayList.create();
        updating = 0;
    }

    public void recycle() {
        // The counter is zeroed first so that clearAll removes bindings directly instead of
        // queuing them, which it needs in order to finish.
        updating = 0;
        clearAll();
        nodes.delete();
        byKey.clearAndDelete();
        byKey.delete();
        listeners.delete();
        removed.delete();
        setRootKey(null);
    }
}
