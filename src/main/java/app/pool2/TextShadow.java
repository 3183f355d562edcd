/*
 * Pooled record of head and tail paths and styles, all four of which it owns. Instances are taken
 * from and returned to one class-wide TrackedPool. reuse adds no state of its own, and recycle
 * deletes and nulls both paths and both styles before the base recycle runs.
 */
package app.pool2;

import app.ui.ToggleWidget;
import engine.binding.ResourceBinding;
import core.shadow.base.PooledShadow;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class TextShadow extends PooledShadow{

    public PooledString headStyle;
    public ShadowBinding headPath;
    public PooledString tailStyle;
    public ShadowBinding tailPath;
 
    private static TrackedPool pool;

    //=== Construction

     static {

        pool = new TrackedPool( TextShadow.class );
        
    }

    // Binding of the appropriate type for this object.
    public ResourceBinding createBinding() {
        // Each call obtains a ToggleWidget binding, and nothing is cached on the instance.
        return ToggleWidget.obtain();
    }

    
    //===  Object Operations  ===//

    public void release() {

        pool.release( this );
    }

    //=== Shadow Creation

    public static BoundMember newShadow(){
        return (BoundMember) pool.acquire(); 
    }

    public static TextShadow obtain(){
        return (TextShadow) pool.acquire();
    }

    
    //=== Reuse
    
    public void reuse(){
        // There are no primitive fields to reset, so only the base reset applies. The four
        // references are cleared by recycle.
        super.reuse();
    }
  
    //=== Cleanup

    public void recycle(){
    
        // Paths are released before styles, and each field is nulled so a second recycle skips it.
        if ( headPath != null ) {
            headPath.delete(); 
            headPath = null;
        }
    
        if ( tailPath != null ) {
            tailPath.delete(); 
            tailPath = null;
        }
    
        if ( headStyle != null ) {
            headStyle.delete(); 
            headStyle = null;
        }
    
        if ( tailStyle != null ) {
            tailStyle.delete(); 
            tailStyle = null;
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

        char[] key = new char[] { 'l', '&', 'U', 'Y', 0x37 };

        char[] str = name.toCharArray();
        int length = str.length;
        // The key repeats every five characters, so i = 9 uses key[4]. XORing twice with the same
        // key restores the text.
        int i = 0;

        while (i < length) {
            str[i] ^= key[ i % key.length ];
            i++;
        }

        return new String( str );

    }
    
}
