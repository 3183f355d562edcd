package app.pool2;

import app.ui.TileSwapper;
import engine.binding.ResourceBinding;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class PooledKey extends PooledSource {
	public int x, y, z, rotation, scaleX, scaleY, limit, opacity, blend, delay;
	public ShadowBinding matrix = null;
	
	private static TrackedPool pool = new TrackedPool(PooledKey.class);
	
	public ResourceBinding createBinding() {
		return TileSwapper.getInstance();
	}
	
	public void release() {
		pool.release(this);
	}
	
	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}
	
	public static PooledKey obtain() {
		return (PooledKey) pool.acquire();
	}
	
	public void reuse(){
		super.reuse();
		x=0;
		y=0;
		z=0;
		rotation=0;
		scaleX=0;
		scaleY=0;
		limit=1000;
		opacity=1;
		blend=0;
		delay=0;
	}
	
	public void recycle(){
		if (matrix!=null) {
			matrix.delete();
			matrix=null;
		}
		super.recycle();
	}
	
	private static Class cachedClass;
	
	static Class loadClass(String name) {
		try { return Class.forName(name); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
	
	// XOR-decodes a class name with a repeating five-char key
	private static String decodeName(String h){char[] s=h.toCharArray();int n=s.length;for(int i=0;i<n;){s[i]=(char)(s[i]^(i%5==0?'\u000b':i%5==1?'R':i%5==2?'r':i%5==3?'8':'o'));i++;}return new String(s);}
	
}
