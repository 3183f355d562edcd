/*
 * Abstract scene base that binds to one host ManagedObject and builds on it: renderer lookups, a
 * scene graph it forwards to, caches of surfaces, buffers and canvases built from BoundMember
 * entries, bisection-based collision movement, a background HTTP fetcher, a countdown timer kept
 * in renderer string storage, and remote logging. Static feature flags are chosen once, at class
 * load, by switching on MODE_U. An instance needs reuse() to allocate its graph and caches and
 * bind() to attach a host before any renderer-using method runs. recycle() releases it all, and
 * because it flushes the caches through the renderer, the host must still be bound when recycle()
 * starts.
 */
package app.net;

import app.net.entry.ImageEntry;
import app.net.entry.SpriteEntry;
import app.net.entry.TextEntry;
import app.scene.NodeListener;
import app.scene.NodeOwner;
import app.scene.SceneContext;
import app.scene.SceneBase;
import engine.binding.ResourceBinding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.Vector;

import neat.geometry.UnitVector;
import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.pool.WorkerTask;
import neat.pool.cache.ShadowHandle;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.ManagedObject;
import neat.system.Poolable;
import neat.system.graphics.renderer.Buffer;
import neat.system.graphics.renderer.Canvas;
import neat.system.graphics.renderer.RendererCore;
import neat.system.graphics.renderer.Surface;

/**
 * Poolable lifecycle: reuse() allocates the per-use state, recycle() frees it, and the constructor
 * only sets fields to null, so a fresh instance is unusable until reuse() has run.
 */
public abstract class BaseScene implements Poolable {
	private static final int EVENT_BASE = 2000;
	private static final int EVENT_LOAD = 2010;
	private static final int EVENT_LOAD_DONE = 2011;
	private static final int KIND_BASE = 1000;
	private static final int KIND_SPRITE = 1010;
	private static final int KIND_SPRITE_ALT = 1011;
	private static final int KIND_TEXT = 1020;
	private static final int KIND_TEXT_ALT = 1021;
	private static final int KIND_IMAGE = 1030;
	private static final int KIND_TILE = 1040;
	private static final int KIND_TILE_ALT = 1041;
	private static final int KIND_GROUP = 1050;
	private static final int KIND_GROUP_ALT = 1051;
	private static final int MODE_NONE = 0;
	private static final int MODE_A = 10;
	private static final int MODE_B = 11;
	private static final int MODE_C = 12;
	private static final int MODE_D = 20;
	private static final int MODE_E = 30;
	private static final int MODE_F = 40;
	private static final int MODE_G = 50;
	private static final int MODE_H = 60;
	private static final int MODE_I = 70;
	private static final int MODE_J = 71;
	private static final int MODE_K = 80;
	private static final int MODE_L = 90;
	private static final int MODE_M = 91;
	private static final int MODE_N = 92;
	private static final int MODE_O = 93;
	private static final int MODE_P = 94;
	private static final int MODE_Q = 95;
	private static final int MODE_R = 96;
	private static final int MODE_S = 100;
	private static final int MODE_T = 101;
	/**
	 * Every switch in the static initializer tests this value. It equals KIND_TEXT_ALT (1021), so
	 * each switch takes the branch that lists KIND_TEXT_ALT or, where none does, its default.
	 */
	private static final int MODE_U = 1021;

	public static boolean debugFlag;
	public static boolean logFlag;

	/**
	 * Read by flushLog and the three log methods; logHost, logPort and logPath are handed
	 * unchanged to LinePoster.submit.
	 */
	public static boolean loggingEnabled;
	public static PooledString logHost;
	public static int logPort;
	public static PooledString logPath;

	/**
	 * checkFlag decides whether isTrialExpired scans the service's fields at all.
	 */
	public static boolean strictFlag;
	public static boolean checkFlag;

	public static int SLOT_NONE;
	public static final int SLOT_ZERO = 0;
	public static final int SLOT_FIRST = 1;

	public static final String defaultTitle;

	public static final String EMPTY_A = "";
	public static final String EMPTY_B = "";
	public static final String EMPTY_C = "";
	public static final String EMPTY_D = "";

	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public static boolean effectsEnabled;
	public static int effectVolume;
	public static boolean vibrationEnabled;

	public static boolean hasPointer;
	public static int pointerSize;
	public static int pointerX;
	public static int pointerY;
	public static int pointerDX;
	public static int pointerDY;

	public static boolean hasCursor;
	public static int cursorSize;
	public static boolean cursorVisible;

	public static boolean hasFont;
	public static boolean fontBold;
	public static boolean fontItalic;
	public static boolean fontUnderline;

	public static boolean networkEnabled;

	public static boolean hasBorder;
	public static boolean borderStyle;
	public static PooledString borderImage;
	public static int borderSize;
	public static PooledString borderTop;
	public static PooledString borderBottom;
	public static PooledString borderLeft;

	public static boolean hasShadow;
	public static boolean shadowVisible;
	public static boolean shadowBlur;
	public static boolean shadowEnabled;
	public static PooledString shadowColor;
	public static int shadowSize;
	public static PooledString shadowOffsetX;
	public static PooledString nameParameter;
	public static PooledString emailParameter;

	public static boolean hasGlow;
	public static boolean glowVisible;
	public static boolean presetUserEnabled;
	public static boolean glowFade;
	public static PooledString glowImage;
	public static PooledString glowBackground;
	public static boolean glowActive;

	public static boolean hasOutline;
	public static boolean outlineVisible;
	public static boolean outlineEnabled;
	public static boolean outlineActive;
	public static PooledString outlineImage;
	public static int outlineSize;
	public static PooledString outlineLeft;
	public static PooledString outlineRight;
	public static PooledString outlineTop;
	public static PooledString outlineBottom;
	public static PooledString outlineCorner;
	public static PooledString outlineMask;
	public static int outlineLevel;

	public static final int NO_ID = -1;
	public static final int ZERO_ID = 0;
	public static final int ONE_ID = 1;

	/**
	 * hasTimer gates updateTimer, isTimerRunning, getTimerMinutes and getTimerSetting;
	 * timerMinutes sets the starting budget that updateTimer computes.
	 */
	public static boolean hasTimer;
	public static int timerMinutes;
	public static String timerKey;
	public static boolean hasCounter;
	public static boolean counterActive;
	public static int counterStep;

	/**
	 * Thresholds that isTrialExpired compares against each volatile long field of the looked-up
	 * service; trialExpired selects which one applies.
	 */
	private static final long TRIAL_LIMIT_A = 1065006011849L;
	private static final long TRIAL_LIMIT_B = 1072954811849L;
	private static final int TRIAL_SEED = 10;

	private static final int BUFFER_SIZE = 1024;
	private static final int CHUNK_SIZE = 128;

	/**
	 * Storage key that updateTimer reads and writes through renderer.getString and setString; the
	 * three TIMER constants below are the modulus (139), multiplier (73) and term count (4) of the
	 * encoding written under it.
	 */
	private static final PooledString timerHandle;
	private static final long TIMER_PERIOD = 139L;
	private static final long TIMER_STEP = 73L;
	private static final long TIMER_UNIT = 4L;

	/**
	 * Set by bind, cleared by unbind and recycle; getService and getRenderer throw while it is
	 * null.
	 */
	private ManagedObject host;
	/**
	 * Created in reuse and deleted in recycle; the forwarding methods use it without a null check,
	 * so they work only between those two calls.
	 */
	private SceneContext sceneGraph;

	/**
	 * Written only by setActive; trialExpired also picks the threshold in isTrialExpired.
	 */
	private boolean trialExpired;
	private long trialTime;

	/**
	 * Passed with each resource key to TextFactory.resolve, so it becomes part of every
	 * spriteCache and imageCache key.
	 */
	private PooledString configName;
	private PooledString presetName;
	private PooledString presetEmail;

	/**
	 * spriteCache and imageCache map resolved keys to Surface, nodeCache maps entry keys to
	 * Buffer, and textCache lists the Canvas objects handed out; flushCaches releases all four
	 * through the renderer.
	 */
	private PooledHashMap spriteCache;
	private PooledHashMap imageCache;
	private PooledHashMap nodeCache;
	private PooledArrayList textCache;

	/**
	 * Results of the last tryMove call, read through getFreeX, getFreeY and getContact.
	 */
	private int freeX;
	private int freeY;
	private UnitVector contact;

	/**
	 * Created lazily by the first startWorker call; workerBusy, set by lockWorker, makes both
	 * startWorker variants refuse new requests.
	 */
	private HttpFetcher worker;
	private boolean workerBusy;

	/**
	 * A negative timerRemaining means the stored time has not been read yet; reuse sets it to -1
	 * so the next updateTimer reloads it.
	 */
	private long timerRemaining;
	private long timerLastTick;
	private LinePoster logSink;
	private boolean logReady;
	private int sessionId;
	public static boolean debugOverlay;

	static {
		// MODE_U (1021) matches neither MODE_C (12) nor KIND_SPRITE_ALT (1011), so the default
		// branch runs: logging stays off and host and path stay null, which makes every log method
		// below return without posting.
		switch (MODE_U) {
			case MODE_C:
				debugFlag = true;
				logFlag = true;
				loggingEnabled = false;
				logHost = null;
				logPort = 80;
				logPath = null;
				break;
			case KIND_SPRITE_ALT:
				debugFlag = false;
				logFlag = false;
				loggingEnabled = true;
				logHost = PooledString.fromString(decode(""));
				logPort = 80;
				logPath = PooledString.fromString(decode(""));
				break;
			default:
				debugFlag = false;
				logFlag = false;
				loggingEnabled = false;
				logHost = null;
				logPort = 80;
				logPath = null;
				break;
		}
		// 1021 is not among these labels, so strictFlag and checkFlag both end false; with
		// checkFlag false, isTrialExpired returns true without inspecting any field.
		switch (MODE_U) {
			case MODE_A:
			case MODE_G:
			case MODE_I:
			case MODE_L:
			case MODE_N:
			case MODE_P:
				strictFlag = true;
				checkFlag = false;
				break;
			case KIND_SPRITE:
			case KIND_TEXT:
			case KIND_IMAGE:
			case KIND_TILE:
			case KIND_GROUP:
				strictFlag = true;
				checkFlag = false;
				break;
			case EVENT_LOAD:
				strictFlag = true;
				checkFlag = false;
				break;
			default:
				strictFlag = false;
				checkFlag = false;
				break;
		}
		// Only MODE_H yields 1; for 1021 SLOT_NONE is 0.
		switch (MODE_U) {
			case MODE_H:
				SLOT_NONE = 1;
				break;
			default:
				SLOT_NONE = 0;
				break;
		}
		defaultTitle = decode("");
		// KIND_TEXT_ALT is listed in the second group, so sound, music, effects and vibration are
		// on with effectVolume 300.
		switch (MODE_U) {
			case MODE_A:
			case MODE_B:
			case MODE_C:
			case MODE_E:
			case MODE_G:
			case MODE_I:
			case MODE_J:
			case MODE_K:
			case MODE_L:
			case MODE_M:
			case MODE_N:
			case MODE_O:
			case MODE_P:
			case MODE_Q:
				soundEnabled = true;
				musicEnabled = true;
				effectsEnabled = true;
				effectVolume = 300;
				vibrationEnabled = true;
				break;
			case KIND_SPRITE:
			case KIND_SPRITE_ALT:
			case KIND_TEXT:
			case KIND_TEXT_ALT:
			case KIND_IMAGE:
			case KIND_TILE:
			case KIND_TILE_ALT:
			case KIND_GROUP:
			case KIND_GROUP_ALT:
				soundEnabled = true;
				musicEnabled = true;
				effectsEnabled = true;
				effectVolume = 300;
				vibrationEnabled = true;
				break;
			default:
				soundEnabled = false;
				musicEnabled = false;
				effectsEnabled = false;
				effectVolume = 0;
				vibrationEnabled = false;
				break;
		}
		// KIND_TEXT_ALT falls in the third group: the pointer is enabled with size 10 and all four
		// position and delta values at -1.
		switch (MODE_U) {
			case MODE_B:
			case MODE_M:
			case MODE_O:
			case MODE_Q:
				hasPointer = true;
				pointerSize = 7;
				pointerX = -1;
				pointerY = -1;
				pointerDX = -1;
				pointerDY = -1;
				break;
			case MODE_G:
				hasPointer = true;
				pointerSize = 5;
				pointerX = 2;
				pointerY = 2;
				pointerDX = -1;
				pointerDY = -1;
				break;
			case KIND_SPRITE_ALT:
			case KIND_TEXT_ALT:
			case KIND_TILE_ALT:
			case KIND_GROUP_ALT:
				hasPointer = true;
				pointerSize = 10;
				pointerX = -1;
				pointerY = -1;
				pointerDX = -1;
				pointerDY = -1;
				break;
			default:
				hasPointer = false;
				pointerSize = -1;
				pointerX = -1;
				pointerY = -1;
				pointerDX = -1;
				pointerDY = -1;
				break;
		}
		// 1021 matches none of these labels, so the cursor is disabled with size 0.
		switch (MODE_U) {
			case MODE_B:
			case MODE_C:
			case MODE_E:
			case MODE_G:
			case MODE_I:
			case MODE_J:
			case MODE_K:
			case MODE_M:
			case MODE_O:
			case MODE_Q:
				hasCursor = true;
				cursorSize = 5;
				cursorVisible = false;
				break;
			default:
				hasCursor = false;
				cursorSize = 0;
				cursorVisible = false;
				break;
		}
		// The KIND_TEXT / KIND_TEXT_ALT branch applies: hasFont is true with bold, italic and
		// underline all false.
		switch (MODE_U) {
			case MODE_A:
			case MODE_B:
			case MODE_I:
				hasFont = true;
				fontBold = true;
				fontItalic = true;
				fontUnderline = true;
				break;
			case MODE_C:
			case MODE_D:
			case MODE_E:
			case MODE_J:
			case MODE_K:
				hasFont = true;
				fontBold = true;
				fontItalic = false;
				fontUnderline = false;
				break;
			case MODE_F:
				hasFont = true;
				fontBold = false;
				fontItalic = false;
				fontUnderline = false;
				break;
			case MODE_G:
			case MODE_S:
			case MODE_T:
				hasFont = false;
				fontBold = false;
				fontItalic = false;
				fontUnderline = false;
				break;
			case MODE_L:
			case MODE_M:
			case MODE_N:
			case MODE_O:
			case MODE_P:
			case MODE_Q:
				hasFont = true;
				fontBold = false;
				fontItalic = true;
				fontUnderline = true;
				break;
			case MODE_R:
				hasFont = true;
				fontBold = false;
				fontItalic = true;
				fontUnderline = false;
				break;
			case KIND_SPRITE:
			case KIND_SPRITE_ALT:
			case KIND_TILE:
			case KIND_TILE_ALT:
			case KIND_GROUP:
			case KIND_GROUP_ALT:
				hasFont = true;
				fontBold = true;
				fontItalic = false;
				fontUnderline = false;
				break;
			case KIND_TEXT:
			case KIND_TEXT_ALT:
				hasFont = true;
				fontBold = false;
				fontItalic = false;
				fontUnderline = false;
				break;
			case KIND_IMAGE:
				hasFont = true;
				fontBold = false;
				fontItalic = true;
				fontUnderline = false;
				break;
			default:
				hasFont = false;
				fontBold = false;
				fontItalic = false;
				fontUnderline = false;
				break;
		}
		// KIND_TEXT_ALT is listed in the second group, so networkEnabled becomes true.
		switch (MODE_U) {
			case MODE_A:
			case MODE_B:
			case MODE_I:
			case MODE_L:
			case MODE_M:
			case MODE_N:
			case MODE_O:
			case MODE_P:
			case MODE_Q:
			case MODE_R:
			case MODE_S:
			case MODE_T:
				networkEnabled = true;
				break;
			case KIND_SPRITE:
			case KIND_SPRITE_ALT:
			case KIND_TEXT:
			case KIND_TEXT_ALT:
			case KIND_IMAGE:
			case KIND_TILE:
			case KIND_TILE_ALT:
			case KIND_GROUP:
			case KIND_GROUP_ALT:
				networkEnabled = true;
				break;
			default:
				networkEnabled = false;
				break;
		}
		// Only MODE_B and KIND_SPRITE_ALT build border strings; for 1021 the default leaves them
		// null, and borderSize is 80 in every branch.
		switch (MODE_U) {
			case MODE_B:
				hasBorder = true;
				borderStyle = false;
				borderImage = PooledString.fromString(decode(""));
				borderSize = 80;
				borderTop = PooledString.fromString(decode(""));
				borderBottom = PooledString.fromString(decode(""));
				borderLeft = null;
				break;
			case KIND_SPRITE_ALT:
				hasBorder = true;
				borderStyle = false;
				borderImage = PooledString.fromString(decode(""));
				borderSize = 80;
				borderTop = PooledString.fromString(decode(""));
				borderBottom = PooledString.fromString(decode(""));
				borderLeft = null;
				break;
			default:
				hasBorder = false;
				borderStyle = false;
				borderImage = null;
				borderSize = 80;
				borderTop = null;
				borderBottom = null;
				borderLeft = null;
				break;
		}
		// No branch lists KIND_TEXT_ALT, so the default runs: shadow and glow are off,
		// nameParameter and emailParameter are null along with every other string here, and
		// shadowSize is still 80 as in every branch.
		switch (MODE_U) {
			case MODE_A:
			case MODE_B:
			case MODE_I:
				hasShadow = true;
				shadowVisible = true;
				shadowBlur = false;
				shadowEnabled = true;
				shadowColor = PooledString.fromString(decode(""));
				shadowSize = 80;
				shadowOffsetX = PooledString.fromString(decode(""));
				nameParameter = PooledString.fromString(decode(""));
				emailParameter = PooledString.fromString(decode(""));
				hasGlow = true;
				glowVisible = true;
				presetUserEnabled = true;
				glowFade = false;
				glowImage = null;
				glowBackground = null;
				glowActive = false;
				break;
			case MODE_L:
			case MODE_M:
			case MODE_N:
			case MODE_O:
			case MODE_P:
			case MODE_Q:
				hasShadow = true;
				shadowVisible = true;
				shadowBlur = false;
				shadowEnabled = true;
				shadowColor = PooledString.fromString(decode(""));
				shadowSize = 80;
				shadowOffsetX = PooledString.fromString(decode(""));
				nameParameter = PooledString.fromString(decode(""));
				emailParameter = PooledString.fromString(decode(""));
				hasGlow = true;
				glowVisible = true;
				presetUserEnabled = true;
				glowFade = false;
				glowImage = null;
				glowBackground = null;
				glowActive = true;
				break;
			case KIND_SPRITE:
				hasShadow = true;
				shadowVisible = true;
				shadowBlur = false;
				shadowEnabled = true;
				shadowColor = PooledString.fromString(decode(""));
				shadowSize = 80;
				shadowOffsetX = PooledString.fromString(decode(""));
				nameParameter = PooledString.fromString(decode(""));
				emailParameter = PooledString.fromString(decode(""));
				hasGlow = true;
				glowVisible = true;
				presetUserEnabled = true;
				glowFade = false;
				glowImage = null;
				glowBackground = PooledString.fromString(decode(""));
				glowActive = false;
				break;
			case KIND_SPRITE_ALT:
				hasShadow = true;
				shadowVisible = true;
				shadowBlur = false;
				shadowEnabled = true;
				shadowColor = PooledString.fromString(decode(""));
				shadowSize = 80;
				shadowOffsetX = PooledString.fromString(decode(""));
				nameParameter = PooledString.fromString(decode(""));
				emailParameter = PooledString.fromString(decode(""));
				hasGlow = true;
				glowVisible = true;
				presetUserEnabled = true;
				glowFade = false;
				glowImage = null;
				glowBackground = null;
				glowActive = false;
				break;
			case KIND_TEXT:
				hasShadow = true;
				shadowVisible = true;
				shadowBlur = false;
				shadowEnabled = true;
				shadowColor = PooledString.fromString(decode(""));
				shadowSize = 80;
				shadowOffsetX = PooledString.fromString(decode(""));
				nameParameter = null;
				emailParameter = PooledString.fromString(decode(""));
				hasGlow = true;
				glowVisible = true;
				presetUserEnabled = false;
				glowFade = true;
				glowImage = PooledString.fromString(decode(""));
				glowBackground = null;
				glowActive = true;
				break;
			case KIND_TILE:
				hasShadow = true;
				shadowVisible = true;
				shadowBlur = false;
				shadowEnabled = true;
				shadowColor = PooledString.fromString(decode(""));
				shadowSize = 80;
				shadowOffsetX = PooledString.fromString(decode(""));
				nameParameter = PooledString.fromString(decode(""));
				emailParameter = PooledString.fromString(decode(""));
				hasGlow = true;
				glowVisible = true;
				presetUserEnabled = true;
				glowFade = true;
				glowImage = null;
				glowBackground = PooledString.fromString(decode(""));
				glowActive = false;
				break;
			case KIND_GROUP:
				hasShadow = true;
				shadowVisible = true;
				shadowBlur = false;
				shadowEnabled = true;
				shadowColor = PooledString.fromString(decode(""));
				shadowSize = 80;
				shadowOffsetX = PooledString.fromString(decode(""));
				nameParameter = PooledString.fromString(decode(""));
				emailParameter = PooledString.fromString(decode(""));
				hasGlow = true;
				glowVisible = true;
				presetUserEnabled = true;
				glowFade = true;
				glowImage = null;
				glowBackground = PooledString.fromString(decode(""));
				glowActive = false;
				break;
			default:
				hasShadow = false;
				shadowVisible = false;
				shadowBlur = false;
				shadowEnabled = false;
				shadowColor = null;
				shadowSize = 80;
				shadowOffsetX = null;
				nameParameter = null;
				emailParameter = null;
				hasGlow = false;
				glowVisible = false;
				presetUserEnabled = false;
				glowFade = false;
				glowImage = null;
				glowBackground = null;
				glowActive = false;
				break;
		}
		// KIND_TEXT_ALT is in the third group: the outline is enabled and active but not visible,
		// with level 1, mask null and the edge strings built from decode.
		switch (MODE_U) {
			case MODE_A:
			case MODE_I:
			case MODE_L:
			case MODE_N:
			case MODE_P:
			case MODE_R:
			case MODE_S:
			case KIND_TEXT:
				hasOutline = true;
				outlineVisible = true;
				outlineEnabled = true;
				outlineActive = true;
				outlineImage = PooledString.fromString(decode(""));
				outlineSize = 80;
				outlineLeft = PooledString.fromString(decode(""));
				outlineRight = PooledString.fromString(decode(""));
				outlineTop = PooledString.fromString(decode(""));
				outlineBottom = PooledString.fromString(decode(""));
				outlineCorner = PooledString.fromString(decode(""));
				outlineMask = null;
				outlineLevel = 1;
				break;
			case MODE_B:
			case KIND_SPRITE_ALT:
			case KIND_GROUP_ALT:
				hasOutline = true;
				outlineVisible = false;
				outlineEnabled = true;
				outlineActive = true;
				outlineImage = PooledString.fromString(decode(""));
				outlineSize = 80;
				outlineLeft = PooledString.fromString(decode(""));
				outlineRight = PooledString.fromString(decode(""));
				outlineTop = PooledString.fromString(decode(""));
				outlineBottom = PooledString.fromString(decode(""));
				outlineCorner = PooledString.fromString(decode(""));
				outlineMask = null;
				outlineLevel = 1;
				break;
			case MODE_M:
			case MODE_O:
			case MODE_Q:
			case MODE_T:
			case KIND_TEXT_ALT:
				hasOutline = true;
				outlineVisible = false;
				outlineEnabled = true;
				outlineActive = true;
				outlineImage = PooledString.fromString(decode(""));
				outlineSize = 80;
				outlineLeft = PooledString.fromString(decode(""));
				outlineRight = PooledString.fromString(decode(""));
				outlineTop = PooledString.fromString(decode(""));
				outlineBottom = PooledString.fromString(decode(""));
				outlineCorner = PooledString.fromString(decode(""));
				outlineMask = null;
				outlineLevel = 1;
				break;
			case KIND_SPRITE:
			case KIND_IMAGE:
			case KIND_TILE:
			case KIND_GROUP:
				hasOutline = true;
				outlineVisible = true;
				outlineEnabled = true;
				outlineActive = true;
				outlineImage = PooledString.fromString(decode(""));
				outlineSize = 80;
				outlineLeft = PooledString.fromString(decode(""));
				outlineRight = PooledString.fromString(decode(""));
				outlineTop = PooledString.fromString(decode(""));
				outlineBottom = PooledString.fromString(decode(""));
				outlineCorner = PooledString.fromString(decode(""));
				outlineMask = null;
				outlineLevel = 1;
				break;
			default:
				hasOutline = false;
				outlineVisible = false;
				outlineEnabled = false;
				outlineActive = false;
				outlineImage = null;
				outlineSize = 80;
				outlineLeft = null;
				outlineRight = null;
				outlineTop = null;
				outlineBottom = null;
				outlineCorner = null;
				outlineMask = null;
				outlineLevel = -1;
				break;
		}
		// 1021 is not listed, so the default gives hasTimer false and timerMinutes -1; timerKey is
		// still assigned in every branch because timerHandle is built from it below.
		switch (MODE_U) {
			case MODE_A:
			case MODE_I:
			case MODE_L:
			case MODE_N:
			case MODE_P:
				hasTimer = true;
				timerMinutes = 60;
				timerKey = decode("");
				break;
			case KIND_SPRITE:
			case KIND_TEXT:
			case KIND_IMAGE:
			case KIND_TILE:
			case KIND_GROUP:
				hasTimer = true;
				timerMinutes = 60;
				timerKey = decode("");
				break;
			default:
				hasTimer = false;
				timerMinutes = -1;
				timerKey = decode("");
				break;
		}
		// For 1021 the default applies: the counter is off with step 0.
		switch (MODE_U) {
			case MODE_A:
			case MODE_I:
			case MODE_L:
			case MODE_N:
			case MODE_P:
			case MODE_R:
				hasCounter = true;
				counterActive = true;
				counterStep = 7;
				break;
			case KIND_SPRITE:
			case KIND_TEXT:
			case KIND_IMAGE:
			case KIND_TILE:
			case KIND_GROUP:
				hasCounter = true;
				counterActive = true;
				counterStep = 5;
				break;
			default:
				hasCounter = false;
				counterActive = false;
				counterStep = 0;
				break;
		}
		// Has to stay after the timer switch, since that switch is where timerKey gets its value.
		timerHandle = PooledString.fromString(timerKey);
	}

	/**
	 * Returns true when any public volatile field of the service holds a long below the threshold
	 * chosen by trialExpired, and false when none does or when any step throws. When checkFlag is
	 * false it returns true without looking.
	 */
	public boolean isTrialExpired() {
		try {
			if (checkFlag) {
				Field[] fields;
				long value;
				ManagedObject scene;
				// getService throws while no host is bound; the catch below turns that into a
				// false result.
				scene = getService((Object) decode(""));
				fields = scene.getClass().getFields();
				for (int index = 0; index < fields.length; index++) {
					Field field = fields[index];
					// Only volatile fields are read; getLong throws for non-numeric types, which
					// also ends in the catch and a false result.
					if (Modifier.isVolatile(field.getModifiers())) {
						value = field.getLong(scene);
						if (trialExpired) {
							if (value < TRIAL_LIMIT_A) {
								return true;
							}
						} else {
							if (value < TRIAL_LIMIT_B) {
								return true;
							}
						}
					}
				}
				return false;
			}
			// Reached only when checkFlag is false.
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Leaves every cache and the scene graph null; reuse() must run before any cache or graph
	 * method.
	 */
	public BaseScene() {
		host = null;
		sceneGraph = null;

		configName = null;
		presetName = null;
		presetEmail = null;

		spriteCache = null;
		imageCache = null;
		nodeCache = null;
		textCache = null;

		contact = null;

		worker = null;

		logSink = null;

		// Math.random() lies in [0, 1), so the cast gives 0..999999 and the +1 gives 1..1000000;
		// this value goes into the first line of every log batch.
		sessionId = ((int) (Math.random() * 1000000)) + 1;
	}

	/**
	 * Only one host at a time: a second bind without unbind throws instead of replacing the first.
	 */
	public void bind(ManagedObject scene) {
		if (host != null) {
			throw new RuntimeException(new StringBuffer(decode("")).append(scene).toString());
		}
		host = scene;
	}

	public boolean isBound() {
		return host != null;
	}

	/**
	 * The identity check means unbind must receive the same instance that was bound; any other
	 * object throws and leaves the host in place.
	 */
	public void unbind(ManagedObject scene) {
		if (host == null) {
			throw new RuntimeException(decode(""));
		}
		if (host != scene) {
			throw new RuntimeException(new StringBuffer().append(decode("")).append(host).append(decode("")).append(scene).toString());
		}
		host = null;
	}

	public ManagedObject getService(Object key) {
		if (host == null) {
			throw new RuntimeException(decode(""));
		}
		return host.lookup(key);
	}

	/**
	 * Looks the renderer up on every call rather than caching it, so each renderer-using method
	 * also fails fast while unbound.
	 */
	public RendererCore getRenderer() {
		if (host == null) {
			throw new RuntimeException(decode(""));
		}
		return (RendererCore) host.lookup(RendererCore.RENDERER_KEY);
	}

	protected SceneContext getSceneGraph() {
		return sceneGraph;
	}

	/**
	 * An instance that is also a NodeOwner passes itself as the owner of the new binding;
	 * otherwise the one-argument form is used.
	 */
	public ResourceBinding bindRequest(SceneBase scene) {
		if (this instanceof NodeOwner) {
			return sceneGraph.createBinding(scene, (NodeOwner) this);
		}
		return sceneGraph.createBinding(scene);
	}

	/**
	 * Takes the next shadow member of each binding: SceneBase members are bound into the graph,
	 * and any other member is deleted here. The cursor is deleted at the end, after the loop has
	 * drained it.
	 */
	public void addChildrenOf(ShadowHandle nodes) {
		Cursor entries = nodes.parameterCursor();
		while (entries.hasNext()) {
			ShadowBinding entry = (ShadowBinding) entries.next();
			BoundMember member = entry.nextShadow();
			if (member instanceof SceneBase) {
				bindRequest((SceneBase) member);
			} else {
				member.delete();
			}
		}
		entries.delete();
	}

	/**
	 * This method and the ones down to removeListener forward straight to sceneGraph, so they
	 * share its rule of working only between reuse() and recycle().
	 */
	public void removeNode(ResourceBinding node) {
		sceneGraph.removeBinding(node);
	}

	public void setRootKey(PooledString key) {
		sceneGraph.setRootKey(key);
	}

	public void clearNodes() {
		sceneGraph.clearAll();
	}

	public boolean hasKey(PooledString key) {
		return sceneGraph.hasKey(key);
	}

	public ResourceBinding getNodeByKey(PooledString key) {
		return sceneGraph.getBinding(key);
	}

	public Cursor getNodesByKey(PooledString key) {
		return sceneGraph.getBindings(key);
	}

	public Cursor getNodeList() {
		return sceneGraph.getNodeList();
	}

	public void beginUpdate() {
		sceneGraph.beginUpdate();
	}

	public void endUpdate() {
		sceneGraph.endUpdate();
	}

	public boolean isUpdating() {
		return sceneGraph.isUpdating();
	}

	public void addListener(NodeListener listener) {
		sceneGraph.addListener(listener);
	}

	public void removeListener(NodeListener listener) {
		sceneGraph.removeListener(listener);
	}

	/**
	 * Stores the flag into trialExpired, which isTrial reports and isTrialExpired uses to pick its
	 * threshold.
	 */
	public void setActive(boolean flag, long timestamp) {
		trialExpired = flag;
		trialTime = timestamp;
	}

	public boolean isTrial() {
		return trialExpired;
	}

	public long getTrialTime() {
		return trialTime;
	}

	/**
	 * Deletes the previous name before storing a duplicate of the new one; null just clears it.
	 * Cache keys are resolved with the current name, so changing it between loadSprite and
	 * unloadSprite makes unloadSprite miss and throw.
	 */
	public void setConfig(PooledString key) {
		if (configName != null) {
			configName.delete();
			configName = null;
		}
		if (key != null) {
			configName = key.duplicate();
		}
	}

	public PooledString getConfigName() {
		return configName;
	}

	/**
	 * Name and email are replaced independently, each deleting its old value first; a null
	 * argument clears that one.
	 */
	public void setParams(PooledString name, PooledString email) {
		if (presetName != null) {
			presetName.delete();
			presetName = null;
		}
		if (name != null) {
			presetName = name.duplicate();
		}
		if (presetEmail != null) {
			presetEmail.delete();
			presetEmail = null;
		}
		if (email != null) {
			presetEmail = email.duplicate();
		}
	}

	public PooledString getPresetName() {
		return presetName;
	}

	public PooledString getPresetEmail() {
		return presetEmail;
	}

	/**
	 * Does nothing here; subclasses can override it to handle a built event text.
	 */
	public void onEvent(TextBuilder builder) {
	}

	/**
	 * Each for loop releases entries in its update clause and has an empty body; order is node
	 * buffers, text canvases, sprite surfaces, then images, and each cursor is deleted before its
	 * cache is cleared. Calls getRenderer first, so it throws while unbound.
	 */
	public void flushCaches() {
		RendererCore renderer;
		Cursor keys;
		renderer = getRenderer();
		for (keys = nodeCache.entryIterator(); keys.hasNext(); renderer.releaseBuffer((Buffer) nodeCache.get(keys.next()))) {
		}
		keys.delete();
		nodeCache.clear();
		for (keys = textCache.iterator(); keys.hasNext(); renderer.releaseCanvas((Canvas) keys.next())) {
		}
		keys.delete();
		textCache.clear();
		for (keys = spriteCache.entryIterator(); keys.hasNext(); renderer.releaseSurface((Surface) spriteCache.get(keys.next()))) {
		}
		keys.delete();
		spriteCache.clear();
		for (keys = imageCache.entryIterator(); keys.hasNext(); renderer.releaseImage((Surface) imageCache.get(keys.next()))) {
		}
		keys.delete();
		imageCache.clear();
	}

	/**
	 * On a miss the surface is loaded with the given palette and cached under a duplicate of the
	 * resolved key, because the resolved key itself is deleted before returning. A null load is
	 * not cached, so the next call tries again. The cache keeps one surface per key with no count,
	 * so one unloadSprite releases it for every caller.
	 */
	public Surface loadSprite(PooledString key, int palette) {
		Surface sprite;
		PooledString fullKey;
		fullKey = TextFactory.resolve(key, configName);
		sprite = (Surface) spriteCache.get(fullKey);
		if (sprite == null) {
			sprite = getRenderer().loadSurface(fullKey, palette);
			if (sprite != null) {
				spriteCache.put(fullKey.duplicate(), sprite);
			}
		}
		fullKey.delete();
		return sprite;
	}

	/**
	 * Throws when nothing is cached under the resolved key; otherwise releases the surface through
	 * the renderer and drops the entry.
	 */
	public void unloadSprite(PooledString key) {
		Surface sprite;
		PooledString fullKey = TextFactory.resolve(key, configName);
		sprite = (Surface) spriteCache.get(fullKey);
		if (sprite == null) {
			throw new RuntimeException(new StringBuffer(decode("")).append(key).toString());
		}
		getRenderer().releaseSurface(sprite);
		spriteCache.remove(fullKey);
		fullKey.delete();
	}

	/**
	 * Same pattern as loadSprite, but uses renderer.loadImage and imageCache, so sprite and image
	 * resources under equal keys are cached separately.
	 */
	public Surface loadImage(PooledString key, int palette) {
		Surface image;
		PooledString fullKey;
		fullKey = TextFactory.resolve(key, configName);
		image = (Surface) imageCache.get(fullKey);
		if (image == null) {
			image = getRenderer().loadImage(fullKey, palette);
			if (image != null) {
				imageCache.put(fullKey.duplicate(), image);
			}
		}
		fullKey.delete();
		return image;
	}

	/**
	 * Throws when the resolved key is absent from imageCache.
	 */
	public void unloadImage(PooledString key) {
		Surface image;
		PooledString fullKey = TextFactory.resolve(key, configName);
		image = (Surface) imageCache.get(fullKey);
		if (image == null) {
			throw new RuntimeException(new StringBuffer(decode("")).append(key).toString());
		}
		getRenderer().releaseImage(image);
		imageCache.remove(fullKey);
		fullKey.delete();
	}

	/**
	 * Checks whether an entry's resource can be loaded: SpriteEntry loads with palette -1,
	 * ImageEntry loads into spriteCache with its index as palette, TextEntry loads into
	 * imageCache. With release set the resource is unloaded again at once, even if it was cached
	 * before this call. Any exception gives false, and the entry is deleted on every path except a
	 * null entry.
	 */
	public boolean attachMember(BoundMember entry, boolean release) {
		boolean success;
		if (entry == null) {
			return false;
		}
		// Called only for its side effect of throwing while no host is bound.
		getRenderer();
		success = false;
		try {
			SpriteEntry spriteEntry;
			ImageEntry imageEntry;
			TextEntry textEntry;
			if (entry instanceof SpriteEntry) {
				spriteEntry = (SpriteEntry) entry;
				if (spriteEntry.key != null) {
					if (loadSprite(spriteEntry.key, -1) != null) {
						success = true;
						if (release) {
							unloadSprite(spriteEntry.key);
						}
					}
				}
			} else {
				if (entry instanceof ImageEntry) {
					imageEntry = (ImageEntry) entry;
					if (imageEntry.key != null) {
						if (loadSprite(imageEntry.key, imageEntry.index) != null) {
							success = true;
							if (release) {
								unloadSprite(imageEntry.key);
							}
						}
					}
				} else {
					if (entry instanceof TextEntry) {
						textEntry = (TextEntry) entry;
						if (textEntry.key != null) {
							if (loadImage(textEntry.key, textEntry.index) != null) {
								success = true;
								if (release) {
									unloadImage(textEntry.key);
								}
							}
						}
					}
				}
			}
		} catch (Throwable ignored) {
			success = false;
		}
		entry.delete();
		return success;
	}

	/**
	 * Drops any node matching an empty buffer, then builds a buffer for a SpriteEntry: the surface
	 * is attached and made visible only if it loads, and the layer is set either way. The buffer
	 * is stored in nodeCache under the entry's key; a key already present makes it throw after the
	 * put. Any other entry type returns false. The entry is deleted in both cases.
	 */
	public boolean applySprite(BoundMember entry) {
		Surface surface;
		SpriteEntry spriteEntry;
		Buffer sprite;
		removeEmpty();
		if (entry instanceof SpriteEntry) {
			spriteEntry = (SpriteEntry) entry;
			sprite = getRenderer().createBuffer();
			if (spriteEntry.key != null) {
				surface = loadSprite(spriteEntry.key, -1);
				if (surface != null) {
					sprite.attach(surface);
					sprite.setVisible(true);
				}
			}
			sprite.setLayer(spriteEntry.layer);
			if (nodeCache.put(entry.getKey().duplicate(), sprite) != null) {
				throw new RuntimeException(new StringBuffer(decode("")).append(sprite).toString());
			}
			entry.delete();
			return true;
		}
		entry.delete();
		return false;
	}

	/**
	 * Looks a freshly created, cleared buffer up by value in nodeCache and removes whichever key
	 * maps to it; whether anything matches depends on how Buffer defines equality. The probe
	 * buffer is released afterwards.
	 */
	public void removeEmpty() {
		Buffer buffer = getRenderer().createBuffer();
		buffer.clear();
		PooledString key = (PooledString) nodeCache.keyForValue(buffer);
		if (key != null) {
			nodeCache.removeKey(key);
		}
		getRenderer().releaseBuffer(buffer);
	}

	/**
	 * Returns a new buffer on each call without tracking it in nodeCache, so releasing it is left
	 * to the caller.
	 */
	public Buffer getBuffer() {
		return getRenderer().createBuffer();
	}

	/**
	 * Only an ImageEntry produces a buffer, filled by fillImage and stored in nodeCache under the
	 * entry key (a duplicate key throws); anything else returns null. The entry is deleted either
	 * way.
	 */
	public Buffer buildImage(BoundMember entry) {
		Buffer buffer;
		ImageEntry imageEntry;
		buffer = null;
		if (entry instanceof ImageEntry) {
			imageEntry = (ImageEntry) entry;
			buffer = getRenderer().createBuffer();
			fillImage(buffer, imageEntry);
			if (nodeCache.put(entry.getKey().duplicate(), buffer) != null) {
				throw new RuntimeException(new StringBuffer(decode("")).append(buffer).toString());
			}
		}
		entry.delete();
		return buffer;
	}

	/**
	 * When the resource key is null or fails to load, a blank surface from the renderer is
	 * attached and cached in spriteCache under the entry's own node key; that is the key
	 * updateImage unloads when the entry has no resource key.
	 */
	private void fillImage(Buffer buffer, ImageEntry entry) {
		RendererCore renderer = getRenderer();
		boolean found = false;
		if (entry.key != null) {
			Surface sprite = loadSprite(entry.key, entry.index);
			if (sprite != null) {
				buffer.attach(sprite);
				found = true;
			}
		}
		if (!found) {
			Surface sprite = renderer.newSurface();
			buffer.attach(sprite);
			spriteCache.put(TextFactory.resolve(entry.getKey(), configName), sprite);
		}
		// Negative width, negative w2 and negative scaleX each mean "leave unset"; a negative
		// scaleX resets the transform instead.
		if (entry.width >= 0) {
			buffer.setRect(entry.left, entry.top, entry.width, entry.height);
		}
		buffer.setTint(entry.tint);
		if (entry.w2 >= 0) {
			buffer.setBounds(entry.x2, entry.y2, entry.w2, entry.h2);
		}
		if (entry.scaleX >= 0.0F) {
			buffer.setScale(entry.scaleX, entry.scaleY);
		} else {
			buffer.resetTransform();
		}
		buffer.setAlpha(entry.alpha);
	}

	/**
	 * A key with no buffer yet falls through to buildImage. Otherwise the buffer is cleared, the
	 * surface from the earlier fill is unloaded, and the buffer is refilled in place. The unload
	 * assumes the previous fill used the same resource key (or also had none), since unloadSprite
	 * throws when nothing is cached under it. A non-ImageEntry leaves an existing buffer
	 * unchanged.
	 */
	public Buffer updateImage(BoundMember entry) {
		Buffer buffer = getImage(entry.getKey());
		if (buffer == null) {
			return buildImage(entry);
		}
		if (entry instanceof ImageEntry) {
			ImageEntry image = (ImageEntry) entry;
			buffer.clear();
			if (image.key != null) {
				unloadSprite(image.key);
			} else {
				unloadSprite(image.getKey());
			}
			fillImage(buffer, image);
		}
		entry.delete();
		return buffer;
	}

	/**
	 * Finds the buffer's key by value and throws if it is not tracked; the buffer is cleared
	 * before the renderer takes it back.
	 */
	public void releaseBuffer(Buffer buffer) {
		PooledString key = (PooledString) nodeCache.keyForValue(buffer);
		if (key == null) {
			throw new RuntimeException(new StringBuffer(decode("")).append(key).toString());
		}
		if (nodeCache.remove(key) == null) {
			throw new RuntimeException(new StringBuffer(decode("")).append(key).toString());
		}
		buffer.clear();
		getRenderer().releaseBuffer(buffer);
	}

	public Buffer getImage(PooledString key) {
		return (Buffer) nodeCache.get(key);
	}

	/**
	 * Canvases are recorded in textCache so that removeText and flushCaches can release them
	 * later.
	 */
	public Canvas createText() {
		Canvas text = getRenderer().createCanvas();
		textCache.add(text);
		return text;
	}

	/**
	 * Pulls the next shadow member from the binding; a non-text member is deleted here and null is
	 * returned.
	 */
	public Canvas getCanvasNode(ShadowBinding binding) {
		BoundMember canvasEntry = binding.nextShadow();
		if (canvasEntry == null) {
			return null;
		}
		if (!(canvasEntry instanceof TextEntry)) {
			canvasEntry.delete();
			return null;
		}
		return buildTextEntry((TextEntry) canvasEntry);
	}

	/**
	 * Only a TextEntry yields a tracked canvas; the entry is deleted in every case.
	 */
	public Canvas buildTextEntry(BoundMember entry) {
		Canvas text = null;
		TextEntry textEntry;
		if (entry instanceof TextEntry) {
			textEntry = (TextEntry) entry;
			text = getRenderer().createCanvas();
			textCache.add(text);
			buildText(text, textEntry);
		}
		entry.delete();
		return text;
	}

	/**
	 * The surface comes from imageCache and is reset at 0 when it holds anything. The value x2 >
	 * -1000 is the test for whether a position is set. Child keys are looked up in nodeCache, so
	 * children must already exist (for example from buildImage); missing ones are skipped. Alpha
	 * is applied last.
	 */
	private void buildText(Canvas canvas, TextEntry entry) {
		getRenderer();
		if (entry.key != null) {
			Surface surface = loadImage(entry.key, entry.index);
			if (surface != null) {
				if (surface.size() > 0) {
					surface.reset(0);
				}
				canvas.attach(surface);
			}
		}
		if (entry.width >= 0) {
			canvas.setRect(entry.left, entry.top, entry.width, entry.height);
		}
		canvas.setTint(entry.tint);
		if (entry.x2 > -1000) {
			canvas.setPosition(entry.x2, entry.y2);
		}
		if (entry.w2 >= 0) {
			canvas.setSize(entry.w2, entry.h2);
		}
		if (entry.scaleX >= 0.0F) {
			canvas.setScale(entry.scaleX, entry.scaleY);
		} else {
			canvas.resetTransform();
		}
		if (entry.children != null) {
			Cursor childKeys = entry.children.parameterCursor();
			while (childKeys.hasNext()) {
				PooledString ckey = (PooledString) childKeys.next();
				Buffer childImage = getImage(ckey);
				if (childImage != null) {
					canvas.addChild(childImage);
				}
			}
			childKeys.delete();
		}
		canvas.setAlpha(entry.alpha);
	}

	/**
	 * Records whether the canvas had a surface before clearing and unloads the image only then, so
	 * a canvas whose earlier load failed does not make unloadImage throw. As in updateImage, the
	 * unload expects the same resource key as the previous build.
	 */
	public void updateText(Canvas canvas, BoundMember entry) {
		if (entry instanceof TextEntry) {
			TextEntry text = (TextEntry) entry;
			boolean loaded = canvas.getSurface() != null;
			canvas.clear();
			if (text.key != null && loaded) {
				unloadImage(text.key);
			}
			buildText(canvas, text);
		}
		entry.delete();
	}

	/**
	 * A non-text shadow member is deleted, and the canvas is left untouched.
	 */
	public void updateTextCanvas(Canvas canvas, ShadowBinding binding) {
		TextEntry textEntry;
		BoundMember canvasEntry;
		canvasEntry = binding.nextShadow();
		if (canvasEntry == null) {
			return;
		}
		if (!(canvasEntry instanceof TextEntry)) {
			canvasEntry.delete();
			return;
		}
		textEntry = (TextEntry) canvasEntry;
		updateTextCache(canvas, textEntry);
	}

	/**
	 * A partial refresh: it reattaches the surface and resets rect and size only. It neither
	 * clears nor unloads, so a repeated key is served from imageCache, and tint, position, scale,
	 * children and alpha keep their earlier values.
	 */
	public void updateTextCache(Canvas canvas, TextEntry entry) {
		getRenderer();
		if (entry.key != null) {
			Surface surface = loadImage(entry.key, entry.index);
			if (surface != null) {
				if (surface.size() > 0) {
					surface.reset(0);
				}
				canvas.attach(surface);
			}
		}
		if (entry.width >= 0) {
			canvas.setRect(entry.left, entry.top, entry.width, entry.height);
		}
		if (entry.w2 >= 0) {
			canvas.setSize(entry.w2, entry.h2);
		}
	}

	/**
	 * The canvas must be tracked in textCache or this throws; it is detached, cleared and reset
	 * before the renderer releases it.
	 */
	public void removeText(Canvas canvas) {
		boolean found = textCache.remove(canvas);
		if (!found) {
			throw new RuntimeException(new StringBuffer(decode("")).append(canvas).toString());
		}
		if (canvas.isAttached()) {
			canvas.detachAll(0);
		}
		canvas.clear();
		canvas.resetTransform();
		getRenderer().releaseCanvas(canvas);
	}

	/**
	 * Moves the collider from the start to the target point. If the target collides, the furthest
	 * free position along the path is found by bisection and the contact vector is kept.
	 * Returns false only when the movement was stopped by a collision.
	 */
	public boolean tryMove(Hittable mover, int fromX, int fromY, int toX, int toY, Hittable obstacle, int obstacleX, int obstacleY, boolean allowStuck) {
		// freeX and freeY start at the target, so every early return reports the target as the
		// free position.
		freeX = toX;
		freeY = toY;
		// Overlap at the start throws unless allowStuck is set; in that case the method returns
		// true without moving the free position off the target.
		if (mover.hitTest(fromX, fromY, obstacle, obstacleX, obstacleY)) {
			if (!allowStuck) {
				throw new RuntimeException(new StringBuffer()
						.append(decode(""))
						.append(mover).append(decode("")).append(fromX).append(decode("")).append(fromY)
						.append(decode("")).append(toX).append(decode("")).append(toY)
						.append(decode("")).append(obstacle).append(decode("")).append(obstacleX)
						.append(decode("")).append(obstacleY).toString());
			}
			return true;
		}
		// A zero-length move cannot collide anywhere new, so it succeeds at once.
		int dx = toX - fromX;
		int dy = toY - fromY;
		if (dx == 0 && dy == 0) {
			return true;
		}
		// A free target needs no search.
		if (!mover.hitTest(toX, toY, obstacle, obstacleX, obstacleY)) {
			return true;
		}
		// From here the search keeps the last probe that did not hit, starting from the known free
		// start.
		freeX = fromX;
		freeY = fromY;
		int absX = dx < 0 ? -dx : dx;
		int absY = dy < 0 ? -dy : dy;
		// Uses the larger axis distance; for dx = 100, dy = -30 this gives 100.
		int distance = absX < absY ? absY : absX;
		// position along the path in 1/1024 steps
		int fraction = 512;
		int step = fraction / 2;
		// Scales the distance by the first step so the loop can halve it alongside the step; for
		// distance 100 it starts at 25600.
		int precision = distance * step;
		do {
			// The +512 rounds the 1/1024 product to the nearest whole pixel for non-negative
			// products; dx = 100 at fraction 512 gives 51712 / 1024 = 50.
			int x = fromX + (dx * fraction + 512) / 1024;
			int y = fromY + (dy * fraction + 512) / 1024;
			// A hit moves the probe back toward the start by the current step, and a miss records
			// the probe as free and moves forward.
			if (mover.hitTest(x, y, obstacle, obstacleX, obstacleY)) {
				fraction -= step;
			} else {
				freeX = x;
				freeY = y;
				fraction += step;
			}
			// The step runs 256, 128, ... 1, so there are at most nine probes; the precision test
			// ends the search sooner for short moves. For distance 100 the precision halves from
			// 25600 down to 100, stopping after eight probes.
			step /= 2;
			if (step == 0) {
				break;
			}
			precision /= 2;
		} while (precision >= 128);
		// The previous contact vector is deleted before the new one from intersect replaces it, so
		// callers must not hold on to an older getContact result.
		if (contact != null) {
			contact.delete();
		}
		contact = mover.intersect(freeX, freeY, obstacle, obstacleX, obstacleY);
		return false;
	}

	public int getFreeX() {
		return freeX;
	}

	public int getFreeY() {
		return freeY;
	}

	public UnitVector getContact() {
		return contact;
	}

	/**
	 * A failure while showing the message is ignored so that System.exit(0) is always reached.
	 */
	public void exitApp() {
		try {
			getRenderer().showMessage(null);
		} catch (Throwable ignored) {
		}
		System.exit(0);
	}

	/**
	 * Submits one request and blocks, polling every 200 ms up to timeoutSeconds * 5 times; 10
	 * seconds gives 50 polls. It returns a duplicate of the result, which the caller must delete,
	 * or null when the worker is locked, the submit is refused, the result is null, or polling
	 * runs out. A timeout of 0 submits and returns null without polling.
	 */
	public final PooledString startWorker(PooledString hostname, int port, PooledString path, boolean post, int timeoutSeconds) {
		PooledString result;
		if (worker == null) {
			worker = HttpFetcher.getInstance();
			worker.start();
		}
		if (workerBusy) {
			return null;
		}
		if (!worker.submit(hostname, port, path, post)) {
			return null;
		}
		int pollLimit = timeoutSeconds * 5;
		for (int i = 0; i < pollLimit; i++) {
			if (worker.isResultReady()) {
				result = worker.getResult();
				if (result == null) {
					return null;
				}
				return result.duplicate();
			}
			WorkerTask.pause(200L);
		}
		return null;
	}

	/**
	 * Non-blocking variant: it only submits, and the caller later polls workerDone or workerReady
	 * and collects with takeWorkerResult.
	 */
	public final boolean startWorker(PooledString hostname, int port, PooledString path, boolean post) {
		if (worker == null) {
			worker = HttpFetcher.getInstance();
			worker.start();
		}
		if (workerBusy) {
			return false;
		}
		if (!worker.submit(hostname, port, path, post)) {
			return false;
		}
		return true;
	}

	/**
	 * Uses worker without a null check, so startWorker must have been called at least once; it
	 * reports done when nothing is pending or a result is waiting.
	 */
	public final boolean workerDone() {
		return !worker.isPending() || worker.isResultReady();
	}

	public final boolean workerReady() {
		return worker.isResultReady();
	}

	/**
	 * Returns null while a request is still pending or no result is ready; otherwise a duplicate
	 * that the caller must delete.
	 */
	public final PooledString takeWorkerResult() {
		if (worker.isPending()) {
			return null;
		}
		if (!worker.isResultReady()) {
			return null;
		}
		PooledString result = worker.getResult();
		if (result == null) {
			return null;
		}
		return result.duplicate();
	}

	/**
	 * While locked, both startWorker variants return without submitting; unlockWorker lifts this.
	 */
	public final void lockWorker() {
		workerBusy = true;
	}

	public final void unlockWorker() {
		workerBusy = false;
	}

	/**
	 * Counts down the remaining time (in hundredths of a second) and stores it
	 * through the renderer together with a checksum.
	 */
	public void updateTimer() {
		long delta;
		long expectedCheck;
		long rawValue;
		long offset;
		int index;
		PooledString timerString;
		long currentTime;
		long seedValue;
		long timerLimit;
		long seedMod;
		long adjustedValue;
		long persistedValue;
		// With the flags chosen by the static block hasTimer is false, so this returns
		// immediately.
		if (!hasTimer) {
			return;
		}
		RendererCore renderer = getRenderer();
		// First call since reuse: reads the stored value, then starts the tick clock.
		if (timerRemaining < 0) {
			// Budget in hundredths of a second plus one extra minute; 60 minutes gives (3600 + 1)
			// * 100 = 360100.
			timerLimit = (timerMinutes * 60 + 1) * 100;
			timerRemaining = timerLimit;
			try {
				timerString = renderer.getString(timerHandle);
				if (timerString != null && timerString.size() != 0) {
					// Once any stored string exists the time drops to 0 and rises again only if
					// the value below validates; with no stored string the full budget stands.
					timerRemaining = 0;
					seedValue = TextFactory.parseLong(timerString);
					if (seedValue > 0) {
						// Reverses the encoding written further down: the remainder modulo 139
						// gives the low part, and the quotient minus the rebuilt four-term sum
						// gives the remaining time.
						seedMod = seedValue % TIMER_PERIOD;
						adjustedValue = seedValue / TIMER_PERIOD;
						rawValue = 0;
						expectedCheck = seedMod + TIMER_STEP + TIMER_PERIOD;
						for (index = 0; index < TIMER_UNIT; index++) {
							rawValue += expectedCheck;
							expectedCheck *= TIMER_STEP;
						}
						offset = adjustedValue - rawValue;
						// Accepts the decoded time only if it reproduces the same remainder and
						// lies within 0..timerLimit; anything else leaves 0.
						if (offset % TIMER_PERIOD == seedMod && (offset >= 0 && offset <= timerLimit)) {
							timerRemaining = offset;
						}
					}
				}
			} catch (Throwable ignored) {
				timerRemaining = 0;
			}
			timerLastTick = System.currentTimeMillis();
		}
		currentTime = System.currentTimeMillis();
		delta = currentTime - timerLastTick;
		timerLastTick = currentTime;
		// Rounds elapsed milliseconds up to hundredths; 15 ms subtracts 2.
		timerRemaining -= (delta + 9L) / 10L;
		if (timerRemaining <= 0) {
			timerRemaining = 0;
		}
		try {
			// Encodes r as (r + S) * 139 + r % 139, where S sums c, c*73, c*73^2 and c*73^3 with c
			// = r % 139 + 212. For r = 1000: c = 239, S = 94266380, stored = 13103165847.
			persistedValue = timerRemaining;
			seedMod = persistedValue % TIMER_PERIOD;
			adjustedValue = 0;
			expectedCheck = seedMod + TIMER_STEP + TIMER_PERIOD;
			for (index = 0; index < TIMER_UNIT; index++) {
				adjustedValue += expectedCheck;
				expectedCheck *= TIMER_STEP;
			}
			timerString = TextFactory.fromLong((persistedValue + adjustedValue) * TIMER_PERIOD + seedMod);
			renderer.setString(timerHandle, timerString);
		} catch (Throwable ignored) {
			timerRemaining = 0;
		}
	}

	/**
	 * Without a timer this is always true; otherwise it updates first and reports whether time
	 * remains.
	 */
	public boolean isTimerRunning() {
		if (!hasTimer) {
			return true;
		}
		updateTimer();
		return timerRemaining != 0;
	}

	/**
	 * Rounds whole seconds to the nearest minute but never reports 0 while time remains: 9000
	 * hundredths gives (90 + 30) / 60 = 2, and 2000 gives 0, which becomes 1.
	 */
	public int getTimerMinutes() {
		long rounded;
		if (!hasTimer) {
			return -1;
		}
		updateTimer();
		if (timerRemaining < 0) {
			return -1;
		}
		rounded = (timerRemaining / 100L + 30L) / 60L;
		if (rounded == 0 && timerRemaining > 0) {
			return 1;
		}
		return (int) rounded;
	}

	/**
	 * Returns the configured minutes without updating, or -1 when there is no timer.
	 */
	public int getTimerSetting() {
		if (!hasTimer) {
			return -1;
		}
		return timerMinutes;
	}

	/**
	 * Collects the stack trace, a session line, and a line holding a system property and a build
	 * id. The build id is read reflectively, and only when the property starts with a given
	 * prefix, by calling a static no-argument method and reading one key of the Properties it
	 * returns. Any failure there is ignored and leaves the build id empty.
	 */
	public void logException(Exception error) {
		String osName;
		String buildId;
		Vector lines;
		if (loggingEnabled) {
			osName = "";
			buildId = "";
			try {
				osName = System.getProperty(decode(""));
				if (osName.startsWith(decode(""))) {
					Class buildClass = Class.forName(decode(""));
					java.lang.reflect.Method buildMethod = buildClass.getMethod(decode(""), (Class[]) null);
					Object buildInfo = buildMethod.invoke(null, (Object[]) null);
					buildId = ((Properties) buildInfo).getProperty(decode(""));
				}
			} catch (Throwable ignored) {
			}
			lines = stackTraceLines(error);
			lines.addElement(new StringBuffer(decode("")).append(sessionId).toString());
			lines.addElement(new StringBuffer().append(decode("")).append(osName).append("").append(buildId).toString());
			flushLog(lines);
		}
	}

	public void logMessage(String text) {
		Vector lines;
		if (loggingEnabled) {
			lines = new Vector();
			lines.addElement(new StringBuffer(decode("")).append(sessionId).toString());
			lines.addElement(text);
			flushLog(lines);
		}
	}

	/**
	 * Null arguments are skipped, so the batch holds only the session line and the texts actually
	 * given.
	 */
	public void logMessages(String first, String second, String third) {
		Vector lines;
		if (loggingEnabled) {
			lines = new Vector();
			lines.addElement(new StringBuffer(decode("")).append(sessionId).toString());
			if (first != null) {
				lines.addElement(first);
			}
			if (second != null) {
				lines.addElement(second);
			}
			if (third != null) {
				lines.addElement(third);
			}
			flushLog(lines);
		}
	}

	/**
	 * Prints the trace into a StringWriter and splits it into one Vector element per line; a read
	 * failure adds its message as a final line instead of throwing.
	 */
	private Vector stackTraceLines(Exception error) {
		String message;
		StringWriter writer = new StringWriter();
		PrintWriter printer = new PrintWriter(writer);
		error.printStackTrace(printer);
		printer.close();
		StringReader reader = new StringReader(writer.getBuffer().toString());
		BufferedReader input = new BufferedReader(reader);
		Vector lines = new Vector();
		try {
			while (true) {
				String line = input.readLine();
				if (line == null) {
					break;
				}
				lines.addElement(line);
			}
		} catch (IOException ioError) {
			message = new StringBuffer(decode("")).append(ioError.getMessage()).toString();
			lines.addElement(message);
		}
		return lines;
	}

	/**
	 * Starts the poster on first use and submits each batch with the statically configured host,
	 * port and path.
	 */
	private void flushLog(Vector lines) {
		if (!loggingEnabled) {
			return;
		}
		if (logSink == null) {
			logSink = LinePoster.getInstance();
			logSink.start();
		}
		logSink.submit(logHost, logPort, logPath, lines);
	}

	/**
	 * Allocates the graph, the caches and the contact vector, and resets trial, timer and lock
	 * state. The worker and log poster are left to be created lazily on first use.
	 */
	public void reuse() {
		sceneGraph = SceneContext.create();

		spriteCache = PooledHashMap.createDefault();
		imageCache = PooledHashMap.createDefault();
		nodeCache = PooledHashMap.createDefault();
		textCache = PooledArrayList.create();

		contact = UnitVector.obtain();

		trialExpired = false;
		trialTime = 0;

		timerRemaining = -1;

		workerBusy = false;
	}

	/**
	 * The graph is deleted first. flushCaches runs before host is cleared, because it needs
	 * getRenderer. The owned strings, the worker and the log poster are deleted too, and after
	 * this the cache and graph methods fail until reuse() runs again.
	 */
	public void recycle() {
		sceneGraph.delete();
		sceneGraph = null;

		flushCaches();
		spriteCache.delete();
		spriteCache = null;
		imageCache.delete();
		imageCache = null;
		nodeCache.delete();
		nodeCache = null;
		textCache.delete();
		textCache = null;

		contact.delete();
		contact = null;

		if (configName != null) {
			configName.delete();
			configName = null;
		}
		if (presetName != null) {
			presetName.delete();
			presetName = null;
		}
		if (presetEmail != null) {
			presetEmail.delete();
			presetEmail = null;
		}

		host = null;

		if (worker != null) {
			worker.delete();
			worker = null;
		}
		if (logSink != null) {
			logSink.delete();
			logSink = null;
		}
	}

	public abstract void delete();

	// XOR-decodes an obfuscated string constant with a five-value key cycle
	private static String decode(String text) {
		char[] buffer = text.toCharArray();
		int length = buffer.length;
		int index = 0;
		// The skip flag makes the loop alternate between a bounds check and transforming one
		// character. Character i is XORed with one of five constants picked by i % 5, so the
		// output has the input's length, an empty input returns at the first check, and applying
		// the method twice restores the input.
		boolean skip = true;
		char cipherValue;
		for (; ; ) {
			if (skip) {
				if (index >= length) {
					return new String(buffer);
				}
				skip = false;
				continue;
			}
			cipherValue = buffer[index];
			switch (index % 5) {
				case 0:
					cipherValue ^= 23;
					break;
				case 1:
					cipherValue ^= 52;
					break;
				case 2:
					cipherValue ^= 66;
					break;
				case 3:
					cipherValue ^= 28;
					break;
				default:
					cipherValue ^= 9;
					break;
			}
			buffer[index] = cipherValue;
			index++;
			skip = true;
		}
	}
}
