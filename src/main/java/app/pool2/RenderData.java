/*
 * Pooled record holding two shadow bindings plus the layout numbers Charger reads when it places
 * its two canvases. activate only unbinds the bindings, while recycle deletes them and clears the
 * references. reuse restores the numeric defaults. obtain and newShadow draw from one class-wide
 * pool, and release returns this record to it.
 */
package app.pool2;

import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class RenderData extends EntityData
{
	/**
	 * The references stay set after unbinding, so a later recycle can still delete them.
	 */
	public void activate()
	{
		if(primary != null)
			primary.unbind();
		if(secondary != null)
			secondary.unbind();
	}

	public void release()
	{
		pool.release(this);
	}

	public static BoundMember newShadow()
	{
		return (BoundMember)pool.acquire();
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
					key = '4';
					break;

				case 1: // '\001'
					key = '~';
					break;

				case 2: // '\002'
					key = '0';
					break;

				case 3: // '\003'
					key = '"';
					break;

				default:
					key = '"';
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
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public static RenderData obtain()
	{
		return (RenderData)pool.acquire();
	}

	public void reuse()
	{
		super.reuse();
		// In Charger, offsetX and offsetY shift the front canvas from the sprite's screen
		// position, alpha and variant shift the back canvas, and scale stretches the back canvas
		// horizontally. So alpha of 0 and variant of 0 put the back canvas at the sprite's own
		// corner.
		offsetX = 0;
		offsetY = 0;
		limit = 1000;
		rate = 100;
		scale = 1.0F;
		alpha = 0;
		variant = 0;
	}

	public void recycle()
	{
		// Each binding is deleted before being nulled, so it is freed once; a repeated recycle
		// finds null and skips it.
		if(primary != null)
		{
			primary.delete();
			primary = null;
		}
		if(secondary != null)
		{
			secondary.delete();
			secondary = null;
		}
		super.recycle();
	}

	/**
	 * Shared by obtain, newShadow and release; a released record returns from a later obtain with
	 * only reuse's defaults applied.
	 */
	private static TrackedPool pool = new TrackedPool(RenderData.class);
	public ShadowBinding primary;
	public int offsetX;
	public int offsetY;
	public int limit;
	public int rate;
	public ShadowBinding secondary;
	public float scale;
	public int alpha;
	public int variant;
	private static Class loadedClass;

	{
		primary = null;
		secondary = null;
	}
}
