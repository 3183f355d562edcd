/*
 * Cursor over a PooledIndexList whose slots may be empty (null). It walks slot positions up to the
 * list's highWaterMark and steps over empty slots. onIndexChanged does nothing and onIndexRemoved
 * only clears positioned, so index is a fixed slot position rather than a rank. Each accessor
 * checks for a missing owner and for being positioned before it reads, and instances come from and
 * return to a TrackedPool.
 */
package neat.pool;

import java.util.NoSuchElementException;
import neat.system.TrackedPool;

public class IndexIterator extends AbstractCursor {
   private static TrackedPool pool = new TrackedPool(IndexIterator.class);
   private PooledIndexList list = null;
   private int index = -1;
   private boolean positioned = false;

   protected void setOwner(ListOwner owner) {
      this.list = (PooledIndexList)owner;
   }

   protected ListOwner getOwner() {
      return this.list;
   }

   protected void clearOwner() {
      this.list = null;
   }

   /**
    * Inserts leave index untouched, because the cursor tracks a slot position, not an element
    * rank.
    */
   protected void onIndexChanged(int changedIndex) {
   }

   protected void onIndexRemoved(int removedIndex) {
      // The current slot was emptied, so previous, nextIndex and remove throw
      // IllegalStateException until next moves on.
      if(removedIndex == this.index) {
         this.positioned = false;
      }

   }

   protected void resetCursor() {
      this.index = -1;
      this.positioned = false;
   }

   public boolean hasNext() {
      // An ownerless or recycled iterator simply reports no more elements rather than throwing.
      if(this.list == null) {
         return false;
      } else {
         // Empty slots are skipped by moving the cursor past them.
         while(true) {
            int candidate = this.index + 1;
            if(candidate >= this.list.highWaterMark()) {
               return false;
            }

            if(this.list.get(candidate) != null) {
               return true;
            }

            // Moves index past the empty slot as a side effect, so repeated hasNext calls don't
            // rescan; e.g. index 1, slots 2 and 3 empty, slot 4 filled: index ends at 3 and the
            // result is true.
            this.index = candidate;
         }
      }
   }

   public Object next() {
      // hasNext leaves index just before a filled slot, so the pre-increment lands on it.
      if(!this.hasNext()) {
         throw new NoSuchElementException(decodeString(""));
      } else {
         this.positioned = true;
         return this.list.get(++this.index);
      }
   }

   public boolean hasPrevious() {
      return this.list == null?false:this.positioned;
   }

   public Object previous() {
      if(this.list == null) {
         throw new NullPointerException(decodeString(""));
      } else if(!this.positioned) {
         throw new IllegalStateException(decodeString(""));
      } else {
         return this.list.get(this.index);
      }
   }

   /**
    * Returns the slot of the element last returned, not of the one that follows.
    */
   public int nextIndex() {
      if(this.list == null) {
         throw new NullPointerException(decodeString(""));
      } else if(!this.positioned) {
         throw new IllegalStateException(decodeString(""));
      } else {
         return this.index;
      }
   }

   public void remove() {
      if(this.list == null) {
         throw new NullPointerException(decodeString(""));
      } else if(!this.positioned) {
         throw new IllegalStateException(decodeString(""));
      } else {
         // Cleared first, so a second remove without an intervening next throws
         // IllegalStateException.
         this.positioned = false;
         this.list.removeAt(this.index);
      }
   }

   public static IndexIterator obtain(PooledIndexList owner) {
      IndexIterator iterator = (IndexIterator)pool.acquire();
      iterator.setOwner(owner);
      return iterator;
   }

   public void delete() {
      pool.release(this);
   }

   public void reuse() {
      super.reuse();
   }

   /**
    * Drops the owner and rewinds so the next obtain starts before slot 0.
    */
   public void recycle() {
      super.recycle();
      this.list = null;
      this.index = -1;
      this.positioned = false;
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
               key = 86;
               break;
            case 1:
               key = 75;
               break;
            case 2:
               key = 87;
               break;
            case 3:
               key = 28;
               break;
            default:
               key = 17;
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
