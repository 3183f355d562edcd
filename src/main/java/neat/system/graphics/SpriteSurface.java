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
  public boolean consumeDirty() {
    if (!dirty) return false;
    dirty = false;
    return true;
  }
  
  public void drawImage(neat.system.graphics.renderer.Surface s, int dstLt, int dstTp, int dstRt, int dstBt, int srcLt, int srcTp, int srcRt, int srcBt) {
    if (! (s instanceof neat.system.graphics.SurfaceCanvas) ) throw new RuntimeException(decryptString(""));
    spriteDrawer.drawImage(s, dstLt, dstTp, dstRt, dstBt, srcLt, srcTp, srcRt, srcBt);
  }  

  void attachSprite(DxSprite s) {
    sprite = s;
    if (hasTransparency()) s.tempSetTransparency(getTransparencyMode(), getTransparencyLevel());
    else s.tempDisableTransparency();
    if (hasTransparencyColor()) s.tempSetTransparencyColor(getTransparencyColor());
    else s.tempSetTransparencyColor(-1);
  }

  void detachSprite(DxSprite s) {
    if (sprite == null) throw new RuntimeException(decryptString(""));
    if (sprite != s) throw new RuntimeException(decryptString(""));
    sprite = null;
  }
  
  DxSprite getSprite() {
    if (sprite == null) throw new RuntimeException(decryptString(""));
    return sprite;
  }

  public static SpriteSurface obtainWithBuffer(DxControl control, SpriteDrawer current, ImageSpec buffer) {
    if (control == null) throw new RuntimeException(decryptString(""));
    if (current == null) throw new RuntimeException(decryptString(""));
    SpriteSurface sc = (SpriteSurface)s_pool.acquire();
    sc.control = control;
    sc.spriteDrawer = current;
    sc.fromBuffer = true;
    sc.setImageSpec(buffer);
    DxSurface surface = control.getSurface(sc.getWidth(), sc.getHeight(), sc.getPalette());
    if (surface == null) throw new RuntimeException(decryptString(""));
    sc.surface = surface;
    return sc;
  }


  public static SpriteSurface obtain(AssetService as, DxControl control, SpriteDrawer current) {
    SpriteSurface sc = (SpriteSurface)s_pool.acquire();

    sc.spriteDrawer = current;
    int w = current.getWidth();
    int h = current.getHeight();
    
    sc.fromBuffer = false;
    sc.setImageSpec(ImageSpec.create(as, w, h));
    DxSurface surface = control.getSurface(w, h);
    if (surface == null) throw new RuntimeException(decryptString(""));

    DxColor wh = DxColor.newDxColor();
    wh.set(0);
    surface.surfaceFill(0, 0, w, h, wh);
    wh.delete();

    sc.surface = surface;
    sc.control = control;
    
    return sc;
  }



  
  public void release() {
    if (surface != null) {
      control.deleteSurface(surface);
      surface = null;
    }
  }
  public void acquire() {
    release();

    int w = getWidth(), h = getHeight();
    DxSurface surf = null;
    if (fromBuffer) {
      surf = control.getSurface(w, h, getPalette());
      if (surf == null) throw new RuntimeException(decryptString(""));
    } else {
      surf = control.getSurface(w, h);
      if (surf == null) throw new RuntimeException(decryptString(""));
      DxColor wh = DxColor.newDxColor();
      wh.set(0);
      surf.surfaceFill(0, 0, w, h, wh);
      wh.delete();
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

  public void reuse() {
    super.reuse();
    surface = null;
    sprite=null;
    spriteDrawer=null;
    fromBuffer = false;
    dirty = false;
  }

  public void recycle() {
    ImageSpec buffer = getImageSpec();
    if (buffer == null) throw new RuntimeException(decryptString(""));
    if (surface == null) throw new RuntimeException(decryptString(""));
    if (spriteDrawer == null) throw new RuntimeException(decryptString(""));
    if (sprite != null) throw new RuntimeException(decryptString(""));
    control.deleteSurface(surface);
    surface = null;
    spriteDrawer = null;
    control = null;
    
    buffer.release();
    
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
