package app.pool2;

import app.ui.ComboTracker;
import app.applet.scene.ElementSpec;
import engine.binding.ResourceBinding;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class PooledFrame extends ElementSpec {
	public int width, height;
	public PooledString paint = null;
	public ShadowBinding outline = null, mask = null, clip = null, border = null, shadow = null, glyphs = null;
	
	private static TrackedPool pool = new TrackedPool(PooledFrame.class);
	
	public ResourceBinding createBinding() {
		return ComboTracker.getInstance();
	}
	
	public void release() {
		pool.release(this);
	}
	
	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}
	
	public static PooledFrame obtain() {
		return (PooledFrame) pool.acquire();
	}
	
	public void reuse(){
		super.reuse();
		width=0;
		height=0;
	}
	
	public void recycle(){
		if (paint!=null) {
			paint.delete();
			paint=null;
		}
		if (outline!=null) {
			outline.delete();
			outline=null;
		}
		if (mask!=null) {
			mask.delete();
			mask=null;
		}
		if (clip!=null) {
			clip.delete();
			clip=null;
		}
		if (border!=null) {
			border.delete();
			border=null;
		}
		if (shadow!=null) {
			shadow.delete();
			shadow=null;
		}
		if (glyphs!=null) {
			glyphs.delete();
			glyphs=null;
		}
		super.recycle();
	}
	
	private static Class cachedClass;
	
	static Class loadClass(String name) {
		try { return Class.forName(name); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
	
	// XOR-decodes a class name with a repeating five-char key
	private static String decodeName(String h){char[] s=h.toCharArray();int n=s.length;int i=0;for(;i<n;){s[i]=(char)(s[i]^(i%5==0?'\u001f':i%5==1?'\u0005':i%5==2?'-':i%5==3?'|':'\u007f'));i++;}return new String(s);}
	
}
