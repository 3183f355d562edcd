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
   private static final PooledString TABULATOR = PooledString.fromString (xorText (""));
   private static final PooledString CHILD_NAME = PooledString.fromString (xorText (""));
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

   public PooledString serialize (BoundMember ole)
   {
      return serializeAs (ole, ole.getKey ());
   }

   public PooledString serializeAs (BoundMember ole, PooledString symbol)
   {
      if (ole == null)
      {
         throw new RuntimeException (new StringBuffer().append(xorText ("")).append(symbol).append(xorText("")).toString());
      }
      if (symbol == null)
      {
         throw new RuntimeException (xorText (""));
      }
      TextBuilder builder = SharedTextBuilder.acquire ();
      builder.appendChar ('[');
      appendName (builder, symbol);
      builder.appendChar ('=');
      if (pretty)
      {
         builder.appendText (BoundMember.NEWLINE);
      }
      boolean writeClass = true;
      int counter = 1;
      int childIndex = 1;
      ObjectStack stack = ObjectStack.obtain ();
      Cursor iterator = null;
      while (true)
      {
         if (writeClass)
         {
            writeClass = false;
            if (pretty)
            {
               for (int i = 0 ; i < counter ; ++ i )
               {
                  builder.appendText (TABULATOR);
               }
            }
            builder.appendChar ('[');
            builder.appendText (BoundMember.MEMBER_CLASS_CHILD);
            builder.appendChar ('=');
            appendClassName (builder, ole.getClass());
            builder.appendChar (']');
            if (pretty)
            {
               builder.appendText (BoundMember.NEWLINE);
            }
            continue;
         }
         else if (iterator == null)
         {
            if (ole instanceof ParameterSlot)
            {
               iterator = ((ParameterSlot) ole).parameterCursor ();
            }
            else
            {
               iterator = accessor.setTarget (ole).getFieldDescriptor ();
            }
         }
         if (iterator.hasNext ())
         {
            PooledString string;
            Object value;
            if (ole instanceof ParameterSlot)
            {
               value = iterator.next ();
               if (value instanceof PooledString)
               {
                  string = ((ParameterSlot) ole).parameterName (iterator.nextIndex ());
               }
               else
               {
                  string = ((ParameterSlot) ole).parameterName (iterator.nextIndex ());
                  if (string == null)
                  {
                     writeClass = true;
                  }
                  else if (!accessor.setTarget (ole).setFieldSymbol (string).isFieldValid ())
                  {
                     writeClass = true;
                  }
               }
               if (string == null)
               {
                  TextBuilder builder2 = TextBuilder.obtain ();
                  builder2.appendText (CHILD_NAME);
                  builder2.appendInt (childIndex++ );
                  string = builder2.freeze ();
               }
            }
            else
            {
               string = (PooledString)iterator.next ();
               accessor.setTarget (ole).setFieldSymbol (string);
               if (accessor.getBooleanField ()) continue;
               Class type = accessor.getFieldType ();
               if (type.isPrimitive ())
               {
                  if (pretty)
                  {
                     for (int i = 0 ; i < counter ; ++ i )
                     {
                        builder.appendText (TABULATOR);
                     }
                  }
                  builder.appendChar ('[');
                  appendMemberName (builder, ole.getClass(), string);
                  builder.appendChar ('=');
                  PooledString text;
                  if (type == boolean.class)
                  {
                     text = TextFactory.valueOf (accessor.getBooleanFieldValue ());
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
            if (value instanceof PooledString)
            {
               if (pretty)
               {
                  for (int i = 0 ; i < counter ; ++ i )
                  {
                     builder.appendText (TABULATOR);
                  }
               }
               builder.appendChar ('[');
               appendMemberName (builder, ole.getClass(), string);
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
               stack.push (ole);
               stack.push (iterator);
               if (pretty)
               {
                  for (int i = 0 ; i < counter ; ++ i )
                  {
                     builder.appendText (TABULATOR);
                  }
               }
               builder.appendChar ('[');
               appendMemberName (builder, ole.getClass(), string);
               builder.appendChar ('=');
               if (pretty)
               {
                  builder.appendText (BoundMember.NEWLINE);
               }
               ++ counter ;
               ole = (BoundMember)value;
               if (ole instanceof ParameterSlot)
               {
                  writeClass = true;
               }
               iterator = null;
            }
         }
         else
         {
            iterator.delete ();
            -- counter ;
            if (pretty)
            {
               for (int i = 0 ; i < counter ; ++ i )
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
               ole = (BoundMember)stack.pop ();
            }
         }
      }
      stack.delete ();
      return builder.freeze();
   }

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

   private void appendMemberName (TextBuilder builder, Class theClass, PooledString string)
   {
      if (nameMapper != null)
      {
         do
         {
            PooledString sort = PooledString.fromString (theClass.getName ());
            MappedName mapping = nameMapper.getLine (sort);
            sort.delete ();
            if (mapping != null)
            {
               PooledString newName = mapping.lookup (string);
               if (newName != null && !newName.equals (string))
               {
                  builder.appendText (newName);
                  return;
               }
            }
            theClass = theClass.getSuperclass ();
         }while (theClass != (o_class != null ? o_class : (o_class = loadClass (xorText ("")))) && theClass != null);
      }
      appendName (builder, string);
   }

   private void appendName (TextBuilder builder, PooledString string)
   {
      if (string.size () <= 0)
         return;

      if (encodeAtNames && string.charAt ( 0 ) == '@')
      {
         builder.appendText (BoundMember.MEMBER_ENCODED_NAME_PREP);
         builder.appendInt (TextFactory.encodeName (string));
      }
      else
      {
         builder.appendText (string);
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
