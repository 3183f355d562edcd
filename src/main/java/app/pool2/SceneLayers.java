/*
 * Pooled holder for one integer lifetime and a long list of owned references that mixes
 * ShadowBinding and PooledString fields, with one static TrackedPool behind obtain(), newShadow()
 * and release(). reuse() sets lifetime to 10 after the base reset. recycle() walks every reference
 * field, deleting and clearing each non-null one, before running the base recycle. createBinding()
 * supplies FormStateController.obtain().
 */
package app.pool2;

import base.applet.pool.PoolBase;
import engine.binding.ResourceBinding;
import app.ui.FormStateController;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.PooledString;
import neat.system.TrackedPool;

public class SceneLayers extends PoolBase {
    /**
     * The only integer field; reuse() restores it to 10, and nothing here lowers or checks it.
     */
    public int lifetime;

    /**
     * From here down, every reference field is owned by this instance: code that assigns one hands
     * its resource to recycle(), which deletes it when the instance is recycled.
     */
    public ShadowBinding headLayer = null;

    /**
     * PooledString fields need the same cleanup as ShadowBinding ones; both expose delete(), so
     * recycle() treats them identically.
     */
    public PooledString codesEnabledVar = null;

    public PooledString scoresEnabledVar = null;

    public PooledString armLayer = null;

    public PooledString tailLayer = null;

    public PooledString tertiaryToggleVar = null;

    /**
     * ShadowBinding fields such as this one sit among the PooledString fields rather than in a
     * group, so a new field of either type needs its own block in recycle().
     */
    public ShadowBinding cape = null;

    public PooledString quaternaryToggleVar = null;

    public PooledString itemToggleVar = null;

    public PooledString pendingVar = null;

    public PooledString pendingScoreVar = null;

    public PooledString boots = null;

    public PooledString rangeStartVar = null;

    public PooledString rangeEndVar = null;

    public PooledString ring = null;

    public PooledString reversedVar = null;

    public PooledString loopVar = null;

    public PooledString mask = null;

    public PooledString bracer = null;

    public PooledString greave = null;

    public PooledString pauldron = null;

    public PooledString gauntlet = null;

    public PooledString retryVar = null;

    public PooledString timerSettingVar = null;

    public PooledString timerMinutesVar = null;

    public PooledString completeVar = null;

    public PooledString modeSelectVar = null;

    public PooledString primaryModeLabel = null;

    public PooledString secondaryModeLabel = null;

    public PooledString tertiaryModeLabel = null;

    public PooledString lantern = null;

    public PooledString flask = null;

    public PooledString menuCodeEntry = null;

    public PooledString codeEntryVar = null;

    public ShadowBinding infoPanel = null;

    /**
     * These fields start null and are filled by callers; this class never assigns them any other
     * value.
     */
    public PooledString gem = null;

    public ShadowBinding totem = null;

    public PooledString relic = null;

    public PooledString sigil = null;

    public PooledString rune = null;

    public PooledString glyph = null;

    public PooledString crest = null;

    public ShadowBinding selectionPanel = null;

    public PooledString pennant = null;

    public PooledString streamer = null;

    public PooledString codeAcceptedVar = null;

    public ShadowBinding tassel = null;

    public ShadowBinding fringe = null;

    public PooledString knot = null;

    public PooledString codeHelpButtonVar = null;

    public PooledString closeVar = null;

    public PooledString hook = null;

    public PooledString latch = null;

    public PooledString sendVar = null;

    public PooledString plug = null;

    public PooledString skipEmailVar = null;

    public ShadowBinding port = null;

    public ShadowBinding alternateRankPanel = null;

    public PooledString selectionKeyVar = null;

    public PooledString switchListVar = null;

    public ShadowBinding defaultModePanel = null;

    public PooledString cancelVar = null;

    public PooledString selectVar = null;

    public PooledString backVar = null;

    public PooledString lever = null;

    public PooledString pedal = null;

    /**
     * The last four fields are ShadowBindings and are the final ones recycle() deletes before the
     * base recycle.
     */
    public ShadowBinding primaryModePanel = null;

    public ShadowBinding secondaryModePanel = null;

    public ShadowBinding tertiaryModePanel = null;

    public ShadowBinding upgradedModePanel = null;

    /**
     * Because it is static, every SceneLayers instance shares this pool; it is created with the
     * class literal when the class initializes.
     */
    private static TrackedPool pool = new TrackedPool(SceneLayers.class);

    private static Class loadedClass;

    /**
     * Returns a binding from FormStateController rather than one built from this object's fields;
     * nothing here passes state into it.
     */
    public ResourceBinding createBinding() {
	return FormStateController.obtain();
    }

    /**
     * Only hands the instance to pool.release(); it calls neither recycle() nor reuse() itself.
     */
    public void release() {
	pool.release(this);
    }

    /**
     * Draws from the same pool as obtain(); only the returned static type differs.
     */
    public static BoundMember newShadow() {
	return ((BoundMember)pool.acquire());
    }

    /**
     * The cast throws ClassCastException if the pool ever yields another type.
     */
    public static SceneLayers obtain() {
	return ((SceneLayers)pool.acquire());
    }

    public void reuse() {
	// The base reset runs first and lifetime is set afterwards, so a reused instance always starts
	// at 10 whatever the base does.
	super.reuse();
	this.lifetime = 10;
    }

    public void recycle() {
	// Each block follows one pattern: skip if null, delete() the owned resource, then clear the
	// field. Clearing matters because reuse() does not reset references, so otherwise a pooled
	// instance would keep pointing at a deleted resource into its next use.
	if (this.headLayer != null) {
	    this.headLayer.delete();
	    this.headLayer = null;
	}
	if (this.codesEnabledVar != null) {
	    this.codesEnabledVar.delete();
	    this.codesEnabledVar = null;
	}
	if (this.scoresEnabledVar != null) {
	    this.scoresEnabledVar.delete();
	    this.scoresEnabledVar = null;
	}
	if (this.armLayer != null) {
	    this.armLayer.delete();
	    this.armLayer = null;
	}
	if (this.tailLayer != null) {
	    this.tailLayer.delete();
	    this.tailLayer = null;
	}
	if (this.tertiaryToggleVar != null) {
	    this.tertiaryToggleVar.delete();
	    this.tertiaryToggleVar = null;
	}
	// A field left out of this chain would survive recycling and still hold its resource when the
	// instance is reused.
	if (this.cape != null) {
	    this.cape.delete();
	    this.cape = null;
	}
	if (this.quaternaryToggleVar != null) {
	    this.quaternaryToggleVar.delete();
	    this.quaternaryToggleVar = null;
	}
	if (this.itemToggleVar != null) {
	    this.itemToggleVar.delete();
	    this.itemToggleVar = null;
	}
	if (this.pendingVar != null) {
	    this.pendingVar.delete();
	    this.pendingVar = null;
	}
	if (this.pendingScoreVar != null) {
	    this.pendingScoreVar.delete();
	    this.pendingScoreVar = null;
	}
	if (this.boots != null) {
	    this.boots.delete();
	    this.boots = null;
	}
	if (this.rangeStartVar != null) {
	    this.rangeStartVar.delete();
	    this.rangeStartVar = null;
	}
	if (this.rangeEndVar != null) {
	    this.rangeEndVar.delete();
	    this.rangeEndVar = null;
	}
	// If delete() throws for any field, the blocks after it and super.recycle() do not run, and
	// that field stays non-null.
	if (this.ring != null) {
	    this.ring.delete();
	    this.ring = null;
	}
	if (this.reversedVar != null) {
	    this.reversedVar.delete();
	    this.reversedVar = null;
	}
	if (this.loopVar != null) {
	    this.loopVar.delete();
	    this.loopVar = null;
	}
	if (this.mask != null) {
	    this.mask.delete();
	    this.mask = null;
	}
	if (this.bracer != null) {
	    this.bracer.delete();
	    this.bracer = null;
	}
	if (this.greave != null) {
	    this.greave.delete();
	    this.greave = null;
	}
	if (this.pauldron != null) {
	    this.pauldron.delete();
	    this.pauldron = null;
	}
	if (this.gauntlet != null) {
	    this.gauntlet.delete();
	    this.gauntlet = null;
	}
	// Worked case: if only retryVar and completeVar were set, only those two blocks call delete();
	// every other block sees null and falls through.
	if (this.retryVar != null) {
	    this.retryVar.delete();
	    this.retryVar = null;
	}
	if (this.timerSettingVar != null) {
	    this.timerSettingVar.delete();
	    this.timerSettingVar = null;
	}
	if (this.timerMinutesVar != null) {
	    this.timerMinutesVar.delete();
	    this.timerMinutesVar = null;
	}
	if (this.completeVar != null) {
	    this.completeVar.delete();
	    this.completeVar = null;
	}
	if (this.modeSelectVar != null) {
	    this.modeSelectVar.delete();
	    this.modeSelectVar = null;
	}
	if (this.primaryModeLabel != null) {
	    this.primaryModeLabel.delete();
	    this.primaryModeLabel = null;
	}
	if (this.secondaryModeLabel != null) {
	    this.secondaryModeLabel.delete();
	    this.secondaryModeLabel = null;
	}
	if (this.tertiaryModeLabel != null) {
	    this.tertiaryModeLabel.delete();
	    this.tertiaryModeLabel = null;
	}
	if (this.lantern != null) {
	    this.lantern.delete();
	    this.lantern = null;
	}
	if (this.flask != null) {
	    this.flask.delete();
	    this.flask = null;
	}
	if (this.menuCodeEntry != null) {
	    this.menuCodeEntry.delete();
	    this.menuCodeEntry = null;
	}
	if (this.codeEntryVar != null) {
	    this.codeEntryVar.delete();
	    this.codeEntryVar = null;
	}
	// The order of these blocks fixes the order of the delete() calls, so a resource that must be
	// released before another needs its block placed earlier.
	if (this.infoPanel != null) {
	    this.infoPanel.delete();
	    this.infoPanel = null;
	}
	if (this.gem != null) {
	    this.gem.delete();
	    this.gem = null;
	}
	if (this.totem != null) {
	    this.totem.delete();
	    this.totem = null;
	}
	if (this.relic != null) {
	    this.relic.delete();
	    this.relic = null;
	}
	if (this.sigil != null) {
	    this.sigil.delete();
	    this.sigil = null;
	}
	if (this.rune != null) {
	    this.rune.delete();
	    this.rune = null;
	}
	if (this.glyph != null) {
	    this.glyph.delete();
	    this.glyph = null;
	}
	if (this.crest != null) {
	    this.crest.delete();
	    this.crest = null;
	}
	if (this.selectionPanel != null) {
	    this.selectionPanel.delete();
	    this.selectionPanel = null;
	}
	if (this.pennant != null) {
	    this.pennant.delete();
	    this.pennant = null;
	}
	if (this.streamer != null) {
	    this.streamer.delete();
	    this.streamer = null;
	}
	if (this.codeAcceptedVar != null) {
	    this.codeAcceptedVar.delete();
	    this.codeAcceptedVar = null;
	}
	if (this.tassel != null) {
	    this.tassel.delete();
	    this.tassel = null;
	}
	if (this.fringe != null) {
	    this.fringe.delete();
	    this.fringe = null;
	}
	// codeHelpButtonVar is deleted before knot here, the reverse of their declaration order; no
	// other pair is out of sequence.
	if (this.codeHelpButtonVar != null) {
	    this.codeHelpButtonVar.delete();
	    this.codeHelpButtonVar = null;
	}
	if (this.knot != null) {
	    this.knot.delete();
	    this.knot = null;
	}
	if (this.closeVar != null) {
	    this.closeVar.delete();
	    this.closeVar = null;
	}
	if (this.hook != null) {
	    this.hook.delete();
	    this.hook = null;
	}
	if (this.latch != null) {
	    this.latch.delete();
	    this.latch = null;
	}
	if (this.sendVar != null) {
	    this.sendVar.delete();
	    this.sendVar = null;
	}
	if (this.plug != null) {
	    this.plug.delete();
	    this.plug = null;
	}
	if (this.skipEmailVar != null) {
	    this.skipEmailVar.delete();
	    this.skipEmailVar = null;
	}
	// A second recycle() on the same instance calls no delete() at all, since the first call
	// nulled every field.
	if (this.port != null) {
	    this.port.delete();
	    this.port = null;
	}
	if (this.alternateRankPanel != null) {
	    this.alternateRankPanel.delete();
	    this.alternateRankPanel = null;
	}
	if (this.selectionKeyVar != null) {
	    this.selectionKeyVar.delete();
	    this.selectionKeyVar = null;
	}
	if (this.switchListVar != null) {
	    this.switchListVar.delete();
	    this.switchListVar = null;
	}
	if (this.defaultModePanel != null) {
	    this.defaultModePanel.delete();
	    this.defaultModePanel = null;
	}
	if (this.cancelVar != null) {
	    this.cancelVar.delete();
	    this.cancelVar = null;
	}
	if (this.selectVar != null) {
	    this.selectVar.delete();
	    this.selectVar = null;
	}
	if (this.backVar != null) {
	    this.backVar.delete();
	    this.backVar = null;
	}
	if (this.lever != null) {
	    this.lever.delete();
	    this.lever = null;
	}
	if (this.pedal != null) {
	    this.pedal.delete();
	    this.pedal = null;
	}
	// The four mode panels close the chain; they are the last owned resources released before the
	// base recycle.
	if (this.primaryModePanel != null) {
	    this.primaryModePanel.delete();
	    this.primaryModePanel = null;
	}
	if (this.secondaryModePanel != null) {
	    this.secondaryModePanel.delete();
	    this.secondaryModePanel = null;
	}
	if (this.tertiaryModePanel != null) {
	    this.tertiaryModePanel.delete();
	    this.tertiaryModePanel = null;
	}
	if (this.upgradedModePanel != null) {
	    this.upgradedModePanel.delete();
	    this.upgradedModePanel = null;
	}
	// super.recycle() runs only after every owned reference is deleted and cleared, so every field
	// is already null when the base recycle starts.
	super.recycle();
    }

    /**
     * Wraps Class.forName so that a missing class surfaces as an unchecked NoClassDefFoundError
     * carrying the lookup message, not as a checked exception.
     */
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
		    key = 88;
		    break;
		case 1:
		    key = 127;
		    break;
		case 2:
		    key = 123;
		    break;
		case 3:
		    key = 60;
		    break;
		default:
		    key = 83;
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
