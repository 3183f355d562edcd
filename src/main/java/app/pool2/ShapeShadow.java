/*
 * Pooled record of shape drawing values with three owned path bindings. obtain and newShadow take
 * instances from a single class-wide TrackedPool, and release returns them. reuse zeroes the mode,
 * offset and opacity fields and sets both origins to -1, and recycle deletes and nulls the clip,
 * stroke and mask paths before the base recycle.
 */
package app.pool2;

import app.ui.ProgressWidget;
import engine.binding.ResourceBinding;
import core.shadow.base.PooledShadow;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class ShapeShadow extends PooledShadow{

    public int indicatorOffsetY;
    public ShadowBinding maskPath;
    public int fillMode;
    public int opacity;
    public int strokeMode;
    public int originX;
    public int originY;
    public ShadowBinding strokePath;
    public ShadowBinding clipPath;
 
    private static TrackedPool pool;

    //=== Construction

     static {

        pool = new TrackedPool( ShapeShadow.class );
        
    }

    // Binding of the appropriate type for this object.
    public ResourceBinding createBinding() {
        // Asks ProgressWidget for a binding on each call without keeping it here.
        return ProgressWidget.obtain();
    }

    
    //===  Object Operations  ===//

    public void release() {

        pool.release( this );
    }

    //=== Shadow Creation

    public static BoundMember newShadow(){
        return (BoundMember) pool.acquire(); 
    }

    public static ShapeShadow obtain(){
        return (ShapeShadow) pool.acquire();
    }

    
    //=== Reuse
    
    public void reuse(){
        super.reuse();
        strokeMode = 0;
        fillMode = 0;
        indicatorOffsetY = 0;
        // This is a chained assignment: originY gets -1 first and originX takes the same value, so
        // both start at -1 while the other fields start at 0.
        originX = originY = -1;
        opacity = 0;
    }
  
    //=== Cleanup

    public void recycle(){

        // Each path is deleted once and its field nulled, which keeps a repeated recycle from
        // deleting it twice.
        if ( clipPath != null ) {
            clipPath.delete(); 
            clipPath = null;
        }
    
        if ( strokePath != null ) {
            strokePath.delete(); 
            strokePath = null;
        }
    
        if ( maskPath != null ) {
            maskPath.delete(); 
            maskPath = null;
        }
    
        super.recycle();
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

    // XORs each character with the repeating key.
    private static String decodeName( String name ){

        char[] key = new char[] { 0x13, 'S', 'F', 0x1f, 0xc };

        char[] str = name.toCharArray();
        int length = str.length;
        // The key position cycles with i % 5, so i = 5 goes back to key[0].
        for ( int i = 0; i < length; i++ ) {
            str[i] ^= key[ i % key.length ];
        }

        return new String( str );

    }
    
}
