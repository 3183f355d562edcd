/*
 * Multi-listener dispatcher that can record or replay the events it delivers through one slot of a
 * target PooledEvent. dispatchNext() polls the queue. In mode 1 it stores the polled event in the
 * slot; in mode 2 it discards the polled event and delivers the slot's stored one instead. With
 * mode 0 or no target it behaves like a plain dispatcher. reuse() resets the slot and mode for
 * each pooled use.
 */
package neat.system.pool;

import neat.system.TrackedPool;
import neat.system.dispatch.Attachable;
import neat.system.dispatch.PooledEvent;

public class ChainedDispatcher extends MultiDispatcher implements Attachable {
  private static TrackedPool pool = new TrackedPool(ChainedDispatcher.class);
  private PooledEvent target = null;
  private int slot;
  private int mode;

  /**
   * In mode 2 the polled event is released because it will not be delivered, and the stored one is
   * retained because deliver() releases once after the receiver. The method returns false when
   * nothing is delivered, for example when replaying an empty slot.
   */
  public boolean dispatchNext() {
    RefCounted event = this.poll();
    if(this.mode != 0 && this.target != null) {
      if(this.mode == 1) {
        // A null poll is stored too, so an empty queue is recorded as an empty slot.
        this.target.setValue(this.slot, event);
      } else if(this.mode == 2) {
        if(event != null) {
          event.release();
        }
        event = (RefCounted)this.target.getValue(this.slot);
        if(event != null) {
          event.retain();
        }
      }
    }

    if(event == null) {
      return false;
    } else {
      this.deliver(event);
      return true;
    }
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setTarget(PooledEvent target, int slot) {
    this.target = target;
    this.slot = slot;
  }

  /**
   * Drops the target and sets the slot to PooledEvent.defaultSize(), the same value reuse()
   * assigns.
   */
  public void reset() {
    this.target = null;
    this.slot = PooledEvent.defaultSize();
  }

  public static ChainedDispatcher obtainChained() {
    return (ChainedDispatcher)pool.acquire();
  }

  /**
   * Like obtainChained(), but also sets whether queue and receiver access take the lock.
   */
  public static ChainedDispatcher obtainChainedSync(boolean synchronous) {
    ChainedDispatcher dispatcher = obtainChained();
    dispatcher.setSynchronous(synchronous);
    return dispatcher;
  }

  public void delete() {
    pool.release(this);
  }

  public void reuse() {
    super.reuse();
    this.slot = PooledEvent.defaultSize();
    this.mode = 0;
  }

  /**
   * Leaves the target event's member list so the event no longer refers to this recycled instance.
   */
  public void recycle() {
    if(this.target != null) {
      this.target.removeMember(this);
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

  private static String decodeString(String encoded) {
    char[] token = encoded.toCharArray();
    int length = token.length;
    int index = 0;
    // XOR with a repeating five-character key
    while (index < length) {
      char currentChar = token[index];
      char xorKey;
      switch (index % 5) {
      case(0): xorKey = 60; break;
      case(1): xorKey = 108; break;
      case(2): xorKey = 96; break;
      case(3): xorKey = 65; break;
      default: xorKey = 102; break;
      }
      token[index] = (char)(currentChar ^ xorKey);
      index++;
    }
    return new String(token);
  }
}
