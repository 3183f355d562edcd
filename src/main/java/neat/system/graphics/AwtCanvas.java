/*
 * Draws into an AWT Image through its Graphics and records each touched rectangle, so a caller can
 * learn whether anything changed and which bounds to repaint. Instances come from a TrackedPool:
 * obtain checks the size, builds an ImageSpec and attaches its image, delete returns the instance,
 * and recycle detaches the image before releasing the spec. Each draw unions its rectangle into
 * dirtyRegion and sets dirty, and consumeDirty and flushTo reset those two independently.
 */
package neat.system.graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.graphics.renderer.Bounds;
import neat.system.graphics.renderer.ImageSpec;
import neat.system.graphics.renderer.RenderTarget;
import neat.system.graphics.renderer.Surface;

public class AwtCanvas
  extends RenderTarget
{
  /**
   * Test-and-clear, so each batch of draws since the previous call is reported once.
   */
  boolean consumeDirty()
  {
    boolean dirty = this.dirty;
    this.dirty = false;
    return dirty;
  }
  
  Image acquire() {
    return image;
  }
  
  /**
   * When nothing valid was drawn, r is cleared so the caller never keeps stale bounds.
   */
  void flushTo(Bounds r) {
    if (dirtyRegion.isValid()) {
      r.copyFrom(dirtyRegion);
      dirtyRegion.clear();
    } else {
      r.clear();
    }
  }
  public void drawImage(Surface s, int dstLt, int dstTp, int dstRt, int dstBt, int srcLt, int srcTp, int srcRt, int srcBt)
  {
    super.drawImage(s, dstLt, dstTp, dstRt, dstBt, srcLt, srcTp, srcRt, srcBt);
    

    // Only GraphicsSurface and BufferSurface yield an AWT Image; any other surface type throws
    // with its class in the message.
    Image im = null;
    if ((s instanceof GraphicsSurface)) {
      im = ((GraphicsSurface)s).getImage();
    } else if ((s instanceof BufferSurface)) {
      im = ((BufferSurface)s).getImage();
    } else {
      throw new RuntimeException(decryptString("")+s.getClass());
    }
    graphics.drawImage(im, dstLt, dstTp, dstRt, dstBt, srcLt, srcTp, srcRt, srcBt, null);
    
    // Corners become width and height: destination 10,20 to 50,60 unions a 40 by 40 rectangle at
    // 10,20.
    dirtyRegion.union(dstLt, dstTp, dstRt-dstLt, dstBt-dstTp);
    dirty = true;
  }

  public void fillRect(int x, int y, int w, int h, int argb) {

    // The true flag keeps the top byte of argb as alpha instead of forcing the colour opaque.
    graphics.setColor(new Color(argb, true));
    graphics.fillRect(x, y, w, h);

    dirtyRegion.union(x, y, w, h);
    dirty = true;
 }

  private void attachImage(Image img) {
    image = img;
    graphics = image.getGraphics();
    dirtyRegion = Bounds.obtain();
  }

  private Image release() {
    dirtyRegion.delete();
    dirtyRegion = null;
    Image released = image;
    image = null;
    graphics = null;
    return released;
  }

  public static AwtCanvas obtain(AssetService service, int w, int h) {
    AwtCanvas canvas = (AwtCanvas)s_pool.acquire();

    if ( (w <= 0) || (h <= 0) ) throw new RuntimeException(decryptString("")+w+decryptString("")+h);
    
    ImageSpec spec = ImageSpec.create(service, w, h);
    canvas.setImageSpec(spec);
    canvas.attachImage(spec.getImage());

    canvas.dirty = false;
    return canvas;
  }

  
  public void delete()
  {
    s_pool.release(this);
  }
  private boolean dirty;
  private Graphics graphics;
  private Image image;
  private Bounds dirtyRegion;

  public void reuse()
  {
    super.reuse();
  }
  
  /**
   * release runs first, so image, graphics and bounds are dropped before the spec that supplied
   * the image is released.
   */
  public void recycle()
  {
    release();
    getImageSpec().release();
    super.recycle();
  }

  private static TrackedPool s_pool = new TrackedPool(AwtCanvas.class);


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
  




  
  /**
   * XORs each character with a key picked by its index modulo 5 and returns once the index reaches
   * the length.
   */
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
      decryptedChars[characterIndex] = ((char)(decryptedChars[characterIndex] ^ (characterIndex % 5 == 0 ? 'Q' : characterIndex % 5 == 1 ? 'O' : characterIndex % 5 == 2 ? '\r' : characterIndex % 5 == 3 ? ']' : 'o')));
      characterIndex++;
      
      escape = characterCount != 0;
    }
  }
}
