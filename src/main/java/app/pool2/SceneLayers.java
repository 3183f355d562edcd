package app.pool2;

import base.applet.pool.PoolBase;
import engine.binding.ResourceBinding;
import app.ui.FormStateController;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.PooledString;
import neat.system.TrackedPool;

public class SceneLayers extends PoolBase {
    public int lifetime;

    public ShadowBinding nativeBinding = null;

    public PooledString codesEnabledVar = null;

    public PooledString scoresEnabledVar = null;

    public PooledString primaryToggleVar = null;

    public PooledString secondaryToggleVar = null;

    public PooledString tertiaryToggleVar = null;

    public ShadowBinding mainPanel = null;

    public PooledString quaternaryToggleVar = null;

    public PooledString itemToggleVar = null;

    public PooledString pendingVar = null;

    public PooledString pendingCountVar = null;

    public PooledString nameVar = null;

    public PooledString startVar = null;

    public PooledString endVar = null;

    public PooledString titleVar = null;

    public PooledString reversedVar = null;

    public PooledString loopVar = null;

    public PooledString entryFlagPrefix = null;

    public PooledString entryNamePrefix = null;

    public PooledString entryScorePrefix = null;

    public PooledString scoreVar = null;

    public PooledString rankVar = null;

    public PooledString retryVar = null;

    public PooledString subscriptionCountVar = null;

    public PooledString pendingTotalVar = null;

    public PooledString completeVar = null;

    public PooledString modeSelectVar = null;

    public PooledString primaryModeLabel = null;

    public PooledString secondaryModeLabel = null;

    public PooledString tertiaryModeLabel = null;

    public PooledString menuVar = null;

    public PooledString menuCheckout = null;

    public PooledString menuCodeEntry = null;

    public PooledString codeEntryVar = null;

    public ShadowBinding infoPanel = null;

    public PooledString menuCodeHelp = null;

    public ShadowBinding registrationPanel = null;

    public PooledString codeHelpVar = null;

    public PooledString menuHelp = null;

    public PooledString menuScores = null;

    public PooledString okVar = null;

    public PooledString submitCodeVar = null;

    public ShadowBinding selectionPanel = null;

    public PooledString codeFormVar = null;

    public PooledString codeInputVar = null;

    public PooledString codeAcceptedVar = null;

    public ShadowBinding loadingPanel = null;

    public ShadowBinding scoresPanel = null;

    public PooledString codeRejectedVar = null;

    public PooledString codeHelpButtonVar = null;

    public PooledString closeVar = null;

    public PooledString helpButtonVar = null;

    public PooledString submitVar = null;

    public PooledString sendVar = null;

    public PooledString emailVar = null;

    public PooledString skipEmailVar = null;

    public ShadowBinding rankPanel = null;

    public ShadowBinding alternateRankPanel = null;

    public PooledString selectionKeyVar = null;

    public PooledString switchListVar = null;

    public ShadowBinding modePanel = null;

    public PooledString cancelVar = null;

    public PooledString selectVar = null;

    public PooledString backVar = null;



    public ShadowBinding primaryModePanel = null;

    public ShadowBinding secondaryModePanel = null;

    public ShadowBinding tertiaryModePanel = null;

    public ShadowBinding upgradedModePanel = null;

    private static TrackedPool pool = new TrackedPool(SceneLayers.loadedClass != null ? SceneLayers.loadedClass : (SceneLayers.loadedClass = SceneLayers.class));

    private static Class loadedClass;

    public ResourceBinding createBinding() {
	return FormStateController.obtain();
    }

    public void release() {
	pool.release(this);
    }

    public static BoundMember newShadow() {
	return ((BoundMember)pool.acquire());
    }

    public static SceneLayers obtain() {
	return ((SceneLayers)pool.acquire());
    }

    public void reuse() {
	super.reuse();
	this.lifetime = 10;
    }

    public void recycle() {
	if (this.nativeBinding != null) {
	    this.nativeBinding.delete();
	    this.nativeBinding = null;
	}
	if (this.codesEnabledVar != null) {
	    this.codesEnabledVar.delete();
	    this.codesEnabledVar = null;
	}
	if (this.scoresEnabledVar != null) {
	    this.scoresEnabledVar.delete();
	    this.scoresEnabledVar = null;
	}
	if (this.primaryToggleVar != null) {
	    this.primaryToggleVar.delete();
	    this.primaryToggleVar = null;
	}
	if (this.secondaryToggleVar != null) {
	    this.secondaryToggleVar.delete();
	    this.secondaryToggleVar = null;
	}
	if (this.tertiaryToggleVar != null) {
	    this.tertiaryToggleVar.delete();
	    this.tertiaryToggleVar = null;
	}
	if (this.mainPanel != null) {
	    this.mainPanel.delete();
	    this.mainPanel = null;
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
	if (this.pendingCountVar != null) {
	    this.pendingCountVar.delete();
	    this.pendingCountVar = null;
	}
	if (this.nameVar != null) {
	    this.nameVar.delete();
	    this.nameVar = null;
	}
	if (this.startVar != null) {
	    this.startVar.delete();
	    this.startVar = null;
	}
	if (this.endVar != null) {
	    this.endVar.delete();
	    this.endVar = null;
	}
	if (this.titleVar != null) {
	    this.titleVar.delete();
	    this.titleVar = null;
	}
	if (this.reversedVar != null) {
	    this.reversedVar.delete();
	    this.reversedVar = null;
	}
	if (this.loopVar != null) {
	    this.loopVar.delete();
	    this.loopVar = null;
	}
	if (this.entryFlagPrefix != null) {
	    this.entryFlagPrefix.delete();
	    this.entryFlagPrefix = null;
	}
	if (this.entryNamePrefix != null) {
	    this.entryNamePrefix.delete();
	    this.entryNamePrefix = null;
	}
	if (this.entryScorePrefix != null) {
	    this.entryScorePrefix.delete();
	    this.entryScorePrefix = null;
	}
	if (this.scoreVar != null) {
	    this.scoreVar.delete();
	    this.scoreVar = null;
	}
	if (this.rankVar != null) {
	    this.rankVar.delete();
	    this.rankVar = null;
	}
	if (this.retryVar != null) {
	    this.retryVar.delete();
	    this.retryVar = null;
	}
	if (this.subscriptionCountVar != null) {
	    this.subscriptionCountVar.delete();
	    this.subscriptionCountVar = null;
	}
	if (this.pendingTotalVar != null) {
	    this.pendingTotalVar.delete();
	    this.pendingTotalVar = null;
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
	if (this.menuVar != null) {
	    this.menuVar.delete();
	    this.menuVar = null;
	}
	if (this.menuCheckout != null) {
	    this.menuCheckout.delete();
	    this.menuCheckout = null;
	}
	if (this.menuCodeEntry != null) {
	    this.menuCodeEntry.delete();
	    this.menuCodeEntry = null;
	}
	if (this.codeEntryVar != null) {
	    this.codeEntryVar.delete();
	    this.codeEntryVar = null;
	}
	if (this.infoPanel != null) {
	    this.infoPanel.delete();
	    this.infoPanel = null;
	}
	if (this.menuCodeHelp != null) {
	    this.menuCodeHelp.delete();
	    this.menuCodeHelp = null;
	}
	if (this.registrationPanel != null) {
	    this.registrationPanel.delete();
	    this.registrationPanel = null;
	}
	if (this.codeHelpVar != null) {
	    this.codeHelpVar.delete();
	    this.codeHelpVar = null;
	}
	if (this.menuHelp != null) {
	    this.menuHelp.delete();
	    this.menuHelp = null;
	}
	if (this.menuScores != null) {
	    this.menuScores.delete();
	    this.menuScores = null;
	}
	if (this.okVar != null) {
	    this.okVar.delete();
	    this.okVar = null;
	}
	if (this.submitCodeVar != null) {
	    this.submitCodeVar.delete();
	    this.submitCodeVar = null;
	}
	if (this.selectionPanel != null) {
	    this.selectionPanel.delete();
	    this.selectionPanel = null;
	}
	if (this.codeFormVar != null) {
	    this.codeFormVar.delete();
	    this.codeFormVar = null;
	}
	if (this.codeInputVar != null) {
	    this.codeInputVar.delete();
	    this.codeInputVar = null;
	}
	if (this.codeAcceptedVar != null) {
	    this.codeAcceptedVar.delete();
	    this.codeAcceptedVar = null;
	}
	if (this.loadingPanel != null) {
	    this.loadingPanel.delete();
	    this.loadingPanel = null;
	}
	if (this.scoresPanel != null) {
	    this.scoresPanel.delete();
	    this.scoresPanel = null;
	}
	if (this.codeHelpButtonVar != null) {
	    this.codeHelpButtonVar.delete();
	    this.codeHelpButtonVar = null;
	}
	if (this.codeRejectedVar != null) {
	    this.codeRejectedVar.delete();
	    this.codeRejectedVar = null;
	}
	if (this.closeVar != null) {
	    this.closeVar.delete();
	    this.closeVar = null;
	}
	if (this.helpButtonVar != null) {
	    this.helpButtonVar.delete();
	    this.helpButtonVar = null;
	}
	if (this.submitVar != null) {
	    this.submitVar.delete();
	    this.submitVar = null;
	}
	if (this.sendVar != null) {
	    this.sendVar.delete();
	    this.sendVar = null;
	}
	if (this.emailVar != null) {
	    this.emailVar.delete();
	    this.emailVar = null;
	}
	if (this.skipEmailVar != null) {
	    this.skipEmailVar.delete();
	    this.skipEmailVar = null;
	}
	if (this.rankPanel != null) {
	    this.rankPanel.delete();
	    this.rankPanel = null;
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
	if (this.modePanel != null) {
	    this.modePanel.delete();
	    this.modePanel = null;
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
