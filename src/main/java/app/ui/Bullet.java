/*
 * Pooled entity that only accepts a BulletData scene and takes its front from a SingleHandle
 * record. Attaching a scene of any other type fails with an exception. Otherwise the sprite is
 * marked changed so it is drawn again. It is pickable and reports -1 for both rank and suit.
 * Instances come from obtain, and delete returns them to the class-wide pool instead of freeing
 * them.
 */
package app.ui;

import app.scene.SceneBase;
import neat.system.TrackedPool;
import app.pool2.BulletData;
import app.pool2.EntityData;
import app.pool2.SingleHandle;

public class Bullet extends PooledEntity
	implements ListNavigator, SelectionModel
{
	protected void onSourceAttached(SceneBase scene)
	{
		super.onSourceAttached(scene);
		// The check runs after the base attach but before markChanged, so a scene of the wrong
		// type throws without the sprite being marked. The message ends with the scene's string
		// form.
		if(!(scene instanceof BulletData))
			throw(new RuntimeException((new StringBuffer()).append(decodeString("")).append(scene).toString()));
		markChanged();
	}

	public void loadFrom(EntityData entity)
	{
		// The base load runs first; the front is then set on top of what it produced.
		super.loadFrom(entity);
		if(entity instanceof SingleHandle)
		{
			SingleHandle result = (SingleHandle)entity;
			// A null handle leaves whatever front the base load set.
			if(result.handle != null)
				setFront(result.handle);
		}
	}

	protected boolean isPickable()
	{
		return true;
	}

	public int getRank()
	{
		// -1 for both rank and suit marks the bullet as having no value in either.
		return -1;
	}

	public int getSuit()
	{
		return -1;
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
					key = '#';
					break;

				case 1: // '\001'
					key = 'z';
					break;

				case 2: // '\002'
					key = 'h';
					break;

				case 3: // '\003'
					key = '\020';
					break;

				default:
					key = '\022';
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

	public static Bullet obtain()
	{
		return (Bullet)pool.acquire();
	}

	public void delete()
	{
		// Returns the sprite to the shared pool; a later obtain may hand out this same object.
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

	/**
	 * Shared by obtain and delete for every Bullet.
	 */
	private static TrackedPool pool = new TrackedPool(Bullet.class);

}
