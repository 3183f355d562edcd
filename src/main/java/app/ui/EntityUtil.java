/*
 * Two static maps tie each owner to its list of effect entities and each entity back to its owner.
 * spawn fills both, and remove and deleteChildren empty both in step. An owner's list is made with
 * its first child and deleted once empty.
 */
package app.ui;

import app.applet.Entity;
import app.applet.HandleListener;
import app.applet.Registrable;
import app.net.BaseScene;
import framework.applet.shadow.EffectShadow;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;

/** The effect entities of each owner, made from their records and moved on, drawn and deleted with it. */
final class EntityUtil {
    private static final PooledHashMap children = PooledHashMap.createDefault();
    private static final PooledHashMap owners = PooledHashMap.createDefault();

    private EntityUtil() {
    }

    // positive depths count toward the viewer: lower layers are drawn last
    static int mapDepth(int depth) {
        // A depth of 3 maps to -3.
        return -depth;
    }

    static Entity spawn(ShadowBinding binding, Registrable owner, BaseScene scene) {
        BoundMember shadow = binding.nextShadow();
        // The shadow is consumed either way; a record that is not an effect is deleted and null
        // returned.
        if (!(shadow instanceof EffectShadow)) {
            if (shadow != null) {
                shadow.delete();
            }
            return null;
        }
        Entity entity = (Entity) ((EffectShadow) shadow).createBinding();
        // The listener is set before the entity is registered, and the source is attached last.
        entity.setListener(owner, scene);
        PooledArrayList list = (PooledArrayList) children.get(owner);
        if (list == null) {
            list = PooledArrayList.create();
            children.put(owner, list);
        }
        list.add(entity);
        owners.put(entity, owner);
        entity.attachSource((EffectShadow) shadow);
        return entity;
    }

    static int childCount(Registrable owner) {
        PooledArrayList list = (PooledArrayList) children.get(owner);
        // An owner with no list has 0 children.
        return list == null ? 0 : list.count();
    }

    static void updateChildren(Registrable owner, int elapsed) {
        // a child may go while it moves on, so walk back from the end
        for (int i = childCount(owner) - 1; i >= 0; i--) {
            // Re-fetched each step because an update may remove its child or delete the whole
            // list; the index is checked again.
            PooledArrayList list = (PooledArrayList) children.get(owner);
            if (list != null && i < list.count()) {
                ((HandleListener) list.get(i)).update(elapsed);
            }
        }
    }

    static void drawChildren(Registrable owner) {
        PooledArrayList list = (PooledArrayList) children.get(owner);
        for (int i = 0; list != null && i < list.count(); i++) {
            ((HandleListener) list.get(i)).draw();
        }
    }

    static void deleteChildren(Registrable owner) {
        // Removed from the map first, then children are deleted from the end with their owner
        // entries cleared, so a later remove(child) returns without effect.
        PooledArrayList list = (PooledArrayList) children.remove(owner);
        if (list == null) {
            return;
        }
        while (!list.isEmpty()) {
            HandleListener child = (HandleListener) list.removeLast();
            owners.remove(child);
            child.delete();
        }
        list.delete();
    }

    /** Drops a child that goes and tells its owner. */
    static void remove(HandleListener child) {
        Registrable owner = (Registrable) owners.get(child);
        // A child with no owner entry is ignored.
        if (owner == null) {
            return;
        }
        owners.remove(child);
        PooledArrayList list = (PooledArrayList) children.get(owner);
        list.remove(child);
        // An empty list is deleted and unmapped, so childCount then reports 0.
        if (list.isEmpty()) {
            children.remove(owner);
            list.delete();
        }
        // The owner is told only after both maps are updated.
        owner.clearListener(child);
    }
}
