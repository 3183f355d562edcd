package neat.system;

import neat.system.dispatch.PooledEvent;
import neat.system.pool.ChainedDispatcher;
import neat.system.pool.EventReceiver;
import neat.system.pool.MultiDispatcher;
import neat.system.pool.RefCounted;

public abstract class ManagedObject implements Poolable, EventReceiver {
  private ObjectMap owner;
  private Object value;
  private MultiDispatcher handler;
  private boolean active = true;

  protected void attach(final Object attachTo) {
    if (this.owner != null) {
      throw new RuntimeException(transformText("") + this + transformText("") + attachTo + "");
    }
    this.value = attachTo;
    this.owner = ObjectMap.obtain();
    this.owner.put(this, attachTo);
  }

  protected void attachTo(final ManagedObject objectMap, final Object attachTo) {
    if (this.owner != null) {
      throw new RuntimeException(transformText("") + this + transformText("") + attachTo + "");
    }
    this.value = attachTo;
    this.owner = objectMap.getOwner();
    this.owner.put(this, attachTo);
  }

  public Object getValue() {
    if (this.value == null) {
      throw new RuntimeException(transformText("") + this + transformText(""));
    }
    return this.value;
  }

  private ObjectMap getOwner() {
    if (this.owner == null) {
      throw new RuntimeException(transformText("") + this + transformText("") + this.value + "");
    }
    return this.owner;
  }

  public ManagedObject lookup(final Object key) {
    if (this.owner == null) {
      throw new RuntimeException(transformText("") + this + transformText("") + this.value + "");
    }
    return this.owner.get(key);
  }

  protected void purgeChildren() {
    this.owner.purge();
  }

  protected int getPriority() {
    return 0;
  }

  protected final void releaseChildren() {
    if (this.owner == null) {
      throw new RuntimeException(transformText("") + this + transformText("") + this.value + "");
    }
    this.owner.releaseAll();
  }

  final void activate() {
    if (this.active) {
      this.onFirstActivate();
      this.active = false;
    }
    this.onActivate();
  }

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
    this.handler.dispatch(event);
  }

  protected void onUpdate() {
    this.handler.dispatchNext();
  }

  protected void advanceSteps(final int steps) {
    int n = steps;
    while (n-- > 0) {
      this.handler.dispatchNext();
    }
  }

  protected void attachChild(final Object childKey) {
    this.lookup(childKey).handler.addListener(this);
  }

  protected void detachChild(final Object childKey) {
    this.lookup(childKey).handler.removeListener(this);
  }

  protected void initHandler() {
    final ChainedDispatcher secondHandler = ChainedDispatcher.obtainChained();
    if (this.handler != null) {
      secondHandler.copyListenersFrom(this.handler);
      this.handler.delete();
      this.handler = null;
    }
    this.handler = secondHandler;
    ((PooledEvent)this.lookup(PooledEvent.tag)).addEvent(secondHandler);
  }

  public void receiveEvent(final RefCounted event) {
  }

  public void delete() {
    throw new RuntimeException(transformText("") + this + transformText(""));
  }

  public void reuse() {
    this.handler = MultiDispatcher.obtainMulti();
    this.active = true;
  }

  public void recycle() {
    this.deactivate();
    this.owner.remove(this.value);
    this.owner = null;
    this.value = null;
    this.handler.delete();
    this.handler = null;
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
