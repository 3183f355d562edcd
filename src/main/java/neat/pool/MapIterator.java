/*
 * ElementIterator over a PooledArrayList that also holds a PooledHashMap, so removing through the
 * cursor removes the current element from the map as well as from the list. obtain sets both
 * references. The list drives iteration, and the map is touched only by remove.
 */
package neat.pool;

import neat.system.TrackedPool;

public class MapIterator extends ElementIterator {
   private static TrackedPool pool = new TrackedPool(MapIterator.class);
   /**
    * Set only by obtain; recycle leaves it as is, and the next obtain replaces it.
    */
   private PooledHashMap map = null;

   private void setMap(PooledHashMap map) {
      this.map = map;
   }

   public void remove() {
      // The map entry goes first, while previous() still names the current element. After
      // super.remove the list has changed at that index, so the two calls cannot swap order.
      this.map.removeEntry(this.previous());
      super.remove();
   }

   public static MapIterator obtain(PooledHashMap map, PooledArrayList owner) {
      MapIterator iterator = (MapIterator)pool.acquire();
      iterator.setOwner(owner);
      iterator.setMap(map);
      return iterator;
   }

   public void delete() {
      pool.release(this);
   }

   public void reuse() {
      super.reuse();
   }

   public void recycle() {
      // Delegates to ElementIterator, which clears the list link and cursor position.
      super.recycle();
   }

   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException exception) {
         throw new NoClassDefFoundError(exception.getMessage());
      }
   }

   // Decodes a string literal XORed with a five-character rotating key.
   private static String decodeString(String encoded) {
      int position = 0;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      boolean advanced;
      if(length == 1) {
         advanced = false;
      } else {
         advanced = true;
      }

      while(true) {
         if(advanced) {
            if(position < length) {
               advanced = false;
               continue;
            }

            return new String(chars);
         }

         int slot = position;
         char[] buffer = chars;

         while(true) {
            char current = buffer[slot];
            byte key;
            switch(position % 5) {
            case 0:
               key = 87;
               break;
            case 1:
               key = 79;
               break;
            case 2:
               key = 98;
               break;
            case 3:
               key = 104;
               break;
            default:
               key = 92;
            }

            buffer[slot] = (char)(current ^ key);
            ++position;
            if(length == 0) {
               slot = length;
               buffer = chars;
            } else {
               advanced = true;
               break;
            }
         }
      }
   }
}
