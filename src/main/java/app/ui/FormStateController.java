/*
 * Drives a pop-up form tied to one button sprite and drawn on the board's shared command panel.
 * The form covers settings, info, registration, score lists and mode panels. The state field picks
 * both the panel applyState opens and fills and the handler dispatchState polls on every tick.
 * Handlers read panel variables, reset them and move to another state through setState,
 * setStateFlags or setSubMode, which hide and re-show a visible form so applyState rebuilds it.
 * Score states use the pendingSync flag to poll the score source's isLoading before building, and
 * registration data leaves through saveSelection as a worker request.
 */
package app.ui;

import app.applet.Config;
import app.applet.ElementListener;
import app.pool2.ButtonGroup;
import app.net.BaseScene;
import app.pool2.BubbleStyle;
import app.pool2.ButtonState;
import app.pool2.ItemState;
import app.pool2.SceneLayers;
import app.core.PageListener;
import app.core.Pausable;
import app.core.KeyInputListener;
import app.scene.SceneBase;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.CodeCheck;
import neat.system.TrackedPool;
import neat.system.applet.AppletSurface;
import neat.system.applet.PooledKeyEvent;
import neat.system.applet.PooledKeyRelease;

/**
 * Instances come from POOL through obtain and go back through delete. reuse and recycle reset
 * flags and release owned pooled strings between uses.
 */
public class FormStateController extends BaseView implements PageListener, Pausable, ElementListener, KeyInputListener {
	/**
	 * State codes choose both the panel applyState builds and the handler dispatchState polls.
	 * setState refuses SELECTING, CONFIRM, CANCEL and COMPLETE. The first three go through
	 * setStateFlags and COMPLETE through setSubMode, and applyState itself may also move between
	 * SELECTING, CONFIRM and CANCEL.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_PENDING = 2;
	public static final int STATE_SEARCHING = 3;
	public static final int STATE_SELECTING = 4;
	public static final int STATE_CONFIRM = 5;
	public static final int STATE_CANCEL = 6;
	public static final int STATE_RETRY = 7;
	public static final int STATE_FINISHED = 8;
	public static final int STATE_COMPLETE = 9;
	/**
	 * Sub-modes used inside STATE_FINISHED and STATE_COMPLETE. Each value other than NONE maps to
	 * one of the model's mode panels, and FIRST to THIRD also map to a selectable label.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_FIRST = 1;
	private static final int MODE_SECOND = 2;
	private static final int MODE_THIRD = 3;
	private static final int MODE_FOURTH = 4;

	/**
	 * Pool keyed by this class; obtain acquires from it and delete releases into it.
	 */
	private static TrackedPool POOL = new TrackedPool(FormStateController.class);

	/**
	 * Owned duplicate of the bound button's key, set by attach and deleted by detach or
	 * onEntityRemoved. Every button lookup goes through parent.getNodeByKey with it and is skipped
	 * while it is null.
	 */
	private PooledString buttonKey = null;
	/**
	 * active gates show, hide, refresh and dispatchState. visible tracks whether the form is on
	 * screen, and isVisible requires both.
	 */
	private boolean active;
	private boolean visible;
	/**
	 * Value of visible saved by pause, so resume reopens the form only if it was open when paused.
	 */
	private boolean resumeVisible;
	/**
	 * Mirrored onto the button's locked flag by attach and setHighlighted.
	 */
	private boolean highlighted;
	private int state;
	/**
	 * Chooses the normal or the reversed score list that CONFIRM and CANCEL ask the score source
	 * for. applyState flips it when one of the lists is disabled in Config.
	 */
	private boolean reversed;
	/**
	 * Range keys passed to the score source's prepare and isReady. setRange stores duplicates here
	 * and recycle deletes them.
	 */
	private PooledString startKey = null;
	private PooledString endKey = null;
	private PooledString cursor = null;
	/**
	 * True while a score list still has to be requested or is loading. The CONFIRM and CANCEL
	 * builders then call prepare, and the handlers clear the flag once isLoading turns false.
	 */
	private boolean pendingSync;
	/**
	 * When true, CONFIRM may mark the player's own row, and a switch of list in handleToggle goes
	 * to CANCEL instead of CONFIRM.
	 */
	private boolean loop;
	/**
	 * Current sub-mode of the FINISHED/COMPLETE panels. lastSubMode keeps the last value other
	 * than NONE, so the mode selector can be preset after returning to NONE.
	 */
	private int subMode;
	private int lastSubMode;

	/**
	 * Rebinds the form's button. detach first releases any earlier binding, then the next shadow
	 * of headLayer must be a ButtonGroup or a RuntimeException is thrown. The new sprite gets this
	 * controller as listener and copies of the active, visible and highlighted flags, so it
	 * matches the form at once. A null headLayer leaves the form with no button.
	 */
	public void attach() {
		this.detach();
		SceneLayers model = (SceneLayers) this.getSpec();
		if (model.headLayer != null) {
			BoundMember bound = model.headLayer.nextShadow();
			if (!(bound instanceof ButtonGroup)) {
				throw new RuntimeException(new StringBuffer(decrypt("")).append(bound).toString());
			}
			this.buttonKey = bound.getKey().duplicate();
			CardSprite button = (CardSprite) parent.bindRequest((ButtonGroup) bound);
			if (button != null) {
				button.addListener(this);
				button.setActive(active);
				button.setPressed(visible);
				button.setLocked(this.highlighted);
			}
		}
	}

	/**
	 * Removes the listener before removing the node, then deletes the owned key. With no key it
	 * does nothing, which lets attach and recycle call it unconditionally.
	 */
	public void detach() {
		if (buttonKey != null) {
			CardSprite button = (CardSprite) parent.getNodeByKey(this.buttonKey);
			if (button != null) {
				button.removeListener(this);
				parent.removeNode(button);
			}
			this.buttonKey.delete();
			this.buttonKey = null;
		}
	}

	/**
	 * Rejected states return without any change. A visible form is hidden and shown around the
	 * assignment so applyState rebuilds the panel for the new state. A hidden or paused form only
	 * records the state, and the next show uses it.
	 */
	public void setState(int newState) {
		if (newState == STATE_SELECTING || newState == STATE_CONFIRM || newState == STATE_CANCEL || newState == STATE_COMPLETE) {
			return;
		}
		boolean wasVisible = visible && active;
		if (wasVisible)
			this.hide();
		state = newState;
		if (wasVisible)
			this.show();
	}

	/**
	 * Counterpart of setState that accepts only SELECTING, CONFIRM and CANCEL. The three flags are
	 * written together with the state, between the same hide and show, because applyState reads
	 * them while building. Handlers also call it with the current state just to rebuild, for
	 * example once loading has ended and pendingSync becomes false.
	 */
	public void setStateFlags(int newState, boolean newReversed, boolean newPendingSync, boolean newLoop) {
		if (newState != STATE_SELECTING && newState != STATE_CONFIRM && newState != STATE_CANCEL)
			return;
		boolean wasVisible = visible && active;
		if (wasVisible)
			this.hide();
		state = newState;
		this.reversed = newReversed;
		this.pendingSync = newPendingSync;
		this.loop = newLoop;
		if (wasVisible)
			this.show();
	}

	/**
	 * Forces STATE_COMPLETE, so applyState keeps the given mode instead of deriving one from board
	 * status as FINISHED does.
	 */
	private void setSubMode(int mode) {
		boolean wasVisible = visible && active;
		if (wasVisible)
			this.hide();
		state = STATE_COMPLETE;
		subMode = mode;
		if (mode != MODE_NONE)
			lastSubMode = mode;
		if (wasVisible)
			this.show();
	}

	/**
	 * active must be set before show, which returns early while the form is inactive.
	 * resumeVisible decides whether the form reopens.
	 */
	public void resume() {
		if (active)
			return;
		active = true;
		if (buttonKey != null) {
			CardSprite button = (CardSprite) parent.getNodeByKey(buttonKey);
			if (button != null)
				button.setActive(true);
		}
		ToggleWidget indicator = getBoard().getStatusIndicator();
		if (indicator != null)
			indicator.enable();
		if (resumeVisible)
			this.show();
	}

	/**
	 * The earlier visible value is stored first because hide clears it. hide must run before
	 * active turns false, since it does nothing on an inactive form.
	 */
	public void pause() {
		if (!active)
			return;
		resumeVisible = visible;
		this.hide();
		active = false;
		if (buttonKey != null) {
			CardSprite button = (CardSprite) parent.getNodeByKey(buttonKey);
			if (button != null)
				button.setActive(false);
		}
		ToggleWidget indicator = getBoard().getStatusIndicator();
		if (indicator != null)
			indicator.disable();
	}

	/**
	 * beginDisplay is paired with the endDisplay inside hide. When applyState builds nothing it
	 * returns false, and hide undoes the display and leaves visible false.
	 */
	public void show() {
		if (!active)
			return;
		if (visible)
			return;
		visible = true;
		getBoard().beginDisplay();
		if (!applyState()) {
			this.hide();
		}
	}

	public boolean isVisible() {
		return active && visible;
	}

	/**
	 * Opens and fills the command panel for the current state, then returns whether a panel was
	 * shown. With no panel it returns false, and on a hidden form it closes the UI instead. Inside
	 * the loop a break leaves only the switch and goes to the shared tail, while continue
	 * re-enters the switch after a case has changed the state. Example: SELECTING with no
	 * selectionPanel but both range keys set stores the range, moves to CONFIRM and builds the
	 * score list in the same call.
	 */
	private boolean applyState() {
		CommandPanel panel = getBoard().getCommandPanel();
		if (panel == null)
			return false;
		if (!visible) {
			this.clearUi();
			return false;
		}
		SceneLayers model = (SceneLayers) this.getSpec();
		boolean changed = false;
		// Fade level handed to the panel when something was shown. ACTIVE raises it to 1.0 and
		// FINISHED/COMPLETE to 0.95.
		float fade = 0.8f;
		// a state may hand over to another one and run the switch again
		while (true) {
			switch (state) {
				case STATE_IDLE:
					// Settings panel: each optional variable gets TRUE or FALSE from Config or the
					// bubble style. The toggles are written only when a bubble style exists.
					panel.open(model.cape);
					if (model.codesEnabledVar != null)
						panel.setValue(model.codesEnabledVar, Config.codesEnabled ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
					if (model.scoresEnabledVar != null)
						panel.setValue(model.scoresEnabledVar, Config.scoresEnabled ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
					BubbleStyle bubble = getBoard().getBubbleStyle();
					if (bubble != null) {
						if (model.armLayer != null)
							panel.setValue(model.armLayer, bubble.primaryToggle ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
						if (model.tailLayer != null)
							panel.setValue(model.tailLayer, bubble.secondaryToggle ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
						if (model.tertiaryToggleVar != null)
							panel.setValue(model.tertiaryToggleVar, bubble.tertiaryToggle ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
						if (model.quaternaryToggleVar != null)
							panel.setValue(model.quaternaryToggleVar, bubble.quaternaryToggle ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
						if (model.itemToggleVar != null)
							panel.setValue(model.itemToggleVar, getBoard().isItemStateEnabled() ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
					}
					panel.show();
					changed = true;
					break;
				case STATE_ACTIVE:
					// With info disabled nothing is shown, changed stays false, and show hides the
					// form again.
					if (!Config.infoEnabled)
						break;
					panel.open(model.infoPanel);
					if (model.codesEnabledVar != null)
						panel.setValue(model.codesEnabledVar, Config.codesEnabled ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
					panel.show();
					changed = true;
					fade = 1.0f;
					break;
				case STATE_PENDING:
					// pendingVar chooses the cape panel with the current score written as text;
					// without it the info panel opens. The pooled score text is deleted right
					// after setValue.
					if (model.pendingVar != null) {
						panel.open(model.cape);
						if (model.pendingScoreVar != null) {
							PooledString title = TextFactory.fromInt(getBoard().getCurrentScore());
							panel.setValue(model.pendingScoreVar, title);
							title.delete();
						}
					} else {
						panel.open(model.infoPanel);
					}
					if (model.codesEnabledVar != null)
						panel.setValue(model.codesEnabledVar, Config.codesEnabled ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
					panel.show();
					if (model.pendingVar != null)
						panel.clearValue(model.pendingVar);
					changed = true;
					break;
				case STATE_SEARCHING:
					if (!Config.registrationEnabled)
						break;
					// A preset name and email are sent straight away with no panel. changed stays
					// false, so show closes the form again.
					if (BaseScene.presetUserEnabled) {
						PooledString startKey = parent.getPresetName();
						PooledString endKey = parent.getPresetEmail();
						if (startKey != null && endKey != null) {
							this.saveSelection(startKey, endKey, false);
							break;
						}
					}
					bubble = getBoard().getBubbleStyle();
					// A missing name or email opens the totem form, prefilled with the name when
					// it is known. When both are known and registration is awaited but not yet
					// confirmed, the stored pair is resent on copies that are deleted afterwards.
					// In every other case nothing is shown.
					if (bubble.name == null || bubble.email == null) {
						panel.open(model.totem);
						if (bubble.name != null)
							panel.setValue(model.boots, bubble.name);
						panel.show();
						changed = true;
					} else if (Config.waitForRegistration && !bubble.registered) {
						PooledString startKey = bubble.name.duplicate();
						PooledString endKey = bubble.email.duplicate();
						this.saveSelection(startKey, endKey, false);
						startKey.delete();
						endKey.delete();
					}
					break;
				case STATE_SELECTING:
					if (!Config.scoresEnabled)
						break;
					bubble = getBoard().getBubbleStyle();
					// Without a score table nothing is shown.
					if (bubble == null || bubble.scoreTable == null)
						break;
					// With no selection panel, the stored range from the bubble style is used
					// directly and the loop continues into CONFIRM. Without a full range nothing
					// is shown.
					if (model.selectionPanel == null) {
						if (bubble.rangeStart != null && bubble.rangeEnd != null) {
							this.setRange(bubble.rangeStart, bubble.rangeEnd);
							state = STATE_CONFIRM;
							continue;
						}
						break;
					}
					panel.open(model.selectionPanel);
					if (bubble.rangeStart != null && model.rangeStartVar != null)
						panel.setValue(model.rangeStartVar, bubble.rangeStart);
					if (bubble.rangeEnd != null && model.rangeEndVar != null)
						panel.setValue(model.rangeEndVar, bubble.rangeEnd);
					panel.show();
					changed = true;
					break;

				case STATE_CONFIRM:
					if (!Config.scoresEnabled)
						break;
					SpriteEffect scoreList = HandleRegistry.getSpriteEffect();
					if (scoreList == null)
						break;
					// A disabled reversed list ends here with nothing shown. A disabled normal
					// list switches to the reversed one with a fresh request and, when loop is
					// set, moves on to CANCEL; the switch then runs again.
					if (this.reversed) {
						if (!Config.reversedScoresEnabled)
							break;
					} else if (!Config.normalScoresEnabled) {
						this.reversed = true;
						this.pendingSync = true;
						if (this.loop)
							state = STATE_CANCEL;
						continue;
					}
					// A pending request is started through prepare, and a failed prepare shows
					// nothing. While isLoading reports true, the tassel panel is shown in place of
					// the list until a later rebuild.
					if (pendingSync) {
						if (!scoreList.prepare(reversed, startKey, endKey))
							break;
						pendingSync = scoreList.isLoading();
						if (pendingSync) {
							panel.open(model.tassel);
							panel.show();
							changed = true;
							break;
						}
					}
					// The list is built only once the score source reports data ready for the same
					// reversed flag and range.
					if (!scoreList.isReady(reversed, startKey, endKey))
						break;
					panel.open(model.fringe);
					if (model.ring != null) {
						PooledString spriteKey = scoreList.getTitle();
						if (spriteKey != null)
							panel.setValue(model.ring, spriteKey);
					}
					if (model.reversedVar != null)
						panel.setValue(model.reversedVar,
								this.reversed ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
					if (model.loopVar != null)
						panel.setValue(model.loopVar,
								this.loop ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
					// Rows need all three prefixes. For row number n (i + 1), mask+n flags whether
					// the row has an entry, bracer+n gets the name text and greave+n gets the
					// score text. With 3 entries and prefix M, the flag keys are M1, M2 and M3.
					if (model.mask != null && model.bracer != null && model.greave != null) {
						PooledString selectedKey = scoreList.getPlayerName();
						// Score compared against the rows: the alternate score when the board
						// treats endKey as its alternate key, the current score otherwise.
						int playerScore = -1;
						if (getBoard().isAlternateKey(endKey))
							playerScore = getBoard().getAlternateScore();
						else
							playerScore = getBoard().getCurrentScore();
						boolean selected = false;
						int count = scoreList.getEntryCount();
						for (int i = 0; i < count; i++) {
							int number = i + 1;
							boolean hasEntry = false;
							PooledString value = null;
							int entryScore = 0;
							if (scoreList.selectEntry(i)) {
								hasEntry = true;
								value = scoreList.getEntryName();
								entryScore = scoreList.getEntryScore();
							}
							TextBuilder builder = TextBuilder.obtain();
							builder.appendText(model.mask);
							builder.appendInt(number);
							PooledString key = builder.freeze();
							panel.setValue(key,
									hasEntry ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
							key.delete();
							if (hasEntry) {
								boolean isSelected = false;
								// A row is marked only when loop is set and both its score and its
								// name match the player. The selected flag stops any later
								// matching row from also being marked.
								if (!selected && entryScore == playerScore && this.loop && selectedKey != null && value != null
										&& value.equals(selectedKey)) {
									isSelected = true;
									selected = true;
								}
								builder = TextBuilder.obtain();
								// Both the name text and the score text get a prefix chosen by
								// isSelected, ahead of the value.
								builder.appendString(isSelected ? decrypt("") : decrypt(""));
								builder.appendText(value);
								key = builder.freeze();

								builder = TextBuilder.obtain();
								builder.appendString(isSelected ? decrypt("") : decrypt(""));
								builder.appendInt(entryScore);
								PooledString valueKey = builder.freeze();

								builder = TextBuilder.obtain();
								builder.appendText(model.bracer);
								builder.appendInt(number);
								PooledString label = builder.freeze();
								panel.setValue(label, key);
								label.delete();

								builder = TextBuilder.obtain();
								builder.appendText(model.greave);
								builder.appendInt(number);
								label = builder.freeze();
								panel.setValue(label, valueKey);
								label.delete();

								// The pooled strings built for this row are deleted once they have
								// been handed to the panel.
								key.delete();
								valueKey.delete();
							}
						}
					}
					panel.show();
					changed = true;
					break;
				case STATE_CANCEL:
					if (!Config.scoresEnabled)
						break;
					scoreList = HandleRegistry.getSpriteEffect();
					if (scoreList == null)
						break;
					// A disabled list sends control back to CONFIRM with a fresh request. There
					// the reversed case stops and the normal case switches lists.
					if (this.reversed) {
						if (!Config.reversedScoresEnabled) {
							this.pendingSync = true;
							state = STATE_CONFIRM;
							continue;
						}
					} else if (!Config.normalScoresEnabled) {
						this.pendingSync = true;
						state = STATE_CONFIRM;
						continue;
					}
					if (pendingSync) {
						if (!scoreList.prepare(reversed, startKey, endKey))
							break;
						pendingSync = scoreList.isLoading();
						if (pendingSync) {
							panel.open(model.tassel);
							panel.show();
							changed = true;
							break;
						}
					}
					if (!scoreList.isReady(reversed, startKey, endKey))
						break;
					// The player's rank is looked up only for a score above zero. A missing rank
					// drops back to the plain CONFIRM list without a new request.
					boolean foundSprite = false;
					int playerScore = -1;
					if (getBoard().isAlternateKey(endKey))
						playerScore = getBoard().getAlternateScore();
					else
						playerScore = getBoard().getCurrentScore();
					int spriteIndex = -1;
					if (playerScore > 0) {
						if (scoreList.findRank(playerScore))
							spriteIndex = scoreList.getRank();
						if (spriteIndex >= 0)
							foundSprite = true;
					}
					if (!foundSprite) {
						state = STATE_CONFIRM;
						pendingSync = false;
						continue;
					}
					// The alternate-key case uses its own rank panel; otherwise port is opened.
					if (getBoard().isAlternateKey(endKey)) {
						panel.open(model.alternateRankPanel);
					} else {
						panel.open(model.port);
					}
					if (model.pauldron != null) {
						PooledString levelKey = TextFactory.fromInt(playerScore);
						panel.setValue(model.pauldron, levelKey);
						levelKey.delete();
					}
					PooledString spriteKey = scoreList.getPlayerName();
					if (model.boots != null && spriteKey != null)
						panel.setValue(model.boots, spriteKey);
					if (model.gauntlet != null) {
						// The displayed rank is getRank plus one, so 0 shows as 1; the negative
						// branch would give -1.
						int displayIndex = spriteIndex < 0 ? -1 : spriteIndex + 1;
						PooledString indexKey = TextFactory.fromInt(displayIndex);
						panel.setValue(model.gauntlet, indexKey);
						indexKey.delete();
					}
					if (model.reversedVar != null)
						panel.setValue(model.reversedVar,
								this.reversed ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
					panel.show();
					changed = true;
					break;
				case STATE_RETRY:
					// Needs both retryEnabled and retryVar. The timer setting and the minutes from
					// parent are written as text.
					if (!Config.retryEnabled)
						break;
					if (model.retryVar == null)
						break;
					panel.open(model.cape);
					if (model.timerSettingVar != null) {
						int subscription = parent.getTimerSetting();
						PooledString subKey = TextFactory.fromInt(subscription);
						panel.setValue(model.timerSettingVar, subKey);
						subKey.delete();
					}
					if (model.timerMinutesVar != null) {
						int pending = parent.getTimerMinutes();
						PooledString pendingKey = TextFactory.fromInt(pending);
						panel.setValue(model.timerMinutesVar, pendingKey);
						pendingKey.delete();
					}
					panel.show();
					if (model.retryVar != null)
						panel.clearValue(model.retryVar);
					changed = true;
					break;
				case STATE_FINISHED:
				case STATE_COMPLETE:
					// COMPLETE keeps the chosen subMode. FINISHED derives the mode from board
					// status on each build: primary with upgrade gives FOURTH, primary alone
					// FIRST, then secondary SECOND, tertiary THIRD, and none NONE.
					int desiredMode = subMode;
					if (state == STATE_FINISHED) {
						if (getBoard().hasPrimaryStatus()) {
							if (getBoard().hasUpgradedStatus()) {
								desiredMode = MODE_FOURTH;
							} else {
								desiredMode = MODE_FIRST;
							}
						} else if (getBoard().hasSecondaryStatus()) {
							desiredMode = MODE_SECOND;
						} else if (getBoard().hasTertiaryStatus()) {
							desiredMode = MODE_THIRD;
						} else {
							desiredMode = MODE_NONE;
						}
					}
					ShadowBinding pieceLabel = null;
					switch (desiredMode) {
						case MODE_FIRST:
							pieceLabel = model.primaryModePanel;
							break;
						case MODE_SECOND:
							pieceLabel = model.secondaryModePanel;
							break;
						case MODE_THIRD:
							pieceLabel = model.tertiaryModePanel;
							break;
						case MODE_FOURTH:
							pieceLabel = model.upgradedModePanel;
							break;
						default:
							break;
					}
					// A mode without a panel falls back to NONE and the default panel. With no
					// default panel either, nothing is shown.
					if (pieceLabel == null) {
						desiredMode = MODE_NONE;
						pieceLabel = model.defaultModePanel;
					}
					if (pieceLabel == null)
						break;
					subMode = desiredMode;
					if (subMode != MODE_NONE)
						lastSubMode = subMode;
					panel.open(pieceLabel);
					// completeVar tells the panel whether it was reached through setSubMode
					// (COMPLETE) or from FINISHED.
					if (model.completeVar != null) {
						panel.setValue(model.completeVar,
								state == STATE_COMPLETE ? ButtonState.VARIABLE__BUTTON__TRUE : ButtonState.VARIABLE__BUTTON__FALSE);
					}
					// Back on NONE, the selector is preset to the label of the last mode. FOURTH
					// has no label, so it leaves the selector untouched.
					if (model.modeSelectVar != null && subMode == MODE_NONE) {
						PooledString selectLabel = null;
						switch (lastSubMode) {
							case MODE_FIRST:
								selectLabel = model.primaryModeLabel;
								break;
							case MODE_SECOND:
								selectLabel = model.secondaryModeLabel;
								break;
							case MODE_THIRD:
								selectLabel = model.tertiaryModeLabel;
								break;
							default:
								break;
						}
						if (selectLabel != null)
							panel.setValue(model.modeSelectVar, selectLabel);
					}
					panel.show();
					changed = true;
					fade = 0.95f;
					// The combo tracker's clearPressed runs whenever this panel is shown.
					ComboTracker combo = getBoard().getComboTracker();
					if (combo != null)
						combo.clearPressed();
					break;
				default:
					break;
			}
			// Shared tail for all states: panel.tick runs even when nothing was shown.
			if (changed)
				panel.setFadeAmount(fade);
			panel.tick();
			if (buttonKey != null) {
				CardSprite button = (CardSprite) parent.getNodeByKey(buttonKey);
				if (button != null) {
					// The button stays pressed and usable only in IDLE. Any other state unpresses
					// and disables it, and the status indicator follows the same rule.
					if (state == STATE_IDLE) {
						button.setPressed(true);
					} else {
						button.setPressed(false);
						button.setActive(false);
					}
					ToggleWidget indicator = getBoard().getStatusIndicator();
					if (indicator != null) {
						if (state == STATE_IDLE)
							indicator.enable();
						else
							indicator.disable();
					}
				}
			}
			return changed;
		}
	}

	/**
	 * Closes, then hides, the command panel; a missing panel is ignored.
	 */
	private void clearUi() {
		CommandPanel panel = getBoard().getCommandPanel();
		if (panel != null) {
			panel.close();
			panel.hide();
		}
	}

	/**
	 * Replaces the stored range with duplicates of the arguments, deleting the old copies first. A
	 * null argument leaves that end null, and the caller keeps ownership of what it passed in.
	 */
	public void setRange(PooledString startKey, PooledString key) {
		if (this.startKey != null) {
			this.startKey.delete();
			this.startKey = null;
		}
		if (startKey != null)
			this.startKey = startKey.duplicate();
		if (this.endKey != null) {
			this.endKey.delete();
			this.endKey = null;
		}
		if (key != null)
			this.endKey = key.duplicate();
	}

	/**
	 * Submits the player's score under the score source's player name. This happens only when
	 * scores are on, the list for the stored range is ready, a name exists and the score is above
	 * zero. The score is picked by the same alternate-key rule as in applyState.
	 */
	private void applyRangeSelection() {
		if (!Config.scoresEnabled)
			return;
		SpriteEffect scoreList = HandleRegistry.getSpriteEffect();
		if (scoreList == null)
			return;
		if (!scoreList.isReady(reversed, startKey, endKey))
			return;
		PooledString key = scoreList.getPlayerName();
		int playerScore = -1;
		if (getBoard().isAlternateKey(endKey))
			playerScore = getBoard().getAlternateScore();
		else
			playerScore = getBoard().getCurrentScore();
		if (key != null && playerScore > 0)
			scoreList.submit(key, playerScore);
	}

	/**
	 * Sends a name and email pair as request parameters appended to Config.requestBody; a null or
	 * empty email sends nothing. The target is Config.requestTarget or, if that is unset, the
	 * applet's document base, and it is deleted afterwards like the body. With skipMessage true
	 * nothing is stored in the bubble style, which keeps the fallback send in handleSearch from
	 * overwriting the user's data.
	 */
	private void saveSelection(PooledString key, PooledString first, boolean skipMessage) {
		if (first == null)
			return;
		if (first.size() == 0)
			return;
		boolean changed = false;
		BubbleStyle bubble = getBoard().getBubbleStyle();
		PooledString entityId;
		if (Config.requestTarget == null) {
			entityId = ((AppletSurface) parent.getService(AppletSurface.lockKey)).getDocumentBase();
		} else {
			entityId = Config.requestTarget.duplicate();
		}
		TextBuilder builder = TextBuilder.obtain();
		builder.appendText(Config.requestBody);
		if (key != null)
			TextFactory.appendParam(builder, Config.nameParam, key);
		TextFactory.appendParam(builder, Config.emailParam, first);
		PooledString body = builder.freeze();
		// In waiting mode, the bubble is marked registered only when a response came back and
		// skipMessage is false.
		if (Config.waitForRegistration) {
			PooledString response = parent.startWorker(entityId, Config.requestAction, body, Config.requestType,
					5000);
			if (response != null && !skipMessage) {
				changed = true;
				bubble.registered = true;
				response.delete();
			}
		} else {
			parent.startWorker(entityId, Config.requestAction, body, Config.requestType);
		}
		body.delete();
		if (entityId != null)
			entityId.delete();
		// Name and email are replaced with owned copies only when they differ, and the style is
		// saved once if anything changed.
		if (Config.rememberName && key != null && !skipMessage && !key.equals(bubble.name)) {
			if (bubble.name != null)
				bubble.name.delete();
			bubble.name = key.duplicate();
			changed = true;
		}
		if (Config.rememberEmail && !skipMessage && !first.equals(bubble.email)) {
			if (bubble.email != null)
				bubble.email.delete();
			bubble.email = first.duplicate();
			changed = true;
		}
		if (changed)
			getBoard().saveBubbleStyle();
	}

	/**
	 * Inverse of show: endDisplay balances beginDisplay, the panel closes, and the button and
	 * status indicator return to their idle look. Inactive or already hidden forms are left alone.
	 */
	public void hide() {
		if (!active)
			return;
		if (!visible)
			return;
		visible = false;
		getBoard().endDisplay();
		this.clearUi();
		if (buttonKey != null) {
			CardSprite button = (CardSprite) parent.getNodeByKey(buttonKey);
			if (button != null) {
				button.setPressed(false);
				button.setActive(true);
			}
		}
		ToggleWidget indicator = getBoard().getStatusIndicator();
		if (indicator != null)
			indicator.enable();
	}

	/**
	 * The value is stored even without a bound button, so attach can apply it later.
	 */
	public void setHighlighted(boolean value) {
		this.highlighted = value;
		if (buttonKey != null) {
			CardSprite button = (CardSprite) parent.getNodeByKey(buttonKey);
			if (button != null)
				button.setLocked(value);
		}
	}

	/**
	 * Runs when the form's button is activated and toggles the form. An open form first gets one
	 * handler pass, which may already close it. If the form is still open it is hidden, except in
	 * SEARCHING, where the button leaves it open. A closed form is opened through the board, which
	 * is given this controller.
	 */
	private void refresh() {
		if (!active)
			return;
		getBoard().updateFocus();
		if (visible) {
			this.dispatchState();
			if (!visible)
				return;
		}
		if (visible) {
			if (state == STATE_SEARCHING)
				return;
			this.hide();
		} else {
			// Open Form
			getBoard().openForm(this);
		}
	}

	/**
	 * Routes one poll to the handler of the current state. It is called on every tick and from
	 * refresh, and does nothing on an inactive or hidden form. IDLE, PENDING and RETRY share
	 * handleCommands, and FINISHED and COMPLETE share handleSubMode.
	 */
	private void dispatchState() {
		if (!active)
			return;
		if (!visible)
			return;
		switch (state) {
			case STATE_IDLE:
				this.handleCommands();
				break;
			case STATE_ACTIVE:
				this.handleNavigation();
				break;
			case STATE_PENDING:
				this.handleCommands();
				break;
			case STATE_SEARCHING:
				this.handleSearch();
				break;
			case STATE_SELECTING:
				this.handleSelection();
				break;
			case STATE_CONFIRM:
				this.handleToggle();
				break;
			case STATE_CANCEL:
				this.handleCompletion();
				break;
			case STATE_RETRY:
				this.handleCommands();
				break;
			case STATE_FINISHED:
				this.handleSubMode();
				break;
			case STATE_COMPLETE:
				this.handleSubMode();
				break;
			default:
				break;
		}
	}

	/**
	 * Polls the variables of the command-style panels. Buttons report TRUE and are reset to FALSE
	 * once handled, so each press is acted on once. lantern instead carries a value that is
	 * compared with named model entries.
	 */
	private void handleCommands() {
		CommandPanel panel = getBoard().getCommandPanel();
		if (panel == null)
			return;
		SceneLayers model = (SceneLayers) this.getSpec();
		if (model.lantern != null) {
			PooledString value = panel.getValue(model.lantern);
			if (value != null) {
				// flask closes the form. If LoaderApplet.checkMode returns false, the checkout URL
				// opens when one is set; otherwise the form reopens in FINISHED.
				if (value.equals(model.flask)) {
					panel.setValue(model.lantern, ButtonState.VARIABLE__BUTTON__FALSE);
					this.hide();
					if (!loader.LoaderApplet.checkMode()) {
						BubbleStyle back = getBoard().getBubbleStyle();
						if (back.checkoutUrl != null) {
							AppletSurface surface = (AppletSurface) parent.getService(AppletSurface.lockKey);
							surface.openUrl(back.checkoutUrl);
						}
					} else {
						this.setState(STATE_FINISHED);
						this.show();
					}
					return;
				}
				// Code entries rewrite lantern to a fixed value and clear the related variable,
				// keeping the form open; sigil also opens the help URL.
				if (Config.codesEnabled) {
					if (value.equals(model.menuCodeEntry)) {
						PooledString nextValue = PooledString.fromString(decrypt(""));
						panel.setValue(model.lantern, nextValue);
						nextValue.delete();
						if (model.codeEntryVar != null)
							panel.clearValue(model.codeEntryVar);
						return;
					}
					if (value.equals(model.gem)) {
						PooledString nextValue = PooledString.fromString(decrypt(""));
						panel.setValue(model.lantern, nextValue);
						nextValue.delete();
						if (model.relic != null)
							panel.clearValue(model.relic);
						return;
					}
					if (value.equals(model.sigil)) {
						PooledString nextValue = PooledString.fromString(decrypt(""));
						panel.setValue(model.lantern, nextValue);
						nextValue.delete();
						BubbleStyle back = getBoard().getBubbleStyle();
						if (back.helpUrl != null) {
							AppletSurface surface = (AppletSurface) parent.getService(AppletSurface.lockKey);
							surface.openUrl(back.helpUrl);
						}
						return;
					}
				}
				if (Config.scoresEnabled) {
					// rune starts the score flow: SELECTING with the normal list, a fresh request
					// and no loop.
					if (value.equals(model.rune)) {
						PooledString nextValue = PooledString.fromString(decrypt(""));
						panel.setValue(model.lantern, nextValue);
						nextValue.delete();
						this.setStateFlags(STATE_SELECTING, false, true, false);
						return;
					}
				}
			}
		}
		// glyph saves the settings panel. Each toggle is read back into the bubble style, and the
		// item state is saved only if its flag changed. The style is then saved and the form
		// closes.
		if (model.glyph != null) {
			PooledString value = panel.getValue(model.glyph);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				BubbleStyle bubble = getBoard().getBubbleStyle();
				if (model.armLayer != null) {
					value = panel.getValue(model.armLayer);
					bubble.primaryToggle = ButtonState.VARIABLE__BUTTON__TRUE.equals(value);
				}
				if (model.tailLayer != null) {
					value = panel.getValue(model.tailLayer);
					bubble.secondaryToggle = ButtonState.VARIABLE__BUTTON__TRUE.equals(value);
				}
				if (model.tertiaryToggleVar != null) {
					value = panel.getValue(model.tertiaryToggleVar);
					bubble.tertiaryToggle = ButtonState.VARIABLE__BUTTON__TRUE.equals(value);
				}
				if (model.quaternaryToggleVar != null) {
					value = panel.getValue(model.quaternaryToggleVar);
					bubble.quaternaryToggle = ButtonState.VARIABLE__BUTTON__TRUE.equals(value);
				}
				if (model.itemToggleVar != null) {
					ItemState state = getBoard().getItemState();
					if (state != null) {
						value = panel.getValue(model.itemToggleVar);
						boolean nextValue = ButtonState.VARIABLE__BUTTON__TRUE.equals(value);
						if (state.enabled != nextValue) {
							state.enabled = nextValue;
							getBoard().saveItemState(state);
						}
					}
				}
				getBoard().saveBubbleStyle();
				this.hide();
			}
		}
		// A code is checked with CodeCheck.verify against the lowercased text from streamer. A
		// valid code clears codeAcceptedVar and an invalid one clears knot, each keeping the form
		// open. When the matching variable, pennant or streamer is missing, the form closes.
		if (Config.codesEnabled) {
			if (model.crest != null) {
				PooledString value = panel.getValue(model.crest);
				if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
					panel.setValue(model.crest, ButtonState.VARIABLE__BUTTON__FALSE);
					if (model.pennant != null && model.streamer != null) {
						panel.setValue(model.crest, ButtonState.VARIABLE__BUTTON__FALSE);
						boolean valid = false;
						PooledString left = PooledString.fromString(decrypt(""));
						PooledString right = panel.getValue(model.streamer);
						if (left != null && right != null) {
							PooledString trimmedLeft = left.duplicate();
							PooledString trimmedRight = right.toLowerCase();
							valid = CodeCheck.verify(trimmedLeft, trimmedRight);
							trimmedLeft.delete();
							trimmedRight.delete();
						}
						if (valid) {
							if (model.codeAcceptedVar != null) {
								panel.clearValue(model.codeAcceptedVar);
								return;
							}
						} else if (model.knot != null) {
							panel.clearValue(model.knot);
							return;
						}
					}
					this.hide();
				}
			}
			if (model.codeHelpButtonVar != null) {
				PooledString value = panel.getValue(model.codeHelpButtonVar);
				if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
					panel.setValue(model.codeHelpButtonVar, ButtonState.VARIABLE__BUTTON__FALSE);
					if (model.relic != null)
						panel.clearValue(model.relic);
				}
			}
		}
		// Close and help are checked last; help opens the help URL without closing the form.
		if (model.closeVar != null) {
			PooledString value = panel.getValue(model.closeVar);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.closeVar, ButtonState.VARIABLE__BUTTON__FALSE);
				this.hide();
			}
		}
		if (model.hook != null) {
			PooledString value = panel.getValue(model.hook);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.hook, ButtonState.VARIABLE__BUTTON__FALSE);
				BubbleStyle back = getBoard().getBubbleStyle();
				if (back.helpUrl != null) {
					AppletSurface surface = (AppletSurface) parent.getService(AppletSurface.lockKey);
					surface.openUrl(back.helpUrl);
				}
			}
		}
	}

	/**
	 * Info panel handler: only close and help, with the same reset-then-act pattern as
	 * handleCommands.
	 */
	private void handleNavigation() {
		CommandPanel panel = getBoard().getCommandPanel();
		if (panel == null)
			return;
		SceneLayers model = (SceneLayers) this.getSpec();
		if (model.closeVar != null) {
			PooledString value = panel.getValue(model.closeVar);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.closeVar, ButtonState.VARIABLE__BUTTON__FALSE);
				this.hide();
			}
		}
		if (model.hook != null) {
			PooledString value = panel.getValue(model.hook);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.hook, ButtonState.VARIABLE__BUTTON__FALSE);
				BubbleStyle back = getBoard().getBubbleStyle();
				if (back.helpUrl != null) {
					AppletSurface surface = (AppletSurface) parent.getService(AppletSurface.lockKey);
					surface.openUrl(back.helpUrl);
				}
			}
		}
	}

	private void handleSearch() {
		if (!Config.registrationEnabled)
			return;
		CommandPanel panel = getBoard().getCommandPanel();
		if (panel == null)
			return;
		SceneLayers model = (SceneLayers) this.getSpec();
		boolean confirm = false;
		if (model.latch != null) {
			PooledString value = panel.getValue(model.latch);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.latch, ButtonState.VARIABLE__BUTTON__FALSE);
				confirm = true;
			}
		}
		if (model.sendVar != null) {
			PooledString value = panel.getValue(model.sendVar);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.sendVar, ButtonState.VARIABLE__BUTTON__FALSE);
				confirm = true;
			}
		}
		if (confirm) {
			PooledString key = panel.getValue(model.boots);
			PooledString first = panel.getValue(model.plug);
			boolean skipValidation = false;
			if (model.skipEmailVar != null) {
				PooledString skipValue = panel.getValue(model.skipEmailVar);
				if (skipValue != null)
					skipValidation = skipValue.equals(ButtonState.VARIABLE__BUTTON__TRUE);
			}
			boolean validKey = false;
			if (key != null && key.size() >= 1)
				validKey = true;
			boolean validFirst = false;
			if (skipValidation) {
				first = Config.defaultEmail;
				validFirst = true;
			} else if (first != null) {
				int length = first.size();
				if (length >= 5) {
					int atIndex = first.indexOf('@');
					if (atIndex >= 1 && atIndex + 3 < length) {
						int dotIndex = first.lastIndexOf('.');
						if (dotIndex >= atIndex + 2 && dotIndex + 1 < length)
							validFirst = true;
					}
				}
			}
			// Invalid fields are blanked with a fresh empty pooled string, so the user has to
			// retype them.
			PooledString empty = PooledString.obtain();
			if (!validKey)
				panel.setValue(model.boots, empty);
			if (!validFirst)
				panel.setValue(model.plug, empty);
			empty.delete();
			// When both fields are valid, the pair is sent and the form closes. Otherwise, unless
			// registration is required, a valid name is remembered and a one-time fallback send
			// with the configured fallback email is made with skipMessage set. fallbackSent is
			// then stored and the form closes. With registration required, the form stays open.
			if (validKey && validFirst) {
				this.saveSelection(key, first, false);
				this.hide();
				return;
			} else if (!Config.registrationRequired) {
				if (validKey && Config.rememberName && key != null) {
					BubbleStyle bubble = getBoard().getBubbleStyle();
					if (!key.equals(bubble.name)) {
						if (bubble.name != null)
							bubble.name.delete();
						bubble.name = key.duplicate();
						getBoard().saveBubbleStyle();
					}
				}
				if (Config.fallbackEmail != null) {
					BubbleStyle bubble = getBoard().getBubbleStyle();
					if (!bubble.fallbackSent) {
						PooledString fallbackKey = null;
						if (key == null) {
							fallbackKey = PooledString.fromString(decrypt(""));
						} else {
							fallbackKey = key.duplicate();
						}
						this.saveSelection(fallbackKey, Config.fallbackEmail, true);
						bubble.fallbackSent = true;
						getBoard().saveBubbleStyle();
					}
				}
				this.hide();
			}
		}
	}

	/**
	 * Range picker: close hides, and glyph takes the typed range keys. Only when neither range key
	 * is present can a selection key be resolved through selectByKey into the source's own start
	 * and end keys. The range is then stored, and the form moves to CONFIRM with the normal list
	 * and a fresh request.
	 */
	private void handleSelection() {
		if (!Config.scoresEnabled)
			return;
		SpriteEffect scoreList = HandleRegistry.getSpriteEffect();
		if (scoreList == null)
			return;
		CommandPanel panel = getBoard().getCommandPanel();
		if (panel == null)
			return;
		SceneLayers model = (SceneLayers) this.getSpec();
		if (model.closeVar != null) {
			PooledString value = panel.getValue(model.closeVar);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.closeVar, ButtonState.VARIABLE__BUTTON__FALSE);
				this.hide();
			}
		}
		if (model.glyph != null) {
			PooledString value = panel.getValue(model.glyph);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				PooledString startKey = null;
				if (model.rangeStartVar != null)
					startKey = panel.getValue(model.rangeStartVar);
				PooledString endKey = null;
				if (model.rangeEndVar != null)
					endKey = panel.getValue(model.rangeEndVar);
				PooledString spriteKey = null;
				if (model.selectionKeyVar != null)
					spriteKey = panel.getValue(model.selectionKeyVar);
				if (startKey == null && endKey == null && spriteKey != null && scoreList.selectByKey(reversed, spriteKey)) {
					startKey = scoreList.getStartKey();
					endKey = scoreList.getEndKey();
				}
				this.setRange(startKey, endKey);
				this.setStateFlags(STATE_CONFIRM, false, true, false);
			}
		}
	}

	/**
	 * Score list handler. While a request is pending it waits for isLoading to end: success
	 * rebuilds the same state with pendingSync false, and an error closes the form. During loading
	 * it falls through to the close buttons. With the normal list loaded, switchListVar asks for
	 * the reversed list, going into CANCEL when loop is set and into CONFIRM otherwise.
	 */
	private void handleToggle() {
		if (!Config.scoresEnabled)
			return;
		SpriteEffect scoreList = HandleRegistry.getSpriteEffect();
		if (scoreList == null)
			return;
		CommandPanel panel = getBoard().getCommandPanel();
		if (panel == null)
			return;
		SceneLayers model = (SceneLayers) this.getSpec();
		if (pendingSync) {
			if (!scoreList.isLoading()) {
				if (!scoreList.hasError()) {
					this.setStateFlags(this.state, this.reversed, false, this.loop);
				} else {
					pendingSync = false;
					this.hide();
				}
				return;
			}
		} else if (!reversed) {
			if (model.switchListVar != null) {
				PooledString value = panel.getValue(model.switchListVar);
				if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
					if (this.loop) {
						this.setStateFlags(STATE_CANCEL, true, true, this.loop);
					} else {
						this.setStateFlags(STATE_CONFIRM, true, true, this.loop);
					}
					return;
				}
			}
		}
		if (model.glyph != null) {
			PooledString value = panel.getValue(model.glyph);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.glyph, ButtonState.VARIABLE__BUTTON__FALSE);
				this.hide();
			}
		}
		if (model.cancelVar != null) {
			PooledString value = panel.getValue(model.cancelVar);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.cancelVar, ButtonState.VARIABLE__BUTTON__FALSE);
				this.hide();
			}
		}
	}

	/**
	 * Rank panel handler. Once loading ends as in handleToggle, glyph or latch confirm the entry.
	 * The typed name wins, and a blank one falls back to the stored name. When a name is found it
	 * is stored, the score is submitted through applyRangeSelection and the style is saved. Either
	 * way, the form then shows the CONFIRM list of the same side without a new request.
	 */
	private void handleCompletion() {
		if (!Config.scoresEnabled)
			return;
		SpriteEffect scoreList = HandleRegistry.getSpriteEffect();
		if (scoreList == null)
			return;
		CommandPanel panel = getBoard().getCommandPanel();
		if (panel == null)
			return;
		SceneLayers model = (SceneLayers) this.getSpec();
		if (pendingSync) {
			if (!scoreList.isLoading()) {
				if (!scoreList.hasError()) {
					this.setStateFlags(this.state, this.reversed, false, this.loop);
				} else {
					pendingSync = false;
					this.hide();
				}
				return;
			}
		}
		boolean confirm = false;
		if (model.glyph != null) {
			PooledString value = panel.getValue(model.glyph);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.glyph, ButtonState.VARIABLE__BUTTON__FALSE);
				confirm = true;
			}
		}
		if (model.latch != null) {
			PooledString value = panel.getValue(model.latch);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.latch, ButtonState.VARIABLE__BUTTON__FALSE);
				confirm = true;
			}
		}
		if (confirm) {
			boolean ok = true;
			PooledString key = panel.getValue(model.boots);
			if (key == null) {
				ok = false;
			} else if (key.size() < 1) {
				ok = false;
			}
			BubbleStyle bubble = getBoard().getBubbleStyle();
			if (!ok && bubble.name != null) {
				key = bubble.name;
				ok = true;
			}
			if (ok) {
				if (!key.equals(bubble.name)) {
					if (bubble.name != null)
						bubble.name.delete();
					bubble.name = key.duplicate();
				}
				this.applyRangeSelection();
				getBoard().saveBubbleStyle();
			}
			this.setStateFlags(STATE_CONFIRM, this.reversed, false, this.loop);
		}
	}

	/**
	 * Mode panel handler: cancel closes, select switches to the mode whose label the selector
	 * holds, and back returns from a chosen mode to NONE. setSubMode rebuilds the panel, so the
	 * method returns at once after calling it. A label that matches no mode, or matches the
	 * current one, changes nothing.
	 */
	private void handleSubMode() {
		CommandPanel panel = getBoard().getCommandPanel();
		if (panel == null)
			return;
		SceneLayers model = (SceneLayers) this.getSpec();
		if (model.cancelVar != null) {
			PooledString value = panel.getValue(model.cancelVar);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.cancelVar, ButtonState.VARIABLE__BUTTON__FALSE);
				this.hide();
			}
		}
		if (model.selectVar != null) {
			PooledString value = panel.getValue(model.selectVar);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.selectVar, ButtonState.VARIABLE__BUTTON__FALSE);
				if (model.modeSelectVar != null) {
					PooledString label = panel.getValue(model.modeSelectVar);
					if (label != null) {
						int next = subMode;
						if (label.equals(model.primaryModeLabel)) {
							next = MODE_FIRST;
						} else if (label.equals(model.secondaryModeLabel)) {
							next = MODE_SECOND;
						} else if (label.equals(model.tertiaryModeLabel)) {
							next = MODE_THIRD;
						}
						if (next != subMode) {
							this.setSubMode(next);
							return;
						}
					}
				}
			}
		}
		if (model.backVar != null) {
			PooledString value = panel.getValue(model.backVar);
			if (value != null && value.equals(ButtonState.VARIABLE__BUTTON__TRUE)) {
				panel.setValue(model.backVar, ButtonState.VARIABLE__BUTTON__FALSE);
				if (subMode != MODE_NONE) {
					this.setSubMode(MODE_NONE);
					return;
				}
			}
		}
	}

	/**
	 * Escape behaviour: an open form closes except in SEARCHING, and a closed one is opened
	 * through refresh. Nothing happens while the form is paused.
	 */
	private void handleCancel() {
		if (!active)
			return;
		if (visible) {
			if (state == STATE_SEARCHING)
				return;
			this.hide();
		} else {
			this.refresh();
			if (visible && getBoard().getCommandPanel() != null) {
			}
		}
	}

	/**
	 * Rejects any model that is not a SceneLayers, appending the model to the exception message.
	 */
	protected void onSourceAttached(SceneBase model) {
		super.onSourceAttached(model);
		if (!(model instanceof SceneLayers)) {
			throw new RuntimeException(new StringBuffer(decrypt("")).append(model).toString());
		}
	}

	/**
	 * The button is bound once the base activation has run.
	 */
	protected void onActivate() {
		super.onActivate();
		this.attach();
	}

	/**
	 * Each tick polls the current state's handler.
	 */
	public void onTick(int delta) {
		this.dispatchState();
	}

	/**
	 * Only this form's own button toggles it; other buttons reported to the listener are told
	 * apart by key and ignored.
	 */
	@Override
	public void onEntityActivated(CardSprite button) {
		if (button.getKey().equals(buttonKey)) {
			this.refresh();
		}
	}

	@Override
	public void onEntityChanged(CardSprite button) {
	}

	/**
	 * Drops the owned key, so later detach calls and lookups skip the vanished button.
	 */
	@Override
	public void onEntityRemoved(CardSprite button) {
		if (button.getKey().equals(buttonKey)) {
			buttonKey.delete();
			buttonKey = null;
		}
	}

	/**
	 * Consumes Escape and lets every other key pass on by returning false.
	 */
	@Override
	public boolean onKeyPress(PooledKeyEvent args) {
		// 27 is the Escape key
		if (args.keyCode == 27) {
			this.handleCancel();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyRelease(PooledKeyRelease args) {
		return true;
	}

	/**
	 * Counterpart of delete; both go through POOL.
	 */
	public static FormStateController obtain() {
		return (FormStateController) POOL.acquire();
	}

	public void delete() {
		POOL.release(this);
	}

	/**
	 * A reused instance starts active and hidden, not highlighted, and with no pending request.
	 */
	@Override
	public void reuse() {
		super.reuse();
		this.active = true;
		this.visible = false;
		this.highlighted = false;
		this.pendingSync = false;
	}

	/**
	 * Releases the owned range copies and the button binding before the base class recycles.
	 */
	@Override
	public void recycle() {
		if (startKey != null) {
			startKey.delete();
			startKey = null;
		}
		if (endKey != null) {
			endKey.delete();
			endKey = null;
		}
		this.detach();
		super.recycle();
	}

	/**
	 * Turns a checked ClassNotFoundException into a NoClassDefFoundError carrying the same
	 * message.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Returns a new string of the same length. The key for each character depends only on its
	 * index modulo 5, and because XOR is its own inverse, applying the same sequence twice gives
	 * back the input.
	 */
	private static String decrypt(String s) {
		char[] chars = s.toCharArray();
		int length = chars.length;
		// XOR each character with a five-value rotating key
		for (int index = 0; index < length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 9;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 34;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars);
	}
}
