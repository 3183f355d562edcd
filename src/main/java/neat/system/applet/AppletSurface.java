/*
 * Connects a host display component to the engine. It loads and caches named resources, turns
 * cached raw bytes into text or images when asked, navigates the browser, and turns AWT and
 * DirectX input into pooled engine events. Instances come from a shared pool through create, which
 * binds the host and registers the surface as its input listener. reuse builds the object cache
 * and handle list and recycle tears them down, so those fields are usable only between the two
 * calls. A document load runs through a ResourceLoader, and flushLoaded moves its finished results
 * into the object cache. Keys for loading and saving are a fixed tag plus a domain derived from
 * the host's root URL.
 */
package neat.system.applet;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;

import neat.Debug;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.SharedTextBuilder;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.pool.Cursor;
import neat.system.Restorable;
import neat.system.ManagedObject;
import neat.system.TrackedPool;
import neat.system.dispatch.PooledEvent;
import neat.system.event.Event;
import neat.system.graphics.renderer.RendererCore;
import neat.system.pool.RefCounted;
import neat.system.timing.FrameClock;
import neat.system.wrapper.directx.DxInputEvent;
import neat.system.wrapper.directx.DxInputListener;

public class AppletSurface extends ManagedObject implements Restorable, AssetService, KeyListener, MouseListener, MouseMotionListener, DxInputListener
{

    /**
     * Wait limits in milliseconds; the memory-recovery pauses in loadImage and createImage use
     * SHORT_TIMEOUT.
     */
    public static final int MID_TIMEOUT=5000;
    public static final int SHORT_TIMEOUT=500;
    public static final int MAX_TIMEOUT=50000;

    /**
     * Prefix that buildKey puts before the domain in every load and save key.
     */
    private static PooledString baseTag = PooledString.fromString(decodeText(""));
    private static PooledString sessionTag = PooledString.fromString(decodeText(""));
    private static TrackedPool pool = new TrackedPool(AppletSurface.class);

    /**
     * Serves both as the attachment key passed to attachTo and as the link key under which the
     * host is stored in PooledEvent, so validateObject can find it again.
     */
    public static final Object lockKey=AppletSurface.class;
    /**
     * Transient, so it is not serialized; validateObject restores it from the PooledEvent link
     * after deserialization.
     */
    private transient DisplayHost host=null;
    private PooledHashMap objectCache=null;
    private PooledArrayList handles=null;
    private ResourceLoader loader=null;
    /**
     * Which mouse button the DirectX path believes is held, used to tag move events with that
     * button.
     */
    private boolean leftPressed=false;
    private boolean middlePressed=false;
    private boolean rightPressed=false;
    /**
     * Modifier state kept by hand for DirectX key events, because those events are turned into
     * pooled AWT-style key events here and the modifier bits are set from these flags.
     */
    private boolean shiftDown=false;
    private boolean ctrlDown=false;

    /**
     * A loader that has finished, whether loaded or failed, is discarded before a new load starts.
     * One that is still running makes this throw, so only one load can be in progress at a time.
     */
    public void loadDocument(PooledString name, boolean synchronous) {
        if (loader!=null) {
            if (loader.isLoaded() || loader.isFailed())
                releaseEngine();
            else
                throw new RuntimeException(decodeText(""));
        }
        loader=ResourceLoader.obtain();
        PooledString domainKey=buildDomainKey();
        loader.start(name,synchronous,domainKey,host.getRootURL(),host.getRootPath());
        // The domain key is deleted right after start, so start has to take what it needs from it
        // during the call.
        domainKey.delete();
        // Flushing straight away lets a synchronous load put its results into the cache before
        // this method returns.
        flushLoaded();
    }

    /**
     * Returns true only while a loader is still held after a finished load has been flushed. It
     * returns false when no loader exists, including just after a completed load has been moved
     * into the cache and the loader released.
     */
    public boolean isReady() {
        if (loader==null)
            return false;
        else
            if (loader.isLoaded()) {
                flushLoaded();
                if (loader==null)
                    return false;
            }
        return true;
    }

    /**
     * True only when a started loader has reported failure; a successful load is flushed and its
     * loader dropped, so it never reaches this as true.
     */
    public boolean isDone() {
        if (loader==null)
            return false;
        if (loader.isStarted()==false)
            return false;
        return loader.isFailed();
    }

    /**
     * With no loader there is nothing pending, so progress reads as complete (100).
     */
    public int getProgress() {
        if (loader==null)
            return 100;
        else
            return loader.getProgress();
    }

    private void releaseEngine() {
        if (loader!=null) {
            loader.delete();
            loader=null;
        }
    }

    /**
     * Does nothing until the loader has started and finished loading. It then copies every result
     * entry into objectCache, deletes the iterator and the result map, and releases the loader.
     * The next isReady or isDone call therefore sees no loader.
     */
    private void flushLoaded() {
        if (loader==null)
            return;
        if (loader.isStarted()==false)
            return;
        if (loader.isLoaded()) {
            PooledHashMap res=loader.takeResult();
            Cursor it=res.entryIterator();
            while (it.hasNext()) {
                PooledString key=(PooledString)it.next();
                Object value=res.get(key);
                objectCache.put(key,value);
            }
            it.delete();
            res.delete();
            res=null;
            releaseEngine();
        }
        return;
    }

    /**
     * Saves one key/value entry under the given name, scoped by the same domain key as loads, and
     * returns whether the save succeeded. A copy of value is handed to the saver, so the caller
     * keeps ownership of its own string.
     */
    public boolean setupSource(PooledString name, PooledString key, PooledString value) {
        ResourceSaver saver=ResourceSaver.obtain();
        saver.addEntry(key,value.duplicate());
        PooledString domainKey=buildDomainKey();
        boolean success=saver.trySave(name,domainKey,host.getRootPath());
        domainKey.delete();
        saver.delete();
        return success;
    }

    private void clearCache() {
        objectCache.clearAndDelete();
    }

    /**
     * Runs unregister for each handle, so every registered handle is removed and released.
     */
    private void detachAll() {
        Cursor it=handles.iterator();
        while (it.hasNext())
            unregister((ServiceHandle)it.next());
        it.delete();
    }

    /**
     * Prefers the host component's toolkit and falls back to the default toolkit when the host has
     * no component.
     */
    private Toolkit getToolkit() {
        Component component=host.getComponent();
        if (component!=null)
            return component.getToolkit();
        else
            return Toolkit.getDefaultToolkit();
    }

    /**
     * Blocks the calling thread, polling every 50 ms, until the image reports a complete frame or
     * all its bits. It gives up early on error or abort. The result is true only if a frame or
     * full image became available.
     */
    private boolean waitForImage(Image i) {
        Toolkit toolkit=getToolkit();
        // A width and height of -1 ask for the image at its natural size; no observer is passed
        // because this method polls instead.
        boolean flag=toolkit.prepareImage(i,-1,-1,null);
        while (flag==false) {
            Thread.yield();
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException e) {}
            int j=toolkit.checkImage(i,-1,-1,null);
            flag=(j&(ImageObserver.FRAMEBITS|ImageObserver.ALLBITS))!=0;
            // stop waiting once loading has failed or was aborted
            if ((j&(ImageObserver.ERROR|ImageObserver.ABORT))!=0)
                break;
        }
        return flag;
    }

    private PooledString buildDomainKey() {
        PooledString domainName=null;
        PooledString c=null;
        URL url=host.getRootURL();
        if (url!=null) {
            String s=url.getHost();
            if (s!=null) {
                c=PooledString.fromString(s);
                domainName=TextFactory.normalize(c);
                c.delete();
                c=null;
                int i=0;
                int j=domainName.lastIndexOf('.');
                // named hosts are cut down to their last two labels, numeric ones are kept whole
                if (j>0) {
                    boolean flag=true;
                    // Scans the characters after the last dot; digits and ':' alone mark the host
                    // as numeric.
                    for (int k=domainName.size()-1; k>j; k--) {
                        char ch=domainName.charAt(k);
                        if ((ch<'0' || ch>'9') && ch!=':') {
                            flag=false;
                            break;
                        }
                    }
                    if (flag==false) {
                        // Finds the dot before the last one. If none exists, l becomes 0, and i=0
                        // below means the whole name is kept.
                        int l=domainName.lastIndexOfFrom('.',j-1);
                        if (l<0)
                            l=0;
                        else
                            l++;
                        i=l;
                    }
                }
                if (i>0)
                    c=domainName.substring(i);
                else
                    c=domainName.duplicate();
                domainName.delete();
                domainName=c;
            }
        }
        c=buildKey(domainName);
        if (domainName!=null) {
            domainName.delete();
            domainName=null;
        }
        return c;
    }

    /**
     * Joins the base tag and the optional domain into a new frozen string, which the caller must
     * delete.
     */
    protected static PooledString buildKey(PooledString domain) {
        TextBuilder builder=TextBuilder.obtain();
        builder.appendText(baseTag);
        if (domain!=null)
            builder.appendText(domain);
        return builder.freeze();
    }

    public void openUrl(PooledString address) {
        navigate(address,true);
    }

    /**
     * Asks the applet context to show dest, resolved against the document base, with a target
     * chosen by frame. Any failure, or having no applet service, falls back to the renderer
     * opening dest itself.
     */
    public void navigate(PooledString dest, boolean frame) {
        AppletHost appletService=host.getAppletService();
        if (appletService!=null) {
            try {
                URL newurl=new URL(appletService.getDocumentBase(),dest.toString());
                PooledString target;
                if (frame)
                    target=PooledString.fromString(decodeText(""));
                else
                    target=PooledString.fromString(decodeText(""));
                appletService.configure(newurl,target);
                target.delete();
                return;
            }
            catch (Throwable e) {}
        }
        ((RendererCore)lookup(RendererCore.RENDERER_KEY)).openDocument(dest);
    }

    /**
     * Returns null when there is no applet service or the call throws.
     */
    public PooledString getDocumentBase() {
        AppletHost appletService=host.getAppletService();
        if (appletService!=null) {
            try {
                return appletService.getConfig();
            }
            catch (Throwable e) {}
        }
        return null;
    }

    /**
     * Runs once. It stores the host under lockKey so that validateObject can restore it after
     * deserialization, and it subscribes to the frame clock so that receiveEvent can flush
     * finished loads.
     */
    protected void onFirstActivate() {
        initHandler();
        PooledEvent event=(PooledEvent)lookup(PooledEvent.tag);
        event.putLink(lockKey,host);
        listenTo(FrameClock.SERVICE_ID);
    }

    protected void onActivate() {
        super.onActivate();
    }

    /**
     * Each event received through the frame clock subscription polls the loader, so finished
     * asynchronous loads reach the cache without an explicit isReady call.
     */
    public void receiveEvent(Event e) {
        flushLoaded();
    }

    public void register(ServiceHandle handler) {
        handles.add(handler);
    }

    /**
     * Throws if the handler was never registered. Otherwise the handler is released, so the caller
     * must not use it afterwards.
     */
    public void unregister(ServiceHandle handler) {
        if (handles.remove(handler)==false)
            throw new RuntimeException((new StringBuffer(decodeText(""))).append(handler).toString());
        handler.release();
    }

    public boolean isRegistered(ServiceHandle handler) {
        return handles.contains(handler);
    }

    public Object loadObject(PooledString key) {
        return objectCache.get(key);
    }

    /**
     * On a cache miss, reads the bytes through TextFactory and caches them as a buffer under a
     * copy of the key. It returns null if no bytes exist or if the cached value is some other
     * type, such as text or an image that was already converted.
     */
    public PooledBuffer loadBuffer(PooledString key) {
        Object value=objectCache.get(key);
        if (value==null) {
            byte b[]=TextFactory.loadBytes(key);
            if (b==null)
                return null;
            PooledBuffer buf=PooledBuffer.obtain(b,b.length);
            objectCache.put(key.duplicate(),buf);
            return buf;
        }
        if (value instanceof PooledBuffer)
            return (PooledBuffer)value;
        else
            return null;
    }

    /**
     * Turns a cached byte buffer into text with the platform default charset and replaces the
     * cache entry with that text, so later calls return the string directly. An IOException is
     * swallowed and whatever was read up to that point is kept. Values of any other type give
     * null.
     */
    public PooledString resolvePath(PooledString key) {
        Object value=objectCache.get(key);
        if (value instanceof PooledString)
            return (PooledString)value;
        if (value instanceof PooledBuffer) {
            PooledBuffer buf=(PooledBuffer)value;
            BufferedReader in=new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf.getData(),0,buf.getLength())));
            TextBuilder b=SharedTextBuilder.acquire();
            try {
                for (int i; (i=in.read())>=0; )
                    b.appendChar((char)i);
                in.close();
            }
            catch (IOException e) {}
            PooledString s=b.freeze();
            // The existing entry is removed before a fresh copy of the caller's key is stored with
            // the new value.
            objectCache.removeKey(key);
            objectCache.put(key.duplicate(),s);
            return s;
        }
        return null;
    }

    /**
     * Decodes a cached byte buffer into an Image, waits for it to load, and caches the Image in
     * place of the bytes, so the decode happens only once per key. A negative format copies the
     * decoded image into a new offscreen image from createImage and flushes the original.
     */
    public Image loadImage(PooledString key, int format) {
        Object value=objectCache.get(key);
        if (value instanceof Image)
            return (Image)value;
        if (value instanceof PooledBuffer) {
            PooledBuffer data=(PooledBuffer)value;
            int attempts=0;
            while (true) {
                Image i;
                try {
                    i=getToolkit().createImage(data.getData(),0,data.getLength());
                    if (i==null)
                        return null;
                    waitForImage(i);
                    if (format<0) {
                        if (Debug.out!=null)
                            Debug.out.println((new StringBuffer()).append(decodeText("")).append(key).append("").toString());
                        Image newimage=createImage(i.getWidth(null),i.getHeight(null));
                        if (newimage!=null) {
                            newimage.getGraphics().drawImage(i,0,0,null);
                            try {
                                i.flush();
                            }
                            catch (Throwable t) {}
                            i=newimage;
                        }
                    }
                }
                catch (Throwable t) {
                    // Any failure leads to a retry after about a second of forced garbage
                    // collection. The counter reaches 1 and 2 on the first two failures and
                    // retries, and the third failure throws with the key, buffer length and cause.
                    if (++attempts>=3)
                        throw new RuntimeException((new StringBuffer()).append(decodeText("")).append(key).append(decodeText("")).append(data.getLength()).append(decodeText("")).append(TextFactory.describe(t)).toString());
                    // give the VM a chance to free memory before the next attempt
                    try {
                        System.gc();
                        Thread.yield();
                        Thread.sleep(SHORT_TIMEOUT);
                        System.gc();
                        Thread.yield();
                        Thread.sleep(SHORT_TIMEOUT);
                    }
                    catch (Throwable t2) {}
                    continue;
                }
                objectCache.removeKey(key);
                objectCache.put(key.duplicate(),i);
                return i;
            }
        }
        return null;
    }

    /**
     * Returns null when the host has no component. Failures are retried with the same garbage
     * collection pauses as loadImage, and the third failure throws with the requested size.
     */
    public Image createImage(int w, int h) {
        Image i=null;
        int attempts=0;
        while (true) {
            try {
                Component component=host.getComponent();
                if (component!=null)
                    i=component.createImage(w,h);
                return i;
            }
            catch (Throwable t) {
                if (++attempts>=3)
                    throw new RuntimeException((new StringBuffer()).append(decodeText("")).append(w).append(decodeText("")).append(h).append(decodeText(""))
                        .append(TextFactory.describe(t)).toString());
                // give the VM a chance to free memory before the next attempt
                try {
                    System.gc();
                    Thread.yield();
                    Thread.sleep(SHORT_TIMEOUT);
                    System.gc();
                    Thread.yield();
                    Thread.sleep(SHORT_TIMEOUT);
                }
                catch (Throwable t2) { }
            }
        }
    }

    /**
     * Resolves key against the root URL when there is one, otherwise as an absolute URL. Only an
     * Applet host can supply audio; anything else, and any exception, gives null.
     */
    public AudioClip loadAudio(PooledString key) {
        try {
            URL rootUrl=host.getRootURL();
            URL url;
            if (rootUrl==null)
                url=new URL(key.toString());
            else
                url=new URL(rootUrl,key.toString());
            Component c=host.getComponent();
            if ((c instanceof Applet)==false)
                return null;
            else
                return ((Applet)c).getAudioClip(url);
        }
        catch (Throwable t) {
            return null;
        }
    }

    public void receiveEvent(RefCounted r) {
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

    /**
     * Needed after deserialization because host is transient. It takes the host back from the link
     * that onFirstActivate stored under lockKey and registers again for its input.
     */
    public void validateObject() throws InvalidObjectException {
        PooledEvent event=(PooledEvent)lookup(PooledEvent.tag);
        host=(DisplayHost)event.getLink(lockKey);
        host.addListener(this);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        addEvent(PooledMousePress.obtain(e));
    }

    public void mouseReleased(MouseEvent e) {
        addEvent(PooledMouseRelease.obtain(e));
    }

    public void mouseDragged(MouseEvent e) {
        addEvent(PooledMouseMove.obtain(e));
    }

    public void mouseMoved(MouseEvent e) {
        addEvent(PooledMouseDrag.obtain(e));
    }

    public void keyPressed(KeyEvent e) {
        addEvent(PooledKeyEvent.obtain(e));
    }

    public void keyReleased(KeyEvent e) {
        addEvent(PooledKeyRelease.obtain(e));
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Turns raw DirectX input into the same pooled events that the AWT listeners produce. The
     * mouse and key checks are separate chains, so one event can produce both a mouse and a key
     * event.
     */
    public void dxEventHappened(DxInputEvent e) {
        if (e.isMousePressedEvent()) {
            // A press while any button is flagged clears all flags instead of recording the new
            // button. Example: left down sets leftPressed, then a press of another button before
            // release clears everything.
            if (leftPressed || middlePressed || rightPressed) {
                leftPressed=false;
                middlePressed=false;
                rightPressed=false;
            }
            else {
                leftPressed=e.code==DxInputEvent.DXINPUTEVENT_MOUSE_BUTTON_0;
                middlePressed=e.code==DxInputEvent.DXINPUTEVENT_MOUSE_BUTTON_1;
                rightPressed=e.code==DxInputEvent.DXINPUTEVENT_MOUSE_BUTTON_2;
            }
            addEvent(PooledMousePress.obtain(e));
        }
        else if (e.isMouseReleasedEvent()) {
            leftPressed=false;
            middlePressed=false;
            rightPressed=false;
            addEvent(PooledMouseRelease.obtain(e));
        }
        else if (e.isMouseMovedEvent()) {
            // While a button is flagged, the move event's code is rewritten to that button and the
            // event is sent as PooledMouseMove; with no button held it goes out as
            // PooledMouseDrag.
            if (leftPressed) {
                e.code=DxInputEvent.DXINPUTEVENT_MOUSE_BUTTON_0;
                addEvent(PooledMouseMove.obtain(e));
            }
            else if (middlePressed) {
                e.code=DxInputEvent.DXINPUTEVENT_MOUSE_BUTTON_1;
                addEvent(PooledMouseMove.obtain(e));
            }
            else if (rightPressed) {
                e.code=DxInputEvent.DXINPUTEVENT_MOUSE_BUTTON_2;
                addEvent(PooledMouseMove.obtain(e));
            }
            else {
                addEvent(PooledMouseDrag.obtain(e));
            }
        }
        else if (e.isMouseLeftEvent()) {
            leftPressed=false;
            middlePressed=false;
            rightPressed=false;
        }
        // Shift and control state is tracked from the key events themselves and ORed into each
        // event's modifiers. A pressed Shift key therefore already carries SHIFT_MASK.
        if (e.isKeyPressedEvent()) {
            PooledKeyEvent key=PooledKeyEvent.obtain(e);
            if (key.keyCode==KeyEvent.VK_SHIFT)
                shiftDown=true;
            if (key.keyCode==KeyEvent.VK_CONTROL)
                ctrlDown=true;
            if (shiftDown)
                key.modifiers|=KeyEvent.SHIFT_MASK;
            if (ctrlDown)
                key.modifiers|=KeyEvent.CTRL_MASK;
            addEvent(key);
        }
        else
            if (e.isKeyReleasedEvent()) {
            PooledKeyRelease key=PooledKeyRelease.obtain(e);
            if (key.keyCode==KeyEvent.VK_SHIFT)
                shiftDown=false;
            if (key.keyCode==KeyEvent.VK_CONTROL)
                ctrlDown=false;
            if (shiftDown)
                key.modifiers|=KeyEvent.SHIFT_MASK;
            if (ctrlDown)
                key.modifiers|=KeyEvent.CTRL_MASK;
            addEvent(key);
        }
        else if (e.isSetFocusEvent()) {
            leftPressed=false;
            middlePressed=false;
            rightPressed=false;
            shiftDown=false;
            ctrlDown=false;
        }
        else if (e.isKillFocusEvent()) {
            leftPressed=false;
            middlePressed=false;
            rightPressed=false;
            shiftDown=false;
            ctrlDown=false;
        }
    }

    /**
     * Takes an instance from the pool, binds the host before attaching to the parent under
     * lockKey, and then registers it for the host's input.
     */
    public static AppletSurface create(ManagedObject parent, DisplayHost host) {
        AppletSurface surface=(AppletSurface)pool.acquire();
        surface.host=host;
        surface.attachTo(parent,lockKey);
        host.addListener(surface);
        return surface;
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Called when the pool hands out an instance; it creates a fresh, empty cache and handle list.
     */
    public void reuse() {
        super.reuse();
        objectCache=PooledHashMap.createDefault();
        handles=PooledArrayList.create();
    }

    /**
     * Stops host input first, then unregisters and releases every handle, releases any loader, and
     * deletes the cached values before the cache itself. After this the instance holds no host,
     * cache or handle list.
     */
    public void recycle() {
        if (host!=null) {
            host.removeListener(this);
            host=null;
        }
        detachAll();
        handles.delete();
        handles=null;
        releaseEngine();
        clearCache();
        objectCache.delete();
        objectCache=null;
        super.recycle();
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Transforms the text one character at a time, XORing each character with one of five key
     * values picked by its position modulo 5. An empty string is returned unchanged.
     */
    private static String decodeText(String text) {
        char[] arr = text.toCharArray();
        int base = arr.length;
        int n = base != 1 ? 1 : 0;
        int i=0;
        while (true) {
            if (n!=0) {
                if (i>=base) {
                    return new String(arr);
                } else {
                    n=0;
                    continue;
                }
            }
            char[] cip = arr;
            int val = i;
            do {
                int v = cip[val];
                int key;
                switch (i % 5) {
                    case 0: key=48; break;
                    case 1: key=61; break;
                    case 2: key=35; break;
                    case 3: key=81; break;
                    default: key=36;
                }
                cip[val] = (char)(v ^ key);
                i+=1;
                if (base!=0) {
                    n=1;
                    break;
                } else {
                    cip=arr;
                    val=base;
                }
            } while (true);
        }
    }

}
