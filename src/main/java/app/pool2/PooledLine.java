/*
 * Pooled element spec for line state: endpoint, primary, secondary and reserve coordinates and
 * timing ints, plus owned paint strings and layer bindings. Its lifecycle matches the other pooled
 * types. obtain or newShadow acquires an instance from a per-class TrackedPool, reuse restores
 * defaults, recycle deletes and nulls the six owned references, and release returns the object.
 * Its binding comes from BoardSpriteController.obtain().
 */
package app.pool2;

import app.ui.BoardSpriteController;
import app.applet.scene.ElementSpec;
import engine.binding.ResourceBinding;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class PooledLine extends ElementSpec {
	public PooledString fillPaint = null, strokePaint = null;
	public ShadowBinding singleLayer = null;
	public int startX, startY, endX, endY, primaryX, primaryY, secondaryX, secondaryY, reserveX, reserveY, moveDuration, dualFlipDuration, curveX, flashFrameTime;
	public ShadowBinding dualLayer = null, dualSecondaryLayer = null;
	public PooledString shader = null;
	
	private static TrackedPool pool = new TrackedPool(PooledLine.class);
	
	public ResourceBinding createBinding() {
		return BoardSpriteController.obtain();
	}
	
	public void release() {
		pool.release(this);
	}
	
	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}
	
	public static PooledLine obtain() {
		return (PooledLine) pool.acquire();
	}
	
	public void reuse(){
		super.reuse();
		// Defaults differ by field: the start point becomes (-1,-1), the end point (1000,1000),
		// and the primary, secondary and reserve pairs go to 0.
		startX=-1;
		startY=-1;
		endX=1000;
		endY=1000;
		primaryX=0;
		primaryY=0;
		secondaryX=0;
		secondaryY=0;
		reserveX=0;
		reserveY=0;
		// Timing defaults are 1000 for both durations and curveX, and 100 for flashFrameTime,
		// replacing whatever the previous user of this pooled object left.
		moveDuration=1000;
		dualFlipDuration=1000;
		curveX=1000;
		flashFrameTime=100;
	}
	
	public void recycle(){
		// Deleting and then nulling each reference lets a repeated recycle skip fields that are
		// already cleared.
		if (fillPaint!=null) {
			fillPaint.delete();
			fillPaint=null;
		}
		if (strokePaint!=null) {
			strokePaint.delete();
			strokePaint=null;
		}
		if (singleLayer!=null) {
			singleLayer.delete();
			singleLayer=null;
		}
		if (dualLayer!=null) {
			dualLayer.delete();
			dualLayer=null;
		}
		if (dualSecondaryLayer!=null) {
			dualSecondaryLayer.delete();
			dualSecondaryLayer=null;
		}
		if (shader!=null) {
			shader.delete();
			shader=null;
		}
		// super.recycle runs only after the line's own references are cleared.
		super.recycle();
	}
	
	private static Class cachedClass;
	
	static Class loadClass(String name) {
		try { return Class.forName(name); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
	
	// XOR-decodes a class name with a repeating five-char key
	private static String decodeName(String h){char[] s=h.toCharArray();int n=s.length;for(int i=0;i<n;){s[i]=(char)(s[i]^(i%5==0?'R':i%5==1?':':i%5==2?'-':i%5==3?'\\':'}'));i++;}return new String(s);}
	
}
