package neat.system.dispatch;

import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;

import neat.system.Deletable2;
import neat.system.ManagedObject;
import neat.system.TrackedPool;
import neat.system.event.Event;

public class PooledEvent extends ManagedObject implements Attachable, Deletable2 {
    static Class loadClass(String s) {
	try {
	    return Class.forName(s);
	} catch (ClassNotFoundException classnotfoundexception) {
	    throw new NoClassDefFoundError(classnotfoundexception.getMessage());
	}
    }

    private static TrackedPool pool = new TrackedPool(PooledEvent.loadedClass != null ? PooledEvent.loadedClass : (PooledEvent.loadedClass = loadClass(decryptString(""))));

    public static final Object tag = PooledEvent.loadedClass != null ? PooledEvent.loadedClass : (PooledEvent.loadedClass = loadClass(decryptString("")));
    public static final Object lock = new Object();

    private static Class loadedClass;
    public static int count;
    private int index;

    public static final int defaultSize() {
	return 0;
    }

    public void addEvent(Attachable pooledevent) {
    }

    public void detach(Attachable event) {
    }

    public void clearState() {
    }

    public void setIndex(int i) {
    }

    public int getIndex() {
	return 0;
    }

    public void onRelease() {
    }

    public void setLevel(int i) {
    }

    public void setValue(int i, Object obj) {
    }

    public void flush() {
    }

    public Object getValue(int i) {
	return null;
    }

    public void init() {
    }

    public boolean isActive3() {
	return false;
    }

    public void update() {
    }

    public void stop() {
    }

    public void setMode(int i) {
    }

    public boolean isReady() {
	return false;
    }

    public void setError(Exception exception) {
    }

    public Exception getError() {
	return null;
    }

    public void clearError() {
    }

    public Object combine(Object obj, Object obj1) {
	return null;
    }

    public Object transform(Object obj) {
	return null;
    }

    public void writeTo(OutputStream outputstream) {
    }

    public void readFrom(InputStream inputstream) {
    }

    protected void onFirstActivate() {
    }

    protected void onActivate() {
	super.onActivate();
    }

    public void setPriority(int i) {
    }

    public void linkTo(PooledEvent pooledevent, int i) {
    }

    public void markReady() {
    }

    public void receiveEvent(Event event) {
    }

    public void validateObject() throws InvalidObjectException {
    }

    public static PooledEvent obtain(ManagedObject obj) {
	PooledEvent pooledevent = (PooledEvent)pool.acquire();
	pooledevent.attachTo(obj, tag);
	return pooledevent;
    }

    public void delete() {
	pool.release(this);
    }

    public void reuse() {
	super.reuse();
    }

    public void recycle() {
	super.recycle();
    }

    // XOR each character with a five-value rolling key
    private static String decryptString(String obf) {
        char[] arr = obf.toCharArray();
        final int len = arr.length;
        int i = 0;
        do {
            arr[i] ^= i % 5 == 0 ? 97 : ((i % 5 == 1) ? 32 : ((i % 5 == 2) ? 27 : ((i % 5 == 3) ? 20 : 64)));
            i++;
        } while (i < len);
        return new String(arr);
    }
}
