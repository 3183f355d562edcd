/*
 * Runs a script of display commands for a help bubble owned by a ButtonHandler, with waits, fades
 * and scrolls acting as blocking animations. Each update advances the active animation by the
 * elapsed ticks and ends it once its time is used up. It then keeps stepping the script until a
 * command starts a new animation or a step reports the script is done, which calls
 * owner.onFinished. Commands handled here set the font, show text collected in the queue,
 * configure pointer interaction, place or clear the bubble and request help; other commands go to
 * ScriptRunner. State changes reach the owner through requestRedraw and requestLayout.
 */
package app.ui;

import app.net.ScriptRunner;
import app.net.data.ScriptData;
import app.net.data.CommandNames;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.system.TrackedPool;

public class HelpBubble extends ScriptRunner {

  /**
   * Receives the redraw, layout, font and finish notifications; it is set by obtain and nulled by
   * recycle, and most methods dereference it.
   */
  private ButtonHandler owner = null;
  /**
   * Text buffer created in reuse, passed to every script step and turned into the show command by
   * show-on.
   */
  private TextBuilder queue = null;

  /**
   * Visibility toggled by setShown; a change triggers a redraw, and setting the same value does
   * nothing.
   */
  private boolean shown = false;
  /**
   * Own copy of the text frozen from the queue at the last show-on, null when cleared.
   */
  private PooledString showCommand = null;

  /**
   * True while a wait, fade or scroll runs; update stops stepping the script while it is set, and
   * each start method refuses to begin a second animation.
   */
  private boolean animating = false;

  private PooledString font = null;

  // Trivial animations
  private boolean waiting = false;
  /**
   * Ticks left in the wait; a negative start value never counts down, so that wait ends only
   * through tryInteract or stopAll.
   */
  private int waitTicks = 0;

  private boolean fading = false;
  private boolean fadeIn = false;
  /**
   * fadeProgress climbs from 0 toward 1 by fadeStep per tick.
   */
  private float fadeProgress = 0;
  private float fadeStep = 0;

  private boolean scrolling = false;
  private boolean scrollIn = false;
  /**
   * scrollPos counts ticks from 0 up to scrollLength.
   */
  private int scrollLength = 0;
  private int scrollPos = 0;

  private boolean hasBubble = false;

  /**
   * Copies of the bubble text and its reserved text, owned here and freed whenever the bubble is
   * replaced or cleared.
   */
  private PooledString bubble = null;
  private PooledString bubbleReserved = null;
  private int bubbleSize = 0;
  private int bubbleX = 0;
  private int bubbleY = 0;

  /**
   * interactable enables tryInteract, interactInside also requires the pointer to be inside, and
   * interacted remembers an interaction that came while no wait was running.
   */
  private boolean interactable = false;
  private boolean interactInside = false;
  private boolean interacted = false;

  /**
   * Set by the force-help command and cleared only by reuse.
   */
  private boolean helpRequested = false;

  public HelpBubble() {
    super();
  }

  private void setOwner(ButtonHandler owner) {
    this.owner = owner;
  }

  /**
   * Ends every animation and clears the bubble without waiting for their time to run out, then
   * asks the owner to redraw.
   */
  void stopAll() {
    animating = false;
    waiting = false;
    fading = false;
    scrolling = false;
    clearBubble();

    owner.requestRedraw();
  }

  void setShown(boolean show) {
    if (shown == show) {
      return;
    }

    shown = show;
    owner.requestRedraw();
  }

  boolean isShown() {
    return shown;
  }

  /**
   * A stored interaction is retried while an animation runs, so a click that came before a wait
   * ends that wait as soon as it starts. interactInside is passed as the pointer test, so inside
   * mode still succeeds on the retry.
   */
  void update(int elapsedTicks) {
    if (animating && interactable && interacted) {
      tryInteract(interactInside);
    }

    if (waiting && waitTicks >= 0) {
      // Example: waitTicks 10 with 4 ticks per update goes 6, 2, -2, ending the wait on the third
      // update.
      waitTicks -= elapsedTicks;

      if (waitTicks <= 0) {
        waiting = false;
        animating = false;
      }
    }

    if (fading) {
      // With a fade time of 20, fadeStep is 0.05, so 20 elapsed ticks bring the progress to 1 and
      // end the fade.
      fadeProgress += fadeStep * elapsedTicks;

      if (fadeProgress >= 1) {
        fading = false;
        animating = false;
      }

      owner.requestLayout();
    }

    if (scrolling) {
      // Progress is counted in ticks, so a scroll length of 30 ends after 30 elapsed ticks.
      scrollPos += elapsedTicks;

      if (scrollPos >= scrollLength) {
        scrolling = false;
        animating = false;
      }

      owner.requestLayout();
    }

    // Run queued commands until one starts an animation or the script ends.
    while (!animating) {
      if (!step(queue)) {
        owner.onFinished();
        break;
      }
    }
  }

  boolean isAnimating() {
    return animating;
  }

  /**
   * Keeps its own copy of the font, or none when it is null, and passes the caller's font rather
   * than the copy to the owner.
   */
  private void setFont(PooledString font) {
    if (this.font != null) {
      this.font.delete();
      this.font = null;
    }

    if (font != null) {
      this.font = font.duplicate();
    }

    owner.onFontChanged(font);
  }

  PooledString getFont() {
    return font;
  }

  /**
   * Each start method throws if another animation is running; the command handlers check
   * isAnimating first and return false instead.
   */
  private void startWait(int ticks) {
    if (animating) {
      throw new RuntimeException(decryptString(""));
    }

    animating = true;
    waiting = true;
    waitTicks = ticks;
  }

  private void startFade(boolean fadeIn, float speed) {
    if (animating) {
      throw new RuntimeException(decryptString(""));
    }

    animating = true;
    fading = true;
    this.fadeIn = fadeIn;
    fadeStep = 1.0f / speed;
    fadeProgress = 0;

    owner.requestLayout();
  }

  boolean isFading() {
    return fading;
  }

  boolean isFadeIn() {
    return fadeIn;
  }

  float getFadeProgress() {
    return fadeProgress;
  }

  /**
   * When the owner's board is not showing, the scroll is skipped entirely, so nothing blocks and
   * update moves straight on to the next command.
   */
  private void startScroll(boolean scrollIn, int time) {
    if (animating) {
      throw new RuntimeException(decryptString(""));
    }

    if (!owner.getBoard().isShowing()) {
      return;
    }

    animating = true;
    scrolling = true;
    this.scrollIn = scrollIn;
    scrollLength = time;
    scrollPos = 0;

    owner.requestLayout();
  }

  boolean isScrolling() {
    return scrolling;
  }

  boolean isScrollIn() {
    return scrollIn;
  }

  /**
   * Fraction of the scroll already done; scrollPos 15 of 30 gives 0.5.
   */
  float getScrollProgress() {
    return (float)scrollPos / scrollLength;
  }

  /**
   * A null command also clears the bubble. The command is duplicated, so the caller still owns and
   * frees its own text.
   */
  private void setShowCommand(PooledString command) {
    if (animating) {
      throw new RuntimeException(decryptString(""));
    }

    if (showCommand != null) {
      showCommand.delete();
      showCommand = null;
    }

    if (command != null) {
      showCommand = command.duplicate();
    } else {
      clearBubble();
    }

    owner.requestRedraw();
  }

  PooledString getShowCommand() {
    return showCommand;
  }

  /**
   * Replaces both texts with fresh copies and frees the old ones; a null argument leaves that text
   * null.
   */
  private void showBubble(PooledString bubble, PooledString reservedText, int size, int x, int y) {
    hasBubble = true;

    if (this.bubble != null) {
      this.bubble.delete();
      this.bubble = null;
    }
    if (bubble != null) {
      this.bubble = bubble.duplicate();
    }
    if (bubbleReserved != null) {
      bubbleReserved.delete();
      bubbleReserved = null;
    }
    if (reservedText != null) {
      bubbleReserved = reservedText.duplicate();
    }
    bubbleSize = size;
    bubbleX = x;
    bubbleY = y;
  }

  /**
   * Moves the bubble without touching its text; help records that omit x or y reuse these values.
   */
  public void setBubblePosition(int x, int y) {
    bubbleX = x;
    bubbleY = y;
  }

  private void clearBubble() {
    hasBubble = false;

    if (bubble != null) {
      bubble.delete();
      bubble = null;
    }
    if (bubbleReserved != null) {
      bubbleReserved.delete();
      bubbleReserved = null;
    }
  }

  boolean hasBubble() {
    return hasBubble;
  }

  PooledString getBubble() {
    return bubble;
  }

  PooledString getBubbleReserved() {
    return bubbleReserved;
  }

  int getBubbleSize() {
    return bubbleSize;
  }

  int getBubbleX() {
    return bubbleX;
  }

  int getBubbleY() {
    return bubbleY;
  }

  /**
   * Turns interaction on or off with no pointer-inside requirement; setInteractInside sets both
   * flags to the same value.
   */
  private void setInteractable(boolean inside) {
    interactable = inside;
    interactInside = false;
  }

  private void setInteractInside(boolean inside) {
    interactable = inside;
    interactInside = inside;
  }

  /**
   * Fails and drops any stored interaction when interaction is off, or when inside mode is on and
   * the pointer is outside. During a wait it ends the wait at once; otherwise it stores the
   * interaction for update to retry while an animation runs.
   */
  boolean tryInteract(boolean containsPointer) {
    if (!interactable) {
      interacted = false;
      return false;
    }
    if (interactInside && !containsPointer) {
      interacted = false;
      return false;
    }

    if (waiting) {
      waiting = false;
      animating = false;
      interacted = false;
    } else {
      interacted = true;
    }
    return true;
  }

  private void requestHelp() {
    helpRequested = true;

    owner.requestRedraw();
  }

  boolean isInteractable() {
    return interactable;
  }

  boolean isHelpRequested() {
    return helpRequested;
  }

  public void load(ScriptData script) {
    super.load(script);
  }

  /**
   * Besides the runner's reset, it stops animations, clears the bubble, empties the queue and
   * frees the show command and font; shown and helpRequested keep their values.
   */
  public void reset() {
    super.reset();
    stopAll();
    queue.setLength(0);
    if (showCommand != null) {
      showCommand.delete();
      showCommand = null;
    }
    if (font != null) {
      font.delete();
      font = null;
    }
  }

  /**
   * Show and wait return false without acting while an animation runs, while font and force-help
   * act at any time. Unknown symbols go to ScriptRunner.
   */
  protected boolean executeCommand(PooledString sym, PooledString param, TextBuilder queue) {
    if (sym.equals(CommandNames.COMMAND__FONT)) {
      setFont(param);
    }
    else if (sym.equals(CommandNames.COMMAND__SHOW)) {
      if (isAnimating()) {
        return false;
      }

      if (param.equals(CommandNames.COMMAND__SHOW__ON)) {
        // Show-on with an empty queue clears the show command and the bubble. Otherwise the queued
        // text becomes the show command and the queue is emptied for the next block; the frozen
        // text is freed after setShowCommand copies it.
        if (queue.getLength() == 0) {
          setShowCommand(null);
        } else {
          PooledString text = queue.toFrozenText();
          queue.setLength(0);
          setShowCommand(text);
          text.delete();
        }

        // Show-on turns interaction off, so an interact option only takes effect when it comes
        // after it.
        setInteractable(false);
      } else if (param.equals(CommandNames.COMMAND__SHOW__INTERACT)) {
        setInteractable(true);
      } else if (param.equals(CommandNames.COMMAND__SHOW__INTERACT_INSIDE)) {
        setInteractInside(true);
      } else if (param.equals(CommandNames.COMMAND__SHOW__OFF)) {
        setShowCommand(null);
      }
    }
    else if (sym.equals(CommandNames.COMMAND__WAIT)) {
      if (isAnimating()) {
        return false;
      }

      startWait(TextFactory.parseInt(param));
    }
    else if (sym.equals(CommandNames.COMMAND__FORCE_HELP)) {
      requestHelp();
    } else {
      return super.executeCommand(sym, param, queue);
    }

    return true;
  }

  /**
   * Handles keyed records: help places or clears the bubble, and scroll and fade start animations
   * unless one is already running.
   */
  protected boolean executeRecord(PooledString sym, PooledHashMap params, TextBuilder queue) {
    if (sym.equals(CommandNames.COMMAND__HELP)) {
      PooledString text = (PooledString)params.get(CommandNames.COMMAND__HELP__BUBBLE);
      // Missing bubble text clears the bubble; a missing size defaults to 0, and a missing x or y
      // keeps the current position.
      if (text == null) {
        clearBubble();
      } else {
        PooledString reservedText =
            (PooledString)params.get(CommandNames.COMMAND__HELP__BUBBLE_RESERVED);

        int size = 0;
        PooledString sizeParam = (PooledString)params.get(CommandNames.COMMAND__HELP__BUBBLE_SIZE);
        if (sizeParam != null) {
          size = TextFactory.parseInt(sizeParam);
        }

        int x = 0;
        PooledString xParam = (PooledString)params.get(CommandNames.COMMAND__HELP__X);
        if (xParam != null) {
          x = TextFactory.parseInt(xParam);
        } else {
          x = bubbleX;
        }

        int y = 0;
        PooledString yParam = (PooledString)params.get(CommandNames.COMMAND__HELP__Y);
        if (yParam != null) {
          y = TextFactory.parseInt(yParam);
        } else {
          y = bubbleY;
        }

        showBubble(text, reservedText, size, x, y);
      }
    }
    else if (sym.equals(CommandNames.COMMAND__SCROLL)) {
      if (isAnimating()) {
        return false;
      }

      PooledString type = (PooledString)params.get(CommandNames.COMMAND__SCROLL__TYPE);
      // Any type other than the in value, or none, gives an outgoing scroll; the speed value,
      // default 1, becomes the scroll length in ticks.
      boolean scrollIn = type != null ?
          type.equals(CommandNames.COMMAND__SCROLL__TYPE__IN) : false;

      int speed = 1;
      PooledString speedParam = (PooledString)params.get(CommandNames.COMMAND__SCROLL__SPEED);
      if (speedParam != null) {
        speed = TextFactory.parseInt(speedParam);
      }

      startScroll(scrollIn, speed);
    }
    else if (sym.equals(CommandNames.COMMAND__FADE)) {
      if (isAnimating()) {
        return false;
      }

      PooledString type = (PooledString)params.get(CommandNames.COMMAND__FADE__TYPE);
      // A missing time defaults to 1, which makes fadeStep 1, so the fade ends after one elapsed
      // tick.
      boolean fadeIn = type != null ?
          type.equals(CommandNames.COMMAND__FADE__TYPE__IN) : false;

      int time = 1;
      PooledString timeParam = (PooledString)params.get(CommandNames.COMMAND__FADE__TIME);
      if (timeParam != null) {
        time = TextFactory.parseInt(timeParam);
      }

      startFade(fadeIn, time);
    } else {
      return super.executeRecord(sym, params, queue);
    }

    return true;
  }

  /**
   * Runner hook: stops all animations and clears the bubble.
   */
  protected void onStep() {
    stopAll();
  }

  // Pooling
  // ================================================================================================

  private static TrackedPool pool = new TrackedPool(HelpBubble.class);

  /**
   * Sets the owner right after acquiring, since stopAll and the other notifying methods call it.
   */
  public static HelpBubble obtain(ButtonHandler owner) {
    HelpBubble instance = (HelpBubble)pool.acquire();
    instance.setOwner(owner);
    return instance;
  }

  public void delete() {
    pool.release(this);
  }

  /**
   * Creates a fresh queue and clears the animation, bubble position, interaction and help flags;
   * the font, show command and fade or scroll values are not reset here.
   */
  public void reuse() {
    super.reuse();

    queue = TextBuilder.obtain();

    shown = false;
    animating = false;

    waiting = false;
    fading = false;
    scrolling = false;

    hasBubble = false;
    bubbleX = 0;
    bubbleY = 0;

    interactable = false;
    interactInside = false;
    interacted = false;

    helpRequested = false;
  }

  /**
   * Frees the queue and drops the owner reference after the runner's own recycle.
   */
  public void recycle() {
    super.recycle();

    queue.delete();
    queue = null;

    owner = null;
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // XOR-decodes an obfuscated string literal.
  private static String decryptString(String text) {
    // Same five-key cycling XOR as in BubbleStats, with this class's own keys.
    char[] chars = text.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0: key = 7; break;
        case 1: key = 92; break;
        case 2: key = 19; break;
        case 3: key = 33; break;
        default: key = 13; break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }
}
