/*
 * Sets a board's layout margins and per-key values from a table spec, optionally blended toward a
 * second source table. setSource stores the source and a progress step and marks the view dirty;
 * onTick then reapplies the margins, while draw reapplies them every time. Each blend is linear
 * integer math: the spec value plus the source value minus the spec value, times progress, divided
 * by the spec's sortOrder. buildValues walks the board's keys and returns the ones whose blended
 * value is positive. The view owns its source table, deletes it when it is replaced or the view is
 * recycled, and instances cycle through a static pool.
 */
package app.ui;

import app.pool2.FrameEntry;
import app.pool2.TableShadow;
import app.core.LifecycleListener;
import app.core.PageListener;
import app.scene.SceneBase;
import neat.pool.Cursor;
import neat.pool.DualIndexMap;
import neat.pool.IntHolder;
import neat.pool.PooledString;
import neat.system.TrackedPool;

public class TweenedTransform extends BaseView implements PageListener, TableResources, LifecycleListener {
    /**
     * Raised by setSource, by attachment and by reuse, and cleared only by applyState.
     */
    private boolean dirty = false;
    /**
     * Owned here: deleted when replaced by setSource and in recycle.
     */
    private TableShadow source = null;
    /**
     * With this step, 0 yields the spec's values and sortOrder yields the source's.
     */
    private int progress;
    private static TrackedPool pool = new TrackedPool(TweenedTransform.class);
    
    public TweenedTransform() {
    }
    
    private void applyState() {
        reset();
        dirty = false;
        
        TableShadow sh = (TableShadow) getSpec();
        
        int sVertMargin = sh.gutter;
        if(source != null) {
            sVertMargin = interpolate(sVertMargin, source.gutter);
        }
        // A negative blended value leaves the board's vertical margin as it was, while the
        // horizontal margin and top are always written.
        if(sVertMargin >= 0) {
            getBoard().setVerticalMargin(sVertMargin);
        }
        
        int sHorizMargin = sh.columnCount;
        if(source != null) {
            sHorizMargin = interpolate(sHorizMargin, source.columnCount);
        }
        getBoard().setHorizontalMargin(sHorizMargin);
        
        int sTop = sh.rowHeight;
        if(source != null) {
            sTop = interpolate(sTop, source.rowHeight);
        }
        getBoard().setTop(sTop);
    }
    
    private void reset() {
    }
    
    /**
     * Any held source is deleted even when null is passed, so null turns blending off.
     */
    void setSource(TableShadow source, int progress) {
        if(this.source != null) {
            this.source.delete();
            this.source = null;
        }
        if(source != null) {
            this.source = source;
        }
        this.progress = progress;
        dirty = true;
    }
    
    /**
     * Blending from 10 toward 30 with progress 50 and sortOrder 100 gives 10 + 20 * 50 / 100 = 20;
     * multiplying before the integer division keeps the fraction.
     */
    private int interpolate(int scene, int from) {
        if(source == null) {
            return scene;
        } else {
            TableShadow ts = (TableShadow) getSpec();
            int sRange = ts.sortOrder;
            return scene + (from - scene) * progress / sRange;
        }
    }
    
    private int valueFor(PooledString key) {
        TableShadow section = (TableShadow) getSpec();
        TableShadow source = this.source;
        
        // rowCount is scaled by the key's permille, so 200 with 250 gives 50; a key with no entry
        // counts as 0.
        int sVal = section.rowCount;
        boolean set = false;
        if(section.grid != null) {
            FrameEntry val = (FrameEntry) section.grid.lookup(key);
            if(val != null) {
                sVal *= val.permille;
                sVal /= 1000;
                set = true;
            }
        }
        if(!set) {
            sVal = 0;
        }
        
        if(source != null) {
            int eVal = source.rowCount;

            boolean sourceSet = false;
            if(source.grid != null) {
                FrameEntry val2 = (FrameEntry) source.grid.lookup(key);

                if(val2 != null) {
                    eVal *= val2.permille;
                    eVal /= 1000;
                    sourceSet = true;
                }
            }
            if(!sourceSet) {
                eVal = 0;
            }
            // A key found in neither table gives 0 without blending.
            if(!sourceSet && !set) {
                return 0;
            }
            
            int progress = this.progress;
            int range = section.sortOrder;
            return sVal + (eVal - sVal) * progress / range;
        } else {
            return sVal;
        }
    }       
    
    /**
     * Keys whose value is 0 or less are left out, and each stored key is a duplicate rather than
     * the board's own instance; with no key cursor the map comes back empty.
     */
    public DualIndexMap buildValues() {
        DualIndexMap out = DualIndexMap.obtain();
        Cursor keys = getBoard().keys();
        if(keys != null) {
            while(keys.hasNext()) {
                PooledString key = (PooledString) keys.next();
                int value = valueFor(key);
                if(value > 0) {
                    out.addPair(key.duplicate(), IntHolder.of(value));
                }
            }
            // The cursor is deleted after the walk, and only on the path that obtained one.
            keys.delete();
            return out;
        }
        return out;
    }
    
    @Override
    protected void onSourceAttached(SceneBase target) {
        super.onSourceAttached(target);
        if(target instanceof TableShadow) {
            dirty = true;
        } else {
            throw new RuntimeException(decode("") + target);
        }
    }

    public void draw() {
        applyState();
    }

    /**
     * Ticks reapply only after a change, unlike draw, which always reapplies.
     */
    public void onTick(int delta) {
        if(dirty) {
            applyState();
        }
    }

    public void onShow() {
        
    }

    public void onHide() {
        
    }
    
    public static TweenedTransform obtain() {
        return (TweenedTransform) pool.acquire();
    }

    public void delete() {
        pool.release(this);
    }

    /**
     * Marked dirty so the first tick applies the layout; with progress 0 any later source starts
     * at the spec's values.
     */
    public void reuse() {
        super.reuse();
        dirty = true;
        progress = 0;
    }

    /**
     * The owned source is deleted here so that a pooled instance holds no table.
     */
    public void recycle() {
        reset();
        
        if(source != null) {
            source.delete();
            source = null;
        }
        
        super.recycle();
    }
    
    static Class loadClass(String n) {
        try 
        {
            return Class.forName(n);
        }
        catch(ClassNotFoundException ex) 
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * Each character is XORed with one of five keys picked by its index modulo 5, so applying the
     * method twice gives back the input.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            switch(i % 5) {
            case 0:
                key = 44;
                break;
            case 1:
                key = 96;
                break;
            case 2:
                key = 17;
                break;
            case 3:
                key = 18;
                break;
            default:
                key = 71;
            }
            chars[i] = (char)(chars[i] ^ key);
            ++i;
        }
        return new String(chars);
    }
    
}
