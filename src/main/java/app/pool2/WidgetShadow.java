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
    public PooledString labelExternal;
    public PooledString label1;
    public PooledString label2;
    public PooledString label3;
    public PooledString label4;
    public PooledString label5;
    public PooledString label6;
    public PooledString label7;
    public PooledString label8;
    public PooledString label9;
    public PooledString label10;
    public PooledString label11;
    public PooledString label12;
    public PooledString label13;
    public PooledString label14;
    public PooledString label15;
    public PooledString label16;
    public PooledString label17;
    public PooledString label18;
    public PooledString label19;
    public PooledString label20;
    public PooledString label21;
    public PooledString label22;
    public PooledString label23;
    public PooledString label24;
    public PooledString label25;
    public PooledString label26;
    public PooledString label27;
    public PooledString label28;
    public PooledString label29;
    public PooledString label30;
    public PooledString label31;
    public PooledString label32;
    public int scrollX;
    public ContentState content;
    public ShadowBinding ownerPeer;
    public int scrollY;
 
    private static TrackedPool pool;

    //=== Construction

     static {

        pool = new TrackedPool( WidgetShadow.shadowClass != null ? WidgetShadow.shadowClass : (WidgetShadow.shadowClass = loadClass(decodeName(""))) );
        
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
    
        if ( labelExternal != null ) {
            labelExternal.delete(); 
            labelExternal = null;
        }
    
        if ( label1 != null ) {
            label1.delete(); 
            label1 = null;
        }
    
        if ( label2 != null ) {
            label2.delete(); 
            label2 = null;
        }
    
        if ( label3 != null ) {
            label3.delete(); 
            label3 = null;
        }
    
        if ( label4 != null ) {
            label4.delete(); 
            label4 = null;
        }
    
        if ( label5 != null ) {
            label5.delete(); 
            label5 = null;
        }
    
        if ( label6 != null ) {
            label6.delete(); 
            label6 = null;
        }
    
        if ( label7 != null ) {
            label7.delete(); 
            label7 = null;
        }
    
        if ( label8 != null ) {
            label8.delete(); 
            label8 = null;
        }
    
        if ( label9 != null ) {
            label9.delete(); 
            label9 = null;
        }
    
        if ( label10 != null ) {
            label10.delete(); 
            label10 = null;
        }
    
        if ( label11 != null ) {
            label11.delete(); 
            label11 = null;
        }
    
        if ( label12 != null ) {
            label12.delete(); 
            label12 = null;
        }
    
        if ( label13 != null ) {
            label13.delete(); 
            label13 = null;
        }
    
        if ( label14 != null ) {
            label14.delete(); 
            label14 = null;
        }
    
        if ( label15 != null ) {
            label15.delete(); 
            label15 = null;
        }
    
        if ( label16 != null ) {
            label16.delete(); 
            label16 = null;
        }
    
        if ( label17 != null ) {
            label17.delete(); 
            label17 = null;
        }
    
        if ( label18 != null ) {
            label18.delete(); 
            label18 = null;
        }
    
        if ( label19 != null ) {
            label19.delete(); 
            label19 = null;
        }
    
        if ( label20 != null ) {
            label20.delete(); 
            label20 = null;
        }
    
        if ( label21 != null ) {
            label21.delete(); 
            label21 = null;
        }
    
        if ( label22 != null ) {
            label22.delete(); 
            label22 = null;
        }
    
        if ( label23 != null ) {
            label23.delete(); 
            label23 = null;
        }
    
        if ( label24 != null ) {
            label24.delete(); 
            label24 = null;
        }
    
        if ( label25 != null ) {
            label25.delete(); 
            label25 = null;
        }
    
        if ( label26 != null ) {
            label26.delete(); 
            label26 = null;
        }
    
        if ( label27 != null ) {
            label27.delete(); 
            label27 = null;
        }
    
        if ( label28 != null ) {
            label28.delete(); 
            label28 = null;
        }
    
        if ( label29 != null ) {
            label29.delete(); 
            label29 = null;
        }
    
        if ( label30 != null ) {
            label30.delete(); 
            label30 = null;
        }
    
        if ( label31 != null ) {
            label31.delete(); 
            label31 = null;
        }
    
        if ( label32 != null ) {
            label32.delete(); 
            label32 = null;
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

    // XORs each character with the repeating key; expects a non-empty string.
    private static String decodeName( String name ){

        char[] key = new char[] { 'H', '^', 'M', '^', '4' };

        char[] str = name.toCharArray();
        int length = str.length;
        int i = 0;

        do {
            str[i] ^= key[ i % key.length ];
            i++;
        } while ( i < length );

        return new String( str );

    }
    
}
