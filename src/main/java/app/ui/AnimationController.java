/*
 * AnimationController ties one pooled view to a card sprite on its parent and to the board's
 * command panel, and it keeps panel variables and the board's item state in step. attach() finds
 * the sprite through the owner peer's next shadow, listens to it, and copies the bubble style's
 * keys into owned handles. start() opens the panel with those handles, and stop() closes it. On
 * each tick, processEvents() reads control variables. These can trigger refreshState(), which
 * pushes item state into the panel, or applyState(), which pulls panel values into the item and
 * shows the frame that matches the chosen entry. advanceFrame() then steps a four-frame cycle that
 * writes the lead, middle and trail frame variables. Instances come from a shared TrackedPool, and
 * every PooledString field holds its own duplicate, which is deleted when it is replaced or
 * released.
 */
package app.ui;

import app.pool2.BubbleStyle;
import app.pool2.ButtonState;
import app.pool2.ChoiceEntry;
import app.pool2.FrameHolder;
import app.pool2.ItemState;
import app.pool2.WidgetShadow;
import app.scene.SceneBase;
import app.core.PageListener;
import app.pool2.ButtonGroup;
import app.applet.Config;
import app.applet.ElementListener;
import app.applet.PageController;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.Cursor;
import neat.pool.PooledString;
import neat.pool.TextFactory;
import neat.system.TrackedPool;
import neat.system.applet.AppletSurface;

/**
 * Listens for page ticks and for events from its bound sprite. The spec returned by getSpec() is
 * cast to WidgetShadow throughout, which onSourceAttached enforces.
 */
public class AnimationController extends BaseView
    implements PageListener, ElementListener {

    /**
     * A single pool for the class backs obtain() and delete().
     */
    private static TrackedPool pool = new TrackedPool(AnimationController.class);
    /**
     * Key of the bound CardSprite, held as an owned duplicate. While it is null, every sprite
     * lookup below is skipped.
     */
    private PooledString entityRef = null;
    /**
     * Owned copies of the bubble style's primary and secondary keys. attach() and applyState() set
     * them, and start() seeds the panel with them.
     */
    private PooledString primaryHandle = null;
    private PooledString secondaryHandle = null;
    private boolean active;
    private boolean running;
    /**
     * Snapshot of running taken in deactivate(), so that activate() can restart the panel.
     */
    private boolean resumeRunning;
    private boolean locked;
    /**
     * Set by startAnimation() and cleared by stopAnimation(). updateFrame() and advanceFrame() do
     * nothing while it is false.
     */
    private boolean animating;
    /**
     * Ticks spent in the current frame. frameIndex cycles through 0 to 3.
     */
    private int elapsed;
    private int frameIndex;

    /**
     * Calls release() first, so attaching again drops the old sprite, its listener and the old
     * handles. The new sprite is given the current active, pressed and locked flags, so flags set
     * before attach still show.
     */
    public void attach() {
        release();
        WidgetShadow shadow = (WidgetShadow) getSpec();
        if (shadow.ownerPeer != null) {
            BoundMember binding = shadow.ownerPeer.nextShadow();
            if (!(binding instanceof ButtonGroup)) {
                throw new RuntimeException(new StringBuffer(decryptString("")).append(binding).toString());
            }
            // Duplicated so that the field owns a copy that release() can delete without touching
            // the binding's key.
            entityRef = binding.getKey().duplicate();
            CardSprite element = (CardSprite) parent.bindRequest((ButtonGroup) binding);
            if (element != null) {
                element.addListener(this);
                element.setActive(active);
                element.setPressed(running);
                element.setLocked(locked);
            }
        }
        // Each old handle is deleted before it is replaced. A null key on the bubble style leaves
        // the handle null.
        BubbleStyle bubble = getBoard().getBubbleStyle();
        if (bubble != null) {
            if (primaryHandle != null) {
                primaryHandle.delete();
                primaryHandle = null;
            }
            if (bubble.primaryKey != null) {
                primaryHandle = bubble.primaryKey.duplicate();
            }
            if (secondaryHandle != null) {
                secondaryHandle.delete();
                secondaryHandle = null;
            }
            if (bubble.secondaryKey != null) {
                secondaryHandle = bubble.secondaryKey.duplicate();
            }
        }
    }

    /**
     * Unregisters as listener and removes the sprite node from the parent, then deletes the owned
     * key and both handles.
     */
    public void release() {
        if (entityRef != null) {
            CardSprite element = (CardSprite) parent.getNodeByKey(entityRef);
            if (element != null) {
                element.removeListener(this);
                parent.removeNode(element);
            }
            if (entityRef != null) {
                entityRef.delete();
                entityRef = null;
            }
        }
        if (primaryHandle != null) {
            primaryHandle.delete();
            primaryHandle = null;
        }
        if (secondaryHandle != null) {
            secondaryHandle.delete();
            secondaryHandle = null;
        }
    }

    /**
     * Repeat calls do nothing. If the panel was running when deactivate() ran, start() reopens it.
     */
    public void activate() {
        if (active) {
            return;
        }
        active = true;
        if (entityRef != null) {
            CardSprite element = (CardSprite) parent.getNodeByKey(entityRef);
            if (element != null) {
                element.setActive(true);
            }
        }
        if (resumeRunning) {
            start();
        }
    }

    public void deactivate() {
        if (!active) {
            return;
        }
        resumeRunning = running;
        // stop() runs while active is still true, because stop() returns early when the controller
        // is inactive. Setting active to false first would leave the panel open.
        stop();
        active = false;
        if (entityRef != null) {
            CardSprite element = (CardSprite) parent.getNodeByKey(entityRef);
            if (element != null) {
                element.setActive(false);
            }
        }
    }

    /**
     * Needs active and not yet running. beginDisplay() here is paired with endDisplay() in stop().
     */
    public void start() {
        if (!active) {
            return;
        }
        if (running) {
            return;
        }
        running = true;
        getBoard().beginDisplay();
        if (entityRef != null) {
            CardSprite element = (CardSprite) parent.getNodeByKey(entityRef);
            if (element != null) {
                element.setPressed(true);
            }
        }
        // When both the panel and a content peer exist, the panel is opened, seeded and shown, and
        // the method returns. Otherwise applyState() runs at once.
        CommandPanel panel = getBoard().getCommandPanel();
        if (panel != null) {
            WidgetShadow shadow = (WidgetShadow) getSpec();
            if (shadow.contentPeer != null) {
                panel.open(shadow.contentPeer);
                // A variable is seeded only when both the variable name and the stored handle
                // exist.
                if (shadow.primaryVar != null && primaryHandle != null) {
                    panel.setValue(shadow.primaryVar, primaryHandle);
                }
                if (shadow.secondaryVar != null && secondaryHandle != null) {
                    panel.setValue(shadow.secondaryVar, secondaryHandle);
                }
                panel.show();
                return;
            }
        }
        applyState();
    }

    /**
     * Reverses start(): ends the display, closes and hides the panel, and releases the sprite's
     * pressed look. Does nothing when inactive or not running.
     */
    public void stop() {
        if (!active) {
            return;
        }
        if (!running) {
            return;
        }
        running = false;
        getBoard().endDisplay();
        CommandPanel panel = getBoard().getCommandPanel();
        if (panel != null) {
            panel.close();
            panel.hide();
        }
        if (entityRef != null) {
            CardSprite element = (CardSprite) parent.getNodeByKey(entityRef);
            if (element != null) {
                element.setPressed(false);
            }
        }
    }

    /**
     * The flag is stored even when no sprite is bound, so that a later attach() can apply it.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
        if (entityRef != null) {
            CardSprite element = (CardSprite) parent.getNodeByKey(entityRef);
            if (element != null) {
                element.setLocked(locked);
            }
        }
    }

    /**
     * Pushes item state into panel variables. When the panel lacks a complete pair and the content
     * has exactly one entry, that entry's pair is used. For example, a single entry (A,B) with the
     * primary variable unset gives primary A, secondary B and hasBoth 1.
     */
    private void refreshState() {
        CommandPanel panel = getBoard().getCommandPanel();
        if (panel == null) {
            return;
        }
        WidgetShadow shadow = (WidgetShadow) getSpec();
        PooledString primaryValue = null;
        if (shadow.primaryVar != null) {
            primaryValue = panel.getValue(shadow.primaryVar);
        }
        PooledString secondaryValue = null;
        if (shadow.secondaryVar != null) {
            secondaryValue = panel.getValue(shadow.secondaryVar);
        }
        // Set to 1 only when both values are non-null.
        int hasBoth = primaryValue != null && secondaryValue != null ? 1 : 0;
        if (shadow.content != null) {
            if (hasBoth == 0 && shadow.content.size() == 1) {
                ChoiceEntry entry = (ChoiceEntry) shadow.content.get(0);
                primaryValue = entry.first;
                secondaryValue = entry.second;
                hasBoth = 1;
            }
            // A complete pair that matches no content entry stops the panel, opens the bubble URL
            // when one is set, and skips every update below.
            if (hasBoth != 0) {
                int found = 0;
                Cursor cursor = shadow.content.parameterCursor();
                while (cursor.hasNext()) {
                    ChoiceEntry entry = (ChoiceEntry) cursor.next();
                    if (entry.first != null && entry.first.equals(primaryValue) && entry.second != null && entry.second.equals(secondaryValue)) {
                        found = 1;
                        break;
                    }
                }
                // The cursor is deleted after the loop, including when the loop ends by break.
                cursor.delete();
                if (found == 0) {
                    stop();
                    BubbleStyle bubble = getBoard().getBubbleStyle();
                    if (bubble.url != null) {
                        ((AppletSurface) parent.getService(AppletSurface.lockKey)).openUrl(bubble.url);
                    }
                    return;
                }
            }
        }
        // savedVar becomes TRUE only when the feature flag is on, a page controller exists, the
        // pair is complete and the controller holds an entry for it. In every other case it is
        // FALSE.
        if (shadow.savedVar != null) {
            int found = 0;
            if (Config.featureEnabled) {
                PageController controller = getBoard().getPageController();
                if (controller != null && hasBoth != 0) {
                    found = controller.getEntryValue(primaryValue, secondaryValue) == null ? 0 : 1;
                }
            }
            panel.setValue(shadow.savedVar, found != 0 ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
        }
        // When a resume value is configured, startVar is written as FALSE.
        if (shadow.startVar != null && shadow.resumeValue != null) {
            panel.setValue(shadow.startVar, ButtonState.VARIABLE__BUTTON__FALSE);
        }
        ItemState item = getBoard().findItemState(primaryValue, secondaryValue);
        if (item != null && shadow.shownVar != null) {
            panel.setValue(shadow.shownVar, !item.hidden ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
        }
        if (item != null && shadow.enabledVar != null) {
            panel.setValue(shadow.enabledVar, item.enabled ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
        }
        if (item != null && shadow.selectedVar != null) {
            panel.setValue(shadow.selectedVar, item.selected ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
        }
        // Label fallback order is the item's label, then defaultLabel, then secondDefaultLabel,
        // then thirdDefaultLabel. If all are null, labelVar is left as it is.
        if (shadow.labelVar != null) {
            if (item != null && item.label != null) {
                panel.setValue(shadow.labelVar, item.label);
            } else if (shadow.defaultLabel != null) {
                panel.setValue(shadow.labelVar, shadow.defaultLabel);
            } else if (shadow.secondDefaultLabel != null) {
                panel.setValue(shadow.labelVar, shadow.secondDefaultLabel);
            } else if (shadow.thirdDefaultLabel != null) {
                panel.setValue(shadow.labelVar, shadow.thirdDefaultLabel);
            }
        }
        // Restarts the frame cycle at frame 0 and draws it, then clears refreshedVar.
        startAnimation();
        if (shadow.refreshedVar != null) {
            panel.clearValue(shadow.refreshedVar);
        }
    }

    /**
     * Pulls panel values back into the matching ItemState, then shows the frame bound to the
     * chosen entry. Any running frame cycle is halted first. The method returns early when there
     * is no panel or no item for the pair.
     */
    public void applyState() {
        stopAnimation();
        CommandPanel panel = getBoard().getCommandPanel();
        if (panel == null) {
            return;
        }
        WidgetShadow shadow = (WidgetShadow) getSpec();
        PooledString primaryValue = null;
        if (shadow.primaryVar != null) {
            primaryValue = panel.getValue(shadow.primaryVar);
        }
        PooledString secondaryValue = null;
        if (shadow.secondaryVar != null) {
            secondaryValue = panel.getValue(shadow.secondaryVar);
        }
        int hasBoth = primaryValue != null && secondaryValue != null ? 1 : 0;
        if (shadow.content != null && hasBoth == 0 && shadow.content.size() == 1) {
            ChoiceEntry entry = (ChoiceEntry) shadow.content.get(0);
            primaryValue = entry.first;
            secondaryValue = entry.second;
            hasBoth = 1;
        }
        ItemState item = getBoard().findItemState(primaryValue, secondaryValue);
        if (item == null) {
            return;
        }
        int changed = 0;
        // Each boolean variable changes the item only when the panel holds a value for it, and
        // changed records whether any field moved.
        if (shadow.shownVar != null) {
            PooledString value = panel.getValue(shadow.shownVar);
            if (value != null) {
                // The mapping is inverted here. Any value other than TRUE, not only FALSE, marks
                // the item hidden.
                boolean hidden = !value.equals(ButtonState.VARIABLE__BUTTON__TRUE);
                if (item.hidden != hidden) {
                    item.hidden = hidden;
                    changed = 1;
                }
            }
        }
        if (shadow.enabledVar != null) {
            PooledString value = panel.getValue(shadow.enabledVar);
            if (value != null) {
                boolean matches = value.equals(ButtonState.VARIABLE__BUTTON__TRUE);
                if (item.enabled != matches) {
                    item.enabled = matches;
                    changed = 1;
                }
            }
        }
        if (shadow.selectedVar != null) {
            PooledString value = panel.getValue(shadow.selectedVar);
            if (value != null) {
                boolean matches = value.equals(ButtonState.VARIABLE__BUTTON__TRUE);
                if (item.selected != matches) {
                    item.selected = matches;
                    changed = 1;
                }
            }
        }
        if (shadow.labelVar != null) {
            PooledString value = panel.getValue(shadow.labelVar);
            // The label is replaced only when it differs. The old label is deleted and the new one
            // duplicated, so the item owns its copy.
            if (value != null && !value.equals(item.label)) {
                if (item.label != null) {
                    item.label.delete();
                }
                item.label = value.duplicate();
                changed = 1;
            }
        }
        // The bubble style is saved at most once, however many fields changed.
        if (changed != 0) {
            getBoard().saveBubbleStyle();
        }
        getBoard().setLabel(item.label);
        ShadowBinding binding = null;
        // The locals are swapped for duplicates, so the deletes at the end of the method release
        // copies and not the panel's own strings. The handles get separate duplicates.
        if (shadow.content != null) {
            if (primaryValue != null) {
                primaryValue = primaryValue.duplicate();
                if (primaryHandle != null) {
                    primaryHandle.delete();
                }
                primaryHandle = primaryValue.duplicate();
            }
            if (secondaryValue != null) {
                secondaryValue = secondaryValue.duplicate();
                if (secondaryHandle != null) {
                    secondaryHandle.delete();
                }
                secondaryHandle = secondaryValue.duplicate();
            }
            // The first entry that matches the pair and carries a non-null shadow supplies the
            // binding.
            if (hasBoth != 0) {
                Cursor cursor = shadow.content.parameterCursor();
                while (cursor.hasNext()) {
                    ChoiceEntry entry = (ChoiceEntry) cursor.next();
                    if (entry.first != null && entry.first.equals(primaryValue) && entry.second != null && entry.second.equals(secondaryValue) && entry.shadow != null) {
                        binding = entry.shadow;
                        break;
                    }
                }
                cursor.delete();
            }
        }
        if (binding == null) {
            stop();
            return;
        }
        // Stays -1 unless resuming. For example, if startVar equals resumeValue and the controller
        // holds "3" for the pair, newIndex becomes 3 and endCommand() is called.
        int newIndex = -1;
        if (Config.featureEnabled && shadow.startVar != null) {
            PooledString value = panel.getValue(shadow.startVar);
            if (value != null && value.equals(shadow.resumeValue)) {
                PageController controller = getBoard().getPageController();
                if (controller != null) {
                    PooledString temp = controller.getEntryValue(primaryValue, secondaryValue);
                    if (temp != null) {
                        newIndex = TextFactory.parseInt(temp);
                        getBoard().endCommand();
                    }
                }
            }
        }
        // The panel is closed before the frame is shown. stop() does nothing if the controller is
        // not running.
        stop();
        FrameHolder frame = (FrameHolder) binding.nextShadow();
        if (frame == null) {
            return;
        }
        // The frame is read from the binding before unbind() is called.
        binding.unbind();
        // The chosen pair is stored as the bubble style's keys and saved, so a later attach()
        // copies them into the handles.
        BubbleStyle bubble = getBoard().getBubbleStyle();
        if (bubble != null) {
            if (bubble.primaryKey != null) {
                bubble.primaryKey.delete();
                bubble.primaryKey = null;
            }
            if (primaryValue != null) {
                bubble.primaryKey = primaryValue.duplicate();
            }
            if (bubble.secondaryKey != null) {
                bubble.secondaryKey.delete();
                bubble.secondaryKey = null;
            }
            if (secondaryValue != null) {
                bubble.secondaryKey = secondaryValue.duplicate();
            }
            getBoard().saveBubbleStyle();
        }
        getBoard().setItemState(item);
        getBoard().showFrame(frame, primaryValue, secondaryValue, newIndex);
        if (primaryValue != null) {
            primaryValue.delete();
        }
        if (secondaryValue != null) {
            secondaryValue.delete();
        }
    }

    /**
     * Runs when the bound sprite is activated. If the panel is running, pending panel commands are
     * handled first. If they already stopped it, nothing more happens, and otherwise it is
     * stopped. If the panel is not running, the controller registers itself with the board.
     */
    private void handleCallback() {
        if (!active) {
            return;
        }
        getBoard().pollState();
        if (running) {
            processEvents();
            if (!running) {
                return;
            }
        }
        if (running) {
            stop();
        } else {
            getBoard().registerAnimation(this);
        }
    }

    /**
     * Checks the control variables in this order: refresh, start, apply, close, link. Refresh,
     * apply and link are reset to FALSE before acting, so each setting fires once. startVar and
     * closeVar are not reset here. A stop() or applyState() call earlier in the sequence does not
     * skip the later checks.
     */
    private void processEvents() {
        if (!active) {
            return;
        }
        if (!running) {
            return;
        }
        CommandPanel panel = getBoard().getCommandPanel();
        if (panel == null) {
            return;
        }
        WidgetShadow shadow = (WidgetShadow) getSpec();
        if (shadow.refreshVar != null) {
            PooledString value = panel.getValue(shadow.refreshVar);
            if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
                panel.setValue(shadow.refreshVar, ButtonState.VARIABLE__BUTTON__FALSE);
                refreshState();
            }
        }
        if (shadow.startVar != null) {
            PooledString value = panel.getValue(shadow.startVar);
            if (value != null && (value.equals(shadow.resumeValue) || value.equals(shadow.startNewValue))) {
                applyState();
            }
        }
        if (shadow.applyVar != null) {
            PooledString value = panel.getValue(shadow.applyVar);
            if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
                panel.setValue(shadow.applyVar, ButtonState.VARIABLE__BUTTON__FALSE);
                applyState();
            }
        }
        if (shadow.closeVar != null) {
            PooledString value = panel.getValue(shadow.closeVar);
            if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
                stop();
            }
        }
        if (shadow.linkVar != null) {
            PooledString value = panel.getValue(shadow.linkVar);
            if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
                panel.setValue(shadow.linkVar, ButtonState.VARIABLE__BUTTON__FALSE);
                BubbleStyle bubble = getBoard().getBubbleStyle();
                if (bubble.url != null) {
                    ((AppletSurface) parent.getService(AppletSurface.lockKey)).openUrl(bubble.url);
                }
            }
        }
    }

    public PooledString getPrimaryHandle() {
        return primaryHandle;
    }

    public PooledString getSecondaryHandle() {
        return secondaryHandle;
    }

    /**
     * Runs only while running and while a panel exists. It resets elapsed and frameIndex and draws
     * the first frame at once.
     */
    private void startAnimation() {
        if (!running) {
            return;
        }
        if (getBoard().getCommandPanel() == null) {
            return;
        }
        animating = true;
        elapsed = 0;
        frameIndex = 0;
        updateFrame();
    }

    private void stopAnimation() {
        animating = false;
    }

    /**
     * Three tracks change frame at staggered times. Lead switches to the next frame 2 x frameLag
     * ticks before the duration ends, middle switches 1 x frameLag before, and trail switches at
     * the frame change itself. Example: duration 10, lag 2, frameIndex 1, elapsed 6. Lead reaches
     * its threshold of 6 and shows frame 2, middle (threshold 8) stays at 1, and trail shows 1.
     */
    private void updateFrame() {
        if (!animating) {
            return;
        }
        CommandPanel panel = getBoard().getCommandPanel();
        if (panel == null) {
            return;
        }
        WidgetShadow shadow = (WidgetShadow) getSpec();
        int next = frameIndex + 1;
        // The next frame wraps from 3 back to 0.
        if (next >= 4) {
            next = 0;
        }
        int changed = 0;
        int sel1;
        if (elapsed >= shadow.frameDuration - 2 * shadow.frameLag) {
            sel1 = next;
        } else {
            sel1 = frameIndex;
        }
        PooledString value1 = null;
        switch (sel1) {
            default:
                break;
            case 0:
                value1 = shadow.leadFrame0;
                break;
            case 1:
                value1 = shadow.leadFrame1;
                break;
            case 2:
                value1 = shadow.leadFrame2;
                break;
            case 3:
                value1 = shadow.leadFrame3;
                break;
        }
        // A variable is written only when its frame value exists and differs from the panel's
        // current value. This lets rebuildLines() run once and only when something changed.
        if (value1 != null && shadow.leadFrameVar != null && !value1.equals(panel.getValue(shadow.leadFrameVar))) {
            panel.setValue(shadow.leadFrameVar, value1);
            changed = 1;
        }
        int sel2;
        if (elapsed >= shadow.frameDuration - 1 * shadow.frameLag) {
            sel2 = next;
        } else {
            sel2 = frameIndex;
        }
        PooledString value2 = null;
        switch (sel2) {
            default:
                break;
            case 0:
                value2 = shadow.middleFrame0;
                break;
            case 1:
                value2 = shadow.middleFrame1;
                break;
            case 2:
                value2 = shadow.middleFrame2;
                break;
            case 3:
                value2 = shadow.middleFrame3;
                break;
        }
        if (value2 != null && shadow.middleFrameVar != null && !value2.equals(panel.getValue(shadow.middleFrameVar))) {
            panel.setValue(shadow.middleFrameVar, value2);
            changed = 1;
        }
        int current = frameIndex;
        PooledString value3 = null;
        switch (current) {
            default:
                break;
            case 0:
                value3 = shadow.trailFrame0;
                break;
            case 1:
                value3 = shadow.trailFrame1;
                break;
            case 2:
                value3 = shadow.trailFrame2;
                break;
            case 3:
                value3 = shadow.trailFrame3;
                break;
        }
        if (value3 != null && shadow.trailFrameVar != null && !value3.equals(panel.getValue(shadow.trailFrameVar))) {
            panel.setValue(shadow.trailFrameVar, value3);
            changed = 1;
        }
        if (changed != 0) {
            panel.rebuildLines();
        }
    }

    /**
     * Adds ticks to elapsed. Once elapsed is strictly greater than the duration, it resets to 0
     * and the overshoot is dropped, then frameIndex advances mod 4. Example: duration 10, elapsed
     * 9, amount 3 gives 12, which is over 10, so elapsed becomes 0 and frameIndex rises by one.
     */
    private void advanceFrame(int amount) {
        if (!animating) {
            return;
        }
        elapsed += amount;
        WidgetShadow shadow = (WidgetShadow) getSpec();
        if (elapsed > shadow.frameDuration) {
            elapsed = 0;
            if (++frameIndex >= 4) {
                frameIndex = 0;
            }
        }
        updateFrame();
    }

    /**
     * Rejects any spec that is not a WidgetShadow, because every method here casts getSpec() to
     * that type.
     */
    protected void onSourceAttached(SceneBase scene) {
        super.onSourceAttached(scene);
        if (!(scene instanceof WidgetShadow)) {
            throw new RuntimeException(new StringBuffer(decryptString("")).append(scene).toString());
        }
    }

    protected void onActivate() {
        attach();
    }

    /**
     * Panel commands are handled before the frame advances, so changes made in this tick take
     * effect before the redraw.
     */
    public void onTick(int ticks) {
        processEvents();
        advanceFrame(ticks);
    }

    /**
     * Events from any sprite whose key differs from entityRef are ignored.
     */
    public void onEntityActivated(CardSprite element) {
        if (element.getKey().equals(entityRef)) {
            handleCallback();
        }
    }

    public void onEntityChanged(CardSprite element) {
    }

    /**
     * Only the owned key is dropped. After that, every sprite lookup is skipped until the next
     * attach().
     */
    public void onEntityRemoved(CardSprite element) {
        if (element.getKey().equals(entityRef)) {
            entityRef.delete();
            entityRef = null;
        }
    }

    public static AnimationController obtain() {
        return (AnimationController) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * A reused instance starts active and idle. elapsed and frameIndex are not reset here, and
     * startAnimation() resets them.
     */
    public void reuse() {
        super.reuse();
        active = true;
        running = false;
        locked = false;
        animating = false;
    }

    /**
     * Releases the sprite and the handles before the superclass recycles the instance.
     */
    public void recycle() {
        release();
        super.recycle();
    }

    /**
     * Converts the checked ClassNotFoundException into a NoClassDefFoundError that carries the
     * same message.
     */
    static Class forName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * XORs each character once with one of five constants chosen by the character's position mod
     * 5, then returns the result as a new String. The flag switch makes the inner loop handle one
     * character per pass.
     */
    private static String decryptString(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        int flag = length == 1 ? 0 : 1;
        while (true) {
            if (flag != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                flag = 0; // resume at index
                continue;
            }
            char[] buf = chars;
            int pos = index;
            while (true) {
                char c = buf[pos];
                int key;
                switch (index % 5) { // rotating xor key
                    default:
                        key = 20;
                        break;
                    case 0:
                        key = 52;
                        break;
                    case 1:
                        key = 72;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 85;
                        break;
                }
                buf[pos] = (char) (c ^ key);
                index++;
                if (length != 0) {
                    flag = 1; // exit loop
                    break;
                }
                buf = chars;
                pos = length;
            }
        }
    }
}
