/*
 * Pooled, growable list of objects backed by an array from the TrackedPool, with size marking the
 * logical end. Removing an element nulls its slot rather than shifting later ones, so size counts
 * slots while count counts non-null elements, and lookups skip null slots. clear and removeAt
 * report to ListOwner so open cursors can follow, and iterator registers each new cursor there.
 * recycle drops cursor registrations, empties the slots and resets size before the instance goes
 * back to the pool.
 */
package neat.pool;

import neat.system.Disposable;
import neat.system.TrackedPool;

public class ObjectList extends ListOwner {
   private static TrackedPool pool = new TrackedPool(ObjectList.class);
   public static final int DEFAULT_CAPACITY = 5;
   public static final int DEFAULT_GROW_CAPACITY = 5;
   /**
    * Starts with room for 5; grow adds DEFAULT_GROW_CAPACITY spare slots beyond what is needed.
    */
   protected Object[] elements = pool.newObjectArray(DEFAULT_CAPACITY);
   protected int size = 0;

   public void clear() {
      // Only slots below size are nulled and size is left as is, so afterwards size still counts
      // the same slots, all empty.
      for(int position = 0; position < this.size; ++position) {
         this.elements[position] = null;
      }

      this.elementsCleared();
   }

   public boolean contains(Object element) {
      // Null is never reported as contained, since null marks an empty slot.
      if(element == null) {
         return false;
      } else {
         for(int position = 0; position < this.size; ++position) {
            if(this.elements[position] != null && this.elements[position].equals(element)) {
               return true;
            }
         }

         return false;
      }
   }

   public boolean equals(Object other) {
      if(!(other instanceof ObjectList)) {
         return false;
      } else {
         ObjectList otherList = (ObjectList)other;
         // Lists compare slot by slot, including null holes, so the same elements at different
         // positions are unequal.
         if(otherList.size != this.size) {
            return false;
         } else {
            for(int position = 0; position < this.size; ++position) {
               Object mine = this.elements[position];
               Object theirs = otherList.elements[position];
               if(mine == null) {
                  if(theirs != null) {
                     return false;
                  }
               } else if(!mine.equals(theirs)) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   public Object get(int index) {
      // A slot inside size may be null, so get returns null for a removed element rather than
      // throwing.
      if(index >= 0 && index < this.size) {
         return this.elements[index];
      } else {
         throw new ArrayIndexOutOfBoundsException(decodeString("") + index + decodeString(""));
      }
   }

   public int indexOf(Object element) {
      for(int position = 0; position < this.size; ++position) {
         if(this.elements[position] != null && this.elements[position].equals(element)) {
            return position;
         }
      }

      return -1;
   }

   public Cursor iterator() {
      ListCursor cursor = ListCursor.obtain(this);
      this.addIterator(cursor);
      return cursor;
   }

   public int lastIndexOf(Object element) {
      for(int position = this.size - 1; position >= 0; --position) {
         if(this.elements[position] != null && this.elements[position].equals(element)) {
            return position;
         }
      }

      return -1;
   }

   public Object removeAt(int index) {
      Object removed = this.get(index);
      // The slot is emptied in place; later elements keep their indices and size does not change.
      this.elements[index] = null;
      this.elementRemoved(index);
      return removed;
   }

   public boolean remove(Object element) {
      int index = this.indexOf(element);
      if(index == -1) {
         return false;
      } else {
         this.removeAt(index);
         return true;
      }
   }

   public Object set(int index, Object value) {
      // Null is rejected because null marks an empty slot.
      if(value == null) {
         throw new NullPointerException(decodeString(""));
      } else if(index < 0) {
         throw new ArrayIndexOutOfBoundsException(decodeString("") + index + decodeString(""));
      } else {
         if(index >= this.size) {
            // Setting past the end extends size to index + 1 and leaves the gap slots null; e.g.
            // size 2 and set(5, x) grows by 5 + 1 - 2 = 4 and makes size 6.
            this.grow(index + 1 - this.size);
            this.size = index + 1;
         }

         // get now succeeds because size covers index; for a newly added slot the returned
         // previous value is null.
         Object previous = this.get(index);
         this.elements[index] = value;
         return previous;
      }
   }

   public int count() {
      int count = 0;

      // Only non-null slots count, so the result can be less than size().
      for(int position = 0; position < this.size; ++position) {
         if(this.elements[position] != null) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Sets the logical size to newSize: shrinking nulls the dropped slots and growing adds null
    * ones; e.g. size 3 and ensureCapacity(1) nulls slots 1 and 2 and makes size 1.
    */
   public void ensureCapacity(int newSize) {
      if(newSize < 0) {
         throw new ArrayIndexOutOfBoundsException(decodeString("") + newSize + decodeString(""));
      } else if(newSize != this.size) {
         if(newSize <= this.size) {
            for(int position = newSize; position < this.size; ++position) {
               this.elements[position] = null;
            }
         } else {
            this.grow(newSize - this.size);
         }

         this.size = newSize;
      }
   }

   public int size() {
      return this.size;
   }

   public void clearAndDelete() {
      // The cursor is deleted before clear runs. Each Disposable element is deleted, and other
      // elements are only dropped from their slots.
      Cursor cursor = this.iterator();

      while(cursor.hasNext()) {
         Object element = cursor.next();
         if(element instanceof Disposable) {
            ((Disposable)element).delete();
         }
      }

      cursor.delete();
      this.clear();
   }

   private void grow(int extra) {
      // Reallocates only when the array is too small; e.g. size 5, length 5, extra 1 gives a new
      // array of 5 + 1 + 5 = 11 slots, and the old array goes back to the pool.
      if(this.size + extra > this.elements.length) {
         Object[] enlarged = pool.newObjectArray(this.size + extra + DEFAULT_GROW_CAPACITY);
         System.arraycopy(this.elements, 0, enlarged, 0, this.size);
         pool.recycleObjectArray(this.elements);
         this.elements = enlarged;
      }

   }

   public static ObjectList create() {
      // Instances come from the pool; callers give them back with delete.
      return (ObjectList)pool.acquire();
   }

   public void delete() {
      pool.release(this);
   }

   public void reuse() {
      super.reuse();
   }

   public void recycle() {
      // super.recycle detaches every cursor first, so the elementsCleared call inside clear
      // reaches none, and then size drops to 0.
      super.recycle();
      this.clear();
      this.size = 0;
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
               key = 65;
               break;
            case 1:
               key = 120;
               break;
            case 2:
               key = 2;
               break;
            case 3:
               key = 53;
               break;
            default:
               key = 61;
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
