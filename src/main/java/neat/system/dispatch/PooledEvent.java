/*
 * Reusable event node drawn from a TrackedPool that keeps an integer counter, a growable array of
 * value slots, a link map, a mode and an error, and groups Attachable members under itself. Mode
 * changes flow down to the current members, and errors flow up through the parent chain. Once
 * activated it listens to the FrameClock service, and each received event increments the counter.
 * reuse builds fresh containers and resets state, recycle detaches members and deletes the
 * containers, and writeTo and readFrom carry the counter and slots through Java serialization.
 */
package neat.system.dispatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.system.Restorable;
import neat.system.ManagedObject;
import neat.system.TrackedPool;
import neat.system.event.Event;
import neat.system.timing.FrameClock;

public class PooledEvent extends ManagedObject implements Attachable, Restorable {
    static Class loadClass(String s) {
	try {
	    return Class.forName(s);
	} catch (ClassNotFoundException classnotfoundexception) {
	    throw new NoClassDefFoundError(classnotfoundexception.getMessage());
	}
    }

    private static TrackedPool pool = new TrackedPool(PooledEvent.class);

    public static final Object tag = PooledEvent.class;
    public static final Object lock = new Object();

    public static int count;
    /**
     * Counter advanced by update, cleared by init and reuse, and saved by writeTo.
     */
    private int index;
    /**
     * Next level handed to an added member; grows by one per addMember and does not shrink on
     * removal.
     */
    private int level;
    private int mode;
    private int priority;
    private boolean ready;
    private Exception error;
    /**
     * Transient, so it is not serialized; validateObject recreates it when it is null.
     */
    private transient PooledHashMap links;
    private PooledArrayList members;
    /**
     * Grows on demand in setValue; flush clears entries but keeps the length.
     */
    private Object[] slots;
    /**
     * Set by setTarget when this event is added to another PooledEvent; it is where setError
     * propagates.
     */
    private PooledEvent parent;

    public static final int defaultSize() {
	return 0;
    }

    /**
     * Example: with level 0, adding members A then B gives them levels 0 and 1; each member also
     * takes the current mode.
     */
    public void addMember(Attachable member) {
	this.members.add(member);
	member.setTarget(this, this.level++);
	member.setMode(this.mode);
    }

    /**
     * A PooledEvent member's reset clears its parent, so its later errors stop propagating up to
     * this event.
     */
    public void removeMember(Attachable member) {
	this.members.remove(member);
	member.reset();
    }

    public void reset() {
	this.parent = null;
    }

    public void setIndex(int i) {
	this.index = i;
    }

    public int getIndex() {
	return this.index;
    }

    public void onRelease() {
	// Removes members from the end until the list is empty, resetting each one.
	while (!this.members.isEmpty()) {
	    this.removeMember((Attachable)this.members.last());
	}
    }

    public void setLevel(int i) {
	this.level = i;
    }

    public void setValue(int i, Object obj) {
	// The array grows to i + 5 rather than i + 1, leaving room for nearby indices: on an empty
	// array, setValue(2, x) makes a length-7 array. A negative i throws
	// ArrayIndexOutOfBoundsException.
	if (i >= this.slots.length) {
	    Object[] grown = new Object[i + 5];
	    System.arraycopy(this.slots, 0, grown, 0, this.slots.length);
	    this.slots = grown;
	}
	this.slots[i] = obj;
    }

    public void flush() {
	Arrays.fill(this.slots, null);
    }

    public Object getValue(int i) {
	// Indices past the end read as null instead of throwing, the same as slots never set.
	return i < this.slots.length ? this.slots[i] : null;
    }

    public void init() {
	this.index = 0;
	this.flush();
	this.clearError();
	this.setMode(0);
    }

    public boolean hasMode() {
	return this.mode != 0;
    }

    public void update() {
	this.index++;
    }

    public void stop() {
	this.setMode(0);
	this.flush();
    }

    /**
     * Only the current members are updated here; members added later pick up the mode in
     * addMember.
     */
    public void setMode(int i) {
	this.mode = i;
	Cursor it = this.members.iterator();
	while (it.hasNext()) {
	    ((Attachable)it.next()).setMode(i);
	}
	// The Cursor comes from the pooled list and is deleted once the loop ends.
	it.delete();
    }

    public boolean isReady() {
	return this.ready;
    }

    public void setError(Exception exception) {
	this.error = exception;
	// Walks up the parent chain, so the root ends up holding the latest error from any descendant.
	if (this.parent != null) {
	    this.parent.setError(exception);
	}
    }

    public Exception getError() {
	return this.error;
    }

    public void clearError() {
	this.error = null;
    }

    public Object putLink(Object key, Object value) {
	return this.links.put(key, value);
    }

    public Object getLink(Object key) {
	return this.links.get(key);
    }

    public void writeTo(OutputStream outputstream) {
	try {
	    // Failures are recorded through setError instead of being thrown; callers check getError
	    // afterwards.
	    ObjectOutputStream out = new ObjectOutputStream(outputstream);
	    out.writeInt(this.index);
	    out.writeObject(this.slots);
	    out.flush();
	} catch (IOException e) {
	    this.setError(e);
	}
    }

    public void readFrom(InputStream inputstream) {
	try {
	    ObjectInputStream in = new ObjectInputStream(inputstream);
	    this.index = in.readInt();
	    this.slots = (Object[])in.readObject();
	} catch (Exception e) {
	    this.setError(e);
	}
    }

    protected void onFirstActivate() {
	// Registers for frame clock events, which receiveEvent turns into counter increments.
	this.listenTo(FrameClock.SERVICE_ID);
    }

    protected void onActivate() {
	super.onActivate();
    }

    public void setPriority(int i) {
	this.priority = i;
    }

    protected int getPriority() {
	return this.priority;
    }

    public void setTarget(PooledEvent pooledevent, int i) {
	this.parent = pooledevent;
    }

    public void markReady() {
	this.ready = true;
    }

    public void receiveEvent(Event event) {
	this.update();
    }

    public void validateObject() throws InvalidObjectException {
	if (this.links == null) {
	    this.links = PooledHashMap.createDefault();
	}
    }

    public static PooledEvent obtain(ManagedObject obj) {
	PooledEvent pooledevent = (PooledEvent)pool.acquire();
	// Attaches the acquired event to obj under the shared class tag.
	pooledevent.attachTo(obj, tag);
	return pooledevent;
    }

    public void delete() {
	pool.release(this);
    }

    /**
     * Creates a new link map, member list and empty slot array, and zeroes every other instance
     * field; reset clears the parent.
     */
    public void reuse() {
	super.reuse();
	this.links = PooledHashMap.createDefault();
	this.members = PooledArrayList.create();
	this.slots = new Object[0];
	this.index = 0;
	this.level = 0;
	this.mode = 0;
	this.priority = 0;
	this.ready = false;
	this.error = null;
	this.reset();
    }

    /**
     * Members are detached before the list is deleted, since onRelease needs the list;
     * super.recycle runs last.
     */
    public void recycle() {
	this.onRelease();
	this.members.delete();
	this.links.delete();
	super.recycle();
    }

    // XOR each character with a five-value rolling key
    private static String decryptString(String obf) {
        char[] arr = obf.toCharArray();
        final int len = arr.length;
        for (int i = 0; i < len; i++) {
            arr[i] ^= i % 5 == 0 ? 97 : ((i % 5 == 1) ? 32 : ((i % 5 == 2) ? 27 : ((i % 5 == 3) ? 20 : 64)));
        }
        return new String(arr);
    }
}
