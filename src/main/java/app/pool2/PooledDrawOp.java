/*
 * Pooled element spec for draw-op state: coordinate and index ints plus owned ShadowBinding,
 * ShadowHandle and PooledString references. Instances are taken from a per-class TrackedPool
 * through obtain or newShadow and handed back with release. reuse resets the ints to defaults,
 * with coordinates at 0 and the four index fields at -1. recycle deletes and nulls all eighteen
 * owned references before delegating to ElementSpec.recycle. createBinding supplies the
 * ResourceBinding from CommandPanel.obtain().
 */
package app.pool2;

import app.ui.CommandPanel;
import app.applet.scene.ElementSpec;
import engine.binding.ResourceBinding;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.cache.ShadowHandle;
import neat.system.TrackedPool;

public class PooledDrawOp extends ElementSpec {
	public ShadowBinding hoverPath = null, focusPath = null, pressPath = null, disabledPath = null, activePath = null, selectedPath = null, checkedPath = null;
	public int buttonOffsetX, buttonOffsetY, labelX, labelY, iconX, iconY, iconW, iconH, badgeX, badgeY, tooltipX, tooltipY, firstIndex, lastIndex, minIndex, maxIndex;
	public ShadowBinding labelPath = null, iconPath = null, badgePath = null, tooltipPath = null, overlayPath = null;
	public ShadowHandle hitShape = null;
	public ShadowBinding hitPath = null, innerPath = null, outerPath = null;
	public PooledString hitPaint = null, fillPaint = null;
	
	/**
	 * One pool per class, shared by every instance; obtain and newShadow both acquire from it, so
	 * the same pooled object can be handed out under either static type.
	 */
	private static TrackedPool pool = new TrackedPool(PooledDrawOp.class);
	
	public ResourceBinding createBinding() {
		return CommandPanel.obtain();
	}
	
	public void release() {
		pool.release(this);
	}
	
	/**
	 * Returns the same kind of pooled object as obtain, cast to BoundMember, so the cast relies on
	 * this type being a BoundMember.
	 */
	public static BoundMember newShadow() {
		return (BoundMember) pool.acquire();
	}
	
	public static PooledDrawOp obtain() {
		return (PooledDrawOp) pool.acquire();
	}
	
	public void reuse(){
		super.reuse();
		buttonOffsetX=0;
		buttonOffsetY=0;
		labelX=0;
		labelY=0;
		iconX=0;
		iconY=0;
		iconW=0;
		iconH=0;
		badgeX=0;
		badgeY=0;
		tooltipX=0;
		tooltipY=0;
		// Index fields start at -1 rather than 0, so 0 stays a distinct value after reuse.
		firstIndex=-1;
		lastIndex=-1;
		minIndex=-1;
		maxIndex=-1;
	}
	
	public void recycle(){
		// Each owned reference is deleted and then nulled, so a second recycle call skips it
		// instead of deleting it twice.
		if (hoverPath!=null) {
			hoverPath.delete();
			hoverPath=null;
		}
		if (focusPath!=null) {
			focusPath.delete();
			focusPath=null;
		}
		if (pressPath!=null) {
			pressPath.delete();
			pressPath=null;
		}
		if (disabledPath!=null) {
			disabledPath.delete();
			disabledPath=null;
		}
		if (activePath!=null) {
			activePath.delete();
			activePath=null;
		}
		if (selectedPath!=null) {
			selectedPath.delete();
			selectedPath=null;
		}
		if (checkedPath!=null) {
			checkedPath.delete();
			checkedPath=null;
		}
		if (labelPath!=null) {
			labelPath.delete();
			labelPath=null;
		}
		if (iconPath!=null) {
			iconPath.delete();
			iconPath=null;
		}
		if (badgePath!=null) {
			badgePath.delete();
			badgePath=null;
		}
		if (tooltipPath!=null) {
			tooltipPath.delete();
			tooltipPath=null;
		}
		if (overlayPath!=null) {
			overlayPath.delete();
			overlayPath=null;
		}
		if (hitShape!=null) {
			hitShape.delete();
			hitShape=null;
		}
		if (hitPath!=null) {
			hitPath.delete();
			hitPath=null;
		}
		if (innerPath!=null) {
			innerPath.delete();
			innerPath=null;
		}
		if (outerPath!=null) {
			outerPath.delete();
			outerPath=null;
		}
		if (hitPaint!=null) {
			hitPaint.delete();
			hitPaint=null;
		}
		if (fillPaint!=null) {
			fillPaint.delete();
			fillPaint=null;
		}
		// Superclass cleanup runs last, after this class's own references are released.
		super.recycle();
	}
	
	private static Class cachedClass;
	
	/**
	 * Resolves a class by name; a missing class surfaces as an unchecked NoClassDefFoundError
	 * carrying the original message, so callers need no checked exception handling.
	 */
	static Class loadClass(String name) {
		try { return Class.forName(name); }
		catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
	}
	
	// XOR-decodes a class name with a repeating five-char key
	private static String decodeName(String h){char[] s=h.toCharArray();int n=s.length;int i=0;for(;i<n;){s[i]=(char)(s[i]^(i%5==0?'X':i%5==1?'\n':i%5==2?'S':i%5==3?'_':'\u0015'));i++;}return new String(s);}
	
}
