/*
 * Pooled PooledNode with count, offset, index, size, layer, depth, limit, delay and end ints, plus
 * owned bindings and two paint strings; its binding comes from GridLayer.obtain(). Instances cycle
 * through a per-class TrackedPool via obtain or newShadow and release. reuse resets the ints, and
 * recycle releases the owned references.
 */
package app.pool2;

import app.ui.GridLayer;
import engine.binding.ResourceBinding;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class PooledStroke extends PooledNode {
	public ShadowBinding button = null, canvas = null;
	public int count, offset, index, size, baseLayer, depth, limit, delay, end;
	public ShadowBinding bubble = null;
	public PooledString paintA = null, paintB = null;
	
	private static TrackedPool pool = new TrackedPool(PooledStroke.class);
	
	public ResourceBinding createBinding() {
		return GridLayer.obtain();
	}
	
	public void release() {
		pool.release(this);
	}
	
	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}
	
	public static PooledStroke obtain() {
		return (PooledStroke) pool.acquire();
	}
	
	public void reuse(){
		super.reuse();
		// count starts at 1 and limit at 1000; every other int resets to 0.
		count=1;
		offset=0;
		index=0;
		size=0;
		baseLayer=0;
		depth=0;
		limit=1000;
		delay=0;
		end=0;
	}
	
	/**
	 * Deletes and nulls button, canvas, bubble, paintA and paintB, then runs the PooledNode and
	 * ElementSpec cleanup, so no owned reference carries over to the next acquire.
	 */
	public void recycle(){
		if (button!=null) {
			button.delete();
			button=null;
		}
		if (canvas!=null) {
			canvas.delete();
			canvas=null;
		}
		if (bubble!=null) {
			bubble.delete();
			bubble=null;
		}
		if (paintA!=null) {
			paintA.delete();
			paintA=null;
		}
		if (paintB!=null) {
			paintB.delete();
			paintB=null;
		}
		super.recycle();
	}
	
	private static Class cachedClass;
	
	/**
	 * Class lookup failure becomes an unchecked NoClassDefFoundError that keeps the original
	 * message.
	 */
	static Class loadClass(String name) {
		try { return Class.forName(name); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
	
	// XOR-decodes a class name with a repeating five-char key
	private static String decodeName(String h){char[] s=h.toCharArray();int n=s.length;for(int i=0;i<n;){s[i]=(char)(s[i]^(i%5==0?'*':i%5==1?'\u0015':i%5==2?'\u001a':i%5==3?'h':'c'));i++;}return new String(s);}
	
}
