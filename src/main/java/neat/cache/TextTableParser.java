/*
 * Parses bracketed [name=value] text, where a value can itself hold nested records, into a flat
 * int table of linked records in offsets, and answers lookups by name against it. parse keeps its
 * own copy of the text and makes three passes. The first finds brackets, '=' signs and quotes, and
 * links each record to its parent, first and last child and next sibling. The second walks the
 * tree depth-first and trims whitespace and quotes from names and leaf values; the third indexes
 * top-level names in keys. nameAt, valueAt and indexOf read that table, and errors come from
 * syntaxError with a caret under the failing column.
 */
package neat.cache;

import neat.pool.IntHolder;
import neat.pool.IntList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextBuilder;
import neat.system.Poolable;
import neat.system.TrackedPool;

public class TextTableParser implements Poolable
{
   private static TrackedPool pool = new TrackedPool (TextTableParser.class);

   /**
    * Slot positions within one record of MEMBER_SIZE ints: name start and end, value start and
    * end, then the offsets of the parent, first child, last child and next sibling records, with
    * -1 meaning none. After parse's first pass the end slots hold inclusive positions. The second
    * pass rewrites names and leaf values to exclusive ends, ready for substringRange.
    */
   private static final int MEMBER_NAME_OFFSET = 0, MEMBER_NAME_END_OFFSET = 1, MEMBER_PARAMETER_OFFSET = 2, MEMBER_PARAMETER_END_OFFSET = 3,
         MEMBER_PARENT = 4, MEMBER_CHILD = 5, MEMBER_LAST_CHILD = 6, MEMBER_NEXT = 7, MEMBER_SIZE = 8;
   private static final PooledString MEMBER_CLASS_CHILD = BoundMember.MEMBER_CLASS_CHILD;
   private ReflectiveBinder binder = null;
   /**
    * size counts the ints used in offsets, so it is MEMBER_SIZE times the record count; head and
    * tail are the offsets of the first and last top-level records, or -1 when there are none.
    */
   int size, head, tail;
   /**
    * Offset of the top-level record named BoundMember.MEMBER_DEFAULT, or -1 when parse found none.
    */
   int defaultIndex;
   /**
    * keys maps each top-level record name to an IntHolder holding that record's offset.
    */
   PooledHashMap keys = null, values = null;
   IntList offsets = null;
   /**
    * text is the parser's copy of the parsed input, and every offset points into it; name is the
    * symbol of the last completed parse.
    */
   PooledString text = null, name = null;

   /**
    * Empties the record table and name index but keeps text and name; parse calls it after
    * replacing the text and before building a new table.
    */
   public void reset ()
   {
      keys.clearAndDelete ();
      offsets.clear ();
      size = 0;
      head = -1;
      tail = -1;
   }

   public void parse (PooledString symbol, PooledString text)
   {
      if (symbol == null)
         throw new RuntimeException (xorText (""));
      if (text == null)
         throw new RuntimeException (xorText (""));
      // Parsing the same symbol again returns at once, so new text passed under an unchanged
      // symbol leaves the old table in place.
      if (name != null)
         if (name.equals (symbol))
            return;
         else
            name.delete ();
      // name stays null until parse finishes, so after a thrown syntax error the next call parses
      // again rather than returning early.
      name = null;
      if (this.text != null)
         this.text.delete ();
      this.text = text.duplicate ();
      reset ();
      // Every [name=value] record takes MEMBER_SIZE slots in offsets and is linked to its parent, its children and its next sibling.
      int index, counter = 0, off = -1, last = -1, length = text.size ();
      char c;
      char next;
      char valueChar;
      // First pass: each outer iteration scans until a '[' opens a record or a ']' closes one,
      // with quotes toggling a flag so brackets and '=' inside quotes are ignored. last is the
      // innermost open record whose '=' has been seen. New records become its children, or
      // top-level records when it is -1.
      while (counter < length)
      {
         boolean closed = false, quoted = false;
         do
         {
            c = text.charAt (counter);
            if (c == '"')
            {
               quoted ^= true;
            }
            else if (!quoted)
            {
               if (c == '[')
               {
                  // The new record is appended at the end of offsets; its name starts at the
                  // character after '['.
                  off = size;
                  offsets.growBy (MEMBER_SIZE);
                  size += MEMBER_SIZE;
                  offsets.set (off + MEMBER_NAME_OFFSET, counter + 1);
                  offsets.set (off + MEMBER_CHILD, -1);
                  offsets.set (off + MEMBER_LAST_CHILD, -1);
                  int parent, lastParent;
                  // Append to the parent's child list, or to the top-level list: first child is
                  // set only when the list is empty, last child always moves to the new record,
                  // and the previous last record's next slot is pointed at it.
                  if (last != -1)
                  {
                     parent = offsets.get (last + MEMBER_CHILD);
                     lastParent = offsets.get (last + MEMBER_LAST_CHILD);
                     if (parent == -1)
                     {
                        offsets.set (last + MEMBER_CHILD, off);
                     }
                     offsets.set (last + MEMBER_LAST_CHILD, off);
                  }
                  else
                  {
                     parent = head;
                     lastParent = tail;
                     if (parent == -1)
                     {
                        head = off;
                     }
                     tail = off;
                  }
                  if (lastParent != -1){
                     offsets.set(lastParent + MEMBER_NEXT, off);
                  }
                  offsets.set(off + MEMBER_NEXT, -1);
                  offsets.set(off + MEMBER_PARENT, last);
                  break;
               }
               // A ']' ends the innermost open record's value at the character before it and makes
               // its parent the open record again; a ']' with no open record is an error.
               if (c == ']')
               {
                  if (last == -1)
                  {
                     throw errorAt (counter);
                  }
                  offsets.set (last + MEMBER_PARAMETER_END_OFFSET, counter - 1);
                  last = offsets.get (last + MEMBER_PARENT);
                  closed = true;
                  break;
               }
               // An unquoted '=' is allowed only as the separator right after a name, which the
               // loop below consumes.
               if (c == '=')
               {
                  throw errorAt (counter);
               }
            }
            if (++ counter >= length)
            {
               break;
            }
         }while (true);
         // After a ']', step past it and look for the next bracket.
         if (closed)
         {
            if (++ counter >= length)
               break;
            continue;
         }
         else if (counter >= length)
         {
            break;
         }
         // Read the name up to '='; a bracket before it is an error. The name end is stored
         // inclusive and the value starts after '='. For "[a=1]" the name covers 1 to 1 and the
         // value starts at 3.
         while (++ counter < length)
         {
            next = text.charAt (counter);
            if (next == '=')
            {
               offsets.set (off + MEMBER_NAME_END_OFFSET, counter - 1);
               offsets.set (off + MEMBER_PARAMETER_OFFSET, counter + 1);
               last = off;
               break;
            }
            else if (next == '[' || next == ']')
               throw errorAt (counter);
         }
         // Step past '='; text that ends right after it is an error.
         if (++ counter >= length)
            throw errorAt (counter - 1);
      }
      // A record still open at the end has no ']' and is reported at the last character.
      if (last != -1)
         throw errorAt (length - 1);
      // Second pass: a depth-first walk from head. It trims each record's name; a record with
      // children then descends to its first child. A leaf also has its value trimmed, and the walk
      // moves to the next sibling, climbing through parents until one has a sibling or the top
      // level is passed.
      if (size > 0)
      {
         index = head;
      records:
         while (true)
         {
            counter = offsets.get (index);
            off = offsets.get (index + MEMBER_NAME_END_OFFSET);
            boolean quoted = false;
            while (true)
            {
               if (counter > off)
               {
                  throw errorAt (counter);
               }
               c = text.charAt (counter);
               // Leading whitespace in the name is skipped. A leading quote makes the name end at
               // the last quote before the stored end; otherwise trailing whitespace is trimmed.
               // An all-blank name pushes counter past off and throws.
               if (!Character.isWhitespace (c))
               {
                  if (c == '"')
                  {
                     counter ++;
                     if (counter >= off)
                     {
                        throw errorAt (off);
                     }
                     quoted = true;
                  }
                  if (quoted)
                  {
                     while (true)
                     {
                        if (counter > off)
                        {
                           throw errorAt (off);
                        }
                        c = text.charAt (off);
                        if (c == '"')
                        {
                           off--;
                           if (counter > off)
                           {
                              throw errorAt (off);
                           }
                           break;
                        }
                        off--;
                     }
                  }
                  else
                  {
                     while (true)
                     {
                        if (counter > off)
                        {
                           throw errorAt (off);
                        }
                        c = text.charAt (off);
                        if (!Character.isWhitespace (c))
                        {
                           break;
                        }
                        off--;
                     }
                  }
                  offsets.set (index, counter);
                  offsets.set (index + MEMBER_NAME_END_OFFSET, off + 1);
                  // A record with children keeps its raw value range, which spans the children's
                  // text; valueAt returns null for it.
                  off = offsets.get (index + MEMBER_CHILD);
                  if (off != -1)
                  {
                     index = off;
                     break;
                  }
                  counter = offsets.get (index + MEMBER_PARAMETER_OFFSET);
                  off = offsets.get (index + MEMBER_PARAMETER_END_OFFSET);
                  quoted = false;
                  // The leaf value is trimmed the same way. For "[a= "x" ]" the value runs from 3
                  // to 7: the space is skipped to the quote at 4, the start moves to 5, and the
                  // backward scan stops at the closing quote at 6. The stored range becomes 5 to
                  // 6, the text x.
                  while (counter < off)
                  {
                     valueChar = text.charAt (counter);
                     if (!Character.isWhitespace (valueChar))
                     {
                        if (valueChar == '"')
                        {
                           counter++;
                           if (counter > off)
                           {
                              throw errorAt (counter);
                           }
                           quoted = true;
                        }
                        break;
                     }
                     counter++;
                  }
                  if (quoted)
                  {
                     while (true)
                     {
                        if (counter > off)
                        {
                           throw errorAt (off);
                        }
                        valueChar = text.charAt (off);
                        if (valueChar == '"')
                        {
                           off--;
                           if (counter >= off)
                           {
                              break;
                           }
                           break;
                        }
                        off--;
                     }
                  }
                  else
                  {
                     while (counter < off)
                     {
                        valueChar = text.charAt (off);
                        if (!Character.isWhitespace (valueChar))
                        {
                           break;
                        }
                        off--;
                     }
                  }
                  offsets.set (index + MEMBER_PARAMETER_OFFSET, counter);
                  offsets.set (index + MEMBER_PARAMETER_END_OFFSET, off + 1);
                  // Move to the next sibling, or climb through parents until one has a next
                  // sibling; parents are not revisited because their names were trimmed before
                  // descending.
                  do
                  {
                     off = offsets.get (index + MEMBER_NEXT);
                     if (off != -1)
                     {
                        index = off;
                        break;
                     }
                     index = offsets.get (index + MEMBER_PARENT);
                  }while (index != -1);
                  if (index == -1)
                     break records;
                  break;
               }
               else
               {
                  counter++;
               }
            }
         }
      }
      // Only top-level records are indexed, by following next links from head; nested records are
      // found through indexOf.
      if (size > 0)
      {
         index = head;
         do
         {
            PooledString key = nameAt (index);
            IntHolder intHolder = IntHolder.of (index);
            keys.put (key, intHolder);
            index = offsets.get (index + MEMBER_NEXT);
         }while (index != -1);
      }
      IntHolder obj = (IntHolder) keys.get (BoundMember.MEMBER_DEFAULT);
      if (obj == null)
      {
         defaultIndex = - 1;
      }
      else
      {
         defaultIndex = obj.getValue ();
      }
      name = symbol.duplicate ();
   }

   /**
    * Searches the children of the record at offset, in order, for one whose trimmed name equals
    * name, and returns the first match's offset or -1. offset must be a record offset from this
    * table. Each temporary name is deleted after the comparison.
    */
   int indexOf (int offset, PooledString name)
   {
      if (offset >= size)
      {
         return - 1;
      }
      for (offset = offsets.get (offset + MEMBER_CHILD); offset != -1; offset = offsets.get (offset + MEMBER_NEXT))
      {
         PooledString key = nameAt (offset);
         boolean match = key.equals (name);
         key.delete ();
         if (match)
            return offset;
      }
      return - 1;
   }

   /**
    * Returns a new string holding the record's trimmed name, or null for an offset outside the
    * table; the caller owns the result, as indexOf shows by deleting it.
    */
   PooledString nameAt (int offset)
   {
      if (offset >= 0 && offset < size)
      {
         int index = offsets.get (offset + MEMBER_NAME_OFFSET);
         int length = offsets.get (offset + MEMBER_NAME_END_OFFSET);
         return text.substringRange (index, length);
      }
      else
         return null;
   }

   /**
    * Returns the trimmed value of a leaf record; null when the record has children or the offset
    * is out of range.
    */
   PooledString valueAt (int offset)
   {
      if (offset >= 0 && offset < size)
      {
         if (offsets.get (offset + MEMBER_CHILD) != -1)
            return null;
         int index = offsets.get (offset + MEMBER_PARAMETER_OFFSET);
         int length = offsets.get (offset + MEMBER_PARAMETER_END_OFFSET);
         return text.substringRange (index, length);
      }
      else
         return null;
   }

   /**
    * Builds an exception whose message holds text, the count of newlines before index, the line
    * containing index, and a caret under its column. An index past the end is clamped to the last
    * character.
    */
   RuntimeException syntaxError (String text, int index)
   {
      if (this.text == null)
      {
         return new RuntimeException (xorText (""));
      }
      int newLines = 0, last = 0, end = 0, length = this.text.size ();
      if (index >= length)
      {
         index = length - 1;
      }
      // Find the line around index: last ends as that line's start, and end as the position of the
      // following newline, or the text size. With a one-character newline, "ab\ncd" and index 4:
      // the first search finds 2, counts one line and sets last to 3. The next search finds
      // nothing, so end is 5, the line is cd and one space precedes the caret.
      while (true)
      {
         end = this.text.indexOfStringFrom (BoundMember.NEWLINE, end);
         if (end < 0 || end >= index)
         {
            if (end < 0)
            {
               end = this.text.size();
            }
            break;
         }
         newLines++;
         if (++ end >= length)
         {
            break;
         }
         last = end;
      }
      TextBuilder builder = TextBuilder.obtain ();
      builder.appendString (new StringBuffer().append(text).append(xorText("")).append(newLines).append(xorText("")).toString());
      builder.appendText (this.text.substringRange (last, end));
      builder.appendText (BoundMember.NEWLINE);
      // One space per column puts the caret under index.
      int counter = index - last;
      while (counter > 0)
      {
         builder.appendChar (' ');
         counter--;
      }
      builder.appendChar ('^');
      return new RuntimeException (builder.freeze().toString());
   }

   /**
    * index is a record offset, and its first slot is the name start, so the error points at the
    * record's name.
    */
   RuntimeException syntaxErrorAt (String message, int index)
   {
      return syntaxError (message, offsets.get (index));
   }

   RuntimeException errorAt (int index)
   {
      return syntaxError (xorText (""), index);
   }

   // Implementation of the Poolable interface.
   public static TextTableParser obtain (ReflectiveBinder binder)
   {
      TextTableParser parser = (TextTableParser)pool.acquire ();
      parser.binder = binder;
      return parser;
   }

   public void delete ()
   {
      pool.release (this);
   }

   /**
    * Allocates a fresh table and maps and clears the scalar state; recycle deletes these, so the
    * two calls pair up around each use.
    */
   public void reuse ()
   {
      binder = null;
      offsets = IntList.obtainWith (25);
      size = 0;
      head = -1;
      keys = PooledHashMap.createDefault ();
      values = PooledHashMap.createDefault ();
      defaultIndex = -1;

   }

   /**
    * Frees the text, name, table and maps and drops the binder, so the instance can't parse until
    * reuse runs again.
    */
   public void recycle ()
   {
      reset();
      if (text != null)
      {
         text.delete ();
         text = null;
      }
      if (name != null)
      {
         name.delete ();
         name = null;
      }
      offsets.delete ();
      offsets = null;
      keys.delete ();
      keys = null;
      values.clearAndDelete ();
      values.delete ();
      values = null;
      binder = null;
   }

   /**
    * Loads a class by name, turning a missing class into NoClassDefFoundError.
    */
   static Class loadClass (String name)
   {
      try
      {
         return Class.forName (name);
      }
      catch (ClassNotFoundException exception)
      {
         throw new NoClassDefFoundError (exception.getMessage());
      }
   }



   // Decodes a string whose characters are XOR-ed with a key cycling over five values.
   private static String xorText (String value){
      char[] chars = value.toCharArray ();
      int length = chars.length;
      int i = 0;
      while (i < length) {
         chars[i] = (char)(chars[i] ^ (( i % 5 ) == 0 ? 'A' : ( i % 5 ) == 1 ? '\003' : ( i % 5 ) == 2 ? '\003' : ( i % 5 ) == 3 ? 'e' : 'I'));
         ++ i;
      }
      return new String(chars);

   }

}
