/*
 * Cursor over a PooledArrayList, taken from and returned to a shared TrackedPool. The owning list
 * calls onIndexChanged and onIndexRemoved so the stored index keeps pointing at the same element
 * after inserts and removals. After a clear it calls resetCursor instead. index starts at -1 and
 * next pre-increments it, while positioned records whether the cursor currently sits on an
 * element.
 */
package neat.pool;

import neat.system.TrackedPool;

public class ElementIterator extends AbstractCursor {
   /**
    * One pool for the class, shared by every ElementIterator; obtain takes from it and delete
    * gives back to it.
    */
   private static TrackedPool pool = new TrackedPool(ElementIterator.class);
   private PooledArrayList list = null;
   /**
    * -1 means before the first element, so the first next() reads index 0.
    */
   private int index = -1;
   private boolean positioned = false;

   protected void setOwner(ListOwner owner) {
      this.list = (PooledArrayList)owner;
   }

   protected ListOwner getOwner() {
      return this.list;
   }

   protected void clearOwner() {
      this.list = null;
   }

   protected void onIndexChanged(int changedIndex) {
      // An insert at or before the cursor moves the current element up one slot; e.g. index 3 and
      // an insert at 2 makes it 4, so next still moves to the element that followed.
      if(changedIndex <= this.index) {
         ++this.index;
      }

   }

   protected void onIndexRemoved(int removedIndex) {
      if(removedIndex <= this.index) {
         // The element under the cursor is gone, so positioned drops and there is nothing current
         // until next moves on.
         if(removedIndex == this.index) {
            this.positioned = false;
         }

         // Stepping back keeps the cursor on the same element when an earlier one is taken out;
         // e.g. index 3 and a removal at 1 gives 2.
         --this.index;
      }

   }

   protected void resetCursor() {
      this.index = -1;
      this.positioned = false;
   }

   public boolean hasNext() {
      // Reads count() from the owner, so the list must be set; with list null after recycle this
      // throws NullPointerException.
      return this.index + 1 < this.list.count();
   }

   public Object next() {
      this.positioned = true;
      // Pre-increment, so index always names the element just returned.
      return this.list.get(++this.index);
   }

   public boolean hasPrevious() {
      return this.positioned;
   }

   public Object previous() {
      return this.list.get(this.index);
   }

   public int nextIndex() {
      return this.index;
   }

   public void remove() {
      this.list.removeAt(this.index);
   }

   /**
    * Pooled instances come back with no owner after recycle, so setOwner must run before any
    * iteration call.
    */
   public static ElementIterator obtain(PooledArrayList owner) {
      ElementIterator iterator = (ElementIterator)pool.acquire();
      iterator.setOwner(owner);
      return iterator;
   }

   public void delete() {
      pool.release(this);
   }

   public void reuse() {
      super.reuse();
   }

   public void recycle() {
      // Drops the owner link and rewinds to the start state so the next obtain gets a fresh
      // cursor.
      super.recycle();
      this.list = null;
      this.index = -1;
      this.positioned = false;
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
               key = 57;
               break;
            case 1:
               key = 95;
               break;
            case 2:
               key = 47;
               break;
            case 3:
               key = 2;
               break;
            default:
               key = 57;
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
