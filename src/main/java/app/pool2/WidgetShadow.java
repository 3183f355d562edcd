package app.pool2;

import app.ui.AnimationController;
import engine.binding.ResourceBinding;
import core.shadow.base.PooledShadow;
import neat.pool.PooledString;
import neat.cache.BoundMember;
import neat.cache.ShadowBinding;
import neat.system.TrackedPool;

public class WidgetShadow extends PooledShadow{

    public ShadowBinding contentPeer;
    public PooledString slot01;
    public PooledString slot02;
    public PooledString slot03;
    public PooledString slot04;
    public PooledString slot05;
    public PooledString slot06;
    public PooledString slot07;
    public PooledString slot08;
    public PooledString slot09;
    public PooledString slot10;
    public PooledString slot11;
    public PooledString slot12;
    public PooledString slot13;
    public PooledString slot14;
    public PooledString slot15;
    public PooledString slot16;
    public PooledString slot17;
    public PooledString slot18;
    public PooledString slot19;
    public PooledString slot20;
    public PooledString slot21;
    public PooledString slot22;
    public PooledString slot23;
    public PooledString slot24;
    public PooledString slot25;
    public PooledString slot26;
    public PooledString slot27;
    public PooledString slot28;
    public PooledString slot29;
    public PooledString slot30;
    public PooledString slot31;
    public PooledString slot32;
    public PooledString slot33;
    public int scrollX;
    public ContentState content;
    public ShadowBinding ownerPeer;
    public int scrollY;
 
    private static TrackedPool pool;

    //=== Construction

     static {

        pool = new TrackedPool( WidgetShadow.class );
        
    }

    // Binding of the appropriate type for this object.
    public ResourceBinding createBinding() {
        return AnimationController.obtain();
    }

    
    //===  Object Operations  ===//

    public void release() {

        pool.release( this );
    }

    //=== Shadow Creation

    public static BoundMember newShadow(){
        return (BoundMember) pool.acquire(); 
    }

    public static WidgetShadow obtain(){
        return (WidgetShadow) pool.acquire();
    }

    
    //=== Reuse
    
    public void reuse(){
        super.reuse();
        scrollX = 0;
        scrollY = 0;
    }
  
    //=== Cleanup

    public void recycle(){
    
        if ( ownerPeer != null ) {
            ownerPeer.delete(); 
            ownerPeer = null;
        }
    
        if ( contentPeer != null ) {
            contentPeer.delete(); 
            contentPeer = null;
        }
    
        if ( slot01 != null ) {
            slot01.delete(); 
            slot01 = null;
        }
    
        if ( slot02 != null ) {
            slot02.delete(); 
            slot02 = null;
        }
    
        if ( slot03 != null ) {
            slot03.delete(); 
            slot03 = null;
        }
    
        if ( slot04 != null ) {
            slot04.delete(); 
            slot04 = null;
        }
    
        if ( slot05 != null ) {
            slot05.delete(); 
            slot05 = null;
        }
    
        if ( slot06 != null ) {
            slot06.delete(); 
            slot06 = null;
        }
    
        if ( slot07 != null ) {
            slot07.delete(); 
            slot07 = null;
        }
    
        if ( slot08 != null ) {
            slot08.delete(); 
            slot08 = null;
        }
    
        if ( slot09 != null ) {
            slot09.delete(); 
            slot09 = null;
        }
    
        if ( slot10 != null ) {
            slot10.delete(); 
            slot10 = null;
        }
    
        if ( slot11 != null ) {
            slot11.delete(); 
            slot11 = null;
        }
    
        if ( slot12 != null ) {
            slot12.delete(); 
            slot12 = null;
        }
    
        if ( slot13 != null ) {
            slot13.delete(); 
            slot13 = null;
        }
    
        if ( slot14 != null ) {
            slot14.delete(); 
            slot14 = null;
        }
    
        if ( slot15 != null ) {
            slot15.delete(); 
            slot15 = null;
        }
    
        if ( slot16 != null ) {
            slot16.delete(); 
            slot16 = null;
        }
    
        if ( slot17 != null ) {
            slot17.delete(); 
            slot17 = null;
        }
    
        if ( slot18 != null ) {
            slot18.delete(); 
            slot18 = null;
        }
    
        if ( slot19 != null ) {
            slot19.delete(); 
            slot19 = null;
        }
    
        if ( slot20 != null ) {
            slot20.delete(); 
            slot20 = null;
        }
    
        if ( slot21 != null ) {
            slot21.delete(); 
            slot21 = null;
        }
    
        if ( slot22 != null ) {
            slot22.delete(); 
            slot22 = null;
        }
    
        if ( slot23 != null ) {
            slot23.delete(); 
            slot23 = null;
        }
    
        if ( slot24 != null ) {
            slot24.delete(); 
            slot24 = null;
        }
    
        if ( slot25 != null ) {
            slot25.delete(); 
            slot25 = null;
        }
    
        if ( slot26 != null ) {
            slot26.delete(); 
            slot26 = null;
        }
    
        if ( slot27 != null ) {
            slot27.delete(); 
            slot27 = null;
        }
    
        if ( slot28 != null ) {
            slot28.delete(); 
            slot28 = null;
        }
    
        if ( slot29 != null ) {
            slot29.delete(); 
            slot29 = null;
        }
    
        if ( slot30 != null ) {
            slot30.delete(); 
            slot30 = null;
        }
    
        if ( slot31 != null ) {
            slot31.delete(); 
            slot31 = null;
        }
    
        if ( slot32 != null ) {
            slot32.delete(); 
            slot32 = null;
        }
    
        if ( slot33 != null ) {
            slot33.delete(); 
            slot33 = null;
        }
    
        if ( content != null ) {
            content.delete(); 
            content = null;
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

        char[] key = new char[] { 'H', '^', 'M', '^', '4' };

        char[] str = name.toCharArray();
        int length = str.length;
        int i = 0;

        while (i < length) {
            str[i] ^= key[ i % key.length ];
            i++;
        }

        return new String( str );

    }
    
}
