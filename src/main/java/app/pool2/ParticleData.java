/*
 * ItemData variant whose created binding is a pooled AnimatedSpriteB. It has its own TrackedPool,
 * separate from ItemData's. obtainParticle and newShadow take from that pool and release returns
 * this record to it. Reset and cleanup come unchanged from ActorData.
 */
package app.pool2;

import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.system.TrackedPool;
import app.ui.AnimatedSpriteB;

public class ParticleData extends ItemData
{
	public ResourceBinding createBinding()
	{
		return AnimatedSpriteB.obtain();
	}

	public void release()
	{
		pool.release(this);
	}

	public static BoundMember newShadow()
	{
		// Returns a record from this class's own pool, typed as BoundMember.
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
			// The lookup failure becomes an unchecked error, so the caller has no checked
			// exception to handle.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public static ParticleData obtainParticle()
	{
		return (ParticleData)pool.acquire();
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
					key = '%';
					break;

				case 1: // '\001'
					key = '\t';
					break;

				case 2:
					key = '+';
					break;

				case 3: // '\003'
					key = '\035';
					break;

				default:
					key = '\\';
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
	}

	public void recycle()
	{
		super.recycle();
	}

	/**
	 * Private to this class, so ItemData.obtain never hands out a record released here.
	 */
	private static TrackedPool pool = new TrackedPool(ParticleData.class);
	private static Class loadedClass;

}
