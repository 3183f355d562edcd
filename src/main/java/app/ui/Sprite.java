package app.ui;

import app.applet.Registrable;
import app.applet.HandleListener;
import app.core.LifecycleListener;
import app.core.PageListener;
import app.core.Pausable;
import app.grid.CellModel;
import app.grid.Drawable;
import app.grid.Grid;
import app.net.Hittable;
import app.pool2.ActorData;
import app.pool2.EntityData;
import app.scene.SceneBase;
import neat.cache.ShadowBinding;
import neat.geometry.Angle;
import neat.pool.FloatMath;
import neat.pool.PooledString;
import neat.system.graphics.renderer.Canvas;

/**
 * Scene element. Owns a grid position, a cell model, a front node with an
 * optional back node for flipping, and the selection state.
 *
 * Lifecycle: reuse() prepares the instance, recycle() releases everything it holds.
 */
public abstract class Sprite extends BaseView implements PageListener, Pausable, LifecycleListener, ValueSource, Registrable, SelectCallback {

    private boolean alive;

    /** grid coordinates */
    private int gridX;
    private int gridY;

    /* whether the model is registered on the grid */
    private boolean tracked;

    private boolean registered;

    private int lastGridX;
    private int lastGridY;
    private CellModel model = null;

    private boolean visible;

    /* render nodes */
    private Canvas frontNode = null;

    private Canvas backNode = null;

    /** front node full size */
    private int baseWidth;
    private int baseHeight;

    private boolean active;

    private boolean needsPosition;

    private float angle;

    private int offsetX;

    private int offsetY;

    private int contentWidth;
    private int contentHeight;
    private boolean needsSize;
    private int baseScale;
    private int scale;
    private boolean needsScale;

    private int insetX;
    private int insetY;

    private boolean needsLayout;

    /* flip animation */
    private boolean facing;
    private float flipDuration;
    private boolean flipping;
    private float flipAngle;
    private float flipSpeed;
    private int flipSteps;

    /* selection interaction state */
    private boolean touchable;

    /** Z order */

    private int zOrder;

    /** Animation node */

    private FadingHighlight animation = null;

    /** Transition node */

    private FadeEffect pendingTween = null;

    private boolean adding;

    /** Per-entity listener */

    private Spawner listener = null;

    private boolean paused;

    /** Holder this sprite is attached to */

    private Callback holder = null;

    private int tag;

    /** Layer; -1 by default */

    private int layer;

    protected EntityData drawable = null;

    /** Hit shape */

    private PooledString hitShape = null;

    protected void setAlive(boolean isAlive) {
        alive = isAlive;
    }

    public boolean isAlive() {
        return alive;
    }

    /**
     * Marks the position changed: syncs the model and marks the node position dirty.
     */
    protected void markChanged() {
        requestSync();
        markPositionDirty();
    }

    /**
     * Move back to origin (0,0) and rebind the model.
     */
    private void resetToOrigin() {
        gridX = 0;
        gridY = 0;
        markChanged();
        attachModel();
    }

    /**
     * Set grid coordinates.
     */
    public void setGridPosition(int gx, int gy) {
        if (gridX == gx && gridY == gy) return;
        gridX = gx;
        gridY = gy;
        markChanged();
    }

    /**
     * Set sprite grid x-coordinate.
     */
    public void setGridX(int gx) {
        if (gridX == gx) return;
        gridX = gx;
        markChanged();
    }

    /**
     * Set sprite grid y-coordinate.
     */
    public void setGridY(int gy) {
        if (gridY == gy) return;
        gridY = gy;
        markChanged();
    }

    /**
     * Convert the given column/row through the grid map and set the position.
     */
    public void setPixelPosition(int px, int py) {
        Grid g = HandleRegistry.getGrid();
        setGridPosition(g.columnToX(px), g.rowToY(py));
    }

    /**
     * Snap to the origin of the current grid cell.
     */
    public void snapToGrid() {
        Grid g = HandleRegistry.getGrid();
        setGridPosition(g.columnToX(g.xToColumn(gridX)), g.rowToY(g.yToRow(gridY)));
    }

    /**
     * Sprite grid x-coordinate.
     */
    public int getGridX() {
        return gridX;
    }

    /**
     * Sprite grid y-coordinate.
     */
    public int getGridY() {
        return gridY;
    }

    /**
     * True when the current grid position maps to a valid cell.
     */
    public boolean isValidCell() {
        return HandleRegistry.getGrid().indexOf(gridX, gridY) >= 0;
    }

    /**
     * Column of the current grid x.
     */
    public int getColumnX() {
        return HandleRegistry.getGrid().xToColumn(gridX);
    }

    /**
     * Row of the current grid y.
     */
    public int getRowY() {
        return HandleRegistry.getGrid().yToRow(gridY);
    }

    /**
     * True when the sprite sits on a cell origin.
     */
    public boolean isGridAligned() {
        Grid g = HandleRegistry.getGrid();
        int x = g.columnToX(g.xToColumn(gridX));
        int y = g.rowToY(g.yToRow(gridY));
        return gridX == x && gridY == y;
    }

    /**
     * True when the sprite sits on a column origin.
     */
    public boolean isColumnAligned() {
        Grid g = HandleRegistry.getGrid();
        int x = g.columnToX(g.xToColumn(gridX));
        return gridX == x;
    }

    /**
     * True when the sprite sits on a row origin.
     */
    public boolean isRowAligned() {
        Grid g = HandleRegistry.getGrid();
        int y = g.rowToY(g.yToRow(gridY));
        return gridY == y;
    }

    /**
     * Whether the model lies inside the grid.
     */
    public boolean isModelValid() {
        return getModel().isInside(HandleRegistry.getGrid());
    }

    /**
     * Unregister the model, rebind it to the grid and sync it again.
     */
    private void attachModel() {
        unregisterModel();
        model.bind(HandleRegistry.getGrid());
        requestSync();
    }

    /**
     * Synchronize model with grid.
     */
    private void requestSync() {
        syncModel();
    }

    protected Drawable getModel() {
        return model;
    }

    protected Hittable getSpriteModel() {
        return (Hittable) getModel();
    }

    /**
     * Model width.
     */
    public int getModelWidth() {
        return model.getWidth();
    }

    /**
     * Model height.
     */
    public int getModelHeight() {
        return model.getHeight();
    }

    /**
     * Control whether the sprite registers its model on the grid.
     *
     * @see #syncModel()
     */
    protected void setTracked(boolean flag) {
        tracked = flag;
    }

    /**
     * Move the model to the current grid position, re-registering it on the grid when tracked.
     */
    protected void syncModel() {
        Grid grid = HandleRegistry.getGrid();

        boolean wasRegistered = tracked && registered;

        // Remove from the old position
        if (wasRegistered) {
            if (lastGridX != gridX || lastGridY != gridY) {
                model.setPosition(lastGridX, lastGridY);
            }
            grid.remove(this, model);
        }

        // Update model position (always)
        model.setPosition(gridX, gridY);

        // Register at the new position
        if (tracked) {
            lastGridX = gridX;
            lastGridY = gridY;
            registered = true;
            grid.add(this, model);
        }
    }

    /**
     * Unregister model from the grid.
     */
    private void unregisterModel() {
        if (registered) {
            registered = false;
            HandleRegistry.getGrid().remove(this, model);
        }
    }

    protected void setVisible(boolean b) {
        visible = b;
    }

    /**
     * Visibility; false while the scene is locked.
     */
    public boolean isShown() {
        if (getBoard().isLocked()) return false;
        return visible;
    }

    // region — Node management

    /**
     * Set front node. Marks everything for the next refresh.
     */
    protected void setFront(ShadowBinding binding) {
        releaseFront();
        frontNode = parent.getCanvasNode(binding);
        if (frontNode == null)
            throw new RuntimeException(new StringBuffer(unscramble("")).append(binding).toString());
        baseWidth = frontNode.getWidth();
        baseHeight = frontNode.getHeight();
        needsPosition = true;
        needsSize = true;
        angle = 0;
        contentWidth = frontNode.getWidth();
        contentHeight = frontNode.getHeight();
        needsScale = true;
        baseScale = 100;
        scale = baseScale;
        needsLayout = true;
        insetX = 0;
        insetY = 0;
        updateNodeVisibility();
    }

    /**
     * Release front node.
     */
    private void releaseFront() {
        if (frontNode != null) {
            parent.removeText(frontNode);
            frontNode = null;
        }
    }

    /**
     * Get front node.
     */
    protected Canvas getFrontNode() {
        return frontNode;
    }

    /**
     * Set back node, shown while flipped.
     */
    protected void setBack(ShadowBinding binding) {
        releaseBack();
        backNode = parent.getCanvasNode(binding);
        if (backNode == null)
            throw new RuntimeException(new StringBuffer(unscramble("")).append(binding).toString());
        needsPosition = true;
        needsSize = true;
        needsScale = true;
        needsLayout = true;
        updateNodeVisibility();
    }

    /**
     * Release back node.
     */
    private void releaseBack() {
        if (backNode != null) {
            parent.removeText(backNode);
            backNode = null;
        }
    }

    /**
     * Get back node.
     */
    protected Canvas getBackNode() {
        return backNode;
    }

    /**
     * Is front node visible? (angle up to 90 or from 270, or no back node)
     */
    protected boolean isFrontVisible() {
        return frontNode != null && (angle <= 90 || angle >= 270 || backNode == null);
    }

    /**
     * Is back node visible?
     */
    protected boolean isBackVisible() {
        return backNode != null && !isFrontVisible();
    }

    /**
     * Update node visibility including front/back switch.
     *
     * @return true if visibility changed
     */
    private boolean updateNodeVisibility() {
        boolean changed = false;
        if (frontNode != null) {
            boolean show = isFrontVisible() && active;
            if (frontNode.isVisible() != show) {
                frontNode.setVisible(show);
                changed = true;
            }
        }
        if (backNode != null) {
            boolean show = isBackVisible() && active;
            if (backNode.isVisible() != show) {
                backNode.setVisible(show);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Current display node; null while inactive unless forced.
     *
     * @param force true to return the node even while inactive
     */
    private Canvas pickNode(boolean force) {
        if (!active && !force) return null;
        if (isFrontVisible()) return frontNode;
        if (isBackVisible()) return backNode;
        return null;
    }

    /**
     * Set active state. Reapplies size, position, scale, inset.
     */
    protected void setActive(boolean a) {
        if (active != a) {
            active = a;
            updateSize();
            updatePosition();
            updateScale();
            updateInset();
            updateNodeVisibility();
            onLayout();
            notifyUpdated();
            onStateChanged();
        }
    }

    /**
     * Apply all dirty state to the node and notify if anything changed.
     */
    private void refreshIfNeeded() {
        boolean dirty = false;
        if (needsSize) {
            dirty = true;
            updateSize();
        }
        if (needsPosition) {
            dirty = true;
            updatePosition();
        }
        if (needsScale) {
            dirty = true;
            updateScale();
        }
        if (needsLayout) {
            dirty = true;
            updateInset();
        }
        if (updateNodeVisibility()) dirty = true;
        if (dirty) {
            onLayout();
            notifyUpdated();
            onStateChanged();
        }
    }

    /**
     * Mark position dirty for batch refresh.
     */
    protected void markPositionDirty() {
        needsPosition = true;
    }

    /**
     * Apply the pixel position of the grid position plus the rotation offset.
     */
    private void updatePosition() {
        Canvas n = pickNode(true);
        if (n == null) return;
        needsPosition = false;
        int newX = getBoard().toPixelX(gridX) + offsetX;
        int newY = getBoard().toPixelY(gridY) + offsetY;
        if (newX != n.getX() || newY != n.getY())
            n.setPosition(newX, newY);
    }

    /**
     * Whether the point lies inside the node. Refreshes first.
     */
    protected boolean containsPoint(int px, int fy) {
        refreshIfNeeded();
        var node = pickNode(true);
        if (node != null) {
            int x = node.getX();
            int y = node.getY();
            int x2 = x + node.getWidth();
            int y2 = y + node.getHeight();
            return px >= x && px < x2 && fy >= y && fy < y2;
        }
        return false;
    }
    // endregion

    /**
     * Whether a front node is set.
     */
    public boolean hasNode() {
        return frontNode != null;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Center X of the node. Returns 0 if no node.
     */
    public int getCenterX() {
        Canvas n = pickNode(false);
        if (n == null) return 0;
        int centerX = n.getX() - offsetX;
        return centerX + contentWidth / 2;
    }

    /**
     * Center Y of the node. Returns 0 if no node.
     */
    public int getCenterY() {
        Canvas n = pickNode(false);
        if (n == null) return 0;
        int centerY = n.getY() - offsetY;
        return centerY + contentHeight / 2;
    }

    /**
     * Current on-screen width of node. Returns 0 if no node.
     */
    public int getWidthOnScreen() {
        Canvas n = pickNode(false);
        if (n == null) return 0;
        return n.getWidth();
    }

    /**
     * Current on-screen height of node. Returns 0 if no node.
     */
    public int getHeightOnScreen() {
        Canvas n = pickNode(false);
        if (n == null) return 0;
        return n.getHeight();
    }

    /**
     * Ratio of current width to original width.
     */
    public float getWidthRatio() {
        int currentW = getWidthOnScreen();
        if (currentW == 0) return 0f;
        if (currentW == contentWidth) return 1f;
        return (float) currentW / (float) contentWidth;
    }

    /**
     * Ratio of current height to original height.
     */
    public float getHeightRatio() {
        int currentH = getHeightOnScreen();
        if (currentH == 0) return 0f;
        if (currentH == contentHeight) return 1f;
        return (float) currentH / (float) contentHeight;
    }

    // region — Frame delegation to Canvas

    /**
     * Total frame count. Returns 0 if no node.
     */
    protected int getFrameCount() {
        if (frontNode == null) return 0;
        return frontNode.getFrameCount();
    }

    /**
     * Set frame. Clamps to the last frame. No-op if no node.
     */
    protected void setFrame(int index) {
        if (frontNode == null) return;
        if (index >= getFrameCount()) index = getFrameCount() - 1;
        frontNode.setFrame(index);
        onFrameChanged();
    }

    /**
     * Current frame index. Returns 0 if no node.
     */
    protected int getFrame() {
        if (frontNode == null) return 0;
        return frontNode.getFrame();
    }
    // endregion

    // region — Rotation/scale/inset

    /**
     * Node rotation angle (degrees), normalized to [0, 360).
     */
    protected void setAngle(float ang) {
        if (angle != ang) {
            angle = ang % 360f;
            if (angle < 0)
                angle = 360f + angle;
            needsSize = true;
            markScaleDirty();
        }
    }

    /**
     * Mark size dirty for batch update.
     */
    protected void markSizeDirty() {
        needsSize = true;
    }

    /**
     * Apply size from angle; the width follows cos(angle).
     * Marks position dirty after size change.
     */
    private void updateSize() {
        Canvas n = pickNode(true);
        if (n == null || contentWidth == 0 || contentHeight == 0) return;
        needsSize = false;
        if (angle != 0 && angle != 180) {
            float rad = (float) Math.cos(Angle.toRadians(-angle));
            int s = FloatMath.floor(contentWidth * rad);
            if (s < 0)
                s = -s;
            int h = contentHeight;
            offsetX = (contentWidth - s) / 2;
            if (s < 1)
                s = 1;
            if (h < 1)
                h = 1;
            n.setSize(s, h);
            offsetY = (contentHeight - h + 1) / 2;
        } else {
            offsetX = 0;
            offsetY = 0;
            if (insetX != 0 || insetY != 0)
                updateInset();
            else
                n.setSize(contentWidth, contentHeight);
        }
        markPositionDirty();
    }

    /**
     * Set scale as an offset from the base scale.
     */
    public void setScaleOffset(int offset) {
        scale = baseScale + offset;
        markScaleDirty();
    }

    /**
     * Total node scale (base scale + offset).
     */
    public int getScale() {
        return scale;
    }

    /**
     * Scale offset from the base scale.
     */
    public int getScaleOffset() {
        return scale - baseScale;
    }

    /**
     * Mark scale dirty for batch update.
     */
    protected void markScaleDirty() {
        needsScale = true;
    }

    /**
     * Apply scale to node.
     */
    private void updateScale() {
        Canvas n = pickNode(false);
        if (n == null) return;
        needsScale = false;
        n.setScale(scale / 100f, scale / 100f);
    }

    /**
     * Mark inset dirty for batch update.
     */
    protected void markInsetDirty() {
        needsLayout = true;
    }

    /**
     * Apply inset. Only applies when angle is 0 or 180. Sizes clamped to >= 1.
     */
    private void updateInset() {
        Canvas n = pickNode(false);
        if (n == null) return;
        needsLayout = false;
        if (angle != 0 && angle != 180) return; // skip inset while rotated
        int posX = 0, posY = 0, w = baseWidth, h = baseHeight;
        if (insetX != 0) {
            w = insetX < 0 ? (-insetX) : insetX;
            if (w <= 0) w = 1;
            if (insetX < 0) posX = baseWidth - w;
        }
        if (insetY != 0) {
            h = baseHeight - (insetY < 0 ? (-insetY) : insetY);
            if (h <= 0) h = 1;
            if (insetY < 0) posY = baseHeight - h;
        }
        n.setClip(posX, posY, w, h);
        n.setSize(w, h);
    }

    /**
     * Configure inset. A negative value anchors the visible region to the end.
     *
     * @param xi x-axis inset (0 = none)
     * @param yi y-axis inset (0 = none)
     */
    protected void setInset(int xi, int yi) {
        if (insetX != xi || insetY != yi) {
            insetX = xi;
            insetY = yi;
            markInsetDirty();
        }
    }
    // endregion

    // region — Flip animation

    /**
     * Set flip duration and initial orientation.
     */
    private void setFlipDuration(int duration, boolean isFacing) {
        flipDuration = duration;
        setFacing(isFacing);
    }

    /**
     * Full flip duration. Halved in fast mode.
     */
    protected float getFlipDuration() {
        if (getBoard().isFastMode()) return flipDuration / 2f;
        return flipDuration;
    }

    /**
     * getFlipDuration() truncated to int.
     */
    protected int getFlipDurationInt() {
        return (int) getFlipDuration();
    }

    /**
     * Check whether currently flipping.
     */
    protected boolean isFlipping() {
        return flipping;
    }

    /**
     * Set orientation without animation. Immediately applies corresponding angle.
     *
     * @param isFacing true for front, false for back
     */
    public void setFacing(boolean isFacing) {
        facing = isFacing;
        flipping = false;
        applyFacingAngle();
    }

    /**
     * Get current orientation.
     */
    public boolean isFacing() {
        return facing;
    }

    /**
     * Animated flip that always ends on the target orientation.
     * If already on the target and not flipping, flips away and back.
     *
     * @param targetFacing true to animate to front, false to animate to back
     */
    public void flipTo(boolean targetFacing) {
        if (!flipping && facing == targetFacing) {
            beginFlip(!targetFacing);
        }
        beginFlip(targetFacing);
    }

    /**
     * Start flip animation, or adjust the remaining steps of a running one.
     *
     * @see #flipTo(boolean)
     */
    public void beginFlip(boolean targetFacing) {
        if (!flipping) {
            if (facing != targetFacing) {
                flipping = true;
                flipSteps = 1;
                flipAngle = 0;
                flipSpeed = 1;
            }
        } else {
            if (facing == targetFacing)
                flipSteps = 2;
            else
                flipSteps = 1;
            flipSpeed = flipSteps;
        }
    }

    /**
     * Advance flip animation by elapsed time.
     */
    private void advanceFlip(int deltaStep) {
        if (!flipping) return;
        flipAngle += flipSpeed * (180f * deltaStep / getFlipDuration());
        if (flipAngle <= -180 || flipAngle >= 180) {
            flipSteps--;
            if (flipSteps <= 0)
                flipping = false;
            else if (flipAngle <= -180)
                flipAngle += 180;
            else if (flipAngle >= 180)
                flipAngle -= 180;
            facing = !facing;
        }
        applyFacingAngle();
    }

    /**
     * Convert orientation to angle (front=0, back=180) and add the flip progress.
     */
    private void applyFacingAngle() {
        float a;
        if (facing)
            a = 0;
        else
            a = 180;
        if (flipping)
            a += flipAngle;
        setAngle(a);
    }
    // endregion

    // region — Lifecycle

    public void onEvent(PooledEntity e) {
        if (!isAlive()) return;
    }

    /**
     * Notify selection via the CardTable.
     */
    private void notifyHidden() {
        CardTable table = getBoard().getCardTable();
        if (table != null)
            table.moveSelection(this, true);
    }

    /**
     * Animation node.
     */
    FadingHighlight getAnimation() {
        return animation;
    }

    /**
     * Animation node.
     */
    void setAnimation(FadingHighlight anim) {
        animation = anim;
    }

    /**
     * Notify press via the CardTable.
     */
    private void notifyAdded() {
        adding = true;
        var table = getBoard().getCardTable();
        if (table != null) {
            table.onPress(this);
        }
    }

    private void notifyRemoved() {
        adding = false;
        var table = getBoard().getCardTable();
        if (table != null) {
            table.onRelease(this);
        }
    }

    /**
     * Dispose transition node immediately.
     */
    void releaseTween() {
        adding = false;
        if (pendingTween != null) {
            pendingTween.delete();
            pendingTween = null;
        }
    }

    /**
     * Transition node.
     */
    FadeEffect getTween() {
        return pendingTween;
    }

    /**
     * Transition node.
     */
    void setTween(FadeEffect tw) {
        pendingTween = tw;
    }

    /**
     * Notify visible state via the CardTable.
     */
    public void notifyVisible() {
        CardTable table = getBoard().getCardTable();
        if (table != null) {
            table.showPile(this);
        }
    }

    /**
     * Notify hidden state via the CardTable.
     */
    public void notifyHiddenState() {
        CardTable table = getBoard().getCardTable();
        if (table != null) {
            table.dismissPile(this);
        }
    }

    /**
     * Per-entity listener.
     */
    Spawner getListener() {
        return listener;
    }

    /**
     * Per-entity listener.
     */
    void setListener(Spawner p) {
        listener = p;
    }

    /**
     * Remove from the CardTable and delete animation, transition and listener.
     */
    private void releaseAll() {
        var table = getBoard().getCardTable();
        if (table != null) {
            table.remove(this);
        }
        if (animation != null) {
            animation.delete();
            animation = null;
        }
        if (pendingTween != null) {
            pendingTween.delete();
            pendingTween = null;
        }
        if (listener != null) {
            listener.delete();
            listener = null;
        }
        notifyUpdated();
    }

    private void notifyUpdated() {
        var table = getBoard().getCardTable();
        if (table != null) {
            table.apply(this);
        }
    }

    /**
     * Clears the press flag, or releases when no press happened since the last step.
     */
    private void handleFlagRemoval(int deltaStep) {
        if (adding) {
            adding = false;
        } else {
            notifyRemoved();
        }
    }
    // endregion

    // region — Pause/Resume

    private void setPaused(boolean p) {
        paused = p;
    }

    /**
     * Check pause state.
     */
    protected boolean isPaused() {
        return paused;
    }

    // endregion

    // region — Sprite holder

    /**
     * Attach to a holder. Null detaches; a different holder replaces the current one.
     *
     * @see #releaseHolder()
     * @see #getHolder()
     */
    public void setHolder(Callback cb) {
        if (cb == null) {
            releaseHolder();
            return;
        }
        if (holder != cb) {
            // New holder -> release existing holder first
            releaseHolder();
            holder = cb;
        }
    }

    /**
     * Detach only when cb is the current holder.
     */
    public void clearHolder(Callback cb) {
        if (holder == cb) {
            releaseHolder();
        }
    }

    /**
     * Current holder.
     *
     * @return null if no holder
     */
    public Callback getHolder() {
        return holder;
    }

    /**
     * Release holder and let it know.
     */
    private void releaseHolder() {
        if (holder != null) {
            var current = holder;
            holder = null;
            current.apply(this);
        }
    }
    // endregion

    // region — Sprite identification & layer

    public void setTag(int id) {
        tag = id;
    }

    public int getTag() {
        return tag;
    }

    /**
     * Current layer.
     */
    public int getLayer() {
        return layer;
    }

    // endregion

    // region — Sprite drawable

    /**
     * Replace the EntityData, deleting the previous one.
     */
    public void loadFrom(EntityData drawable) {
        releaseDrawable();
        this.drawable = drawable;
    }

    /**
     * Release EntityData.
     */
    private void releaseDrawable() {
        if (drawable != null) {
            drawable.delete();
            drawable = null;
        }
    }

    /**
     * Currently loaded EntityData. null if none.
     */
    protected EntityData getDrawable() {
        return drawable;
    }
    // endregion

    /**
     * Copy the grid position of another sprite.
     */
    protected void apply(Sprite source) {
        setGridPosition(source.getGridX(), source.getGridY());
    }

    /**
     * Hook called after the node was refreshed. Does nothing by default.
     */
    protected void onLayout() {
    }

    /**
     * Hook called after the frame changed. Does nothing by default.
     */
    protected void onFrameChanged() {
    }

    /**
     * Whether tick() should request an update.
     */
    protected boolean needsUpdate() {
        return false;
    }

    /**
     * Hook called after the node state changed. Does nothing by default.
     */
    protected void onStateChanged() {
    }

    /**
     * Set layer and drop the transition node.
     */
    protected void setLayer(int layer) {
        this.layer = layer;
        releaseTween();
    }

    /** The hint glow. */
    public void setHighlighted(boolean on) {
        CardTable t = getBoard().getCardTable();
        if (t != null && on) {
            t.onPress(this);
        } else if (t != null) {
            t.onRelease(this);
        }
    }

    public boolean canMove(int x, int y) {
        return containsPoint(x, y);
    }

    public void show() {
        if (isEligible()) {
            notifyAdded();
        }
    }

    public void hide() {
        if (isEligible()) {
            getBoard().markChanged();
            notifyHidden();
        }
    }

    public boolean isEligible() {
        if (getBoard().isLocked()) return false;
        return this instanceof SelectionModel && isAlive() && isActive() && touchable;
    }

    public void setTouchable(boolean t) {
        if (touchable != t) {
            touchable = t;
            notifyUpdated();
        }
    }

    public int getZOrder() {
        return zOrder;
    }

    public void setZOrder(int z) {
        zOrder = z;
    }

    public int getScreenX() {
        return HandleRegistry.getGrid().toScreenX(getGridX());
    }

    /**
     * Screen Y of the grid position.
     */
    public int getScreenY() {
        return HandleRegistry.getGrid().toScreenY(getGridY());
    }

    /**
     * Set up from ActorData.
     */
    protected void onSourceAttached(SceneBase def) {
        super.onSourceAttached(def);
        if (!(def instanceof ActorData))
            throw new RuntimeException(new StringBuffer(unscramble("")).append(def).toString());
        var d = (ActorData) def;
        setHitShape(d.bodyA);
        setFlipDuration(d.timeout, true);
        onTick(getBoard().getTime());
        resetToOrigin();
    }

    protected void tick() {
        if (needsUpdate()) {
            refreshIfNeeded();
        }
    }

    public void onSceneEnter() {
    }

    /**
     * Advance by the given step: engine step, press state, then flip animation.
     */
    public void onTick(int stepSize) {
        EntityUtil.updateChildren(this, stepSize);
        handleFlagRemoval(stepSize);
        advanceFlip(stepSize);
    }

    /**
     * Apply all deferred node state and submit this sprite to the engine.
     */
    public void draw() {
        refreshIfNeeded();
        EntityUtil.drawChildren(this);
    }

    public void pause() {
        setPaused(true);
    }

    public void resume() {
        setPaused(false);
    }

    /**
     * Clear references to a released object.
     */
    public void clearListener(HandleListener obj) {
        if (pendingTween == obj) pendingTween = null;
        if (animation == obj) animation = null;
        if (listener == obj) listener = null;
        notifyUpdated();
    }

    /**
     * Draw the effect at a point of the visible front node.
     */
    public void onSelect(PopupEffect def, int size) {
        var node = getFrontNode();
        if (node == null || !node.isVisible()) return;
        int xs = node.getX();
        int ys = node.getY();
        int xSize = node.getWidth();
        int ySize = node.getHeight();
        // Margin shrinks the node to nothing -> center
        if (size <= -xSize) {
            xs += (xSize / 2);
            ys += (ySize / 2);
        } else {
            // Random point in the node grown by the margin on each side
            xs -= size;
            ys -= size;
            xs += HandleRegistry.random(xSize + size * 2);
            ys += HandleRegistry.random(ySize + size * 2);
        }
        def.drawCentered(xs, ys);
    }

    public void onMoved(int dx) {
        if (!isAlive()) return;
    }

    /**
     * Set hit shape to a copy of the given one (null clears).
     */
    private void setHitShape(PooledString shape) {
        releaseHitShape();
        if (shape != null) {
            hitShape = shape.duplicate();
        }
    }

    /**
     * Release hit shape.
     */
    private void releaseHitShape() {
        if (hitShape != null) {
            hitShape.delete();
            hitShape = null;
        }
    }

    /**
     * Hit shape.
     */
    public PooledString getValue() {
        return hitShape;
    }

    public int getIndex() {
        return getCenterX();
    }

    public int getCount() {
        return getCenterY();
    }

    // region — Recycle

    public void reuse() {
        super.reuse();
        alive = true;
        gridX = 0;
        gridY = 0;
        tracked = true;
        registered = false;
        model = CellModel.obtain();
        visible = true;
        active = false;
        needsPosition = true;
        needsSize = true;
        facing = false;
        flipDuration = 1000;
        flipping = false;
        touchable = true;
        zOrder = 0;
        paused = false;
        tag = 0;
        layer = -1;
    }

    /**
     * Release holder, effects, hit shape, model and nodes.
     */
    public void recycle() {
        releaseHolder();
        releaseAll();
        alive = false;
        releaseHitShape();
        releaseDrawable();
        unregisterModel();
        model.delete();
        model = null;
        releaseBack();
        releaseFront();
        super.recycle();
    }

    public abstract void delete();
    // endregion

    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        int check;
        if (length == 1) {
            check = 0;
        } else {
            check = 1;
        }
        while (true) {
            if (check != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                check = 0;
                continue;
            }
            char[] target = chars;
            int pos = index;
            while (true) {
                char c = target[pos];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 105;
                        break;
                    case 1:
                        key = 105;
                        break;
                    case 2:
                        key = 70;
                        break;
                    case 3:
                        key = 104;
                        break;
                    default:
                        key = 39;
                        break;
                }
                target[pos] = (char) (c ^ key);
                index++;
                if (length != 0) {
                    check = 1;
                    break;
                }
                target = chars;
                pos = length;
            }
        }
    }
}
