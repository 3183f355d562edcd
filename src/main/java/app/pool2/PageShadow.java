/*
 * Pooled record of page layout values that owns eight deletable members: three pooled strings, two
 * pad states, a scratch buffer, a binding and a handle. Instances are drawn from and returned to
 * one class-wide TrackedPool. reuse sets cornerRadius and spacing, and recycle deletes and clears
 * every owned member before calling the base recycle.
 */
package app.pool2;

import app.ui.ButtonHandler;
import engine.binding.ResourceBinding;
import core.shadow.base.PooledShadow;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.pool.cache.ShadowHandle;
import neat.system.TrackedPool;

public class PageShadow extends PooledShadow{

    public PooledString markerStyle;
    public ShadowBinding labelPeer;
    public ScratchBuffer layoutBox;
    public int spacing;
    public PadState leftPad;
    public PooledString borderStyle;
    public ShadowHandle cursor;
    public PooledString defaultTexture;
    public PadState rightPad;
    public int cornerRadius;
 
    private static TrackedPool pool;

    //=== Construction

     static {

        pool = new TrackedPool( PageShadow.class );
        
    }

    // Binding of the appropriate type for this object.
    public ResourceBinding createBinding() {
        // Each call asks ButtonHandler for a binding, and the result is not stored on this object.
        return ButtonHandler.obtain();
    }

    
    //===  Object Operations  ===//

    public void release() {

        pool.release( this );
    }

    //=== Shadow Creation

    public static BoundMember newShadow(){
        // Draws from the same pool as obtain; the only difference is the declared return type.
        return (BoundMember) pool.acquire(); 
    }

    public static PageShadow obtain(){
        return (PageShadow) pool.acquire();
    }

    
    //=== Reuse
    
    public void reuse(){
        super.reuse();
        // Only these two ints get starting values, 1000 and 10000. Reference fields are cleared by
        // recycle instead.
        cornerRadius = 1000;
        spacing = 10000;
    }
  
    //=== Cleanup

    public void recycle(){
    
        // Every owned member follows the same pattern: it is deleted only if present and then
        // nulled, so a repeated recycle does nothing more for it.
        if ( layoutBox != null ) {
            layoutBox.delete(); 
            layoutBox = null;
        }
    
        if ( labelPeer != null ) {
            labelPeer.delete(); 
            labelPeer = null;
        }
    
        if ( defaultTexture != null ) {
            defaultTexture.delete(); 
            defaultTexture = null;
        }
    
        if ( cursor != null ) {
            cursor.delete(); 
            cursor = null;
        }
    
        if ( markerStyle != null ) {
            markerStyle.delete(); 
            markerStyle = null;
        }
    
        if ( borderStyle != null ) {
            borderStyle.delete(); 
            borderStyle = null;
        }
    
        if ( leftPad != null ) {
            leftPad.delete(); 
            leftPad = null;
        }
    
        if ( rightPad != null ) {
            rightPad.delete(); 
            rightPad = null;
        }
    
        // Runs after all eight members are released, so base cleanup sees this object with none of
        // them left.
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

        char[] key = new char[] { 0x1b, 'Y', 0x6, 0x2, 0x6 };

        char[] str = name.toCharArray();
        int length = str.length;
        // Character i is XORed with key[i % 5], so i = 12 uses key[2]. Running the result through
        // again yields the original.
        int i = 0;

        while (i < length) {
            str[i] ^= key[ i % key.length ];
            i++;
        }

        return new String( str );

    }
    
}
