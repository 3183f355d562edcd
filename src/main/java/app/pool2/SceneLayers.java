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

    public ShadowBinding headLayer = null;

    public PooledString bodyLayer = null;

    public PooledString legLayer = null;

    public PooledString armLayer = null;

    public PooledString tailLayer = null;

    public PooledString wingLayer = null;

    public ShadowBinding cape = null;

    public PooledString helmet = null;

    public PooledString shield = null;

    public PooledString weapon = null;

    public PooledString quiver = null;

    public PooledString boots = null;

    public PooledString gloves = null;

    public PooledString belt = null;

    public PooledString ring = null;

    public PooledString amulet = null;

    public PooledString sash = null;

    public PooledString mask = null;

    public PooledString bracer = null;

    public PooledString greave = null;

    public PooledString pauldron = null;

    public PooledString gauntlet = null;

    public PooledString visor = null;

    public PooledString plume = null;

    public PooledString spur = null;

    public PooledString saddle = null;

    public PooledString bridle = null;

    public PooledString stirrup = null;

    public PooledString scabbard = null;

    public PooledString quill = null;

    public PooledString lantern = null;

    public PooledString flask = null;

    public PooledString scroll = null;

    public PooledString tome = null;

    public ShadowBinding brooch = null;

    public PooledString gem = null;

    public ShadowBinding totem = null;

    public PooledString relic = null;

    public PooledString sigil = null;

    public PooledString rune = null;

    public PooledString glyph = null;

    public PooledString crest = null;

    public ShadowBinding banner = null;

    public PooledString pennant = null;

    public PooledString streamer = null;

    public PooledString ribbon = null;

    public ShadowBinding tassel = null;

    public ShadowBinding fringe = null;

    public PooledString knot = null;

    public PooledString clasp = null;

    public PooledString buckle = null;

    public PooledString hook = null;

    public PooledString latch = null;

    public PooledString socket = null;

    public PooledString plug = null;

    public PooledString jack = null;

    public ShadowBinding port = null;

    public ShadowBinding terminal = null;

    public PooledString outlet = null;

    public PooledString conduit = null;

    public ShadowBinding pipe = null;

    public PooledString valve = null;

    public PooledString gauge = null;

    public PooledString dial = null;

    public PooledString lever = null;

    public PooledString pedal = null;

    public ShadowBinding spindle = null;

    public ShadowBinding axle = null;

    public ShadowBinding hub = null;

    public ShadowBinding rim = null;

    private static TrackedPool pool = new TrackedPool(SceneLayers.class);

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
	if (this.headLayer != null) {
	    this.headLayer.delete();
	    this.headLayer = null;
	}
	if (this.bodyLayer != null) {
	    this.bodyLayer.delete();
	    this.bodyLayer = null;
	}
	if (this.legLayer != null) {
	    this.legLayer.delete();
	    this.legLayer = null;
	}
	if (this.armLayer != null) {
	    this.armLayer.delete();
	    this.armLayer = null;
	}
	if (this.tailLayer != null) {
	    this.tailLayer.delete();
	    this.tailLayer = null;
	}
	if (this.wingLayer != null) {
	    this.wingLayer.delete();
	    this.wingLayer = null;
	}
	if (this.cape != null) {
	    this.cape.delete();
	    this.cape = null;
	}
	if (this.helmet != null) {
	    this.helmet.delete();
	    this.helmet = null;
	}
	if (this.shield != null) {
	    this.shield.delete();
	    this.shield = null;
	}
	if (this.weapon != null) {
	    this.weapon.delete();
	    this.weapon = null;
	}
	if (this.quiver != null) {
	    this.quiver.delete();
	    this.quiver = null;
	}
	if (this.boots != null) {
	    this.boots.delete();
	    this.boots = null;
	}
	if (this.gloves != null) {
	    this.gloves.delete();
	    this.gloves = null;
	}
	if (this.belt != null) {
	    this.belt.delete();
	    this.belt = null;
	}
	if (this.ring != null) {
	    this.ring.delete();
	    this.ring = null;
	}
	if (this.amulet != null) {
	    this.amulet.delete();
	    this.amulet = null;
	}
	if (this.sash != null) {
	    this.sash.delete();
	    this.sash = null;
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
	if (this.visor != null) {
	    this.visor.delete();
	    this.visor = null;
	}
	if (this.plume != null) {
	    this.plume.delete();
	    this.plume = null;
	}
	if (this.spur != null) {
	    this.spur.delete();
	    this.spur = null;
	}
	if (this.saddle != null) {
	    this.saddle.delete();
	    this.saddle = null;
	}
	if (this.bridle != null) {
	    this.bridle.delete();
	    this.bridle = null;
	}
	if (this.stirrup != null) {
	    this.stirrup.delete();
	    this.stirrup = null;
	}
	if (this.scabbard != null) {
	    this.scabbard.delete();
	    this.scabbard = null;
	}
	if (this.quill != null) {
	    this.quill.delete();
	    this.quill = null;
	}
	if (this.lantern != null) {
	    this.lantern.delete();
	    this.lantern = null;
	}
	if (this.flask != null) {
	    this.flask.delete();
	    this.flask = null;
	}
	if (this.scroll != null) {
	    this.scroll.delete();
	    this.scroll = null;
	}
	if (this.tome != null) {
	    this.tome.delete();
	    this.tome = null;
	}
	if (this.brooch != null) {
	    this.brooch.delete();
	    this.brooch = null;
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
	if (this.banner != null) {
	    this.banner.delete();
	    this.banner = null;
	}
	if (this.pennant != null) {
	    this.pennant.delete();
	    this.pennant = null;
	}
	if (this.streamer != null) {
	    this.streamer.delete();
	    this.streamer = null;
	}
	if (this.ribbon != null) {
	    this.ribbon.delete();
	    this.ribbon = null;
	}
	if (this.tassel != null) {
	    this.tassel.delete();
	    this.tassel = null;
	}
	if (this.fringe != null) {
	    this.fringe.delete();
	    this.fringe = null;
	}
	if (this.clasp != null) {
	    this.clasp.delete();
	    this.clasp = null;
	}
	if (this.knot != null) {
	    this.knot.delete();
	    this.knot = null;
	}
	if (this.buckle != null) {
	    this.buckle.delete();
	    this.buckle = null;
	}
	if (this.hook != null) {
	    this.hook.delete();
	    this.hook = null;
	}
	if (this.latch != null) {
	    this.latch.delete();
	    this.latch = null;
	}
	if (this.socket != null) {
	    this.socket.delete();
	    this.socket = null;
	}
	if (this.plug != null) {
	    this.plug.delete();
	    this.plug = null;
	}
	if (this.jack != null) {
	    this.jack.delete();
	    this.jack = null;
	}
	if (this.port != null) {
	    this.port.delete();
	    this.port = null;
	}
	if (this.terminal != null) {
	    this.terminal.delete();
	    this.terminal = null;
	}
	if (this.outlet != null) {
	    this.outlet.delete();
	    this.outlet = null;
	}
	if (this.conduit != null) {
	    this.conduit.delete();
	    this.conduit = null;
	}
	if (this.pipe != null) {
	    this.pipe.delete();
	    this.pipe = null;
	}
	if (this.valve != null) {
	    this.valve.delete();
	    this.valve = null;
	}
	if (this.gauge != null) {
	    this.gauge.delete();
	    this.gauge = null;
	}
	if (this.dial != null) {
	    this.dial.delete();
	    this.dial = null;
	}
	if (this.lever != null) {
	    this.lever.delete();
	    this.lever = null;
	}
	if (this.pedal != null) {
	    this.pedal.delete();
	    this.pedal = null;
	}
	if (this.spindle != null) {
	    this.spindle.delete();
	    this.spindle = null;
	}
	if (this.axle != null) {
	    this.axle.delete();
	    this.axle = null;
	}
	if (this.hub != null) {
	    this.hub.delete();
	    this.hub = null;
	}
	if (this.rim != null) {
	    this.rim.delete();
	    this.rim = null;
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
