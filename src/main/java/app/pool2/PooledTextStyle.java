package app.pool2;

import app.ui.TileSequenceScreen;
import engine.binding.ResourceBinding;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class PooledTextStyle extends PooledSource {
	public int fontSize, lineHeight, weight, italic, letterSpacing, wordSpacing, alignment, direction, baselineShift, underlinePos, decoration, decorationStyle, shadowX, shadowY, shadowBlur, outlineWidth, outlineColor, glowRadius, glowAlpha, kerning, maxLines, ellipsisWidth, indent, hangingIndent, tabStop, wrapWidth, truncation, maxWidth, swapWait, ellipsisIndex, ellipsisLimit, vertAlign, spacing;
	public ShadowBinding fontFamily = null, ellipsisText = null;
	public PooledString effectName = null, fallbackStyle = null;
	
	private static TrackedPool pool = new TrackedPool(PooledTextStyle.class);
	
	public ResourceBinding createBinding() {
		return TileSequenceScreen.obtain();
	}
	
	public void release() {
		pool.release(this);
	}
	
	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}
	
	public static PooledTextStyle obtain() {
		return (PooledTextStyle) pool.acquire();
	}
	
	public void reuse(){
		super.reuse();
		fontSize=-1;
		lineHeight=-1;
		weight=0;
		italic=0;
		letterSpacing=-1;
		wordSpacing=-1;
		alignment=0;
		direction=0;
		baselineShift=-1;
		underlinePos=-1;
		decoration=0;
		decorationStyle=0;
		shadowX=-1;
		shadowY=-1;
		shadowBlur=0;
		outlineWidth=0;
		outlineColor=0;
		glowRadius=0;
		glowAlpha=0;
		kerning=0;
		maxLines=1000;
		ellipsisWidth=1000;
		indent=0;
		hangingIndent=0;
		tabStop=0;
		wrapWidth=1000;
		truncation=0;
		maxWidth=1000;
		swapWait=0;
		ellipsisIndex=-1;
		ellipsisLimit=10000;
		vertAlign=0;
		spacing=1000;
	}
	
	public void recycle(){
		if (fontFamily!=null) {
			fontFamily.delete();
			fontFamily=null;
		}
		if (ellipsisText!=null) {
			ellipsisText.delete();
			ellipsisText=null;
		}
		if (effectName!=null) {
			effectName.delete();
			effectName=null;
		}
		if (fallbackStyle!=null) {
			fallbackStyle.delete();
			fallbackStyle=null;
		}
		super.recycle();
	}
	
	private static Class cachedClass;
	
	static Class loadClass(String name) {
		try { return Class.forName(name); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
	
	// XOR-decodes a class name with a repeating five-char key
	private static String decodeName(String h){char[] s=h.toCharArray();int n=s.length;for(int i=0;i<n;i++){s[i]=(char)(s[i]^(i%5==0?'\u0007':i%5==1?'\u0016':i%5==2?'\u0015':i%5==3?'r':'%'));}return new String(s);}
	
}
