/*
 * Pooled grid node bound to a PooledFill scene. On activation it stops being tracked and is
 * queued. It can ask the shared grid whether a cell is blocked, and it positions itself by grid
 * cell. Being hit does nothing. Instances come from obtain, and delete returns them to the
 * class-wide pool.
 */
package app.ui;

import app.scene.SceneBase;
import neat.system.TrackedPool;
import app.pool2.PooledFill;

public class Effect extends Node
{
	protected void onSourceAttached(SceneBase scene)
	{
		super.onSourceAttached(scene);
		if(!(scene instanceof PooledFill))
			throw(new RuntimeException((new StringBuffer()).append(decodeString("")).append(scene).toString()));
	}

	public void onActivate()
	{
		super.onActivate();
		// Activation switches tracking off and queuing on, after the base activation has run.
		setTracked(false);
		setQueued(true);
	}

	// a cell is blocked by any other piece on it, or by one still moving in when asked
	public boolean isBlocked(int x, int y, boolean moving)
	{
		int index = HandleRegistry.getGrid().indexOf(x, y);
		// A negative index, meaning the cell is off the grid, counts as blocked, so the loop below
		// never runs.
		boolean blocked = index < 0;
		neat.pool.Cursor it = HandleRegistry.getGrid().cellEntries(index);
		while(!blocked && it.hasNext())
		{
			Object o = it.next();
			// This node and non-Node entries never block. With moving false, a node still moving
			// is ignored. So a cell holding only a moving piece is free unless moving is true.
			blocked = o instanceof Node && o != this && (moving || !((Node)o).isMoving());
		}
		// The cursor is deleted after the loop whether it ran to the end or stopped at the first
		// blocker.
		it.delete();
		return blocked;
	}

	public void setCenter(int x, int y)
	{
		// The position is set by grid cell, with no pixel conversion here.
		setGridPosition(x, y);
	}

	/**
	 * Hits leave an effect unchanged.
	 */
	public void onHit(PooledEntity object)
	{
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
					key = '\007';
					break;

				case 1: // '\001'
					key = '%';
					break;

				case 2: // '\002'
					key = 'g';
					break;

				case 3: // '\003'
					key = '\n';
					break;

				default:
					key = 'F';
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

	public static Effect obtain()
	{
		return (Effect)pool.acquire();
	}

	public void delete()
	{
		// Puts the effect back in the shared pool for a later obtain.
		pool.release(this);
	}

	public void reuse()
	{
		super.reuse();
	}

	public void recycle()
	{
		super.recycle();
	}

	private static TrackedPool pool = new TrackedPool(Effect.class);

}
