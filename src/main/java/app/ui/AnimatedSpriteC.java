/*
 * Shows a pooled entity whose source must be a PickupData, drawing up to two canvas nodes taken
 * from the parent: an animated front node and a horizontally scaled back node. Callers get
 * instances from obtain() and return them with delete(). loadFrom with RenderData fetches the
 * nodes, onLayout positions them, and onTick steps the front animation. The frame fields are
 * shared: advanceFrame updates them and layoutSprites applies them at the next layout. When taken,
 * it drops its nodes and marks the board as changed.
 */
package app.ui;

import app.pool2.EntityData;
import app.pool2.PickupData;
import app.pool2.RenderData;
import app.scene.SceneBase;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

public class AnimatedSpriteC extends BaseSprite {
    
    /**
     * A single pool for the class, shared by every instance and used by obtain and delete.
     */
    private static TrackedPool pool;
    private static Class poolClass = AnimatedSpriteC.class;
    private Canvas frontSprite;
    private int frontWidth;
    private int frontHeight;
    /**
     * False in the wait between passes, when frame 0 shows. True while the pass moves through the
     * frames.
     */
    private boolean frameHold;
    /**
     * Counts down by each onTick delta. It is the wait before a pass or the time left on the
     * current frame, depending on frameHold.
     */
    private int frameTimer;
    private int frameIndex;
    private Canvas backSprite;
    private int backWidth;
    private int backHeight;
    
    /**
     * Takes an instance from the pool as this class; delete returns it.
     */
    public static AnimatedSpriteC obtain() {
        return (AnimatedSpriteC) pool.acquire();
    }
    
    public void delete() {
        pool.release(this);
    }
    
    static {
        // Created once when the class loads, from the class object in poolClass.
        pool = new TrackedPool(
                (AnimatedSpriteC.poolClass != null) 
                    ? AnimatedSpriteC.poolClass 
                    : (AnimatedSpriteC.poolClass = AnimatedSpriteC
                            .loadClass(decodeString(
                                    "")))
                
        );
    }
    
    public AnimatedSpriteC() {
        frontSprite = null;
        backSprite = null;
    }
    
    /**
     * Nodes are released before the board is marked changed.
     */
    protected void onTaken(int reason) {
        super.onTaken(reason);
        releaseSprites();
        
        getBoard().markChanged();
    }
    
    public void onActivate() {
        super.onActivate();
    }
    
    public void onTick(int delta) {
        super.onTick(delta);
        advanceFrame(delta);
    }
    
    /**
     * Resetting frameHold makes a reused instance start in the waiting phase, showing frame 0
     * until the timer first expires.
     */
    public void reuse() {
        super.reuse();
        frameHold = false;
    }
    
    /**
     * Detaches both nodes ahead of the base recycling, so a pooled instance carries none.
     */
    public void recycle() {
        releaseSprites();
        super.recycle();
    }
    
    protected void onSourceAttached(SceneBase source) {
        super.onSourceAttached(source);
        // Non-PickupData sources fail with a message of a decoded prefix followed by the source's
        // string form.
        if(!(source instanceof PickupData)) {
            throw new RuntimeException(
                    new StringBuffer(decodeString(
                        ""))
                        .append(source)
                        .toString()
            );
        }
        
    }
    
    public void loadFrom(EntityData data) {
        super.loadFrom(data);
        // Other EntityData leaves the loaded nodes unchanged.
        if(data instanceof RenderData) {
            loadSprites();
        }
    }

    protected boolean isPersistent() {
        return false;
    }
    
    protected void onLayout() {
        layoutSprites();
    }
    
    private void loadSprites() {
        // Clears nodes from an earlier load so a reload does not leave them in the parent.
        releaseSprites();
        
        RenderData gfx = 
                (RenderData)getDrawable();
        
        if(gfx.primary != null) {
            frontSprite = parent.getCanvasNode(gfx.primary);
            // An unknown name is fatal, and the message carries the name.
            if(frontSprite == null) {
                throw new RuntimeException(
                        new StringBuffer(decodeString(
                            ""))
                            .append(gfx.primary)
                            .toString()
                );
            }
            
            // Hidden until layout sets visibility. The natural size is saved as the base for
            // scaling.
            frontSprite.setVisible(false);
            frontWidth = frontSprite.getWidth();
            frontHeight = frontSprite.getHeight();
            // Only resets if a pass was under way; otherwise the timer is unchanged.
            resetFrameDelay();
        }
        
        if(gfx.secondary != null) {
            backSprite = parent.getCanvasNode(gfx.secondary);
            if(backSprite == null) {
                throw new RuntimeException(
                        new StringBuffer(decodeString(
                            ""))
                            .append(gfx.secondary)
                            .toString()
                );
            }
            
            // The scale is applied before the size is read into backWidth and backHeight.
            backSprite.setScale(gfx.scale, 1.0F);
            backSprite.setVisible(false);
            backWidth = backSprite.getWidth();
            backHeight = backSprite.getHeight();
        }
    }
    
    /**
     * Fields are nulled before their nodes are removed. With both fields null nothing happens, so
     * load, take and recycle can all call it.
     */
    private void releaseSprites() {
        Canvas gfx;
        
        if(frontSprite != null) {
            gfx = frontSprite;
            frontSprite = null;
            parent.removeText(gfx);
        }
        
        if(backSprite != null) {
            gfx = backSprite;
            backSprite = null;
            parent.removeText(gfx);
        }
    }
    
    private void layoutSprites() {
        RenderData gfx = 
                (RenderData)getDrawable();
          
        // Both nodes show only when the sprite is shown and active; otherwise they are hidden but
        // still moved.
        boolean visible
                = isShown() && isActive();
        int x = getScreenX();
        int y = getScreenY();
        
        float scaleX = getWidthRatio();
        float scaleY = getHeightRatio();
        
        if(frontSprite != null) {
            frontSprite.setVisible(visible);
            
            // Exact 1.0 ratios keep integer positions and stored sizes.
            if((scaleX == 1.0F) && (scaleY == 1.0F)) {
                frontSprite.setPosition(
                        x + gfx.offsetX, 
                        y + gfx.offsetY
                );
                frontSprite.setSize(
                        frontWidth, 
                        frontHeight
                );
            } else {
                int width, height;

                // Scaled offsets are truncated by the casts: y 50, offsetY 5 and scaleY 0.5 give
                // 52.
                frontSprite.setPosition(
                        (int)(x + (gfx.offsetX * scaleX)), 
                        (int)(y + (gfx.offsetY * scaleY))
                );
                // Small ratios can truncate to 0, hence the clamp to 1: width 10 at scale 0.05
                // gives 0.5, then 0, then 1.
                width = (int)(frontWidth * scaleX);
                if(width <= 0) {
                    width = 1;
                }
                height = (int)(frontHeight * scaleY);
                if(height <= 0) {
                    height = 1;
                }
                frontSprite.setSize(width, height);
            }
            
            // Waiting shows frame 0; a running pass shows advanceFrame's current index.
            if(! frameHold) {
                frontSprite.setFrame(0); // first frame
            } else {
                frontSprite.setFrame(frameIndex);
            }
            // The front node sits two layers below the sprite's layer and the back node one below.
            frontSprite.setLayer(getLayer() - 2);
        }
        
        if(backSprite != null) {
            backSprite.setVisible(visible);
            
            // The back node is offset by alpha and variant, scaled the same way as the front
            // offsets.
            if((scaleX == 1.0F) && (scaleY == 1.0F)) {
                backSprite.setPosition(
                        x + gfx.alpha, 
                        y + gfx.variant
                );
                backSprite.setSize(
                        backWidth, 
                        backHeight
                );
            } else {
                int width, height;

                backSprite.setPosition(
                        (int)(x + (gfx.alpha * scaleX)), 
                        (int)(y + (gfx.variant * scaleY))
                );
                width = (int)(backWidth * scaleX);
                if(width <= 0) {
                    width = 1;
                }
                height = (int)(backHeight * scaleY);
                if(height <= 0) {
                    height = 1;
                }
                backSprite.setSize(width, height);
            }
            backSprite.setLayer(getLayer() - 1);
        }
    }
    
    /**
     * Closes a pass and picks a random wait: limit 300 gives 100 plus random(200).
     */
    private void resetFrameDelay() {
        if(frameHold) {
            frameHold = false;
            RenderData gfx = 
                    (RenderData)getDrawable();
        
            frameTimer = 
                HandleRegistry.random(gfx.limit * 2 / 3) + (gfx.limit / 3);
        }
    }
    
    /**
     * No-op until the front node exists.
     */
    private void advanceFrame(int delta) {
        if(frontSprite == null) {
            return;
        }
        RenderData gfx = 
            (RenderData)getDrawable();
        
        frameTimer -= delta;
        
        // One step per expiry at most. Clamping to 0 before reloading the timer drops any
        // overshoot, so a big delta does not skip frames.
        if(frameTimer <= 0) {
            frameTimer = 0;
            
            // The wait has run out, so a pass starts at frame 0 and each frame lasts rate.
            if(! frameHold) {
                frameHold = true;
                frameIndex = 0;
                frameTimer = gfx.rate;
            } else {
                frameIndex++;
                // Once past the last frame, the index returns to 0 and a new random wait starts.
                if(frameIndex >= frontSprite.getFrameCount()) {
                    frameIndex = 0;
                    resetFrameDelay();
                } else {
                    frameTimer = gfx.rate;
                }
            }
        }
    }

    /**
     * Converts ClassNotFoundException into the unchecked NoClassDefFoundError so the static
     * initializer can propagate it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // XORs each char with a repeating five-char key
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        String key = "{\u0017rzf";
        int keyLen = key.length();
        int len = chars.length;

        for (int i = 0; i < len;) {
            // i and j step together, so a single inner pass covers the array and the key char is
            // chosen by position: index 9 uses key char 9 % 5 = 4.
            for (int j=0; j < len; j++) {
                chars[i] = (char)(chars[i] ^ 
                        key.charAt(j % keyLen));
                i++;
            }
        }
        return new String(chars);
    }
}
