/*
 * Keeps at most one selected route container in the parent and tracks it by a duplicated pooled
 * key instead of a direct reference. select resolves a key through the attached DrawableHolder's
 * element bindings to a PooledSource. It asks the parent to bind a container for that source and
 * links the container back to this selector. clearSelection and recycle remove that node again,
 * and the query methods look the container up by key each time, returning the empty iterator when
 * nothing is selected. Instances come from a shared TrackedPool and go back to it.
 */
package app.ui;

import app.pool2.DrawableHolder;
import app.pool2.PooledSource;
import app.pool2.StepOrder;
import app.ui.ValueSource;
import app.scene.SceneBase;
import app.core.LifecycleListener;
import app.core.PageListener;
import app.core.Pausable;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.Cursor;
import neat.pool.EmptyIterator;
import neat.pool.PooledString;
import neat.system.TrackedPool;

public class PathSelector extends BaseView implements TableResources, PageListener, LifecycleListener, Pausable 
{
    /**
     * Shared pool that getInstance draws from and delete returns instances to.
     */
    private static TrackedPool pool = new TrackedPool(PathSelector.class);

    // Current selection
    private PooledString selectedKey = null;

    public void clearSelection() 
	{
        ItemContainer prev;
        if (selectedKey != null) 
		{
            // The container is looked up before the key is deleted, because the lookup needs the
            // key.
            prev = (ItemContainer) parent.getNodeByKey(selectedKey);
            selectedKey.delete();
            selectedKey = null;
            parent.removeNode(prev);
        }
    }

	// Forgets the selection if it refers to the given container, without releasing the container.
	void releaseIfOwned(ItemContainer c) 
	{
        // Only the key is dropped here and the container stays in the parent, unlike
        // clearSelection, which also removes the node.
        if (c.getSpec().getKey().equals(selectedKey)) 
		{
            selectedKey.delete();
            selectedKey = null;
        }
    }

    public void select(PooledString key) 
	{
        // The earlier selection is removed first, so a null key or any failed lookup below ends
        // with nothing selected.
        clearSelection();
        if (key == null) 
		{
			return;
        }
        DrawableHolder m = (DrawableHolder) getSpec();
        if (m.element == null) return;
        // The key resolves to a binding on the holder's element, whose next shadow must be a
        // PooledSource for the parent to build a container from it.
        ShadowBinding b = (ShadowBinding) m.element.lookup(key);
        if (b == null) return;
        BoundMember ref = b.nextShadow();
        if (!(ref instanceof PooledSource)) throw new RuntimeException(decodeString("") + ref);
        ItemContainer c = (ItemContainer) parent.bindRequest((PooledSource) ref);
        if (c == null) return;
        // The container's own key is duplicated, so the selection owns a copy that clearSelection
        // and releaseIfOwned can delete.
        selectedKey = c.getSpec().getKey().duplicate();
        c.bindSelector(this);
    }

    public ItemContainer getRoute() 
	{
        if (selectedKey == null) return null;
        return (ItemContainer) parent.getNodeByKey(selectedKey);
    }

    public Cursor getEntriesAt(int x1, int y1) 
	{
        ItemContainer c = getRoute();
        // Callers get the shared empty iterator rather than null when nothing is selected.
        if (c == null) return EmptyIterator.EMPTY;
        return c.itemsAt(x1, y1);
    }

	// Re-attaches a selection based on the widget's current command target.
	public void refreshSelection() 
	{
        clearSelection();
        // Only a StepOrder source with a non-null target produces a selection; any other source
        // leaves the selection cleared.
        Object ts = getBoard().getSource();
        if (ts instanceof StepOrder) 
		{
            StepOrder cmd = (StepOrder) ts;
            if (cmd.target != null) select(cmd.target);
        }
    }

    public Cursor getRouteEntries() 
	{
        ItemContainer container = getRoute();
        if (container == null) return EmptyIterator.EMPTY;
        return container.items();
    }

    protected void onSourceAttached(SceneBase scene) 
	{
        super.onSourceAttached(scene);
        // Attachment fails for any scene that is not a DrawableHolder, and select relies on this
        // when it casts getSpec.
        if (!(scene instanceof DrawableHolder)) throw new RuntimeException(decodeString("") + scene);
    }

    public void onSceneEnter() 
	{
    }

    public void onTick(int deltaMsec) 
	{
    }

    public void pause() 
	{
    }

    public void resume() 
	{
    }

    public void draw() 
	{
    }

	// Factory methods
    public static PathSelector getInstance() 
	{
        return (PathSelector) pool.acquire();
    }

    public void delete() 
	{
        pool.release(this);
    }

    public void reuse() 
	{
        super.reuse();
    }

	// Pooling
    public void recycle() 
	{
        // The selected container is removed from the parent before the base class recycles this
        // view.
        clearSelection();
        super.recycle();
    }

	// Helper
    static Class classForName(String name) 
	{
        try 
		{
            // A missing class is rethrown as NoClassDefFoundError, an unchecked error, so callers
            // need no catch.
            return Class.forName(name);
        } 
		catch (ClassNotFoundException ex) 
		{
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

	// XORs each character with a key that cycles with the index
    private static String decodeString(String input) 
	{
        // XOR with the same key is its own inverse, so applying this twice returns the input; the
        // output always has the input's length.
        char[] chars = input.toCharArray();
        int k;
        int len = chars.length;
        int j = 0;
        while (j < len) 
		{
            char cc = chars[j];
            switch (j % 5) 
			{
                case 0: k = 58; break;
                case 1: k = 118; break;
                case 2: k = 126; break;
                case 3: k = 73; break;
                default: k = 31;
            }
            cc = (char) (cc ^ k);
            chars[j] = cc;
            j++;
        }
        return new String(chars);
    }
}
