/*
 * Pooled record of table layout counts with one owned grid state. Instances come from and go back
 * to a single class-wide TrackedPool. reuse sets the counts and sort order to fixed values, and
 * recycle runs the base cleanup first and then deletes and clears the grid.
 */
package app.pool2;

import app.ui.TweenedTransform;
import engine.binding.ResourceBinding;
import core.shadow.base.PooledShadow;
import neat.cache.BoundMember;
import neat.system.TrackedPool;

public class TableShadow extends PooledShadow{

    public GridState grid;
    public int rowCount;
    public int columnCount;
    public int rowHeight;
    public int gutter;
    public int sortOrder;
 
    private static TrackedPool pool;

    //=== Construction

     static {

        pool = new TrackedPool(TableShadow.class);
        
    }

    // Binding of the appropriate type for this object.
    public ResourceBinding createBinding() {
        return TweenedTransform.obtain();
    }

    
    //===  Object Operations  ===//

    public void release() {

        pool.release( this );
    }

    //=== Shadow Creation

    public static BoundMember newShadow(){
        return (BoundMember) pool.acquire(); 
    }

    public static TableShadow obtain(){
        return (TableShadow) pool.acquire();
    }

    
    //=== Reuse
    
    public void reuse(){
        super.reuse();
        // The starting values are 52 columns, 1000 rows, a gutter and row height of 0, and a sort
        // order of 1. The grid is left as recycle left it.
        columnCount = 52;
        rowCount = 1000;
        gutter = 0;
        rowHeight = 0;
        sortOrder = 1;
    }
  
    //=== Cleanup

    public void recycle(){
        super.recycle();
        // The null check plus clearing the field means recycling twice deletes the grid only once.
        if ( grid != null ) {
            grid.delete(); 
            grid = null;
        }
    
    }

    //=== PRIVATE / PROTECTED  ===//    


/// class initialization helpers
    
    static Class loadClass( String name ){
        try {
            return Class.forName(name);
        } catch ( ClassNotFoundException x ){
            throw new NoClassDefFoundError( x.getMessage() );
        }
    }

    private static Class shadowClass;

    // XORs each character with the repeating key; expects a non-empty string.
    private static String decodeName( String name ){

        char[] key = new char[] { 'A', '6', 'm', 0x1b, 'H' };

        char[] str = name.toCharArray();
        int length = str.length;
        // Each character is XORed with key[i % 5], so character 6 takes key[1]. Applying the same
        // call twice gives back the input.
        for ( int i = 0; i < length; i++ ) {
            str[i] ^= key[ i % key.length ];
        }

        return new String( str );

    }
    
}
