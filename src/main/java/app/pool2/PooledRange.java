/*
 * Pooled PooledNode carrying an index range with a limit and step, bound through
 * ActiveItemQueue.getInstance(). It owns no references, so recycle only delegates. reuse resets
 * startIndex and endIndex to -1, limit to 1000 and step to 0.
 */
package app.pool2;

import app.ui.ActiveItemQueue;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class PooledRange extends PooledNode {
	public int startIndex, endIndex, limit, step;
	
	private static TrackedPool pool = new TrackedPool(PooledRange.class);
	
	public ResourceBinding createBinding() {
		return ActiveItemQueue.getInstance();
	}
	
	public void release() {
		pool.release(this);
	}
	
	/**
	 * newShadow and obtain draw from the same pool and differ only in the static type they return.
	 */
	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}
	
	public static PooledRange obtain() {
		return (PooledRange) pool.acquire();
	}
	
	public void reuse(){
		super.reuse();
		startIndex=-1;
		endIndex=-1;
		limit=1000;
		step=0;
	}
	
	public void recycle(){
		super.recycle();
	}
	
	private static Class cachedClass;
	
	/**
	 * A missing class is rethrown as an unchecked NoClassDefFoundError with the original message.
	 */
	static Class loadClass(String name) {
		try { return Class.forName(name); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
	
	// XOR-decodes a class name with a repeating five-char key
	private static String decodeName(String h){char[] s=h.toCharArray();int n=s.length;for(int i=0;i<n;){s[i]=(char)(s[i]^(i%5==0?'q':i%5==1?'\u001c':i%5==2?'\u0018':i%5==3?'r':'\''));i++;}return new String(s);}
	
}
