/*
 * Shows a non-negative integer as a row of digit sprites beside an animated frame canvas, and
 * switches from the old value to a target value partway through a frame animation. onTick feeds
 * elapsed milliseconds into advance, which steps frames by the spec's per-frame time, swaps the
 * shown value once the frame passes a threshold, and ends the run when the frame wraps. Those
 * setters only raise needsRedraw, and draw then rebuilds, places and centres the digit sprites.
 * The renderer and the sprites come from the parent view and go back to it on release, and
 * instances cycle through a static pool via obtain, delete, reuse and recycle.
 */
package app.ui;

import app.pool2.BrushShadow;
import app.pool2.DigitOffset;
import app.core.LifecycleListener;
import app.core.PageListener;
import app.core.Pausable;
import app.scene.SceneBase;
import neat.pool.Cursor;
import neat.pool.FloatMath;
import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

public class NumberDisplay extends BaseView implements TableResources, PageListener, LifecycleListener, Pausable {
    private Canvas renderer = null;
    /**
     * displayedValue and lastRenderedValue use -1 for no number; lastRenderedValue takes the shown
     * value only after every digit sprite of it was placed.
     */
    private int frameIndex, displayedValue, lastRenderedValue;
    private PooledArrayList digitSprites = null;
    private boolean needsRedraw, animating;
    /**
     * lastTarget is the target whose value is already shown; advance starts a new run only while
     * targetValue differs from it.
     */
    private int targetValue, lastTarget;
    private boolean thresholdReached;
    /**
     * Milliseconds not yet turned into whole frames, carried over between ticks.
     */
    private int accumulated;
    private static TrackedPool pool = new TrackedPool(NumberDisplay.class);
    
    public NumberDisplay() {
    }
    
    /**
     * Any earlier renderer and digits are released first, so attaching a new spec leaves no stray
     * sprites. Without fillPeer the view has no frame canvas: setFrame then pins the frame to 0
     * and no offset table is read.
     */
    private void setupRenderer() {
        releaseRenderer();

        BrushShadow t = (BrushShadow) getSpec();
        if(t.fillPeer != null) {
            renderer = parent.getCanvasNode(t.fillPeer);
            if(renderer == null) {
                // A named peer that the parent cannot resolve fails the attach at once.
                throw new RuntimeException(decode("") + t.fillPeer);
                        
            } else {
                renderer.setVisible(true);
            }
        }
        
        // Starts with no number and forces the next draw to rebuild.
        displayedValue = -1;
        lastRenderedValue = -1;
        frameIndex = 0;
        accumulated = 0;
        needsRedraw = true;
    }
    
    private void releaseRenderer() {
        if(renderer != null) {
            parent.removeText(renderer);
            renderer = null;
        }
        
        clearDigits();
    }
    
    /**
     * Only a real change marks the view for redraw, so setting the same value each tick costs
     * nothing.
     */
    private void setDisplayedValue(int value) {
        if(displayedValue != value) {
            displayedValue = value;
            needsRedraw = true;
        }
    }
    
    /**
     * The frame wraps modulo the renderer's frame count, so 7 with 5 frames becomes 2; advance
     * detects the end of a run by this wrap.
     */
    private void setFrame(int value) {
        if(renderer != null) {
            value %= renderer.getFrameCount();
        } else {
            value = 0;
        }
        
        if(frameIndex != value) {
            frameIndex = value;

            needsRedraw = true;
        }
    }
    
    private int getFrame() {
        return frameIndex;
    }
    
    /**
     * Does nothing unless a setter raised needsRedraw, and it clears the flag before rebuilding so
     * that a redraw runs once per change.
     */
    private void redrawDigits() {
        if(!needsRedraw) {
            return;
        }
        needsRedraw = false;
        BrushShadow td = (BrushShadow) getSpec();
        
        DigitOffset digitOff = null;
        
        if(renderer != null) {
            renderer.setFrame(frameIndex);
            // When the spec is not visible, the canvas shows only while it is off its rest frame
            // 0.
            if(!td.visible) {
                renderer.setVisible(frameIndex != 0);
            }

            // A per-frame placement tweak is looked up with the frame index as a text key, so
            // frame 3 uses the entry stored under 3.
            if(td.digitOffsets != null) {
                PooledString key = PooledString.fromInt(frameIndex);
                digitOff = (DigitOffset) td.digitOffsets.lookup(key);
                key.delete();
            }
        }
        
        // Old sprites go first; clearDigits also sets lastRenderedValue to -1, which the final
        // check relies on.
        clearDigits();
        
        if(displayedValue>=0 && td.transform != null)  {
            // Counts decimal digits by repeated division: 407 gives 3, and 0 is given 1 digit so
            // that it still shows.
            int digitCount = 0;
            if(displayedValue != 0) {
                for(int i = displayedValue; i>0; i /= 10) {
                    ++digitCount;
                }
            } else {
                digitCount = 1;
            }
            
            float totalWidth = 0.0f;
            
            float xOff = td.dashOffset;
            float yOff = td.miterLimit;
            float scaleX = 1.0f;
            float scaleY = 1.0f;
            
            if(digitOff != null) {
                // A disabled offset for this frame hides the number, because the sprites were
                // already cleared above.
                if(!digitOff.enabled) {
                    return;
                } else {
                    xOff += digitOff.offsetX;
                    yOff += digitOff.offsetY;
                    scaleX = digitOff.scaleX;
                    scaleY = digitOff.scaleY;
                }
            }
            
            if(renderer != null) {
                xOff += renderer.getX();
                yOff += renderer.getY();
            }
            
            digitSprites = PooledArrayList.create();
            
            // divv becomes 10 to the power digitCount-1, which is 100 for 407, so the loop reads
            // 4, 0 and 7 starting from the most significant digit.
            int divv = 1;
            for(int i = 1; i<digitCount; ++i) {
                divv *= 10;
            }
            
            int value = displayedValue;
            for(int i = 0; i<digitCount; ++i) {
                int digit = (value / divv) % 10;
                divv /= 10;
                PooledString key = PooledString.fromInt(digit);
                ShadowBinding d = (ShadowBinding) td.transform.lookup(key);
                key.delete();
                
                // A digit with no binding or no node stops the row; the count check below then
                // throws the partial row away.
                if(d == null) {
                    break;
                }
                
                Canvas sprite = parent.getCanvasNode(d);
                if(sprite==null) {
                    break;
                }
                
                digitSprites.add(sprite);
                
                float sw = sprite.getWidth() * scaleX;
                float sh = sprite.getHeight() * scaleY;
                
                // Sprites sit on a common baseline: each top is yOff minus the scaled height.
                sprite.setPosition(
                        (int) xOff,
                        (int) (yOff - sh)
                );
                sprite.setSize((int) sw, (int) sh);
                sprite.setVisible(true);
                
                // Each step is the scaled width plus the scaled gap lineCap, and the last digit
                // adds only its width, so the trailing gap is not counted. Three 10-wide digits
                // with gap 2 give 12 + 12 + 10 = 34.
                float x = (sw + (td.lineCap*scaleX));
                xOff += x;
                
                if(i==digitCount-1) {
                    totalWidth += sw;
                } else {
                    totalWidth += x;
                }
            }
            
            // For a width of 34 this gives round(35) / 2 = 17; moving each sprite left by it
            // centres the row on the starting x.
            int iTw = FloatMath.round((totalWidth)+1)/2;
            
            if(digitSprites.count() >= digitCount) {
                Cursor it = digitSprites.iterator();
                while(it.hasNext()) {
                    Canvas digit = (Canvas) it.next();
                    int dx = digit.getX();
                    digit.setPosition(dx-iTw, digit.getY());
                }
                it.delete();
                lastRenderedValue = displayedValue;
            }
        }
        
        // A row that broke off or was never built leaves nothing on screen.
        if(lastRenderedValue < 0) {
            clearDigits();
        }
    }
    
    private void clearDigits() {
        lastRenderedValue = -1;
        if(digitSprites != null) {
            Cursor it = digitSprites.iterator();
            while(it.hasNext()) {
                Canvas sprite = (Canvas) it.next();
                it.remove();
                parent.removeText(sprite);
            }
            it.delete();
            digitSprites.delete();
            digitSprites = null;
        }
    }

    /**
     * Centre of the renderer's box, or 0 when there is no renderer.
     */
    public int getCenterX() {
        if(renderer == null) {
            return 0;
        }
        return renderer.getX() + (renderer.getWidth() / 2);
    }
    public int getCenterY() {
        if(renderer == null) {
            return 0;
        }
        return renderer.getY() + (renderer.getHeight() / 2);
    }
    
    /**
     * Back to no number and frame 0; with both targets at -1, no run starts until a new target is
     * set.
     */
    public void reset() {
        animating = false;
        lastTarget = -1;
        targetValue = -1;
        setDisplayedValue(-1);
        setFrame(0);
    }
    public void setTargetToOne() {
        setTargetValue(1);
    }
    public void setTargetValue(int value) {
        if(targetValue != value) {
            targetValue = value;
        }
    }
    public int getTargetValue() {
        return targetValue;
    }
    
    /**
     * A run starts when the target differs from the shown one and goes on until the frame wraps,
     * even if the target changes in between.
     */
    private void advance(int ms) {
        if(!animating) {
            if(targetValue == lastTarget) {
                return;
            }
            
            animating = true;
            thresholdReached = false;
        }
        
        BrushShadow td = (BrushShadow) getSpec();
        
        int currentFrame = getFrame();
        
        accumulated += ms;
        // td.width acts as milliseconds per frame: with width 50, a carried 30 plus 40 gives one
        // frame and carries 20.
        int framesChg = (accumulated / td.width);
        accumulated %= td.width;
        
        int nextFrame = currentFrame + framesChg;
        setFrame(nextFrame);
        int nFrame = getFrame(); // reload, in case it changed
        
        // The stored frame differs from the requested one only after a wrap, or when there is no
        // renderer, and then the run ends on frame 0.
        if(nextFrame != nFrame) {
            setFrame(0);
            animating = false;
        }
        
        // The check uses the unwrapped frame, so on the tick that wraps, the value still switches
        // if the frame passed height. With height 4, the new value appears at frame 4, once per
        // run.
        if(targetValue != lastTarget && !thresholdReached) {
            if(nextFrame >= td.height) {
                thresholdReached = true;
                setDisplayedValue(targetValue);
                lastTarget = targetValue;
            }
        }
    }
    
    @Override
    protected void onSourceAttached(SceneBase target) {
        super.onSourceAttached(target);
        // Only BrushShadow specs are accepted, and the renderer is built at attach time.
        if(target instanceof BrushShadow) {
            setupRenderer();
        } else {
            throw new RuntimeException(decode("") + target);
        }
    }    
    
    public void refresh() {
    }
    
    public void onTick(int delta) {
        advance(delta);
    }

    public void pause() {
    }

    public void resume() {
    }
    
    public void draw() {
        redrawDigits();
    }
    
    /**
     * Pair with delete, which hands the instance back to the same pool instead of discarding it.
     */
    public static NumberDisplay obtain() {
        return (NumberDisplay) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Clears counters and targets but leaves the renderer and sprites in place; needsRedraw is
     * false, so nothing is redrawn until a value or frame changes.
     */
    public void reuse() {
        super.reuse();
        
        displayedValue = -1;
        lastRenderedValue = -1;
        frameIndex = 0;
        needsRedraw = false;
        animating = false;
        accumulated = 0;
        
        targetValue = -1;
        lastTarget = -1;
    }

    /**
     * Resets the animation while the renderer still exists, then returns the renderer and digit
     * sprites to the parent before the base class recycles.
     */
    public void recycle() {
        reset();
        releaseRenderer();
        
        super.recycle();
    }
    
    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error that callers
     * need not declare.
     */
    static Class loadClass(String n) {
        try 
        {
            return Class.forName(n);
        }
        catch(ClassNotFoundException ex) 
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * Each character is XORed with one of five keys picked by its index modulo 5, so applying the
     * method twice gives back the input.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for(int i = 0; i < length; ++i) {
            int key;
            switch(i % 5) {
            case 0:
                key = 2;
                break;
            case 1:
                key = 114;
                break;
            case 2:
                key = 42;
                break;
            case 3:
                key = 24;
                break;
            default:
                key = 56;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }
}
