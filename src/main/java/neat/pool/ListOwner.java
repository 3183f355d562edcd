/*
 * Base for pooled collections that keep track of the cursors open on them. A collection registers
 * each cursor it hands out with addIterator. After it changes, it calls elementInserted,
 * elementRemoved or elementsCleared, which forwards the event to every registered cursor so each
 * can adjust its position. The registry is created on the first cursor and deleted once it empties
 * or when the owner is recycled, and then each remaining cursor loses its owner.
 */
package neat.pool;

import neat.system.Poolable;

public abstract class ListOwner implements Poolable {
   /**
    * Null until the first cursor registers and again once none remain, which is why every notifier
    * checks it first.
    */
   private PooledArrayList cursors = null;

   protected void addIterator(AbstractCursor cursor) {
      if(this.cursors == null) {
         this.cursors = PooledArrayList.create();
      }

      this.cursors.add(cursor);
   }

   protected void elementInserted(int changedIndex) {
      if(this.cursors != null) {
         // The registry is walked with a pooled cursor that is deleted right after the loop.
         Cursor iterator = this.cursors.iterator();

         while(iterator.hasNext()) {
            ((AbstractCursor)iterator.next()).onIndexChanged(changedIndex);
         }

         iterator.delete();
      }
   }

   protected void elementRemoved(int removedIndex) {
      if(this.cursors != null) {
         Cursor iterator = this.cursors.iterator();

         while(iterator.hasNext()) {
            ((AbstractCursor)iterator.next()).onIndexRemoved(removedIndex);
         }

         iterator.delete();
      }
   }

   protected void elementsCleared() {
      if(this.cursors != null) {
         Cursor iterator = this.cursors.iterator();

         while(iterator.hasNext()) {
            ((AbstractCursor)iterator.next()).resetCursor();
         }

         iterator.delete();
      }
   }

   void detachCursor(AbstractCursor cursor) {
      // Throws IllegalArgumentException if the cursor is not in the registry; on success the
      // registry is released as soon as it becomes empty.
      if(!this.cursors.remove(cursor)) {
         throw new IllegalArgumentException(decodeString("") + cursor + decodeString("") + this + decodeString(""));
      } else {
         if(this.cursors.count() == 0) {
            this.cursors.delete();
            this.cursors = null;
         }

      }
   }

   /**
    * Each cursor is unlinked from this owner before the registry is deleted, so cursors still held
    * elsewhere no longer refer to a recycled collection.
    */
   private void releaseCursors() {
      if(this.cursors != null) {
         Cursor iterator = this.cursors.iterator();

         while(iterator.hasNext()) {
            ((AbstractCursor)iterator.next()).clearOwner();
         }

         iterator.delete();
         this.cursors.delete();
         this.cursors = null;
      }
   }

   public void reuse() {
   }

   /**
    * Recycling drops all cursor registrations; subclasses that override this call super first.
    */
   public void recycle() {
      this.releaseCursors();
   }

   public abstract void delete();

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
               key = 81;
               break;
            case 1:
               key = 63;
               break;
            case 2:
               key = 51;
               break;
            case 3:
               key = 126;
               break;
            default:
               key = 78;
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
