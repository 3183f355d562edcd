/*
 * Plays a fade-in, hold and fade-out sequence, timed in ticks, on the canvases named by a
 * SceneNode drawn from a ShadowBinding. bind releases any previous node, looks up the primary,
 * secondary and optional tertiary canvases, keeps them hidden until the first update, and enters
 * the ENTERING state. update then blends the canvases in over fadeInDuration, holds them for the
 * node's holdTicks and blends them out over fadeOutDuration, after which reset frees everything. A
 * spawned Spawner listener is started when the hold begins and finished when leaving starts.
 * finish, or a mouse press during a timed hold, can cut the sequence short, and hit nodes can also
 * show a text particle through playEffect.
 */
package app.ui;

import app.applet.HandleListener;
import app.applet.Registrable;
import app.core.LifecycleListener;
import app.core.MouseButtonListener;
import app.core.PageListener;
import app.core.Pausable;
import app.scene.SceneBase;
import app.net.Actor;
import app.net.PageLayout;
import app.pool2.AnimatedNode;
import app.pool2.CounterState;
import app.pool2.HitNode;
import app.pool2.SceneNode;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;
import neat.system.applet.PooledMousePress;
import neat.system.applet.PooledMouseRelease;
import neat.system.graphics.renderer.Canvas;

public class Transition
    extends BaseView
    implements PageListener, LifecycleListener, Pausable, Registrable, SelectCallback, MouseButtonListener
{
    /**
     * States run 0, then 1 from bind, 2 once fade-in is done, 3 when the hold ends or finish is
     * called, and back to 0 through reset.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_ENTERING = 1;
    private static final int STATE_HOLDING = 2;
    private static final int STATE_LEAVING = 3;
    private static TrackedPool POOL = new TrackedPool(Transition.class);
    private int state;
    private Canvas primaryRenderer;
    private Canvas secondaryRenderer;
    private SceneNode node;
    /**
     * Ticks spent in the current state; reset to 0 on every state change.
     */
    private int elapsed;
    /**
     * Effect child spawned once and kept across binds; cleared by clearListener or deleted in
     * recycle.
     */
    private Spawner listener;
    private Canvas tertiaryRenderer;
    private Actor texture;
    /**
     * Text node created by playEffect from texture; each call replaces the previous one.
     */
    private PageLayout particles;

    public Transition()
    {
        secondaryRenderer = null;
        primaryRenderer = null;
        listener = null;
        tertiaryRenderer = null;
        texture = null;
        particles = null;
    }

    /**
     * Returns to idle and releases everything tied to the current node: the canvases go back to
     * parent, along with the particles, the texture actor and the node itself, while the listener
     * is kept. Each field is checked first, so this works on a partly bound or already reset
     * instance.
     */
    public void reset()
    {
        state = STATE_IDLE;
        if(primaryRenderer != null)
        {
            parent.removeText(primaryRenderer);
            primaryRenderer = null;
        }
        if(secondaryRenderer != null)
        {
            parent.removeText(secondaryRenderer);
            secondaryRenderer = null;
        }
        if(tertiaryRenderer != null)
        {
            parent.removeText(tertiaryRenderer);
            tertiaryRenderer = null;
        }
        if(particles != null)
        {
            particles.release(parent);
            particles = null;
        }
        if(texture != null)
        {
            texture.delete();
            texture = null;
        }
        if(node != null)
        {
            node.delete();
            node = null;
        }
    }

    public void halt()
    {
        reset();
    }

    public void bind(ShadowBinding shadowbinding)
    {
        // Drops the previous node and its canvases first, so rebinding mid-sequence restarts from
        // fade-in.
        reset();
        BoundMember boundmember = shadowbinding.nextShadow();
        // The next shadow must be a SceneNode; anything else aborts, with the binding in the
        // message.
        if(!(boundmember instanceof SceneNode))
            throw new RuntimeException((new StringBuffer(decodeString(""))).append(shadowbinding).toString());
        node = (SceneNode)boundmember;
        if(node.primaryCanvas != null)
        {
            primaryRenderer = parent.getCanvasNode(node.primaryCanvas);
            // Canvases stay hidden until the first update shows them at the starting blend. A
            // missing primary canvas leaves the node bound, but update resets it on the first
            // tick.
            if(primaryRenderer != null)
                primaryRenderer.setVisible(false);
        }
        if(node.secondaryCanvas != null)
        {
            secondaryRenderer = parent.getCanvasNode(node.secondaryCanvas);
            if(secondaryRenderer != null)
                secondaryRenderer.setVisible(false);
        }
        // Spawned only when none exists, the board allows effects and the CounterState spec names
        // a handle.
        if(listener == null && getBoard().effectsEnabled())
        {
            CounterState counterstate = (CounterState)getSpec();
            if(counterstate.handle != null)
                listener = (Spawner)EntityUtil.spawn(counterstate.handle, this, parent);
        }
        if(node instanceof AnimatedNode)
        {
            AnimatedNode animatednode = (AnimatedNode)node;
            if(animatednode.canvasName != null)
            {
                tertiaryRenderer = parent.getCanvasNode(animatednode.canvasName);
                if(tertiaryRenderer != null)
                {
                    tertiaryRenderer.setVisible(false);
                    // The animated node's canvas starts at its frame offset.
                    tertiaryRenderer.setFrame(animatednode.offset);
                }
            }
        }
        if(node instanceof HitNode)
        {
            HitNode hitnode = (HitNode)node;
            if(hitnode.actorName != null)
                texture = parent.createActor(hitnode.actorName);
        }
        state = STATE_ENTERING;
        elapsed = 0;
    }

    /**
     * Starts the fade-out from ENTERING or HOLDING, tells the listener, and returns true only
     * then; an unbound, idle or already leaving instance returns false. From ENTERING, the
     * fade-out starts at full blend, because elapsed is reset and leaving blends from 0.
     */
    public boolean finish()
    {
        if(node == null || state == STATE_IDLE)
            return false;
        if(state == STATE_LEAVING)
        {
            return false;
        } else
        {
            state = STATE_LEAVING;
            elapsed = 0;
            if(listener != null)
                listener.finish();
            return true;
        }
    }

    /**
     * Ends only a timed hold: returns false outside HOLDING and when holdTicks is negative, so a
     * mouse press cannot end an indefinite hold.
     */
    private boolean finishIfHeld()
    {
        if(state != STATE_HOLDING)
            return false;
        if(node != null && node.holdTicks < 0)
            return false;
        else
            return finish();
    }

    public boolean isBound()
    {
        return node != null;
    }

    /**
     * Advances the state machine by i ticks; every call re-shows all canvases, since bind left
     * them hidden.
     */
    private void update(int i)
    {
        if(node == null)
            return;
        // Without a primary canvas nothing can be blended, so the node is dropped.
        if(primaryRenderer == null)
        {
            reset();
            return;
        }
        elapsed += i;
        primaryRenderer.setVisible(true);
        if(secondaryRenderer != null)
            secondaryRenderer.setVisible(true);
        if(tertiaryRenderer != null)
            tertiaryRenderer.setVisible(true);
        if(particles != null)
            particles.setVisible(parent, true);
        CounterState counterstate = (CounterState)getSpec();
        if(state == STATE_ENTERING)
            if(elapsed >= counterstate.fadeInDuration)
            {
                // Elapsed can overshoot fadeInDuration, so the final blend is set exactly rather
                // than taken from the ratio.
                primaryRenderer.setBlend(1.0F, 0.0F);
                if(secondaryRenderer != null)
                    secondaryRenderer.setBlend(-1F, 1.0F);
                if(tertiaryRenderer != null)
                    tertiaryRenderer.setBlend(1.0F, 0.0F);
                if(particles != null)
                    particles.setBlend(parent, 1.0F, 0.0F);
                state = STATE_HOLDING;
                elapsed = 0;
                if(listener != null)
                    listener.start();
                if(node != null && node.target != null)
                    getBoard().setLayer(node.target);
            } else
            {
                // For example, fadeInDuration 20 and elapsed 5 give f = 0.25, so the primary
                // canvas gets setBlend(0.25, 0.75), while the secondary canvas uses (-f, 1).
                float f = (float)elapsed / (float)counterstate.fadeInDuration;
                primaryRenderer.setBlend(f, 1.0F - f);
                if(secondaryRenderer != null)
                    secondaryRenderer.setBlend(-f, 1.0F);
                if(tertiaryRenderer != null)
                    tertiaryRenderer.setBlend(f, 1.0F - f);
                if(particles != null)
                    particles.setBlend(parent, f, 1.0F - f);
            }
        else
        if(state == STATE_HOLDING)
        {
            // a negative hold time keeps the transition on screen until finished explicitly
            if(elapsed >= node.holdTicks && node.holdTicks >= 0)
            {
                // The timed hold is over; this is the same step as finish, including
                // listener.finish.
                state = STATE_LEAVING;
                elapsed = 0;
                if(listener != null)
                    listener.finish();
            }
        } else
        if(state == STATE_LEAVING)
            if(elapsed >= counterstate.fadeOutDuration)
            {
                state = STATE_IDLE;
                reset();
            } else
            {
                // Mirrors the fade-in: fadeOutDuration 20 and elapsed 15 give f1 = 0.75 and a
                // primary blend of (0.25, 0.75).
                float f1 = (float)elapsed / (float)counterstate.fadeOutDuration;
                primaryRenderer.setBlend(1.0F - f1, f1);
                if(secondaryRenderer != null)
                    secondaryRenderer.setBlend(-(1.0F - f1), 1.0F);
                if(tertiaryRenderer != null)
                    tertiaryRenderer.setBlend(1.0F - f1, f1);
                if(particles != null)
                    particles.setBlend(parent, 1.0F - f1, f1);
            }
    }

    public void onTick(int i)
    {
        update(i);
        EntityUtil.updateChildren(this, i);
    }

    /**
     * Shows a particle text node from the hit node's actor, replacing any previous one, placed at
     * the left edge and vertical middle of the hit box and given the box as its area. The text is
     * a constant prefix followed by i. Does nothing unless the bound node is a HitNode with an
     * actor.
     */
    public void playEffect(int i)
    {
        if(node == null || texture == null)
            return;
        if(!(node instanceof HitNode))
            return;
        HitNode hitnode = (HitNode)node;
        if(particles != null)
            particles.release(parent);
        particles = texture.createNode(parent);
        particles.setPosition(parent, hitnode.x, hitnode.y + hitnode.height / 2);
        particles.setArea(parent, hitnode.x, hitnode.y, hitnode.width, hitnode.height);
	    TextBuilder builder = TextBuilder.obtain();
	    builder.appendString(decodeString(""));
	    builder.appendInt(i);
	    PooledString s = builder.freeze();
        particles.setText(parent, s);
        s.delete();
        particles.setVisible(parent, true);
    }

    /**
     * Centre of the primary canvas, or 0 when none is bound.
     */
    public int getCenterX()
    {
        if(primaryRenderer == null)
            return 0;
        else
            return primaryRenderer.getX() + primaryRenderer.getWidth() / 2;
    }

    public int getCenterY()
    {
        if(primaryRenderer == null)
            return 0;
        else
            return primaryRenderer.getY() + primaryRenderer.getHeight() / 2;
    }

    /**
     * The spec must be a CounterState; every getSpec cast in this class relies on that.
     */
    protected void onSourceAttached(SceneBase scenebase)
    {
        super.onSourceAttached(scenebase);
        if(!(scenebase instanceof CounterState))
            throw new RuntimeException((new StringBuffer(decodeString(""))).append(scenebase).toString());
    }

    public void onShow()
    {
    }

    /**
     * The flag is ignored.
     */
    public void tick(int i, boolean unused)
    {
        onTick(i);
    }

    public void draw()
    {
        EntityUtil.drawChildren(this);
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    /**
     * Drops the reference only when the listener being cleared is this one, so a later bind can
     * spawn a new one.
     */
    public void clearListener(HandleListener handlelistener)
    {
        if(listener == handlelistener)
            listener = null;
    }

    /**
     * Draws the effect at a point that sweeps left to right across the primary canvas, widened by
     * i pixels on each side, over sweepDuration ticks of the current state; y is the primary
     * canvas y minus i plus HandleRegistry.random over height + 2i. Once the sweep time is
     * reached, x stays at the right end and the listener is told to finish on each call. For
     * example, x 100, width 50, i 10 and halfway give 90 + (int)(0.5*70) = 125.
     */
    public void onSelect(PopupEffect poppeffect, int i)
    {
        if(primaryRenderer == null)
            return;
        CounterState counterstate = (CounterState)getSpec();
        float f1;
        if(elapsed >= counterstate.sweepDuration)
        {
            if(listener != null)
                listener.finish();
            f1 = 1.0F;
        } else
        {
            f1 = (float)elapsed / (float)counterstate.sweepDuration;
        }
        poppeffect.drawCentered(primaryRenderer.getX() - i + (int)(f1 * (float)(primaryRenderer.getWidth() + i * 2)), primaryRenderer.getY() - i + HandleRegistry.random(primaryRenderer.getHeight() + i * 2));
    }

    /**
     * A press ends a timed hold early; false is returned whether or not the hold ended.
     */
    public boolean onMousePress(PooledMousePress pooledmousepress)
    {
        finishIfHeld();
        return false;
    }

    public boolean onMouseRelease(PooledMouseRelease pooledmouserelease)
    {
        return false;
    }

    public static Transition obtain()
    {
        return (Transition)POOL.acquire();
    }

    public void delete()
    {
        POOL.release(this);
    }

    public void reuse()
    {
        super.reuse();
    }

    /**
     * Frees the node state, then deletes the listener that reset keeps, before the base class
     * recycles.
     */
    public void recycle()
    {
        reset();
        if(listener != null)
        {
            listener.delete();
            listener = null;
        }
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
	        	            k = 81;
	                    	break;
	   	
	       	            case 1: 
	           	            k = 28;
	               	        break;
	    
	       	            case 2: 
	           	            k = 126;
	               	        break;
	    
	       	            case 3: 
	           	            k = 66;
	               	        break;
	
	       	            default: 
		       	            k = 11;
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
