/*
 * Surface backed by a DxSurface from a DxControl, which other SurfaceCanvas objects can be copied
 * into, which can be filled with a colour, and which can carry one attached DxSprite. obtain
 * builds a new ImageSpec and plain surface of the given size, while obtainWithBuffer wraps a
 * caller's ImageSpec with a surface using its palette. release deletes the DX surface and acquire
 * recreates it by the path fromBuffer records; between the two, getSurface returns null. Instances
 * are pooled, and recycle deletes the surface and releases the spec.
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

public class SurfaceCanvas
  extends Surface
  implements SpriteOwner
{
  public void drawImage(Surface s, int dstLt, int dstTp, int dstRt, int dstBt, int srcLt, int srcTp, int srcRt, int srcBt) {
    if (s == null) throw new RuntimeException(decryptString("")+s);
    DxSurface sourceSurface = null;
    if ((s instanceof SurfaceCanvas)) {
      sourceSurface = ((SurfaceCanvas)s).getSurface();
      
      // The source rectangle goes to surfaceCopy as fractions of the source size while the
      // destination stays in pixels, e.g. source 16,0 to 32,32 on a 32 by 32 canvas gives 0.5, 0,
      // 1, 1.
      float u0 = (float)srcLt/s.getWidth();
      float v0 = (float)srcTp/s.getHeight();
      float u1 = (float)srcRt/s.getWidth();
      float v1 = (float)srcBt/s.getHeight();
      int du = dstRt - dstLt;
      int dv = dstBt - dstTp;
      // Width and height from the destination corners must be positive, otherwise the copy throws.
      if ((du <= 0) || (dv <= 0)) throw new RuntimeException(decryptString("")+du+""+dv);
      surface.surfaceCopy(dstLt, dstTp, du, dv, sourceSurface, u0, v0, u1, v1);
    }
    else
    {
      throw new RuntimeException(decryptString("")+s.getClass());
    }
  }
 
  public void fillRect(int x, int y, int w, int h, int argb) {
    // Unlike drawImage, this takes width and height directly and rejects any that are zero or
    // negative.
    if ((w <= 0) || (h <= 0)) throw new RuntimeException(decryptString("")+w+""+h);
    // The DxColor is temporary: set from argb, used for one fill and deleted afterwards.
    DxColor color = DxColor.newDxColor();
    color.set(argb);
    
    surface.surfaceFill(x, y, w, h, color);
    color.delete();
  }

  /**
   * Copies transparency mode, level and key colour onto the sprite, passing -1 when no key colour
   * is set.
   */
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
  /**
   * Throws unless a sprite is attached; SpriteDrawer reaches the sprite through this when drawing
   * a canvas.
   */
  DxSprite getSprite() {
    if (sprite == null) throw new RuntimeException(decryptString(""));
    return sprite;
  }

  DxSurface getSurface() { return surface; }

  public void release() {
    if (surface != null) {
      control.deleteSurface(surface);
      surface = null;
    }
  }
  /**
   * Deleting first means repeated calls keep only one DX surface; unlike SpriteSurface, no fill
   * happens and no dirty flag is set.
   */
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
    }
    surface = surf;
  }

  public static SurfaceCanvas obtain(AssetService service, DxControl control, int w, int h) {
    SurfaceCanvas canvas = (SurfaceCanvas)s_pool.acquire();
    
    canvas.fromBuffer = false;
    canvas.setImageSpec(ImageSpec.create(service, w, h));
    canvas.control = control;
    DxSurface surface = control.getSurface(w, h);
    if (surface == null) throw new RuntimeException(decryptString(""));
    canvas.surface = surface;
    return canvas;
  }


  public static SurfaceCanvas obtainWithBuffer(DxControl control, ImageSpec spec) {
    if (control == null) throw new RuntimeException(decryptString(""));
    if (spec == null) throw new RuntimeException(decryptString(""));
    SurfaceCanvas canvas = (SurfaceCanvas)s_pool.acquire();
    
    canvas.fromBuffer = true;
    canvas.setImageSpec(spec);
    canvas.control = control;
    // Width, height and palette come from spec, so setImageSpec must come first.
    DxSurface surface = control.getSurface(canvas.getWidth(), canvas.getHeight(), canvas.getPalette());
    if (surface == null) throw new RuntimeException(decryptString(""));
    canvas.surface = surface;
    return canvas;
  }

  public void delete()
  {
    s_pool.release(this);
  }
  private DxControl control;
  private DxSurface surface;


  /**
   * Clears per-use state so a pooled instance starts with no surface, sprite or buffer; control is
   * overwritten by either factory.
   */
  public void reuse() {
    super.reuse();
    surface = null;
    sprite = null;
    buffer=null;
    fromBuffer = false;
  }
  /**
   * A set buffer must be the spec itself and is deleted first; then the DX surface is deleted, an
   * attached sprite throws, and the spec is released.
   */
  public void recycle() {
    ImageSpec spec = getImageSpec();
    if (spec == null) throw new RuntimeException(decryptString(""));
    if (this.buffer != null) {
      if (this.buffer != spec) throw new RuntimeException(decryptString(""));
      this.buffer.delete();
      this.buffer = null;
    }

    control.deleteSurface(surface);
    surface = null;

    if (surface != null) throw new RuntimeException(decryptString(""));
    if (sprite != null) throw new RuntimeException(decryptString(""));
    
    spec.release();
    
    super.recycle();
  }


  private DxSprite sprite;
  private boolean fromBuffer;
  private ImageSpec buffer;

  private static TrackedPool s_pool = new TrackedPool(SurfaceCanvas.class);
  
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  




  
  private static String decryptString(String encryptedString)
  {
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
      decryptedChars[characterIndex] = ((char)(decryptedChars[characterIndex] ^ (characterIndex % 5 == 0 ? '\020' : characterIndex % 5 == 1 ? 'M' : characterIndex % 5 == 2 ? ']' : characterIndex % 5 == 3 ? 'u' : 't')));
      characterIndex++;
      
      escape = characterCount != 0;
    }
  }
}
