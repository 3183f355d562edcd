/*
 * Pooled record of a widget's animation state: two owned bindings, an owned content state,
 * thirty-three owned pooled strings and two timing ints. Instances come from and return to a
 * single class-wide TrackedPool through obtain, newShadow and release. reuse zeroes frameDuration
 * and frameLag. recycle deletes and nulls each owned member in a fixed order before handing off to
 * the base recycle: the peers first, then the strings, then content.
 */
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
    public PooledString refreshedVar;
    public PooledString primaryVar;
    public PooledString secondaryVar;
    public PooledString shownVar;
    public PooledString selectedVar;
    public PooledString enabledVar;
    public PooledString labelVar;
    public PooledString defaultLabel;
    public PooledString secondDefaultLabel;
    public PooledString thirdDefaultLabel;
    /**
     * Each frame group is a variable string followed by four numbered frame strings, and the lead,
     * middle and trail groups share that shape.
     */
    public PooledString leadFrameVar;
    public PooledString leadFrame0;
    public PooledString leadFrame1;
    public PooledString leadFrame2;
    public PooledString leadFrame3;
    public PooledString middleFrameVar;
    public PooledString middleFrame0;
    public PooledString middleFrame1;
    public PooledString middleFrame2;
    public PooledString middleFrame3;
    public PooledString trailFrameVar;
    public PooledString trailFrame0;
    public PooledString trailFrame1;
    public PooledString trailFrame2;
    public PooledString trailFrame3;
    public PooledString savedVar;
    public PooledString startVar;
    public PooledString startNewValue;
    public PooledString resumeValue;
    public PooledString refreshVar;
    public PooledString applyVar;
    public PooledString closeVar;
    public PooledString linkVar;
    /**
     * frameDuration and frameLag are the only primitive fields, and reuse sets both to 0.
     */
    public int frameDuration;
    public ContentState content;
    public ShadowBinding ownerPeer;
    public int frameLag;
 
    private static TrackedPool pool;

    //=== Construction

     static {

        // Created during class initialization, giving every WidgetShadow one shared pool.
        pool = new TrackedPool( WidgetShadow.class );
        
    }

    // Binding of the appropriate type for this object.
    public ResourceBinding createBinding() {
        // Each call asks AnimationController for a binding, and the instance keeps no reference to
        // it.
        return AnimationController.obtain();
    }

    
    //===  Object Operations  ===//

    public void release() {

        // Hands this instance back to the shared pool that obtain and newShadow draw from.
        pool.release( this );
    }

    //=== Shadow Creation

    public static BoundMember newShadow(){
        // Uses the same pool as obtain; the BoundMember cast is the only difference.
        return (BoundMember) pool.acquire(); 
    }

    public static WidgetShadow obtain(){
        return (WidgetShadow) pool.acquire();
    }

    
    //=== Reuse
    
    public void reuse(){
        super.reuse();
        // Only the two timing ints need resetting here, because every reference field is nulled by
        // recycle instead.
        frameDuration = 0;
        frameLag = 0;
    }
  
    //=== Cleanup

    public void recycle(){
    
        // The two peers are released before any string, and content after all of them.
        if ( ownerPeer != null ) {
            ownerPeer.delete(); 
            ownerPeer = null;
        }
    
        if ( contentPeer != null ) {
            contentPeer.delete(); 
            contentPeer = null;
        }
    
        // Pooled strings are released in declaration order, starting from refreshedVar. Each is
        // deleted only when set and then nulled, so running recycle twice deletes nothing the
        // second time.
        if ( refreshedVar != null ) {
            refreshedVar.delete(); 
            refreshedVar = null;
        }
    
        if ( primaryVar != null ) {
            primaryVar.delete(); 
            primaryVar = null;
        }
    
        if ( secondaryVar != null ) {
            secondaryVar.delete(); 
            secondaryVar = null;
        }
    
        if ( shownVar != null ) {
            shownVar.delete(); 
            shownVar = null;
        }
    
        if ( selectedVar != null ) {
            selectedVar.delete(); 
            selectedVar = null;
        }
    
        if ( enabledVar != null ) {
            enabledVar.delete(); 
            enabledVar = null;
        }
    
        if ( labelVar != null ) {
            labelVar.delete(); 
            labelVar = null;
        }
    
        if ( defaultLabel != null ) {
            defaultLabel.delete(); 
            defaultLabel = null;
        }
    
        if ( secondDefaultLabel != null ) {
            secondDefaultLabel.delete(); 
            secondDefaultLabel = null;
        }
    
        if ( thirdDefaultLabel != null ) {
            thirdDefaultLabel.delete(); 
            thirdDefaultLabel = null;
        }
    
        // The three frame groups are released one after another, each as its variable string
        // followed by frames 0 through 3.
        if ( leadFrameVar != null ) {
            leadFrameVar.delete(); 
            leadFrameVar = null;
        }
    
        if ( leadFrame0 != null ) {
            leadFrame0.delete(); 
            leadFrame0 = null;
        }
    
        if ( leadFrame1 != null ) {
            leadFrame1.delete(); 
            leadFrame1 = null;
        }
    
        if ( leadFrame2 != null ) {
            leadFrame2.delete(); 
            leadFrame2 = null;
        }
    
        if ( leadFrame3 != null ) {
            leadFrame3.delete(); 
            leadFrame3 = null;
        }
    
        if ( middleFrameVar != null ) {
            middleFrameVar.delete(); 
            middleFrameVar = null;
        }
    
        if ( middleFrame0 != null ) {
            middleFrame0.delete(); 
            middleFrame0 = null;
        }
    
        if ( middleFrame1 != null ) {
            middleFrame1.delete(); 
            middleFrame1 = null;
        }
    
        if ( middleFrame2 != null ) {
            middleFrame2.delete(); 
            middleFrame2 = null;
        }
    
        if ( middleFrame3 != null ) {
            middleFrame3.delete(); 
            middleFrame3 = null;
        }
    
        if ( trailFrameVar != null ) {
            trailFrameVar.delete(); 
            trailFrameVar = null;
        }
    
        if ( trailFrame0 != null ) {
            trailFrame0.delete(); 
            trailFrame0 = null;
        }
    
        if ( trailFrame1 != null ) {
            trailFrame1.delete(); 
            trailFrame1 = null;
        }
    
        if ( trailFrame2 != null ) {
            trailFrame2.delete(); 
            trailFrame2 = null;
        }
    
        if ( trailFrame3 != null ) {
            trailFrame3.delete(); 
            trailFrame3 = null;
        }
    
        // The remaining strings, savedVar through linkVar, follow in declaration order.
        if ( savedVar != null ) {
            savedVar.delete(); 
            savedVar = null;
        }
    
        if ( startVar != null ) {
            startVar.delete(); 
            startVar = null;
        }
    
        if ( startNewValue != null ) {
            startNewValue.delete(); 
            startNewValue = null;
        }
    
        if ( resumeValue != null ) {
            resumeValue.delete(); 
            resumeValue = null;
        }
    
        if ( refreshVar != null ) {
            refreshVar.delete(); 
            refreshVar = null;
        }
    
        if ( applyVar != null ) {
            applyVar.delete(); 
            applyVar = null;
        }
    
        if ( closeVar != null ) {
            closeVar.delete(); 
            closeVar = null;
        }
    
        if ( linkVar != null ) {
            linkVar.delete(); 
            linkVar = null;
        }
    
        // content is declared after the frame strings but released last, after all thirty-three
        // strings.
        if ( content != null ) {
            content.delete(); 
            content = null;
        }
    
        // Base cleanup runs only once all thirty-six owned members have been deleted or were
        // already null.
        super.recycle();
    }

    //=== PRIVATE / PROTECTED  ===//    


/// class initialization helpers
    
    static Class loadClass( String name ){
        try {
            // A missing class becomes a NoClassDefFoundError carrying the same message, so callers
            // need not handle the checked exception.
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
        // The loop index picks key[i % 5], so i = 11 uses key[1]. XORing the result again with the
        // same key gives the input back.
        int i = 0;

        while (i < length) {
            str[i] ^= key[ i % key.length ];
            i++;
        }

        return new String( str );

    }
    
}
