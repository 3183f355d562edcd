package app.pool2;

import base.applet.pool.PoolBase;
import engine.binding.ResourceBinding;
import app.ui.CardTable;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.PooledString;
import neat.system.TrackedPool;

public class SlotContainer extends PoolBase {
    public ShadowBinding slotA = null;

    public ShadowBinding slotB = null;

    public ShadowBinding slotC = null;

    public PooledString slotD = null;

    public PooledString slotE = null;

    public PooledString slotF = null;

    public PooledString slotG = null;

    public PooledString slotH = null;

    public PooledString slotI = null;

    private static TrackedPool pool = new TrackedPool(SlotContainer.class);

    private static Class loadedClass;

    public ResourceBinding createBinding() {
	return CardTable.instance();
    }

    public void release() {
	pool.release(this);
    }

    /**
     * Draws from the same pool as obtain(); only the static return type differs, so an object from
     * either call can go back through release().
     */
    public static BoundMember newShadow() {
	return ((BoundMember)pool.acquire());
    }

    public static SlotContainer obtain() {
	return ((SlotContainer)pool.acquire());
    }

    /**
     * Slots are not cleared here; a reused instance has null slots only because recycle() nulled
     * them or because they were never set.
     */
    public void reuse() {
	super.reuse();
    }

    public void recycle() {
	// Every slot uses the same guard-delete-clear pattern, so a partly filled container recycles
	// without calling delete() on null, and a second recycle() skips slots already cleared.
	if (this.slotA != null) {
	    this.slotA.delete();
	    this.slotA = null;
	}
	if (this.slotB != null) {
	    this.slotB.delete();
	    this.slotB = null;
	}
	if (this.slotC != null) {
	    this.slotC.delete();
	    this.slotC = null;
	}
	if (this.slotD != null) {
	    this.slotD.delete();
	    this.slotD = null;
	}
	if (this.slotE != null) {
	    this.slotE.delete();
	    this.slotE = null;
	}
	if (this.slotF != null) {
	    this.slotF.delete();
	    this.slotF = null;
	}
	if (this.slotG != null) {
	    this.slotG.delete();
	    this.slotG = null;
	}
	if (this.slotH != null) {
	    this.slotH.delete();
	    this.slotH = null;
	}
	if (this.slotI != null) {
	    this.slotI.delete();
	    this.slotI = null;
	}
	// The base recycle runs last, after every slot has been deleted.
	super.recycle();
    }

    static Class loadClass(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(String text) {
	char[] chars = text.toCharArray();
	int length = chars.length;
	int index = 0;
	int flag = (length == 1 ? 0 : 1);
	while (true) {
	    if (flag != 0) {
		if (index >= length)
		    return new String(chars);
		flag = 0;
		continue;
	    }
	    char[] chars1 = chars;
	    int pos = index;
	    while (true) {
		char ch = chars1[pos];
		int key;
		switch (index % 5) {
		case 0:
		    key = 48;
		    break;
		case 1:
		    key = 104;
		    break;
		case 2:
		    key = 117;
		    break;
		case 3:
		    key = 38;
		    break;
		default:
		    key = 105;
		    break;
		}
		chars1[pos] = (char)(ch ^ key);
		index++;
		if (length != 0) {
		    flag = 1;
		    break;
		}
		chars1 = chars;
		pos = length;
	    }
	}
    }
}
