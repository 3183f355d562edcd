/*
 * Draws surfaces through DirectX sprites onto the DxControl held in control, rather than into
 * pixels of its own. drawImage takes the sprite attached to a SpriteSurface or SurfaceCanvas, maps
 * the source rectangle to texture coordinates and paints it at the destination rectangle.
 * Instances are pooled; obtain sets only the ImageSpec, so package code must assign control before
 * drawing and set it back to null before recycle.
 */
package neat.system.graphics;

import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.graphics.renderer.ImageSpec;
import neat.system.graphics.renderer.RenderTarget;
import neat.system.graphics.renderer.Surface;
import neat.system.wrapper.directx.DxControl;
import neat.system.wrapper.directx.DxSprite;

public class SpriteDrawer extends RenderTarget
{
  /**
   * Palette access, colour keys and pixel reads always throw in this class.
   */
  public int[] getPalette() { throw new RuntimeException(decryptString("")); }

  public void drawImage(Surface s, int dstLt, int dstTp, int dstRt, int dstBt, int srcLt, int srcTp, int srcRt, int srcBt) {
    if (s == null) throw new RuntimeException(decryptString("")+s);
    DxSprite sprite = null;
    if ((s instanceof SpriteSurface)) {
      sprite = ((SpriteSurface)s).getSprite();
    }
    else if ((s instanceof SurfaceCanvas)) {
      sprite = ((SurfaceCanvas)s).getSprite();
    }
    else {
      throw new RuntimeException(decryptString("")+s.getClass());
    }
    

    // Source pixels become fractions of the source size, e.g. source 0,0 to 32,16 on a 64 by 32
    // surface gives UV 0, 0, 0.5, 0.5.
    sprite.setSurfaceUV((float)srcLt/s.getWidth(), (float)srcTp/s.getHeight(), (float)srcRt/s.getWidth(), (float)srcBt/s.getHeight());
    int du = dstRt - dstLt;
    int dv = dstBt - dstTp;
    // The destination must have positive width and height; an empty or inverted rectangle throws
    // before anything is painted.
    if ((du <= 0) || (dv <= 0)) throw new RuntimeException(decryptString("")+du+""+dv);
    sprite.setTopLeft(dstLt, dstTp);
    sprite.setSize(du, dv);
    sprite.paint(control);    
  }
  
  public void setColorKey(int pixelIndex, int lt, int tp) { throw new RuntimeException(decryptString("")); }
  public int getColorAt(int x, int y) { throw new RuntimeException(decryptString("")); }

  public static SpriteDrawer obtain(AssetService service, int w, int h) {
    SpriteDrawer drawer = (SpriteDrawer)s_pool.acquire();
    ImageSpec spec = ImageSpec.create(service, w, h);
    drawer.setImageSpec(spec);
    
    return drawer;
  }
  
  public void delete() {
    s_pool.release(this);
  }
  public void reuse() {
    super.reuse();
    control = null;
  }
  public void recycle() {
    // Recycling while a control is still assigned throws, so the owner must clear control first.
    if (control != null) throw new RuntimeException(decryptString(""));
    super.recycle();
  }

  DxControl control;

  private static TrackedPool s_pool = new TrackedPool(SpriteDrawer.class);
  
  static Class classForName(String s)
  {
    try
    {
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
      decryptedChars[characterIndex] = ((char)(decryptedChars[characterIndex] ^ (characterIndex % 5 == 0 ? '\006' : characterIndex % 5 == 1 ? '\'' : characterIndex % 5 == 2 ? 'z' : characterIndex % 5 == 3 ? '=' : ':')));
      characterIndex++;
      
      escape = characterCount != 0;
    }
  }
}
