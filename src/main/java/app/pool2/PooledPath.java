/*
 * Pooled ItemData holding offset, scale, flag and mode values plus owned bindings and paint
 * strings, with its binding from Charger.obtain(). obtain or newShadow takes an instance from a
 * per-class TrackedPool. reuse restores defaults, and recycle deletes and nulls the five owned
 * references before ItemData.recycle. release returns the instance to the pool.
 */
package app.pool2;

import app.ui.Charger;
import engine.binding.ResourceBinding;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class PooledPath extends ItemData {
	public ShadowBinding outline = null;
	public int offsetX, offsetY;
	public ShadowBinding innerPath = null;
	public float scale;
	public int flags, mode;
	public PooledString fillPaint = null, strokePaint = null, shader = null;
	
	private static TrackedPool pool = new TrackedPool(PooledPath.class);
	
	public ResourceBinding createBinding() {
		return Charger.obtain();
	}
	
	public void release() {
		pool.release(this);
	}
	
	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}
	
	public static PooledPath obtain() {
		return (PooledPath) pool.acquire();
	}
	
	public void reuse(){
		super.reuse();
		offsetX=0;
		offsetY=0;
		// scale is the only float and resets to 1f rather than 0, while offsets, flags and mode go
		// to 0.
		scale=1f;
		flags=0;
		mode=0;
	}
	
	/**
	 * Only the owned bindings and paint strings are released here; the int and float fields are
	 * left for reuse to reset.
	 */
	public void recycle(){
		if (outline!=null) {
			outline.delete();
			outline=null;
		}
		if (innerPath!=null) {
			innerPath.delete();
			innerPath=null;
		}
		if (fillPaint!=null) {
			fillPaint.delete();
			fillPaint=null;
		}
		if (strokePaint!=null) {
			strokePaint.delete();
			strokePaint=null;
		}
		if (shader!=null) {
			shader.delete();
			shader=null;
		}
		super.recycle();
	}
	
	private static Class cachedClass;
	
	static Class loadClass(String name) {
		try { return Class.forName(name); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
	
	// XOR-decodes a class name with a repeating five-char key
	private static String decodeName(String h){char[] s=h.toCharArray();int n=s.length;for(int i=0;i<n;){s[i]=(char)(s[i]^(i%5==0?'V':i%5==1?'\\':i%5==2?'\r':i%5==3?'h':'K'));i++;}return new String(s);}
	
}
