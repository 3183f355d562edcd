package app.applet;

import app.applet.view.SceneMember;
import app.net.BaseScene;
import app.net.entry.ImageEntry;
import app.net.entry.SpriteEntry;
import app.scene.NodeOwner;
import app.scene.SceneBase;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.Cursor;
import neat.pool.PooledString;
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
    public static PooledString requestTarget = null;
    public static PooledString requestBody = PooledString.fromString("/register?");
    public static int requestAction = 8080;
    public static boolean requestType = true;
    public static PooledString nameParam = PooledString.fromString("name");
    public static PooledString emailParam = PooledString.fromString("email");
    public static PooledString defaultEmail = null;
    public static PooledString fallbackEmail = null;
    public static String baseText = "puzzle";
    public static int mode = 0;

    private SceneMember member = null;
    private Owner owner = null;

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

    public void detachOwner(PooledElement element) {
        if (element == owner) {
            owner = null;
        }
        removeNode(element);
    }

    public void flushPending() {
        if (isUpdating()) {
            endUpdate();
            beginUpdate();
        }
    }

    public PooledString getRootKey() {
        return getSceneGraph().getRootKey();
    }

    public void attachMember(SceneMember member) {
        if (this.member != null) {
            this.member.delete();
        }
        this.member = member;
        setRootKey(getTempNode());
    }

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

    public void handleEvent(RefCounted event) {
        beginUpdate();
        Cursor nodes = getNodeList();
        while (nodes.hasNext()) {
            Object node = nodes.next();
            if (node instanceof EventReceiver) {
                ((EventReceiver) node).receiveEvent(event);
            }
        }
        nodes.delete();
        endUpdate();
    }

    public void reuse() {
        super.reuse();
        member = null;
        owner = null;
    }

    public void recycle() {
        if (member != null) {
            member.delete();
            member = null;
        }
        owner = null;
        super.recycle();
    }
}
