/*
 * Keeps a pooled record of stroke settings plus three handles it owns. All instances come from one
 * class-wide TrackedPool through obtain or newShadow and go back through release. reuse puts the
 * numeric fields and visible back to fixed starting values, while recycle deletes and nulls each
 * non-null handle before the base class cleans up.
 */
package app.pool2;

import app.ui.NumberDisplay;
import engine.binding.ResourceBinding;
import core.shadow.base.PooledShadow;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.cache.ShadowHandle;
import neat.system.TrackedPool;

public class BrushShadow extends PooledShadow{

    public int width;
    public boolean visible;
    public int height;
    public ShadowBinding fillPeer;
    public int dashOffset;
    public BrushState digitOffsets;
    public int miterLimit;
    public int lineCap;
    public ShadowHandle transform;
 
    private static TrackedPool pool;

    //=== Construction

     static {

        // Built once at class initialization, so every instance and both factory methods share
        // this pool.
        pool = new TrackedPool( BrushShadow.class );
        
    }

    // Binding of the appropriate type for this object.
    public ResourceBinding createBinding() {
        return NumberDisplay.obtain();
    }

    
    //===  Object Operations  ===//

    public void release() {

        pool.release( this );
    }

    //=== Shadow Creation

    public static BoundMember newShadow(){
        return (BoundMember) pool.acquire(); 
    }

    public static BrushShadow obtain(){
        return (BrushShadow) pool.acquire();
    }

    
    //=== Reuse
    
    public void reuse(){
        super.reuse();
        // Width starts at 1000 and visible at true, and the remaining ints start at 0. Handle
        // fields are not touched here because recycle nulls them.
        width = 1000;
        visible = true;
        height = 0;
        dashOffset = 0;
        miterLimit = 0;
        lineCap = 0;
    }
  
    //=== Cleanup

    public void recycle(){
    
        // Deleting and then nulling means a second recycle call skips this handle instead of
        // deleting it again.
        if ( fillPeer != null ) {
            fillPeer.delete(); 
            fillPeer = null;
        }
    
        if ( digitOffsets != null ) {
            digitOffsets.delete(); 
            digitOffsets = null;
        }
    
        if ( transform != null ) {
            transform.delete(); 
            transform = null;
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

        char[] key = new char[] { 'z', ']', 'R', 's', '&' };

        char[] str = name.toCharArray();
        int length = str.length;
        for ( int i = 0; i < length; i++ ) {
            // The key index wraps every five characters, so character 7 takes key[2].
            str[i] ^= key[ i % key.length ];
        }

        return new String( str );

    }
    
}
