/*
 * Keeps one page record for its parent scene. On activation it binds the source snapshot and loads
 * the saved page through the applet surface, falling back to a shadow of the fallback entry. It
 * then refreshes two text parts from a worker reply and fills any still missing parts from the
 * parent's presets. savePage serializes the page back to the surface and, when border mode is on,
 * sends the bracketed signature of the parts if it changed. Requests stored by apply are bound on
 * the next tick, and queued members are then attached one per tick; instances come from a shared
 * pool.
 */
package app.applet;

import app.applet.page.CacheEntry;
import app.applet.page.EntryStore;
import app.applet.page.OverlayData;
import app.applet.page.PageData;
import app.applet.page.PageSpec;
import framework.applet.shadow.RequestHandle;
import app.applet.page.RequestInfo;
import app.applet.page.Snapshot;
import app.core.PageListener;
import app.ui.SpriteEffect;
import engine.binding.ResourceBinding;
import app.scene.SceneBase;
import app.net.BaseScene;
import neat.pool.CodeCheck;
import neat.pool.Cursor;
import neat.pool.PooledArrayList;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.cache.BoundMember;
import neat.cache.ReflectiveBinder;
import neat.cache.TextTableSerializer;
import neat.system.TrackedPool;
import neat.system.applet.AppletSurface;

public class PageController extends PooledElement implements PageListener {

    /**
     * Name given to the entry store when getOrCreateEntry first creates it.
     */
    private static final PooledString DEFAULT_KEY = PooledString.fromString(decodeString(""));
    /**
     * Name and parameter key used for every entry that getOrCreateEntry creates.
     */
    private static final PooledString FALLBACK_KEY = PooledString.fromString(decodeString(""));

    /**
     * The first three values double as slot indexes in buildSignature and parseSignature: slot 0
     * is partOne, slot 1 is partTwo, and slot 2 is written and read but never stored.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_PRIMARY = 1;
    private static final int MODE_SECONDARY = 2;
    private static final int MODE_TERTIARY = 3;

    /**
     * getInstance acquires from this pool and delete returns the instance to it.
     */
    private static TrackedPool instancePool = new TrackedPool(PageController.class); private static Class ownerClass;

    /**
     * Key of the snapshot bound by bindSource; releaseHandle uses it to find and remove that node
     * from the parent, then deletes it.
     */
    private PooledString snapshotKey = null;
    private PageData page = null;
    /**
     * Signature last sent or parsed; it is compared against so an unchanged signature is neither
     * resent nor parsed again.
     */
    private PooledString lastSignature = null;
    /**
     * Request handle stored by apply and bound, then cleared, by the next detachRequest.
     */
    private RequestHandle pendingRequest = null;
    private boolean flagged;
    private PooledString scratch = null;
    /**
     * Members collected by apply; detachRequest pops one per call and deletes the list once it is
     * empty.
     */
    private PooledArrayList requestList = null;
    private OverlayData overlay = null;
    /**
     * Copied into activeThreshold by each savePage that has a page entry; until then
     * activeThreshold keeps the int default of zero.
     */
    public volatile int updateInterval = 50;
    private int activeThreshold;

    private void bindSource()
    {
        // Any earlier snapshot node is removed first, so rebinding never leaves two of them in the
        // parent.
        releaseHandle();
        PageSpec spec = (PageSpec) sourceScene;
        if (spec.sourceEntry != null) {
            BoundMember bound = spec.sourceEntry.nextShadow();
            if (!(bound instanceof Snapshot)) {
                // A source entry whose next shadow is not a Snapshot is a hard error instead of
                // being skipped.
                throw new RuntimeException(new StringBuffer(decodeString("")).append(spec.sourceEntry).toString());
            }
            snapshotKey = bound.getKey().duplicate();
            parent.bindRequest((Snapshot) bound);
        }
    }

    private void releaseHandle()
    {
        if (snapshotKey != null) {
            SpriteEffect found = (SpriteEffect) parent.getNodeByKey(snapshotKey);
            if (found != null) {
                parent.removeNode(found);
            }
            snapshotKey.delete();
            snapshotKey = null;
        }
    }

    public PageData getPage()
    {
        return page;
    }

    public void loadPage()
    {
        // The previous page is released before loading, so repeated loads never hold two pages.
        if (page != null) {
            page.delete();
            page = null;
        }
        PooledString prefix = PooledString.fromString(decodeString(""));
        PooledString fullKey = TextFactory.combine(prefix, parent.getRootKey());
        prefix.delete();
        AppletSurface surface = (AppletSurface) parent.getService(AppletSurface.lockKey);
        // The surface is asked to load the document only when the combined key has content.
        if (fullKey.size() > 0) {
            surface.loadDocument(fullKey, true);
        }
        fullKey.delete();
        PageSpec spec = (PageSpec) getSpec();
        if (spec.pageEntry != null) {
            // the saved page is the entry savePage wrote: pageEntry.key + rootKey
            ReflectiveBinder binder = ReflectiveBinder.obtain();
            page = (PageData) binder.invokeMember(surface, parent.getRootKey(), spec.pageEntry.key, spec.pageEntry.key);
            binder.delete();
        }
        // The fallback entry is consulted only when the saved lookup yields nothing or no page
        // entry is configured.
        if (page == null && spec.fallbackEntry != null) {
            page = (PageData) spec.fallbackEntry.nextShadow();
        }
        if (page == null) {
            // With neither a saved nor a fallback page, activation fails here instead of running
            // on without a page.
            throw new RuntimeException(decodeString(""));
        }
        // The worker reply runs first, so parts it supplies win and presets fill only what is
        // still null; both steps read the page, so they must follow its assignment.
        refreshFromSource();
        fillMissingParts();
    }

    public void savePage()
    {
        // Calling this before a page is loaded is a no-op.
        if (page == null) {
            return;
        }
        PageSpec spec = (PageSpec) getSpec();
        if (spec.pageEntry != null) {
            TextTableSerializer ser = TextTableSerializer.obtain();
            PooledString serialized = ser.serialize(page);
            ser.delete();
            // The threshold that updateSelection and hasValidSelection check is refreshed only
            // here, and only when a page entry exists.
            activeThreshold = updateInterval;
            PooledString archivePrefix = PooledString.fromString(decodeString(""));
            PooledString archiveName = TextFactory.combine(archivePrefix, parent.getRootKey());
            archivePrefix.delete();
            // The serialized page is written only when the archive name has content, under
            // pageEntry.key joined with the root key.
            if (archiveName.size() > 0) {
                PooledString entryKey = TextFactory.combine(spec.pageEntry.key, parent.getRootKey());
                AppletSurface surface = (AppletSurface) parent.getService(AppletSurface.lockKey);
                surface.setupSource(archiveName, entryKey, serialized);
                entryKey.delete();
            }
            archiveName.delete();
            serialized.delete();
        }
        // The signature check runs even when no page entry is configured.
        updateSignature();
    }

    public PooledString getSourceKey()
    {
        // page must be non-null here. A stored source reference wins; otherwise the surface's
        // document base is used, and null results when there is neither.
        if (page.sourceRef != null) {
            return page.sourceRef.duplicate();
        }
        AppletSurface surface = (AppletSurface) parent.getService(AppletSurface.lockKey);
        if (surface != null) {
            PooledString base = surface.getDocumentBase();
            if (base != null) {
                return base;
            }
        }
        return null;
    }

    private void updateSignature()
    {
        // Nothing is sent unless border mode is on.
        if (!Config.hasBorder) {
            return;
        }
        PooledString sig = buildSignature();
        // A null signature means both parts are empty, so nothing is sent.
        if (sig == null) {
            return;
        }
        // Example: partOne "Ann" and an empty partTwo give "[Ann][][]", which is sent only if it
        // differs from lastSignature.
        if (!sig.equals(lastSignature)) {
            if (lastSignature != null) {
                lastSignature.delete();
            }
            lastSignature = sig.duplicate();
            PooledString host;
            // The target host is the configured border image when set, otherwise the page's source
            // key.
            if (Config.borderImage == null) {
                host = getSourceKey();
            } else {
                host = Config.borderImage.duplicate();
            }
            TextBuilder body = TextBuilder.obtain();
            body.appendText(Config.borderBottom);
            // The body is borderBottom followed by the signature, either formatted through
            // borderLeft or appended raw.
            if (Config.borderLeft != null) {
                TextFactory.appendValue(body, Config.borderLeft, sig);
            } else {
                body.appendText(sig);
            }
            PooledString line = body.freeze();
            parent.startWorker(host, Config.borderSize, line, Config.borderStyle);
            line.delete();
            if (host != null) {
                host.delete();
            }
        }
        sig.delete();
    }

    private void refreshFromSource()
    {
        if (!Config.hasBorder) {
            return;
        }
        PooledString host;
        if (Config.borderImage == null) {
            host = getSourceKey();
        } else {
            host = Config.borderImage.duplicate();
        }
        // Sends borderTop to the same host choice as updateSignature; the reply, possibly null, is
        // parsed into the page parts.
        PooledString response = parent.startWorker(host, Config.borderSize, Config.borderTop, Config.borderStyle, 20);
        if (host != null) {
            host.delete();
        }
        parseSignature(response);
    }

    // Builds "[partOne][partTwo][]"; returns null when both parts are empty.
    private PooledString buildSignature()
    {
        int filled = 0;
        TextBuilder tb = TextBuilder.obtain();
        for (int i = 0; i < 3; i++) {
            tb.appendChar('[');
            switch (i) {
                case MODE_NONE:
                    if (page.partOne != null && page.partOne.size() > 0) {
                        tb.appendText(page.partOne);
                        filled = 1;
                    }
                    break;
                case MODE_PRIMARY:
                    if (page.partTwo != null && page.partTwo.size() > 0) {
                        tb.appendText(page.partTwo);
                        filled = 1;
                    }
                    break;
                case MODE_SECONDARY:
                    break;
            }
            tb.appendChar(']');
        }
        // filled is set only by a non-empty part, so "[][][]" is never returned; its builder is
        // deleted and null returned.
        if (filled == 0) {
            tb.delete();
            return null;
        }
        return tb.freeze();
    }

    private void parseSignature(PooledString text)
    {
        if (text == null) {
            return;
        }
        PooledString trimmed = text.trim();
        // Empty replies, and replies equal to the last signature, leave the parts untouched.
        if (trimmed.size() > 0 && !trimmed.equals(lastSignature)) {
            int pos = 0;
            int index = 0;
            while (true) {
                // Each pass takes the next '[' at or after pos and the first ']' after it; index
                // counts bracket groups, so an empty group still moves on to the next slot.
                int start = trimmed.indexOfFrom('[', pos);
                if (start < 0) {
                    break;
                }
                int end = trimmed.indexOfFrom(']', start);
                // '[' and ']' never share a position, so only a missing ']' stops the scan here.
                if (end <= start) {
                    if (end < 0) {
                        break;
                    }
                }
                // Empty brackets keep the current part. Example: "[Ann][Bo][]" sets partOne "Ann"
                // (end 4), partTwo "Bo" (end 8), then the empty group leaves pos at 11, the string
                // length, and the loop ends.
                if (start + 1 < end) {
                    PooledString chunk = trimmed.substringRange(start + 1, end);
                    switch (index) {
                        case MODE_NONE:
                            if (page.partOne != null) {
                                page.partOne.delete();
                            }
                            page.partOne = chunk.duplicate();
                            break;
                        case MODE_PRIMARY:
                            if (page.partTwo != null) {
                                page.partTwo.delete();
                            }
                            page.partTwo = chunk.duplicate();
                            break;
                        case MODE_SECONDARY:
                            break;
                    }
                    chunk.delete();
                }
                pos = end + 1;
                if (pos >= trimmed.size()) {
                    break;
                }
                index++;
            }
            if (lastSignature != null) {
                lastSignature.delete();
            }
            // The signature is rebuilt from the resulting parts instead of the raw reply, so a
            // later updateSignature resends only when the parts change; it can be null.
            lastSignature = buildSignature();
        }
        trimmed.delete();
    }

    private void fillMissingParts()
    {
        if (page == null) {
            return;
        }
        // Only null parts are filled from the presets; a part that is present but empty is kept.
        if (page.partOne == null) {
            PooledString val = parent.getPresetName();
            if (val != null) {
                page.partOne = val.duplicate();
            }
        }
        if (page.partTwo == null) {
            PooledString val = parent.getPresetEmail();
            if (val != null) {
                page.partTwo = val.duplicate();
            }
        }
    }

    boolean apply(RequestInfo req)
    {
        // Only the newest request handle is kept; an earlier one that was never bound is deleted.
        if (pendingRequest != null) {
            pendingRequest.delete();
        }
        BoundMember handle = req.nextShadow();
        if (!(handle instanceof RequestHandle)) {
            throw new RuntimeException(new StringBuffer(decodeString("")).append(handle).toString());
        }
        pendingRequest = (RequestHandle) handle;
        flagged = req.flagged;
        // The member list is reset only when at least one parameter set is given; otherwise an
        // earlier queue is left as it was.
        if (req.paramsA != null || req.paramsB != null) {
            if (requestList != null) {
                requestList.clearAndDelete();
            } else {
                requestList = PooledArrayList.create();
            }
            if (req.paramsA != null) {
                AppletSurface surface = (AppletSurface) parent.getService(AppletSurface.lockKey);
                ReflectiveBinder binder = ReflectiveBinder.obtain();
                // Members matched by paramsA are appended before those matched by paramsB.
                PooledArrayList found = binder.collectMembersFrom(surface, parent.getRootKey(), req.paramsA);
                binder.delete();
                Cursor c = found.iterator();
                while (c.hasNext()) {
                    requestList.add(c.next());
                }
                c.delete();
            }
            if (req.paramsB != null) {
                AppletSurface surface = (AppletSurface) parent.getService(AppletSurface.lockKey);
                ReflectiveBinder binder = ReflectiveBinder.obtain();
                PooledArrayList found = binder.collectMembersFrom(surface, parent.getRootKey(), req.paramsB);
                binder.delete();
                Cursor c = found.iterator();
                while (c.hasNext()) {
                    requestList.add(c.next());
                }
                c.delete();
            }
        }
        if (req.overlayRef != null) {
            BoundMember overlayMember = req.overlayRef.nextShadow();
            if (!(overlayMember instanceof OverlayData)) {
                throw new RuntimeException(new StringBuffer(decodeString("")).append(overlayMember).toString());
            }
            overlay = (OverlayData) overlayMember;
        }
        // The method either returns true or throws.
        return true;
    }

    private void detachRequest()
    {
        if (pendingRequest != null) {
            // The parent detaches this owner and, for flagged requests, flushes pending work
            // before the stored request is bound.
            parent.detachOwner(this);
            if (flagged) {
                parent.flushPending();
            }
            ResourceBinding binding = parent.bindRequest(pendingRequest);
            // The handle is cleared right after binding, so each request binds once.
            pendingRequest = null;
            if (!(binding instanceof Owner)) {
                throw new RuntimeException(new StringBuffer(decodeString("")).append(binding).toString());
            }
            Owner owner = (Owner) binding;
            // An overlay from apply is applied to the bound owner and then released.
            if (overlay != null) {
                owner.applyOverlay(overlay);
                overlay.delete();
                overlay = null;
            }
        }
        // One queued member is attached per call, so n members take n calls, plus one more to
        // delete the empty list.
        if (requestList != null) {
            if (requestList.isEmpty()) {
                requestList.delete();
                requestList = null;
            } else {
                BoundMember next = (BoundMember) requestList.pop();
                parent.attachMember(next, false);
            }
        }
    }

    public final boolean updateSelection(PooledString firstKey, PooledString secondKey)
    {
        // Outside strict mode nothing is checked or stored, and the call still returns true.
        if (Config.strictFlag) {
            if (activeThreshold < 0) {
                return false;
            }
            if (secondKey == null) {
                return false;
            }
            boolean valid = false;
            try {
                // Any exception from the check counts as a failed check.
                valid = CodeCheck.verify(secondKey.toString(), activeThreshold);
            } catch (Throwable ignored) {
            }
            if (!valid) {
                return false;
            }
            PageData pageData = getPage();
            // Both stored keys are replaced together; a null firstKey clears the old value.
            if (pageData.firstKey != null) {
                pageData.firstKey.delete();
                pageData.firstKey = null;
            }
            if (pageData.secondKey != null) {
                pageData.secondKey.delete();
                pageData.secondKey = null;
            }
            if (firstKey != null) {
                pageData.firstKey = firstKey.duplicate();
            }
            if (secondKey != null) {
                pageData.secondKey = secondKey.duplicate();
            }
            // Saving also copies updateInterval into activeThreshold for later checks.
            savePage();
        }
        return true;
    }

    public final boolean hasValidSelection()
    {
        if (!Config.strictFlag) {
            return true;
        }
        // In strict mode a page must be loaded, and it counts as valid only with a stored
        // secondKey that passes the check against activeThreshold.
        PageData pageData = getPage();
        if (pageData.secondKey == null) {
            return false;
        }
        try {
            return CodeCheck.verify(pageData.secondKey.toString(), activeThreshold);
        } catch (Throwable t) {
            return false;
        }
    }

    // A null key on an entry matches any requested key.
    private CacheEntry findEntry(PooledString keyA, PooledString keyB)
    {
        // Returns the first matching entry in cursor order; the cursor is deleted on both exit
        // paths.
        if (!BaseScene.hasCounter) {
            return null;
        }
        PageData pageData = getPage();
        if (pageData.entryStore == null) {
            return null;
        }
        Cursor c = pageData.entryStore.parameterCursor();
        while (c.hasNext()) {
            CacheEntry entry = (CacheEntry) c.next();
            if ((entry.keyA != null && !entry.keyA.equals(keyA))) {
                continue;
            }
            if ((entry.keyB != null && !entry.keyB.equals(keyB))) {
                continue;
            }
            c.delete();
            return entry;
        }
        c.delete();
        return null;
    }

    private CacheEntry getOrCreateEntry(PooledString keyA, PooledString keyB)
    {
        if (!BaseScene.hasCounter) {
            return null;
        }
        // keyA and keyB must be non-null when a new entry is needed, because both are duplicated.
        CacheEntry entry = findEntry(keyA, keyB);
        if (entry == null) {
            PageData pageData = getPage();
            if (pageData.entryStore == null) {
                // The store is created lazily on the page, so a new entry also marks the page for
                // saving.
                pageData.entryStore = EntryStore.create();
                pageData.entryStore.setName(DEFAULT_KEY);
            }
            entry = CacheEntry.obtain();
            entry.setName(FALLBACK_KEY);
            entry.keyA = keyA.duplicate();
            entry.keyB = keyB.duplicate();
            pageData.entryStore.setMemberParameter(FALLBACK_KEY, entry);
            // The page is saved right after an entry is created, so setEntryValue saves twice on
            // its first call for a key pair.
            savePage();
        }
        return entry;
    }

    public void setEntryValue(PooledString keyA, PooledString keyB, PooledString value)
    {
        if (!BaseScene.hasCounter) {
            return;
        }
        // Without counter support nothing is stored and the page is not saved.
        CacheEntry entry = getOrCreateEntry(keyA, keyB);
        if (entry != null) {
            if (entry.value != null) {
                entry.value.delete();
                entry.value = null;
            }
            // A null value clears the entry's value but still keeps the entry and saves the page.
            if (value != null) {
                entry.value = value.duplicate();
            }
            savePage();
        }
    }

    public PooledString getEntryValue(PooledString keyA, PooledString keyB)
    {
        if (!BaseScene.hasCounter) {
            return null;
        }
        CacheEntry entry = findEntry(keyA, keyB);
        if (entry == null) {
            return null;
        }
        // Returns the entry's stored value itself instead of a duplicate, so callers must not
        // delete it.
        return entry.value;
    }

    protected void onSourceAttached(SceneBase source)
    {
        super.onSourceAttached(source);
        // Rejected here because bindSource casts the source scene to PageSpec.
        if (!(source instanceof PageSpec)) {
            throw new RuntimeException(new StringBuffer(decodeString("")).append(source).toString());
        }
    }

    protected void onActivate()
    {
        super.onActivate();
        // The snapshot is bound before the page loads.
        bindSource();
        loadPage();
    }

    public void onTick(int code)
    {
        // The tick code is ignored; every tick advances the request queue.
        detachRequest();
    }

    public static PageController getInstance()
    {
        return (PageController) instancePool.acquire();
    }

    public void delete()
    {
        instancePool.release(this);
    }

    public void onDetach()
    {
    }

    public void reuse()
    {
        super.reuse();
    }

    public void recycle()
    {
        // Releases the snapshot node, page, signature, scratch text, queued members, pending
        // handle and overlay, so a reused instance starts without them.
        releaseHandle();
        super.recycle();
        if (page != null) {
            page.delete();
            page = null;
        }
        if (lastSignature != null) {
            lastSignature.delete();
            lastSignature = null;
        }
        if (scratch != null) {
            scratch.delete();
            scratch = null;
        }
        if (requestList != null) {
            requestList.clearAndDelete();
            requestList.delete();
            requestList = null;
        }
        if (pendingRequest != null) {
            pendingRequest.delete();
            pendingRequest = null;
        }
        if (overlay != null) {
            overlay.delete();
            overlay = null;
        }
    }
    static Class loadClass(String s) {
        // A missing class is rethrown as NoClassDefFoundError carrying the original message.
        try { return Class.forName(s); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }

    // XOR-decodes an obfuscated string literal with a repeating five-value key.
    private static String decodeString(String s) {
        char[] r = s.toCharArray();
        int n = r.length;
        for (int i = 0; i < n; i++) {
            // The key position repeats every five characters, so position 5 uses the same value as
            // position 0.
            int k = i % 5;
            r[i] = (char) (r[i] ^ (k == 0 ? 123 : k == 1 ? 13 : k == 2 ? 67 : k == 3 ? 87 : 120));
        }
        return new String(r);
    }
}
