/*
 * ItemData variant whose created binding is a pooled AnimatedSpriteA, with an added count and an
 * owner binding. Its own TrackedPool backs obtainWeapon, newShadow and release. reuse zeroes count
 * after ActorData restores the timeout. recycle deletes the owner binding before ActorData clears
 * the strings.
 */
package app.pool2;

import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;
import app.ui.AnimatedSpriteA;

public class WeaponData extends ItemData
{
	public ResourceBinding createBinding()
	{
		return AnimatedSpriteA.obtain();
	}

	public void release()
	{
		pool.release(this);
	}

	public static BoundMember newShadow()
	{
		// Draws from this class's pool, returned under the base type.
		return (BoundMember)pool.acquire();
	}

	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException e)
		{
			// The lookup failure is rethrown unchecked.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public static WeaponData obtainWeapon()
	{
		return (WeaponData)pool.acquire();
	}

	// XOR with a five-character key that repeats over the string
	private static String decodeString(String s)
	{
		char chars[] = s.toCharArray();
		int i = chars.length;
		int j = 0;
		boolean flag = i != 1;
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
					key = '\177';
					break;

				case 1: // '\001'
					key = '`';
					break;

				case 2:
					key = 'G';
					break;

				case 3: // '\003'
					key = '\002';
					break;

				default:
					key = ',';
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

	public void reuse()
	{
		super.reuse();
		// Reset on every reuse, so a record taken from the pool never carries the previous
		// holder's count.
		count = 0;
	}

	public void recycle()
	{
		// Deleted and then nulled, so the binding is released once even if recycle runs again.
		if(owner != null)
		{
			owner.delete();
			owner = null;
		}
		super.recycle();
	}

	/**
	 * Private to WeaponData, so its records never mix with ItemData's pool.
	 */
	private static TrackedPool pool = new TrackedPool(WeaponData.class);
	public int count;
	public ShadowBinding owner;
	private static Class loadedClass;

	{
		owner = null;
	}
}
