/*
 * Links pooled objects into a shared ObjectMap session under distinct keys, so that siblings can
 * look each other up, be activated together and be deleted together. attach opens a new session,
 * and attachTo joins a sibling's session. Each object also owns a dispatcher for events, created
 * in reuse and deleted in recycle. A pool therefore has to call reuse before attach and before any
 * event call, and recycle needs the object to still be attached.
 */
package neat.system;

import neat.system.dispatch.PooledEvent;
import neat.system.pool.ChainedDispatcher;
import neat.system.pool.EventReceiver;
import neat.system.pool.MultiDispatcher;
import neat.system.pool.RefCounted;

public abstract class ManagedObject implements Poolable, EventReceiver {
  private ObjectMap session;
  private Object value;
  private MultiDispatcher dispatcher;
  private boolean active = true;

  /**
   * Throws if a session is already set, so an object sits in only one session at a time.
   */
  protected void attach(final Object key) {
    if (this.session != null) {
      throw new RuntimeException(transformText("") + this + transformText("") + key + "");
    }
    this.value = key;
    this.session = ObjectMap.obtain();
    this.session.put(this, key);
  }

  /**
   * The sibling must already be attached, or getSession throws before anything is stored.
   */
  protected void attachTo(final ManagedObject sibling, final Object key) {
    if (this.session != null) {
      throw new RuntimeException(transformText("") + this + transformText("") + key + "");
    }
    this.value = key;
    this.session = sibling.getSession();
    this.session.put(this, key);
  }

  public Object getValue() {
    if (this.value == null) {
      throw new RuntimeException(transformText("") + this + transformText(""));
    }
    return this.value;
  }

  private ObjectMap getSession() {
    if (this.session == null) {
      throw new RuntimeException(transformText("") + this + transformText("") + this.value + "");
    }
    return this.session;
  }

  public ManagedObject lookup(final Object key) {
    if (this.session == null) {
      throw new RuntimeException(transformText("") + this + transformText("") + this.value + "");
    }
    return this.session.get(key);
  }

  protected void deleteAll() {
    this.session.purge();
  }

  protected int getPriority() {
    return 0;
  }

  protected final void activateAll() {
    if (this.session == null) {
      throw new RuntimeException(transformText("") + this + transformText("") + this.value + "");
    }
    this.session.activateAll();
  }

  /**
   * The active flag is true until the first activation, so onFirstActivate runs once per arming
   * while onActivate runs on every call.
   */
  final void activate() {
    if (this.active) {
      this.onFirstActivate();
      this.active = false;
    }
    this.onActivate();
  }

  /**
   * Runs onDeactivate only after an activation, then re-arms the flag so the next activate calls
   * onFirstActivate again.
   */
  final void deactivate() {
    if (!this.active) {
      this.onDeactivate();
      this.active = true;
    }
  }

  protected void onFirstActivate() {
  }

  public boolean isActive() {
    return this.active;
  }

  protected void onActivate() {
    this.onUpdate();
  }

  protected void onDeactivate() {
  }

  protected void addEvent(final RefCounted event) {
    this.dispatcher.dispatch(event);
  }

  protected void onUpdate() {
    this.dispatcher.dispatchNext();
  }

  /**
   * For example, steps 3 calls dispatchNext three times; zero or a negative count does nothing.
   */
  protected void advanceSteps(final int steps) {
    int n = steps;
    while (n-- > 0) {
      this.dispatcher.dispatchNext();
    }
  }

  /**
   * The key must name an object in the same session; ObjectMap.get throws for an unknown key.
   */
  protected void listenTo(final Object childKey) {
    this.lookup(childKey).dispatcher.addListener(this);
  }

  protected void stopListeningTo(final Object childKey) {
    this.lookup(childKey).dispatcher.removeListener(this);
  }

  /**
   * Listeners are copied before the old dispatcher is deleted, so no subscription is lost. The
   * session must hold an entry under PooledEvent.tag.
   */
  protected void initHandler() {
    final ChainedDispatcher chained = ChainedDispatcher.obtainChained();
    if (this.dispatcher != null) {
      chained.copyListenersFrom(this.dispatcher);
      this.dispatcher.delete();
      this.dispatcher = null;
    }
    this.dispatcher = chained;
    ((PooledEvent)this.lookup(PooledEvent.tag)).addMember(chained);
  }

  public void receiveEvent(final RefCounted event) {
  }

  /**
   * This base version always throws, so a subclass that ObjectMap.purge reaches needs its own
   * delete.
   */
  public void delete() {
    throw new RuntimeException(transformText("") + this + transformText(""));
  }

  public void reuse() {
    this.dispatcher = MultiDispatcher.obtainMulti();
    this.active = true;
  }

  /**
   * Deactivates while still registered, then removes its key; when the session becomes empty,
   * removing the last key returns the map to its pool.
   */
  public void recycle() {
    this.deactivate();
    this.session.remove(this.value);
    this.session = null;
    this.value = null;
    this.dispatcher.delete();
    this.dispatcher = null;
  }

  // XOR-decodes an encoded string constant with a five-character key.
  private static String transformText(final String text) {
    final char[] c = text.toCharArray();
    for (int i = 0; i < c.length; ++i) {
      c[i] ^= ((i % 5 == 0) ? '2' : ((i % 5 == 1) ? '#' : ((i % 5 == 2) ? 'p' : ((i % 5 == 3) ? '8' : '\u001e'))));
    }
    return new String(c);
  }
}
