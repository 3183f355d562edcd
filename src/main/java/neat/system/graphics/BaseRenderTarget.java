/*
 * Pooled Canvas whose renderer hooks do nothing: obtain takes an instance from a TrackedPool and
 * hands it out typed as Canvas, delete returns it to the pool, and reuse and recycle only defer to
 * Canvas.
 */
package neat.system.graphics;

import neat.system.TrackedPool;
import neat.system.graphics.renderer.Canvas;

public class BaseRenderTarget extends Canvas {
  public static Canvas obtain() {
    return (BaseRenderTarget)s_pool.acquire();
  }

  public void delete() {
    s_pool.release(this);
  }
  public void onPrepare() {}
  protected void attachToRenderer() {}
  protected void detachFromRenderer(){};
  public void reuse() {
    super.reuse();
  }
  public void recycle() {
    super.recycle();
  }
  private static TrackedPool s_pool = new TrackedPool(BaseRenderTarget.class);
  
  /**
   * Rethrows a missing class as the unchecked NoClassDefFoundError, keeping the original message.
   */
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
   * XORs each character with a key chosen by index modulo 5 and returns once the index reaches the
   * length.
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
      decryptedChars[characterIndex] = ((char)(decryptedChars[characterIndex] ^ (characterIndex % 5 == 0 ? '\020' : characterIndex % 5 == 1 ? '#' : characterIndex % 5 == 2 ? 'n' : characterIndex % 5 == 3 ? ';' : '\177')));
      characterIndex++;
      
      escape = characterCount != 0;
    }
  }
}
