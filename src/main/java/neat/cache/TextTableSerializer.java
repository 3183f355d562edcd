/*
 * Writes a BoundMember graph as bracketed [name=value] text in the same record format that
 * TextTableParser reads. serializeAs opens a record named by the symbol and writes a class record.
 * It then walks the member's fields or, for a ParameterSlot, its parameters: primitives are
 * written plain, PooledString values quoted, and nested BoundMember values become nested records.
 * Nesting needs no recursion: the current member and cursor are pushed on an ObjectStack and
 * popped when a child's cursor runs out. Names go through appendName, optionally remapped by a
 * WordWrapper, and pretty mode adds indentation and newlines.
 */
package neat.cache;

import neat.invoke.Invoker;
import neat.pool.MappedName;
import neat.pool.ObjectStack;
import neat.pool.PooledString;
import neat.pool.SharedTextBuilder;
import neat.pool.TextBuilder;
import neat.pool.TextFactory;
import neat.pool.WordWrapper;
import neat.system.Poolable;
import neat.system.TrackedPool;
import neat.pool.Cursor;

public class TextTableSerializer implements Poolable
{
   private static TrackedPool pool = new TrackedPool (TextTableSerializer.class);
   /**
    * TABULATOR is written once per depth level in pretty mode; CHILD_NAME prefixes the numbered
    * names given to unnamed parameters.
    */
   private static final PooledString TABULATOR = PooledString.fromString (xorText (""));
   private static final PooledString CHILD_NAME = PooledString.fromString (xorText (""));
   /**
    * One Invoker, retargeted before every field access, reads fields of whichever member is
    * current.
    */
   private Invoker accessor = null;
   private boolean pretty, encodeAtNames;
   private WordWrapper nameMapper = null;

   public void setPretty (boolean value)
   {
      pretty = value;
   }

   public void setNameMapper (WordWrapper value)
   {
      nameMapper = value;
   }

   public void setEncodeAtNames (boolean value)
   {
      encodeAtNames = value;
   }

   /**
    * Uses the member's own key as the top-level record name.
    */
   public PooledString serialize (BoundMember member)
   {
      return serializeAs (member, member.getKey ());
   }

   public PooledString serializeAs (BoundMember member, PooledString symbol)
   {
      if (member == null)
      {
         throw new RuntimeException (new StringBuffer().append(xorText ("")).append(symbol).append(xorText("")).toString());
      }
      if (symbol == null)
      {
         throw new RuntimeException (xorText (""));
      }
      // Output starts as "[symbol="; the matching ']' is written when the root member's cursor
      // runs out and the stack is empty.
      TextBuilder builder = SharedTextBuilder.acquire ();
      builder.appendChar ('[');
      appendName (builder, symbol);
      builder.appendChar ('=');
      if (pretty)
      {
         builder.appendText (BoundMember.NEWLINE);
      }
      // writeClass requests a class record before the next entry. depth counts open records for
      // indentation, starting at 1 inside the root. childIndex numbers unnamed parameters across
      // the whole call, starting at 1.
      boolean writeClass = true;
      int depth = 1;
      int childIndex = 1;
      ObjectStack stack = ObjectStack.obtain ();
      Cursor iterator = null;
      while (true)
      {
         // The class record names the member's runtime class; the loop restarts so the cursor is
         // created only after it.
         if (writeClass)
         {
            writeClass = false;
            if (pretty)
            {
               for (int i = 0 ; i < depth ; ++ i )
               {
                  builder.appendText (TABULATOR);
               }
            }
            builder.appendChar ('[');
            builder.appendText (BoundMember.MEMBER_CLASS_CHILD);
            builder.appendChar ('=');
            appendClassName (builder, member.getClass());
            builder.appendChar (']');
            if (pretty)
            {
               builder.appendText (BoundMember.NEWLINE);
            }
            continue;
         }
         else if (iterator == null)
         {
            // The cursor is created lazily per member: parameters for a ParameterSlot, field names
            // from the accessor otherwise.
            if (member instanceof ParameterSlot)
            {
               iterator = ((ParameterSlot) member).parameterCursor ();
            }
            else
            {
               iterator = accessor.setTarget (member).getFieldNames ();
            }
         }
         if (iterator.hasNext ())
         {
            PooledString memberName;
            Object value;
            // Parameter names come from the slot. A missing name is replaced below by CHILD_NAME
            // plus the running childIndex, so the first two unnamed parameters get suffixes 1 and
            // 2.
            if (member instanceof ParameterSlot)
            {
               value = iterator.next ();
               if (value instanceof PooledString)
               {
                  memberName = ((ParameterSlot) member).parameterName (iterator.nextIndex ());
               }
               else
               {
                  memberName = ((ParameterSlot) member).parameterName (iterator.nextIndex ());
                  if (memberName == null)
                  {
                     writeClass = true;
                  }
                  else if (!accessor.setTarget (member).setFieldSymbol (memberName).isFieldValid ())
                  {
                     writeClass = true;
                  }
               }
               if (memberName == null)
               {
                  TextBuilder nameBuilder = TextBuilder.obtain ();
                  nameBuilder.appendText (CHILD_NAME);
                  nameBuilder.appendInt (childIndex++ );
                  memberName = nameBuilder.freeze ();
               }
            }
            else
            {
               // The accessor is retargeted here because handling a nested member may have pointed
               // it at another object; static fields are skipped.
               memberName = (PooledString)iterator.next ();
               accessor.setTarget (member).setFieldSymbol (memberName);
               if (accessor.isFieldStatic ()) continue;
               Class type = accessor.getFieldType ();
               // Primitive fields are written inline without quotes and closed at once, skipping
               // the value handling below.
               if (type.isPrimitive ())
               {
                  if (pretty)
                  {
                     for (int i = 0 ; i < depth ; ++ i )
                     {
                        builder.appendText (TABULATOR);
                     }
                  }
                  builder.appendChar ('[');
                  appendMemberName (builder, member.getClass(), memberName);
                  builder.appendChar ('=');
                  PooledString text;
                  if (type == boolean.class)
                  {
                     text = TextFactory.valueOf (accessor.getBooleanField ());
                  }
                  else if (type == char.class)
                  {
                     text = TextFactory.valueOf (accessor.getCharField ());
                  }
                  else if (type == byte.class)
                  {
                     text = TextFactory.valueOf (accessor.getByteField ());
                  }
                  else if (type == short.class)
                  {
                     text = TextFactory.valueOf (accessor.getShortField ());
                  }
                  else if (type == int.class)
                  {
                     text = TextFactory.valueOf (accessor.getIntField ());
                  }
                  else if (type == long.class)
                  {
                     text = TextFactory.valueOf (accessor.getLongField ());
                  }
                  else if (type == float.class)
                  {
                     text = TextFactory.valueOf (accessor.getFloatField ());
                  }
                  else if (type == double.class)
                  {
                     text = TextFactory.valueOf (accessor.getDoubleField ());
                  }
                  else
                  {
                     throw new RuntimeException(xorText(""));
                  }
                  builder.appendText (text);
                  text.delete ();
                  builder.appendChar (']');
                  if (pretty)
                  {
                     builder.appendText (BoundMember.NEWLINE);
                  }
                  continue;
               }
               value = accessor.getFieldValue ();
            }
            // Strings are written quoted through appendName, so the '@' encoding can apply to
            // values too, and an empty string yields just the two quotes. A value of any other
            // type, null included, writes nothing.
            if (value instanceof PooledString)
            {
               if (pretty)
               {
                  for (int i = 0 ; i < depth ; ++ i )
                  {
                     builder.appendText (TABULATOR);
                  }
               }
               builder.appendChar ('[');
               appendMemberName (builder, member.getClass(), memberName);
               builder.appendChar ('=');
               builder.appendChar ('\"');
               appendName (builder, (PooledString)value);
               builder.appendChar ('\"');
               builder.appendChar (']');
               if (pretty)
               {
                  builder.appendText (BoundMember.NEWLINE);
               }
            }
            else if (value instanceof BoundMember)
            {
               // Descend: save the parent and its cursor, open the record and make the child
               // current; its cursor is created on the next pass. Only ParameterSlot children get
               // a class record.
               stack.push (member);
               stack.push (iterator);
               if (pretty)
               {
                  for (int i = 0 ; i < depth ; ++ i )
                  {
                     builder.appendText (TABULATOR);
                  }
               }
               builder.appendChar ('[');
               appendMemberName (builder, member.getClass(), memberName);
               builder.appendChar ('=');
               if (pretty)
               {
                  builder.appendText (BoundMember.NEWLINE);
               }
               ++ depth ;
               member = (BoundMember)value;
               if (member instanceof ParameterSlot)
               {
                  writeClass = true;
               }
               iterator = null;
            }
         }
         else
         {
            // Cursor exhausted: close this record one level out. An empty stack means the root was
            // just closed and output ends; otherwise pops mirror the push order, cursor first.
            iterator.delete ();
            -- depth ;
            if (pretty)
            {
               for (int i = 0 ; i < depth ; ++ i )
               {
                  builder.appendText (TABULATOR);
               }
            }
            builder.appendChar (']');
            if (pretty)
            {
               builder.appendText (BoundMember.NEWLINE);
            }
            if (stack.isEmpty ())
            {
               break;
            }
            else
            {
               iterator = (Cursor)stack.pop ();
               member = (BoundMember)stack.pop ();
            }
         }
      }
      stack.delete ();
      return builder.freeze();
   }

   /**
    * Writes the fully qualified class name, or the nameMapper's replacement when it returns a
    * different non-null string; the replacement is duplicated so the temporary can always be
    * deleted.
    */
   private void appendClassName (TextBuilder builder, Class theClass)
   {
      PooledString line = PooledString.fromString (theClass.getName ());
      if (nameMapper != null)
      {
         PooledString mapped = nameMapper.resolveKey (line);
         if (mapped != null && mapped != line)
         {
            line.delete ();
            line = mapped.duplicate ();
         }
      }
      builder.appendText (line);
      line.delete ();
   }

   /**
    * Looks up name in the nameMapper mapping for the member's class, then for each superclass,
    * stopping at null or at the class cached in o_class. The first replacement that differs from
    * name is written directly, so it skips the '@' encoding; otherwise name goes through
    * appendName.
    */
   private void appendMemberName (TextBuilder builder, Class theClass, PooledString name)
   {
      if (nameMapper != null)
      {
         do
         {
            PooledString className = PooledString.fromString (theClass.getName ());
            MappedName mapping = nameMapper.getLine (className);
            className.delete ();
            if (mapping != null)
            {
               PooledString newName = mapping.lookup (name);
               if (newName != null && !newName.equals (name))
               {
                  builder.appendText (newName);
                  return;
               }
            }
            theClass = theClass.getSuperclass ();
         }while (theClass != (o_class != null ? o_class : (o_class = loadClass (xorText ("")))) && theClass != null);
      }
      appendName (builder, name);
   }

   /**
    * Empty names write nothing. With encodeAtNames, a name starting with '@' is written as
    * MEMBER_ENCODED_NAME_PREP followed by the integer from TextFactory.encodeName.
    */
   private void appendName (TextBuilder builder, PooledString name)
   {
      if (name.size () <= 0)
         return;

      if (encodeAtNames && name.charAt ( 0 ) == '@')
      {
         builder.appendText (BoundMember.MEMBER_ENCODED_NAME_PREP);
         builder.appendInt (TextFactory.encodeName (name));
      }
      else
      {
         builder.appendText (name);
      }
   }

   // Implementation of the Poolable interface.
   public static TextTableSerializer obtain ()
   {
      return (TextTableSerializer)pool.acquire ();
   }

   public void delete ()
   {
      pool.release (this);
   }

   /**
    * Takes a new Invoker and restores the defaults, pretty output on and '@' encoding off; recycle
    * frees the Invoker and clears the name mapper.
    */
   public void reuse ()
   {
      accessor = Invoker.obtain ();
      pretty = true;
      encodeAtNames = false;
   }

   public void recycle ()
   {
      accessor.delete ();
      accessor = null;
      nameMapper = null;
   }

   /**
    * Resolves the class that stops appendMemberName's superclass walk; a missing class becomes
    * NoClassDefFoundError.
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

   /**
    * Stop class for the superclass walk, loaded on first use and then reused.
    */
   private static Class o_class;


   // Decodes a string whose characters are XOR-ed with a key cycling over five values.
   private static String xorText (String value){
      char[] chars = value.toCharArray ();
      int length = chars.length;
      int i = 0;
      while (i < length) {
         chars[i] = (char)(chars[i] ^ (( i % 5 ) == 0 ? 'U' : ( i % 5 ) == 1 ? 'm' : ( i % 5 ) == 2 ? '\f' : ( i % 5 ) == 3 ? '/' : 'p'));
         ++ i;
      }
      return new String(chars);

   }

}
