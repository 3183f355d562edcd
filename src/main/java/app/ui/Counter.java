/*
 * Keeps a running score, pushes it to the board, and shows it through a row of per-digit canvases
 * plus an optional label actor used for floating score popups. rebuildDigits, run from onActivate,
 * binds the digit canvases and the label from the BuilderConfig spec and then zeroes the count;
 * addScore and addPercentOfBase raise the count and mark it dirty. Each onTick turns a dirty count
 * into per-digit values and counts down any active multiplier mode, and draw then pushes the
 * changed digit frames to their canvases. setMode starts a timed multiplier with its own overlay
 * canvas, which blinks near the end and is removed when time runs out. Instances come from, and
 * return to, a shared TrackedPool.
 */
package app.ui;

import app.applet.HandleListener;
import app.applet.Registrable;
import app.core.LifecycleListener;
import app.core.PageListener;
import app.core.Pausable;
import app.scene.SceneBase;
import app.net.Actor;
import app.pool2.BuilderConfig;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

public class Counter
    extends BaseView
    implements PageListener, LifecycleListener, Pausable, Registrable
{
    /**
     * Shared pool behind obtain and delete; reuse and recycle reset an instance as it passes in
     * and out of it.
     */
    private static TrackedPool POOL = new TrackedPool(Counter.class);
    private int count;
    /**
     * Percentage applied by addPercentOfBase; resetScale sets it to 100, which means no change,
     * and applyScaleStep raises it.
     */
    private int scale;
    private int scaleSteps;
    /**
     * Set whenever count changes and cleared by updateDigits on the next tick, which in turn sets
     * needsRefresh so that the following draw pushes the new frames.
     */
    private boolean dirty;
    /**
     * Digit values are stored least significant first. These arrays only ever grow, so their
     * length can exceed digitCount, and only the first digitCount entries are live.
     */
    private int digitValues[];
    private boolean digitChanged[];
    private boolean needsRefresh;
    private int digitCount;
    private Canvas digitRenderers[];
    private Actor labelSprite;
    private boolean active;
    /**
     * Factor of the current mode; getMultiplier applies it only while active is true.
     */
    private int multiplier;
    private Canvas overlay;
    /**
     * Length of the active mode in ticks; elapsed counts up towards it in tickDuration.
     */
    private int duration;
    private int elapsed;

    /**
     * The empty arrays let the length checks in rebuildDigits work before the first bind.
     */
    public Counter()
    {
        digitValues = new int[0];
        digitChanged = new boolean[0];
        digitRenderers = new Canvas[0];
        labelSprite = null;
        overlay = null;
    }

    /**
     * Drops the old digit canvases and label, then binds one canvas per decimal digit of
     * builderconfig.delay, reloads the label actor and zeroes the count. With a null target, no
     * digits are bound, but the label and the count are still reset.
     */
    public void rebuildDigits()
    {
        clearDigits();
        BuilderConfig builderconfig = (BuilderConfig)getSpec();
        if(builderconfig.target != null)
        {
            digitCount = 0;
            // Counts the decimal digits of delay: 999 gives 3, 1000 gives 4, and 0 or less gives
            // 0.
            for(int i = builderconfig.delay; i > 0; i /= 10)
                digitCount++;

            if(digitRenderers.length < digitCount)
                digitRenderers = new Canvas[digitCount];
            if(digitValues.length < digitCount)
                digitValues = new int[digitCount];
            if(digitChanged.length < digitCount)
                digitChanged = new boolean[digitCount];
            // Digit j is looked up in target under the decimal text of its index. The first
            // missing binding stops the loop and cuts digitCount to j, so a target with fewer
            // entries shows fewer digits.
            for(int j = 0; j < digitCount; j++)
            {
                PooledString pooledstring = TextBuilder.obtain().appendInt(j).freeze();
                ShadowBinding shadowbinding = (ShadowBinding)builderconfig.target.lookup(pooledstring);
                // The pooled key is only needed for the lookup and is returned right after it.
                pooledstring.delete();
                if(shadowbinding == null)
                {
                    digitCount = j;
                    break;
                }
                digitRenderers[j] = parent.getCanvasNode(shadowbinding);
                // A binding with no canvas node in parent aborts the rebuild, with the binding in
                // the message.
                if(digitRenderers[j] == null)
                    throw new RuntimeException((new StringBuffer(decodeString(""))).append(shadowbinding).toString());
                digitRenderers[j].setVisible(true);
                digitValues[j] = 0;
                digitChanged[j] = false;
            }

            // Makes the next draw revisit the digits.
            needsRefresh = true;
        }
        loadLabel();
        resetCount();
    }

    /**
     * Removes the label and every bound digit canvas from parent. With digitCount at 0 the loop
     * does nothing, so this can run before any rebuild.
     */
    public void clearDigits()
    {
        unbindLabel();
        for(int i = 0; i < digitCount; i++)
        {
            parent.removeText(digitRenderers[i]);
            digitRenderers[i] = null;
        }

        digitCount = 0;
    }

    /**
     * Zeroes count and the board score, resets scale and ends any multiplier mode; dirty makes the
     * next tick redraw every digit as 0.
     */
    public void resetCount()
    {
        count = 0;
        resetScale();
        getBoard().setScore(count);
        dirty = true;
        stopOverlay();
    }

    public void restart()
    {
        resetCount();
    }

    /**
     * Scales i by the current percentage, rounds half up to whole points, then applies the mode
     * multiplier before adding. For example, i 10, scale 150 and mode 2 active give 10*150 = 1500,
     * (1500+50)/100 = 15, and 15*2 = 30 points. Negative i throws.
     */
    public int addPercentOfBase(int i)
    {
        if(i < 0)
            throw new RuntimeException(decodeString(""));
        int j = i * scale;
        j = (j + 50) / 100 * getMultiplier();
        return addScore(j);
    }

    /**
     * Adds raw points with no scaling and returns them unchanged. The board score follows count at
     * once, while the digits update on the next tick. Negative i throws.
     */
    public int addScore(int i)
    {
        if(i < 0)
            throw new RuntimeException(decodeString(""));
        BuilderConfig builderconfig = (BuilderConfig)getSpec();
        int j = builderconfig.delay + 1;
        int k = count / j;
        count += i;
        int l = count / j;
        getBoard().setScore(count);
        dirty = true;
        return i;
    }

    /**
     * Adds the scaled value of i and floats a popup at (j, k) only if that value comes out above
     * zero. Returns the points actually added.
     */
    public int addScoreWithEffect(int i, int j, int k)
    {
        i = addPercentOfBase(i);
        if(i > 0)
            spawnPopup(i, j, k);
        return i;
    }

    public int getCount()
    {
        return count;
    }

    /**
     * Starts multiplier mode 2, 3 or 5, showing its overlay canvas when the spec names one and
     * taking its length from the spec; any other positive value throws, and zero or less is
     * ignored. Calling again while the same mode runs keeps the overlay and only restarts the
     * timer.
     */
    public void setMode(int i)
    {
        if(i <= 0)
            return;
        if(multiplier != i || !active)
        {
            // Removes the previous mode's overlay before a new one is shown.
            stopOverlay();
            active = true;
            multiplier = i;
            BuilderConfig builderconfig = (BuilderConfig)getSpec();
            switch(i)
            {
            case 2:
                if(builderconfig.tertiaryBuffer != null)
                {
                    overlay = parent.getCanvasNode(builderconfig.tertiaryBuffer);
                    if(overlay == null)
                        throw new RuntimeException((new StringBuffer(decodeString(""))).append(builderconfig.tertiaryBuffer).toString());
                    overlay.setVisible(true);
                }
                duration = builderconfig.capacity;
                break;

            case 5:
                if(builderconfig.lastBuffer != null)
                {
                    overlay = parent.getCanvasNode(builderconfig.lastBuffer);
                    if(overlay == null)
                        throw new RuntimeException((new StringBuffer(decodeString(""))).append(builderconfig.lastBuffer).toString());
                    overlay.setVisible(true);
                }
                duration = builderconfig.speedLimit;
                break;

            case 3:
                if(builderconfig.extraBuffer != null)
                {
                    overlay = parent.getCanvasNode(builderconfig.extraBuffer);
                    if(overlay == null)
                        throw new RuntimeException((new StringBuffer(decodeString(""))).append(builderconfig.extraBuffer).toString());
                    overlay.setVisible(true);
                }
                duration = builderconfig.limit;
                break;

            default:
                throw new RuntimeException((new StringBuffer(decodeString(""))).append(i).toString());
            }
        }
        // Runs for both a new mode and a repeated one, so repeating a mode gives it its full
        // length again.
        elapsed = 0;
    }

    private void stopOverlay()
    {
        active = false;
        if(overlay != null)
        {
            parent.removeText(overlay);
            overlay = null;
        }
    }

    /**
     * Once the mode ends this falls back to 1, so points scored after it expires are not boosted.
     */
    private int getMultiplier()
    {
        if(active)
            return multiplier;
        else
            return 1;
    }

    public void resetScale()
    {
        scale = 100;
        scaleSteps = 0;
    }

    /**
     * Multiplies scale by builderconfig.duration as a percentage, rounding to nearest, at most
     * builderconfig.level times until resetScale. With duration 110 the scale goes 100, 110, 121
     * (110*110 = 12100, +50, /100).
     */
    public void applyScaleStep()
    {
        BuilderConfig builderconfig = (BuilderConfig)getSpec();
        if(scaleSteps >= builderconfig.level)
            return;
        scaleSteps++;
        scale *= builderconfig.duration;
        scale = (scale + 50) / 100;
    }

    public int getScale()
    {
        return scale;
    }

    public int getScaleSteps()
    {
        return scaleSteps;
    }

    /**
     * Runs only after a count change; the tick length i is not used. A digit is flagged as changed
     * when its new value differs from the stored one.
     */
    private void updateDigits(int i)
    {
        if(dirty)
        {
            dirty = false;
            needsRefresh = true;
            BuilderConfig builderconfig = (BuilderConfig)getSpec();
            // split the wrapped count into decimal digits, least significant first
            int j = count % (builderconfig.delay + 1);
            for(int k = 0; k < digitCount; k++)
            {
                int l = digitValues[k];
                int i1 = j % 10;
                if(l != i1)
                    digitChanged[k] = true;
                digitValues[k] = i1;
                j /= 10;
            }

        }
    }

    /**
     * Called from draw; sets each flagged digit canvas to the frame whose index equals the digit
     * value.
     */
    protected void refreshDigits()
    {
        if(needsRefresh)
        {
            needsRefresh = false;
            for(int i = 0; i < digitCount; i++)
            {
                Canvas canvas = digitRenderers[i];
                if(digitChanged[i])
                    canvas.setFrame(digitValues[i]);
            }

        }
    }

    /**
     * Without a primaryBuffer name, no label is loaded and spawnPopup does nothing.
     */
    private void loadLabel()
    {
        BuilderConfig builderconfig = (BuilderConfig)getSpec();
        if(builderconfig.primaryBuffer != null)
        {
            labelSprite = parent.createActor(builderconfig.primaryBuffer);
            if(labelSprite == null)
                throw new RuntimeException((new StringBuffer(decodeString(""))).append(builderconfig.primaryBuffer).toString());
        }
    }

    /**
     * Deletes the child entities, such as popups, before releasing the label actor they draw with.
     */
    private void unbindLabel()
    {
        EntityUtil.deleteChildren(this);
        if(labelSprite != null)
        {
            parent.releaseActor(labelSprite);
            labelSprite = null;
        }
    }

    /**
     * Spawns a MovingBadge child from secondaryBuffer that shows i with the label actor at (j, k).
     * Does nothing when the label, the secondaryBuffer name or the spawned badge is missing.
     */
    public void spawnPopup(int i, int j, int k)
    {
        if(labelSprite == null)
            return;
        BuilderConfig builderconfig = (BuilderConfig)getSpec();
        if(builderconfig.secondaryBuffer == null)
            return;
        MovingBadge movingbadge = (MovingBadge)EntityUtil.spawn(builderconfig.secondaryBuffer, this, parent);
        if(movingbadge == null)
            return;
        PooledString pooledstring = TextFactory.fromInt(i);
        movingbadge.attach(labelSprite, pooledstring);
        pooledstring.delete();
        movingbadge.setPosition(j, k);
    }

    /**
     * Advances the active mode by i ticks and ends it, removing the overlay, once elapsed reaches
     * duration.
     */
    private void tickDuration(int i)
    {
        if(!active)
            return;
        elapsed += i;
        if(elapsed >= duration)
            stopOverlay();
        else
        {
            int j = duration - elapsed;
            BuilderConfig builderconfig = (BuilderConfig)getSpec();
            // blink the overlay while the mode is about to run out
            if(j < builderconfig.radius && builderconfig.range > 0)
            {
                // Blinking starts once fewer than radius ticks remain; with range 10, 25 remaining
                // gives 2 and a visible overlay, while 15 gives 1 and a hidden one, so the overlay
                // toggles every range ticks.
                boolean flag = (j / builderconfig.range & 1) == 0;
                if(overlay != null)
                    overlay.setVisible(flag);
            }
        }
    }

    /**
     * Rejects any spec that is not a BuilderConfig; every getSpec cast in this class relies on
     * that.
     */
    protected void onSourceAttached(SceneBase scenebase)
    {
        super.onSourceAttached(scenebase);
        if(!(scenebase instanceof BuilderConfig))
            throw new RuntimeException((new StringBuffer(decodeString(""))).append(scenebase).toString());
    }

    public void onActivate()
    {
        rebuildDigits();
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public void clearListener(HandleListener handlelistener)
    {
    }

    /**
     * Applies the digit frames computed in the last onTick, then draws the child popups.
     */
    public void draw()
    {
        refreshDigits();
        EntityUtil.drawChildren(this);
    }

    /**
     * Order matters: digits from count first, then the mode timer, then the children.
     */
    public void onTick(int i)
    {
        updateDigits(i);
        tickDuration(i);
        EntityUtil.updateChildren(this, i);
    }

    public static Counter obtain()
    {
        return (Counter)POOL.acquire();
    }

    public void delete()
    {
        POOL.release(this);
    }

    /**
     * Resets the score state of an instance taken from the pool; dirty and needsRefresh make the
     * first tick and draw repaint the digits.
     */
    public void reuse()
    {
        super.reuse();
        count = 0;
        scale = 100;
        scaleSteps = 0;
        dirty = true;
        needsRefresh = true;
        digitCount = 0;
        active = false;
    }

    /**
     * Removes the overlay, every bound canvas and the label while parent is still set, then hands
     * over to the base class.
     */
    public void recycle()
    {
        stopOverlay();
        clearDigits();
        super.recycle();
    }

    /**
     * Turns a missing class into a NoClassDefFoundError carrying the same message.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    // Undoes the XOR scrambling of string constants.
    private static String decodeString(String s)
    {
		char chars[] = s.toCharArray();
		int i = chars.length;
		boolean flag = i != 1;
		
		int j = 0;

		do
		{
			if (flag)
			{
				if (j >= i)
					return new String(chars);				
				
				flag = false;
			}
			else
			{
                int k = 0;			
                char buffer[] = chars;	
				int l = j;				
				
				do
				{
					char c = buffer[l];
	                
					switch(j % 5)
					{
	    	            case 0: 
	        	            k = 127;
	                    	break;
	   	
	       	            case 1: 
	           	            k = 16;
	               	        break;
	    
	       	            case 2: 
	           	            k = 7;
	               	        break;
	    
	       	            case 3: 
	           	            k = 121;
	               	        break;
	
	       	            default: 
		       	            k = 75;
		           	        break;
	                }	
				
	                buffer[l] = (char)(c ^ k);	
				    j++;			
				
	                if (i != 0)
	                {
	                	flag = true;
	                	break;
	                }
	                
	                buffer = chars;
	                l = i;
				}
				while (true);
			}
		}
		while (true);
    }
}
