/*
 * Drives a scene of pooled bindings. attachMember sets the scene member and root key, and start
 * turns each of the member's records into bindings. After that, tick, render and handleEvent walk
 * the node list inside a beginUpdate/endUpdate bracket. Nodes are picked out by the listener
 * interfaces they implement, so one node can take ticks, frames and input at once. adopt and
 * detachOwner track the one Owner among the nodes. The static fields are build-wide settings, two
 * of them read from system properties when the class loads.
 */
package app.applet;

import app.applet.view.SceneMember;
import app.core.KeyInputListener;
import app.core.MouseButtonListener;
import app.core.MouseMotionListener;
import app.net.Actor;
import app.net.BaseScene;
import app.net.data.SpriteDef;
import app.net.entry.ImageEntry;
import app.net.entry.SpriteEntry;
import app.scene.NodeOwner;
import app.scene.SceneBase;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.Cursor;
import neat.pool.PooledString;
import neat.system.applet.PooledKeyEvent;
import neat.system.applet.PooledKeyRelease;
import neat.system.applet.PooledMouseDrag;
import neat.system.applet.PooledMouseMove;
import neat.system.applet.PooledMousePress;
import neat.system.applet.PooledMouseRelease;
import neat.system.pool.EventReceiver;
import neat.system.pool.RefCounted;

/**
 * The build's settings, and the engine GameScene drives: it builds the scene
 * member's records and passes ticks, frames and input to the bindings.
 */
public abstract class Config extends BaseScene implements NodeOwner {
    public static boolean debugEnabled = false;
    public static boolean verboseEnabled = false;
    public static boolean profilingEnabled = false;
    public static boolean featureEnabled = true;
    public static boolean codesEnabled = true;
    public static boolean scoresEnabled = true;
    public static boolean infoEnabled = true;
    public static boolean registrationEnabled = true;
    public static boolean registrationRequired = false;
    public static boolean waitForRegistration = true;
    public static boolean normalScoresEnabled = true;
    public static boolean reversedScoresEnabled = false;
    public static boolean retryEnabled = true;
    public static boolean rememberName = true;
    public static boolean rememberEmail = true;
    public static boolean RESTRICTED = false;
    // the score server's host and port, set for this machine by the run (-Dapp.requestTarget, -Dapp.requestAction)
    public static PooledString requestTarget = System.getProperty("app.requestTarget") == null ? null : PooledString.fromString(System.getProperty("app.requestTarget"));
    public static PooledString requestBody = PooledString.fromString("/register?");
    /**
     * Integer.getInteger falls back to 8080 when the property is unset or does not parse as an
     * integer.
     */
    public static int requestAction = Integer.getInteger("app.requestAction", 8080).intValue();
    public static boolean requestType = true;
    public static PooledString nameParam = PooledString.fromString("name");
    public static PooledString emailParam = PooledString.fromString("email");
    public static PooledString defaultEmail = null;
    public static PooledString fallbackEmail = null;
    public static String baseText = "puzzle";
    public static int mode = 0;

    /**
     * The scene whose records start binds. It is owned here: a replaced member, and the last one
     * on recycle, is deleted.
     */
    private SceneMember member = null;
    /**
     * The last adopted binding that is an Owner; a later one replaces it, and detachOwner clears
     * it.
     */
    private Owner owner = null;

    /**
     * Runs for each new binding. A PooledElement is given this engine first, then an Owner is
     * remembered; a binding of both kinds gets both steps.
     */
    public void adopt(ResourceBinding binding) {
        if (binding instanceof PooledElement) {
            ((PooledElement) binding).apply(this);
        }
        if (binding instanceof Owner) {
            owner = (Owner) binding;
        }
    }

    public Owner getOwner() {
        return owner;
    }

    /**
     * The node is always removed; owner is dropped only when it is this same element, so removing
     * another element keeps it.
     */
    public void detachOwner(PooledElement element) {
        if (element == owner) {
            owner = null;
        }
        removeNode(element);
    }

    /**
     * Closes and reopens the open update bracket; outside a bracket it does nothing.
     */
    public void flushPending() {
        if (isUpdating()) {
            endUpdate();
            beginUpdate();
        }
    }

    public PooledString getRootKey() {
        return getSceneGraph().getRootKey();
    }

    /**
     * The previous member is deleted before it is replaced, so this engine holds at most one.
     */
    public void attachMember(SceneMember member) {
        if (this.member != null) {
            this.member.delete();
        }
        this.member = member;
        // the scene record's name: the page PageController saves is an archive apart from the root document
        setRootKey(member.getKey());
    }

    /**
     * Needs attachMember first, since member is read here. Each parameter's next shadow is sorted:
     * SceneBase records are bound, sprite and image entries get their own builders, and any other
     * record becomes a text entry. The cursor is deleted when done.
     */
    public void start() {
        Cursor entries = member.nodes.parameterCursor();
        while (entries.hasNext()) {
            BoundMember entry = ((ShadowBinding) entries.next()).nextShadow();
            if (entry instanceof SceneBase) {
                bindRequest((SceneBase) entry);
            } else if (entry instanceof SpriteEntry) {
                applySprite(entry);
            } else if (entry instanceof ImageEntry) {
                buildImage(entry);
            } else {
                buildTextEntry(entry);
            }
        }
        entries.delete();
    }

    /**
     * Calls onTick on every TickListener node in list order, all inside one update bracket.
     */
    public void tick(int delta) {
        beginUpdate();
        Cursor nodes = getNodeList();
        while (nodes.hasNext()) {
            Object node = nodes.next();
            if (node instanceof TickListener) {
                ((TickListener) node).onTick(delta);
            }
        }
        nodes.delete();
        endUpdate();
    }

    /**
     * Calls draw on every AnimationListener node in list order, inside one update bracket.
     */
    public void render() {
        beginUpdate();
        Cursor nodes = getNodeList();
        while (nodes.hasNext()) {
            Object node = nodes.next();
            if (node instanceof AnimationListener) {
                ((AnimationListener) node).draw();
            }
        }
        nodes.delete();
        endUpdate();
    }

    // passes input to the bindings in turn until one takes it
    public void handleEvent(RefCounted event) {
        // Every EventReceiver reached gets the raw event whether or not it takes it. Once a node's
        // typed handler returns true, later nodes get nothing, EventReceivers included.
        beginUpdate();
        Cursor nodes = getNodeList();
        boolean taken = false;
        while (!taken && nodes.hasNext()) {
            Object node = nodes.next();
            if (node instanceof EventReceiver) {
                ((EventReceiver) node).receiveEvent(event);
            }
            taken = deliver(node, event);
        }
        nodes.delete();
        endUpdate();
    }

    /**
     * Picks the handler by node interface, then by event class. A node that implements none of
     * them, or an event of another class, yields false, so the walk goes on. Example: a
     * PooledMouseMove reaching a node that is only a MouseButtonListener returns false.
     */
    private static boolean deliver(Object node, RefCounted event) {
        if (node instanceof MouseButtonListener) {
            if (event instanceof PooledMousePress) return ((MouseButtonListener) node).onMousePress((PooledMousePress) event);
            if (event instanceof PooledMouseRelease) return ((MouseButtonListener) node).onMouseRelease((PooledMouseRelease) event);
        }
        if (node instanceof MouseMotionListener) {
            if (event instanceof PooledMouseDrag) return ((MouseMotionListener) node).onMouseDrag((PooledMouseDrag) event);
            if (event instanceof PooledMouseMove) return ((MouseMotionListener) node).onMouseMove((PooledMouseMove) event);
        }
        if (node instanceof KeyInputListener) {
            if (event instanceof PooledKeyEvent) return ((KeyInputListener) node).onKeyPress((PooledKeyEvent) event);
            if (event instanceof PooledKeyRelease) return ((KeyInputListener) node).onKeyRelease((PooledKeyRelease) event);
        }
        return false;
    }

    // an actor loaded from the sprite record the binding names; null if there is none
    public Actor createActor(ShadowBinding binding) {
        BoundMember def = binding.nextShadow();
        // A missing or non-sprite record is deleted here and no actor is made.
        if (!(def instanceof SpriteDef)) {
            if (def != null) def.delete();
            return null;
        }
        // The actor comes from a pool; give it back through releaseActor, which unloads it before
        // deleting it.
        Actor actor = Actor.obtain();
        actor.load(this, (SpriteDef) def);
        return actor;
    }

    public void releaseActor(Actor actor) {
        actor.unload(this);
        actor.delete();
    }

    // true when the program may end itself after opening a page elsewhere; in a
    // browser the page replaces the applet instead
    public boolean shouldContinue() {
        return loader.LoaderApplet.checkMode();
    }

    /**
     * Resets after the base, so a reused engine starts with no member or owner.
     */
    public void reuse() {
        super.reuse();
        member = null;
        owner = null;
    }

    public void recycle() {
        // The member is deleted before the base recycle runs, and owner is cleared last.
        if (member != null) {
            member.delete();
            member = null;
        }
        super.recycle();
        owner = null;
    }
}
