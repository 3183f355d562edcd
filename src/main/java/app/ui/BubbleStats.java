/*
 * Collects per-run and per-command timing statistics on top of FrameProfiler and adds them to the
 * profiler's text report. begin opens a run for a command symbol, and accumulate adds elapsed
 * ticks to it while it is open. recordSample folds the ticks gathered since the last sample into
 * the global totals and into two per-command maps, and stopRun or cancelRun closes the run.
 * Instances come from a shared pool: reuse zeroes the counters and creates the maps, and recycle
 * frees the maps and any open run, so the maps are null outside that window.
 */
package app.ui;

import app.applet.FrameProfiler;
import app.pool2.BubbleStyle;
import neat.pool.Cursor;
import neat.pool.IntHolder;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.system.TrackedPool;

public class BubbleStats extends FrameProfiler {

  /**
   * Counts of runs begun, samples taken, runs cancelled and runs stopped since the last reuse.
   */
  private int shows = 0;
  private int samples = 0;
  private int cancels = 0;
  private int ends = 0;

  /**
   * averageTime is totalTime divided by samples in integer arithmetic, recomputed on every sample.
   */
  private int averageTime = 0;
  private int totalTime = 0;

  /**
   * Largest tick count passed to setMaxWait since reuse, across all runs.
   */
  private int maxWait = 0;

  /**
   * Own copy of the open run's command symbol, null when no run is open; begin, stopRun, cancelRun
   * and recycle delete it before dropping it.
   */
  private PooledString current = null;
  private boolean interactive = false;

  /**
   * runTime grows for the whole run, while elapsed is cleared at each sample; slices counts the
   * samples taken in the current run.
   */
  private int runTime = 0;
  private int sliceTime = 0;
  private int elapsed = 0;
  private int slices = 0;

  /**
   * Tick value from the most recent setMaxWait call in the current run.
   */
  private int lastWait = 0;

  /**
   * Keyed by copies of command symbols; recordSample always adds a key to both maps together, so
   * they hold the same key set.
   */
  private PooledHashMap countsByCommand = null;
  private PooledHashMap timesByCommand = null;

  /**
   * Set by applyStyle; only then does the report include the four style flags.
   */
  private boolean hasStyle = false;
  private boolean wrapText;
  private boolean centered;
  private boolean autoHide;
  private boolean repeatable;

  /**
   * Ignores a null symbol. If a run is still open and interactive, it first gets a final sample of
   * its pending ticks, then its symbol is freed and the per-run values are cleared. The new symbol
   * is duplicated, so the caller keeps ownership of its own.
   */
  public void begin(PooledString sym, boolean interactive) {
    if (sym == null) {
      return;
    }

    if (current != null) {
      if (this.interactive) {
        recordSample();
      }

      current.delete();
      current = null;
    }

    runTime = 0;
    sliceTime = 0;
    elapsed = 0;
    slices = 0;

    lastWait = 0;

    shows++;
    current = sym.duplicate();
    this.interactive = interactive;

    super.accumulate(3);
  }

  /**
   * Drops the ticks gathered since the last sample without recording them; runTime keeps them.
   */
  public void resetElapsed() {
    elapsed = 0;
  }

  /**
   * samples is raised before dividing, so it is never zero here. Example: samples 2, totalTime 7
   * and elapsed 4 become samples 3, totalTime 11, averageTime 3. With no run open, only the global
   * totals change.
   */
  public void recordSample() {
    samples++;
    totalTime += elapsed;
    averageTime = totalTime / samples;

    if (current != null) {
      // On the first sample for a command, each map gets its own copy of the key and a zero
      // holder, so the two lookups below always find a holder.
      if (!countsByCommand.containsKey(current)) {
        countsByCommand.put(current.duplicate(), IntHolder.of(0));
        timesByCommand.put(current.duplicate(), IntHolder.of(0));
      }

      IntHolder count = (IntHolder)countsByCommand.get(current);
      count.setValue(count.getValue() + 1);

      IntHolder time = (IntHolder)timesByCommand.get(current);
      time.setValue(time.getValue() + elapsed);
    }

    // Starts the next slice: the per-sample tick count restarts and slices grows.
    sliceTime = 0;
    elapsed = 0;
    slices++;

    super.accumulate(1);
  }

  /**
   * Closes the run without taking a sample, so ticks since the last sample are lost; it differs
   * from cancelRun only in which counter it raises.
   */
  public void stopRun() {
    ends++;

    if (current != null) {
      current.delete();
      current = null;
    }

    runTime = 0;
    sliceTime = 0;
    elapsed = 0;
    slices = 0;

    lastWait = 0;
  }

  public void cancelRun() {
    cancels++;

    if (current != null) {
      current.delete();
      current = null;
    }

    runTime = 0;
    sliceTime = 0;
    elapsed = 0;
    slices = 0;

    lastWait = 0;
  }

  /**
   * Keeps the peak across runs but always overwrites lastWait; calls with 5 then 3 leave maxWait 5
   * and lastWait 3.
   */
  public void setMaxWait(int ticks) {
    if (maxWait < ticks) {
      maxWait = ticks;
    }
    lastWait = ticks;

    super.accumulate(2);
  }

  /**
   * Copies the four flags out of the style, so later changes to that object are not reflected.
   */
  public void applyStyle(BubbleStyle style) {
    hasStyle = true;

    wrapText = style.wrapText;
    centered = style.centered;
    autoHide = style.autoHide;
    repeatable = style.repeatable;
  }

  /**
   * Always passes the ticks on to the profiler, but adds them to elapsed and runTime only while a
   * run is open.
   */
  public void accumulate(int elapsedTicks) {
    super.accumulate(elapsedTicks);

    super.accumulate(0);

    if (current != null) {
      elapsed += elapsedTicks;
      runTime += elapsedTicks;
    }
  }

  public void recordFrame() {
    super.recordFrame();
  }

  /**
   * Appends the global counters, then the open run's details if there is one, then one line per
   * recorded command with its sample count and total ticks, then the style flags if set. Each
   * pooled string from formatNumber is deleted right after it is appended.
   */
  protected void appendExtra(TextBuilder result) {
    super.appendExtra(result);

    result.appendString(decryptString(""));
    result.appendInt(shows);
    result.appendString(decryptString(""));
    result.appendInt(samples);
    result.appendString(decryptString(""));
    PooledString average = TextFactory.formatNumber(averageTime, true);
    result.appendText(average);
    average.delete();
    result.appendString(decryptString(""));
    result.appendInt(cancels);
    result.appendString(decryptString(""));
    result.appendInt(ends);
    result.appendString(decryptString(""));
    result.appendInt(maxWait);
    result.appendString(decryptString(""));

    if (current != null) {
      result.appendString(decryptString(""));
      result.appendText(current);
      result.appendString(decryptString(""));
      PooledString str = TextFactory.formatNumber(runTime, true);
      result.appendText(str);
      str.delete();
      result.appendString(decryptString(""));
      result.appendInt(slices);
      result.appendString(decryptString(""));
      str = TextFactory.formatNumber(elapsed, true);
      result.appendText(str);
      str.delete();
      result.appendString(decryptString(""));
      result.appendInt(lastWait);
      result.appendString(decryptString(""));
    }

    // Walks the count map's keys; the time map shares that key set, so the same key finds its
    // time. The cursor is deleted after the loop.
    Cursor cursor = countsByCommand.entryIterator();
    while (cursor.hasNext()) {
      PooledString key = (PooledString)cursor.next();

      IntHolder count = (IntHolder)countsByCommand.get(key);
      if (count != null) {
        result.appendString(decryptString(""));
        result.appendText(key);
        result.appendString(decryptString(""));
        result.appendInt(count.getValue());
        result.appendString("");
      }

      IntHolder time = (IntHolder)timesByCommand.get(key);
      if (time != null) {
        result.appendString(decryptString(""));
        result.appendText(key);
        result.appendString(decryptString(""));
        PooledString str = TextFactory.formatNumber(time.getValue(), true);
        result.appendText(str);
        str.delete();
        result.appendString("");
      }

      result.appendString("\n");
    }
    cursor.delete();

    if (hasStyle) {
      result.appendString(decryptString(""));
      result.appendBoolean(wrapText);
      result.appendString(decryptString(""));
      result.appendBoolean(centered);
      result.appendString(decryptString(""));
      result.appendBoolean(autoHide);
      result.appendString(decryptString(""));
      result.appendBoolean(repeatable);
      result.appendString(decryptString(""));
    }
  }

  // Pooling
  // ================================================================================================

  private static TrackedPool pool = new TrackedPool(BubbleStats.class);

  public static BubbleStats obtain() {
    return (BubbleStats)pool.acquire();
  }

  public void delete() {
    pool.release(this);
  }

  /**
   * Zeroes every counter and creates fresh maps, which recordSample and appendExtra dereference,
   * so reuse must have run before either is called. The open run, interactive flag and style
   * values are not touched here.
   */
  public void reuse() {
    super.reuse();

    shows = 0;
    samples = 0;
    cancels = 0;
    ends = 0;

    averageTime = 0;
    totalTime = 0;

    maxWait = 0;

    runTime = 0;
    sliceTime = 0;
    elapsed = 0;
    slices = 0;

    lastWait = 0;

    countsByCommand = PooledHashMap.createDefault();
    timesByCommand = PooledHashMap.createDefault();

    hasStyle = false;
  }

  /**
   * Frees both maps with their contents and any open run symbol before the profiler's own recycle;
   * the maps stay null until the next reuse.
   */
  public void recycle() {
    countsByCommand.clearAndDelete();
    countsByCommand.delete();
    countsByCommand = null;

    timesByCommand.clearAndDelete();
    timesByCommand.delete();
    timesByCommand = null;

    if (current != null) {
      current.delete();
      current = null;
    }

    super.recycle();
  }

  /**
   * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError with the same
   * message.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // XOR-decodes an obfuscated string literal.
  private static String decryptString(String text) {
    // Each char is XORed with one of five keys chosen by its index modulo 5, so the key sequence
    // repeats every five characters and the length is unchanged.
    char[] chars = text.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0: key = 99; break;
        case 1: key = 82; break;
        case 2: key = 12; break;
        case 3: key = 54; break;
        default: key = 75; break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }
}
