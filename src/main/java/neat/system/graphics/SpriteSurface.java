/*
 * Surface whose pixels live in a DxSurface from a DxControl and which can carry one attached
 * DxSprite. obtainWithBuffer wraps a caller's ImageSpec with a palette surface of its size; obtain
 * sizes a new ImageSpec and plain surface to the drawer and fills it with colour 0. release drops
 * the DX surface, and acquire rebuilds it the same way and marks the surface dirty. Drawing onto
 * this object is forwarded to the SpriteDrawer, and recycle demands the sprite be detached first.
 */
package neat.system.graphics;

import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.graphics.renderer.ImageSpec;
import neat.system.graphics.renderer.Surface;
import neat.system.wrapper.directx.DxColor;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxSprite;
import neat.system.wrapper.directx.DxSurface;

public class SpriteSurface
  extends Surface
  implements SpriteOwner
{
  /**
   * Reports true once after each acquire, then false until the next acquire.
   */
  public boolean consumeDirty() {
    if (!dirty) return false;
    dirty = false;
    return true;
  }
  
  public void drawImage(neat.system.graphics.renderer.Surface s, int dstLt, int dstTp, int dstRt, int dstBt, int srcLt, int srcTp, int srcRt, int srcBt) {
    // Only a SurfaceCanvas source is accepted, and the draw goes through spriteDrawer, so it lands
    // on the drawer's control and not on this object's own DxSurface.
    if (! (s instanceof neat.system.graphics.SurfaceCanvas) ) throw new RuntimeException(decryptString(""));
    spriteDrawer.drawImage(s, dstLt, dstTp, dstRt, dstBt, srcLt, srcTp, srcRt, srcBt);
  }  

  void attachSprite(DxSprite s) {
    sprite = s;
    // Copies this surface's transparency mode, level and key colour onto the sprite; -1 is passed
    // when no key colour is set.
    if (hasTransparency()) s.tempSetTransparency(getTransparencyMode(), getTransparencyLevel());
    else s.tempDisableTransparency();
    if (hasTransparencyColor()) s.tempSetTransparencyColor(getTransparencyColor());
    else s.tempSetTransparencyColor(-1);
  }

  void detachSprite(DxSprite s) {
    if (sprite == null) throw new RuntimeException(decryptString(""));
    // Detaching requires the very sprite that was attached; an absent or different sprite throws.
    if (sprite != s) throw new RuntimeException(decryptString(""));
    sprite = null;
  }
  
  DxSprite getSprite() {
    if (sprite == null) throw new RuntimeException(decryptString(""));
    return sprite;
  }

  public static SpriteSurface obtainWithBuffer(DxControl control, SpriteDrawer drawer, ImageSpec spec) {
    if (control == null) throw new RuntimeException(decryptString(""));
    if (drawer == null) throw new RuntimeException(decryptString(""));
    SpriteSurface spriteSurface = (SpriteSurface)s_pool.acquire();
    spriteSurface.control = control;
    spriteSurface.spriteDrawer = drawer;
    spriteSurface.fromBuffer = true;
    spriteSurface.setImageSpec(spec);
    // Size and palette come from the spec just set, so setImageSpec must precede this call.
    DxSurface surface = control.getSurface(spriteSurface.getWidth(), spriteSurface.getHeight(), spriteSurface.getPalette());
    if (surface == null) throw new RuntimeException(decryptString(""));
    spriteSurface.surface = surface;
    return spriteSurface;
  }


  public static SpriteSurface obtain(AssetService service, DxControl control, SpriteDrawer drawer) {
    SpriteSurface spriteSurface = (SpriteSurface)s_pool.acquire();

    spriteSurface.spriteDrawer = drawer;
    int w = drawer.getWidth();
    int h = drawer.getHeight();
    
    spriteSurface.fromBuffer = false;
    spriteSurface.setImageSpec(ImageSpec.create(service, w, h));
    DxSurface surface = control.getSurface(w, h);
    if (surface == null) throw new RuntimeException(decryptString(""));

    // A temporary DxColor set to 0 is used for the fill and deleted straight away.
    DxColor black = DxColor.newDxColor();
    black.set(0);
    surface.surfaceFill(0, 0, w, h, black);
    black.delete();

    spriteSurface.surface = surface;
    spriteSurface.control = control;
    
    return spriteSurface;
  }



  
  public void release() {
    if (surface != null) {
      control.deleteSurface(surface);
      surface = null;
    }
  }
  public void acquire() {
    // Deleting any current surface first means repeated calls leave only one DX surface held.
    release();

    int w = getWidth(), h = getHeight();
    DxSurface surf = null;
    // fromBuffer repeats the creation path of the factory that built this instance: palette
    // surface for obtainWithBuffer, plain surface filled with 0 for obtain.
    if (fromBuffer) {
      surf = control.getSurface(w, h, getPalette());
      if (surf == null) throw new RuntimeException(decryptString(""));
    } else {
      surf = control.getSurface(w, h);
      if (surf == null) throw new RuntimeException(decryptString(""));
      DxColor black = DxColor.newDxColor();
      black.set(0);
      surf.surfaceFill(0, 0, w, h, black);
      black.delete();
    }
    surface = surf;

    dirty = true;
  }
  
  public void delete() {
    s_pool.release(this);
  }
  private boolean dirty;
  private DxControl control;
  DxSurface surface;

  /**
   * Clears per-use links so a pooled instance starts with no surface, sprite or drawer; control is
   * left in place and overwritten by both factories.
   */
  public void reuse() {
    super.reuse();
    surface = null;
    sprite=null;
    spriteDrawer=null;
    fromBuffer = false;
    dirty = false;
  }

  /**
   * Requires spec, surface and drawer present and the sprite detached, so calling release without
   * a later acquire makes recycle throw.
   */
  public void recycle() {
    ImageSpec spec = getImageSpec();
    if (spec == null) throw new RuntimeException(decryptString(""));
    if (surface == null) throw new RuntimeException(decryptString(""));
    if (spriteDrawer == null) throw new RuntimeException(decryptString(""));
    if (sprite != null) throw new RuntimeException(decryptString(""));
    control.deleteSurface(surface);
    surface = null;
    spriteDrawer = null;
    control = null;
    
    spec.release();
    
    super.recycle();
  }  


  private DxSprite sprite;
  private SpriteDrawer spriteDrawer;
  private boolean fromBuffer;


  private static TrackedPool s_pool = new TrackedPool(SpriteSurface.class);
  
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  



  
  private static String decryptString(String encryptedString) {
    char[] decryptedChars = encryptedString.toCharArray();
    
    int characterCount = decryptedChars.length;
    boolean escape = characterCount != 1;
    

    int characterIndex = 0;
    
    for (;;)
    {
      if (escape) {
        if (characterIndex >= characterCount) {
          return new String(decryptedChars);
        }
      }
      decryptedChars[characterIndex] = ((char)(decryptedChars[characterIndex] ^ (characterIndex % 5 == 0 ? 's' : characterIndex % 5 == 1 ? 'R' : characterIndex % 5 == 2 ? 'S' : characterIndex % 5 == 3 ? '\005' : '\017')));
      characterIndex++;
      
      escape = characterCount != 0;
    }
  } }
