/*
 * Pooled ActorData whose binding comes from Effect.obtain(). It adds no fields, so reuse and
 * recycle only delegate to the superclass. Instances are taken from a per-class TrackedPool
 * through obtain or newShadow and returned with release.
 */
package app.pool2;

import app.ui.Effect;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class PooledFill extends ActorData {
	
	private static TrackedPool pool = new TrackedPool(PooledFill.class);
	
	public ResourceBinding createBinding() {
		return Effect.obtain();
	}
	
	/**
	 * Hands this instance back to the class pool that obtain and newShadow draw from.
	 */
	public void release() {
		pool.release(this);
	}
	
	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}
	
	public static PooledFill obtain() {
		return (PooledFill) pool.acquire();
	}
	
	public void reuse(){
		super.reuse();
	}
	
	public void recycle(){
		super.recycle();
	}
	
	private static Class cachedClass;
	
	static Class loadClass(String name) {
		try { return Class.forName(name); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
	
	// XOR-decodes a class name with a repeating five-char key
	private static String decodeName(String h){char[] s=h.toCharArray();int n=s.length;for(int i=0;i<n;){s[i]=(char)(s[i]^(i%5==0?'a':i%5==1?'R':i%5==2?'2':i%5==3?'O':'4'));i++;}return new String(s);}
	
}
