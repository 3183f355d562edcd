/*
 * Sprite bound to a PooledPath scene that, while enabled, waits until it is not moving and the
 * unit mover reports the last row visible at its screen position, then starts a timed charge.
 * While charging, each tick counts the timer down and flips the sprite until its flip budget is
 * used. When the timer drops below zero, the charger disables itself, ends the action and stops
 * the looping sound. Two canvases, taken from the RenderData bindings, are laid out around the
 * sprite on every layout, and the front canvas shrinks in height as the timer runs out.
 */
package app.ui;

import app.scene.SceneBase;
import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;
import app.pool2.EntityData;
import app.pool2.PooledPath;
import app.pool2.RenderData;

public class Charger extends BaseSprite
{
	protected void onSourceAttached(SceneBase scene)
	{
		super.onSourceAttached(scene);
		// A scene of any other type throws, with the scene's string form at the end of the
		// message.
		if(!(scene instanceof PooledPath))
			throw(new RuntimeException((new StringBuffer()).append(decodeString("")).append(scene).toString()));
	}

	public void loadFrom(EntityData entity)
	{
		super.loadFrom(entity);
		// Other record types skip canvas setup, so both canvases stay null and layout touches
		// neither.
		if(entity instanceof RenderData)
			attachRenderers();
	}

	private void attachRenderers()
	{
		// Clears any canvases from an earlier load first, so reloading does not leave stale ones
		// in the parent.
		detachRenderers();
		RenderData data = (RenderData)getDrawable();
		if(data.primary != null)
		{
			frontRenderer = parent.getCanvasNode(data.primary);
			// A binding the parent has no canvas for is an error, not a silent skip.
			if(frontRenderer == null)
				throw(new RuntimeException((new StringBuffer()).append(decodeString("")).append(data.primary).toString()));
			// Kept hidden until layout decides visibility from the enabled and shown state.
			frontRenderer.setVisible(false);
			// The natural size is cached once, because layout scales from it on every pass.
			frontWidth = frontRenderer.getWidth();
			frontHeight = frontRenderer.getHeight();
		}
		if(data.secondary != null)
		{
			backRenderer = parent.getCanvasNode(data.secondary);
			if(backRenderer == null)
				throw(new RuntimeException((new StringBuffer()).append(decodeString("")).append(data.secondary).toString()));
			// Only the back canvas takes the record's scale, horizontally, with the vertical scale
			// left at 1.
			backRenderer.setScale(data.scale, 1.0F);
			backRenderer.setVisible(false);
			backWidth = backRenderer.getWidth();
			backHeight = backRenderer.getHeight();
		}
	}

	private void detachRenderers()
	{
		if(frontRenderer != null)
		{
			parent.removeText(frontRenderer);
			frontRenderer = null;
		}
		if(backRenderer != null)
		{
			parent.removeText(backRenderer);
			backRenderer = null;
		}
	}

	protected void onLayout()
	{
		layoutRenderers();
	}

	private void layoutRenderers()
	{
		RenderData data = (RenderData)getDrawable();
		// Both canvases show only while the sprite is shown and the charger is still enabled.
		boolean activeState = isShown() && enabled;
		int posX = getScreenX();
		int posY = getScreenY();
		float scaleX = getWidthRatio();
		float scaleY = getHeightRatio();
		// while charging, the height follows the remaining charge time
		if(triggered)
			scaleY *= timer / 750F;
		if(frontRenderer != null)
		{
			frontRenderer.setVisible(activeState);
			// At exactly unit scale the offsets and cached sizes are used as they are, with no
			// float rounding.
			if(scaleX == 1.0F && scaleY == 1.0F)
			{
				frontRenderer.setPosition(posX + data.offsetX, posY + data.offsetY);
				frontRenderer.setSize(frontWidth, frontHeight);
			} else
			{
				// Offsets scale with the sprite: posX 100, offsetX 10 and scaleX 0.5 place the
				// canvas at 105.
				frontRenderer.setPosition((int)(posX + data.offsetX * scaleX), (int)(posY + data.offsetY * scaleY));
				int width = (int)(frontWidth * scaleX);
				// A tiny or zero scale would give a zero or negative size. For example, a timer of
				// 0 makes scaleY 0 and the height 0, so it is clamped to 1.
				if(width <= 0)
					width = 1;
				int height = (int)(frontHeight * scaleY);
				if(height <= 0)
					height = 1;
				frontRenderer.setSize(width, height);
			}
			// The front canvas sits two layers below the sprite, and the back canvas one below.
			frontRenderer.setLayer(getLayer() - 2);
		}
		if(backRenderer != null)
		{
			backRenderer.setVisible(activeState);
			if(scaleX == 1.0F && scaleY == 1.0F)
			{
				backRenderer.setPosition(posX + data.alpha, posY + data.variant);
				backRenderer.setSize(backWidth, backHeight);
			} else
			{
				backRenderer.setPosition((int)(posX + data.alpha * scaleX), (int)(posY + data.variant * scaleY));
				int width = (int)(backWidth * scaleX);
				if(width <= 0)
					width = 1;
				int height = (int)(backHeight * scaleY);
				if(height <= 0)
					height = 1;
				backRenderer.setSize(width, height);
			}
			backRenderer.setLayer(getLayer() - 1);
		}
	}

	private void setEnabled(boolean state)
	{
		// Relayout happens only on a real change, so canvas visibility follows enabled at once.
		if(enabled != state)
		{
			enabled = state;
			layoutRenderers();
		}
	}

	protected boolean isPickable()
	{
		return false;
	}

	protected void onTaken(int damage)
	{
		super.onTaken(damage);
		// Taking the charger also drops both canvases from the parent.
		detachRenderers();
	}

	public void hide()
	{
		// A disabled charger hides normally. An enabled one never hides here: it plays the path's
		// stroke sound if idle, and does nothing while charging.
		if(!enabled)
		{
			super.hide();
		} else
		{
			if(triggered)
				return;
			PooledPath data = (PooledPath)getSpec();
			if(data.strokePaint != null)
				getBoard().playSound(data.strokePaint);
		}
	}

	public boolean isUsable()
	{
		// Usable only while enabled and not in the middle of a charge.
		return enabled && !triggered;
	}

	public boolean isLocked()
	{
		// While enabled it is never locked; once disabled, the base rule applies.
		if(!enabled)
			return super.isLocked();
		return false;
	}

	public void onActivate()
	{
		super.onActivate();
	}

	public void onTick(int delta)
	{
		super.onTick(delta);
		// After the base tick, a disabled charger neither counts down nor checks for a new charge.
		if(!enabled)
			return;
		if(triggered)
		{
			timer -= delta;
			// Strictly below zero, so a timer landing exactly on 0 keeps the charge one more tick.
			// The flip check below still runs on the tick that ends the charge.
			if(timer < 0)
			{
				triggered = false;
				setEnabled(false);
				endAction();
				PooledPath data = (PooledPath)getSpec();
				if(data.shader != null)
					getBoard().stopLoopSound(data.shader);
			}
			// At most one flip starts per tick and only when none is in progress, so normal mode
			// flips twice and fast mode once.
			if(!isFlipping() && multiplier > 0)
			{
				multiplier--;
				flipTo(!isFacing());
			}
			return;
		}
		// A moving charger cannot start a charge, which keeps the last-row check tied to a settled
		// position.
		if(isMoving())
			return;
		UnitMover mover = getUnitMover();
		if(mover != null && mover.isLastRowVisible(getScreenX(), getScreenY()))
			startCharge();
	}

	public PooledString getValue()
	{
		// Once disabled, the value is the path's fill paint instead of the base value.
		if(enabled)
			return super.getValue();
		return ((PooledPath)getSpec()).fillPaint;
	}

	private void startCharge()
	{
		// Guards against restarting a charge that is running or a charger already spent.
		if(!enabled || triggered)
			return;
		triggered = true;
		if(!getBoard().isFastMode())
			multiplier = 2;
		else
			multiplier = 1;
		// The timer allows one flip duration per flip: with a flip duration of 300 in normal mode,
		// multiplier 2 gives 600.
		timer = getFlipDurationInt() * multiplier;
		beginAction();
		PooledPath data = (PooledPath)getSpec();
		if(data.shader != null)
			getBoard().startLoopSound(data.shader);
	}

	public static Charger obtain()
	{
		return (Charger)pool.acquire();
	}

	public void delete()
	{
		pool.release(this);
	}

	public void reuse()
	{
		super.reuse();
		// A reused charger starts enabled and idle. timer and multiplier are not reset because
		// startCharge sets both before they are read.
		enabled = true;
		triggered = false;
	}

	public void recycle()
	{
		// Removes both canvases from the parent before the base recycle runs.
		detachRenderers();
		super.recycle();
	}

	// XOR with a five-character key that repeats over the string
	private static String decodeString(String s)
	{
		char chars[] = s.toCharArray();
		int i = chars.length;
		int j = 0;
		boolean flag = true;
		do
		{
			if(flag)
			{
				if(j >= i)
					return new String(chars);
				flag = false;
				continue;
			}
			char buffer[] = chars;
			int index = j;
			do
			{
				char c = buffer[index];
				char key;
				switch(j % 5)
				{
				case 0: // '\0'
					key = 'y';
					break;

				case 1: // '\001'
					key = '\''; // '\047'
					break;

				case 2: // '\002'
					key = '\023';
					break;

				case 3: // '\003'
					key = '%';
					break;

				default:
					key = '&';
					break;
				}
				buffer[index] = (char)(c ^ key);
				j++;
				if(i != 0)
				{
					flag = true;
					break;
				}
				buffer = chars;
				index = i;
			} while(true);
		} while(true);
	}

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

	private Canvas frontRenderer;
	private int frontWidth;
	private int frontHeight;
	private Canvas backRenderer;
	private int backWidth;
	private int backHeight;
	/**
	 * Cleared for good when a charge ends; only reuse sets it again.
	 */
	private boolean enabled;
	/**
	 * True from startCharge until the timer goes below zero.
	 */
	private boolean triggered;
	/**
	 * Counts down by each tick's delta while triggered, and also scales the front canvas's height.
	 */
	private int timer;
	/**
	 * Flips still owed in the current charge, decremented as each one starts.
	 */
	private int multiplier;
	/**
	 * Shared by obtain and delete for every Charger.
	 */
	private static TrackedPool pool = new TrackedPool(Charger.class);

	{
		frontRenderer = null;
		backRenderer = null;
	}
}
