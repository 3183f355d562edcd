/*
 * Pooled record pairing a grid position with a command string.
 */
package app.ui;

import neat.pool.PooledString;
import neat.system.Poolable;
import neat.system.TrackedPool;

public class CommandSlot implements Poolable {

  /**
   * reuse sets both to -1, so a slot taken from the pool reads -1 until the caller assigns a
   * position.
   */
  public int row;
  public int col;

  /**
   * Owned by the slot: recycle deletes whatever string is stored here, so it must not still be in
   * use elsewhere.
   */
  public PooledString command = null;

  public CommandSlot() {
  }

  // Pooling
  // ================================================================================================

  private static TrackedPool pool = new TrackedPool(CommandSlot.class);

  public static CommandSlot obtain() {
    return (CommandSlot)pool.acquire();
  }

  public void delete() {
    pool.release(this);
  }

  public void reuse() {
    row = -1;
    col = -1;
  }

  public void recycle() {
    if (command != null) {
      command.delete();
      command = null;
    }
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
        case 0: key = 123; break;
        case 1: key = 63; break;
        case 2: key = 32; break;
        case 3: key = 116; break;
        default: key = 68; break;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    return new String(chars);
  }
}
