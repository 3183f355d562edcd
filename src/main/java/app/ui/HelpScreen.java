/*
 * Scene for the help screen: a GameScene whose delegate is a HelpConfig and whose events are
 * handled by the base class. Instances come from a pool, and obtain attaches each one to the given
 * parent with sharedKey before returning it. reuse and recycle add nothing to the base behaviour.
 */
package app.ui;

import app.applet.Config;
import app.applet.GameScene;
import neat.system.ManagedObject;
import neat.system.TrackedPool;
import neat.system.event.Event;

public class HelpScreen extends GameScene {

  public HelpScreen() {
    super();
  }

  /**
   * Supplies the scene's delegate, taking a HelpConfig from its pool on each call.
   */
  protected Config createDelegate() {
    return HelpConfig.obtain();
  }

  /**
   * Forwards every event unchanged to the base scene.
   */
  public void receiveEvent(Event e) {
    super.receiveEvent(e);
  }

  // Pooling
  // ================================================================================================

  private static TrackedPool pool = new TrackedPool(HelpScreen.class);

  public static HelpScreen obtain(ManagedObject parent) {
    HelpScreen instance = (HelpScreen)pool.acquire();
    instance.attachTo(parent, sharedKey);
    return instance;
  }

  public void delete() {
    pool.release(this);
  }

  public void reuse() {
    super.reuse();
  }

  public void recycle() {
    super.recycle();
  }

  /**
   * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // XOR-decodes an obfuscated string literal.
  private static String decryptString(String text) {
    // Same five-key cycling XOR as in BubbleStats, with this class's own keys.
    char[] chars = text.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0: key = 3; break;
        case 1: key = 95; break;
        case 2: key = 101; break;
        case 3: key = 102; break;
        default: key = 118; break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }
}
