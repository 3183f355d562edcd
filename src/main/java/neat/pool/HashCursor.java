/*
 * ElementIterator variant with its own pool of HashCursor instances. Iteration is inherited
 * unchanged, while remove always throws, so elements cannot be taken out through this cursor.
 */
package neat.pool;

import neat.system.TrackedPool;

public class HashCursor extends ElementIterator {
   /**
    * Kept apart from ElementIterator's pool so acquire yields HashCursor instances, which the cast
    * in of relies on.
    */
   private static TrackedPool pool = new TrackedPool(HashCursor.class);

   public void remove() {
      throw new RuntimeException(decodeString(""));
   }

   public static HashCursor of(PooledArrayList owner) {
      // The owner must be set before use, because a pooled instance has no list after recycle.
      HashCursor cursor = (HashCursor)pool.acquire();
      cursor.setOwner(owner);
      return cursor;
   }

   public void delete() {
      // Goes back to this class's pool, the same one of took it from.
      pool.release(this);
   }

   static Class loadClass(String className) {
      try {
         // A missing class becomes a NoClassDefFoundError carrying the same message.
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
               key = 54;
               break;
            case 1:
               key = 52;
               break;
            case 2:
               key = 31;
               break;
            case 3:
               key = 47;
               break;
            default:
               key = 5;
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
