/*
 * Builds trees of BoundMember objects from a parsed text table, walking its nodes and filling
 * fields of the created members through an Invoker. The two entry points take a service and a
 * path: they attach the service, resolve the path to source text, then hand off to invokeSession
 * (one named root) or collectMembers (every top-level key). Parsed tables sit in a static cache
 * shared by all instances and guarded by tableMutex. Instances are pooled through obtain and
 * delete, and invokeMember or collectMembersFrom need an attached service, either passed in or
 * attached earlier.
 */
package neat.cache;

import neat.invoke.Invoker;
import neat.pool.Cursor;
import neat.pool.IntHolder;
import neat.pool.ObjectStack;
import neat.pool.PooledArrayList;
import neat.pool.PooledHashMap;
import neat.pool.PooledString;
import neat.pool.TextFactory;
import neat.system.Poolable;
import neat.system.TrackedPool;
import neat.system.applet.AssetService;
import neat.system.applet.ServiceHandle;

public class ReflectiveBinder implements ServiceHandle, Poolable {

	private static TrackedPool pool = new TrackedPool(ReflectiveBinder.class);

	/**
	 * Slot indexes relative to a node's start in table.offsets. buildMember reads MEMBER_CHILD,
	 * MEMBER_NEXT and MEMBER_PARENT, where -1 means there is no such node.
	 */
	private static final int MEMBER_NAME_OFFSET = 0;
	private static final int MEMBER_NAME_END_OFFSET = 1;
	private static final int MEMBER_PARAMETER_OFFSET = 2;
	private static final int MEMBER_PARAMETER_END_OFFSET = 3;
	private static final int MEMBER_PARENT = 4;
	private static final int MEMBER_CHILD = 5;
	private static final int MEMBER_LAST_CHILD = 6;
	private static final int MEMBER_NEXT = 7;
	private static final int MEMBER_SIZE = 8;

	private static final PooledString MEMBER_CLASS_CHILD = BoundMember.MEMBER_CLASS_CHILD;

	private static final Object tableMutex = new Object();
	/**
	 * Keyed by table name and created on first use. Because it is keyed by name alone, a second
	 * parse of the same name returns the first result even if the text differs.
	 */
	private static PooledHashMap tableCache = null;

	private Invoker invoker = null;
	private TextTableParser table = null;
	/**
	 * Fallback root class, used only when the table has no default entry and the root node names
	 * no class.
	 */
	private Class defaultClass = null;
	/**
	 * Owned copy passed to each ShadowBinding as its method symbol.
	 */
	private PooledString lastHandle = null;
	private AssetService owner = null;

	public void setDefaultClass(Class value) {
		defaultClass = value;
	}

	/**
	 * Finds the class named by the node's class child. With parentClassInherits it falls back to
	 * the table's default entry, and then to defaultClass. Class names are cached in table.values.
	 * On a hit the looked-up name is deleted. On a miss it stays alive as the new map key.
	 */
	private Class resolveClass(int keysIndex, boolean parentClassInherits) {
		int classOffset = table.indexOf(keysIndex, MEMBER_CLASS_CHILD);
		if (classOffset == -1) {
			if (parentClassInherits) {
				if (table.defaultIndex == -1) {
					return defaultClass;
				} else {
					classOffset = table.indexOf(table.defaultIndex, MEMBER_CLASS_CHILD);
				}
			}
			if (classOffset == -1) {
				return null;
			}
		}
		PooledString className = table.valueAt(classOffset);
		if (className == null) {
			throw table.syntaxErrorAt(decode(""), classOffset);
		}
		Class memberClass = (Class) table.values.get(className);
		if (memberClass == null) {
			// Loads the class through the invoker when the name has not been seen yet. A null
			// result is reported as a syntax error at the class node.
			memberClass = invoker.setTargetClassByName(className).getTargetClass();
			if (memberClass == null) {
				throw table.syntaxErrorAt(decode("") + className + decode(""), classOffset);
			}
			table.values.put(className, memberClass);
		} else {
			className.delete();
		}
		return memberClass;
	}

	public void setHandle(PooledString handle) {
		if (lastHandle != null) {
			lastHandle.delete();
		}
		// Stores a copy, so the caller keeps ownership of the argument. Any earlier handle is
		// released first.
		lastHandle = handle.duplicate();
	}

	public BoundMember invokeMember(AssetService service, PooledString tableName, PooledString viewName, PooledString rootName) {
		if (service != null) {
			attach(service);
		}
		if (tableName != null) {
			setHandle(tableName);
		}
		BoundMember result = null;
		if (tableName != null) {
			// The combined path becomes both the lookup path and the table cache key. Because it
			// was created here, it is deleted below, while a caller-supplied viewName is left
			// alone.
			viewName = TextFactory.combine(viewName, tableName);
		}
		// Needs an owner, so a service must be attached either here or earlier. A null result
		// means the path did not resolve, and the method returns null.
		PooledString sourceContent = owner.resolvePath(viewName);
		if (sourceContent != null) {
			result = invokeSession(viewName, sourceContent, rootName);
		}
		if (tableName != null) {
			viewName.delete();
		}
		return result;
	}

	public BoundMember invokeSession(PooledString tableName, PooledString tableText, PooledString rootName) {
		if (tableName == null) {
			throw new RuntimeException(decode(""));
		}
		if (tableText == null) {
			throw new RuntimeException(decode(""));
		}
		// On a cache hit tableText is not parsed again.
		table = getTable(tableName, tableText);
		return buildMember(rootName);
	}

	public PooledArrayList collectMembersFrom(AssetService service, PooledString tableName, PooledString viewName) {
		if (service != null) {
			attach(service);
		}
		if (tableName != null) {
			setHandle(tableName);
		}
		PooledArrayList result = null;
		if (tableName != null) {
			viewName = TextFactory.combine(viewName, tableName);
		}
		PooledString sourceContent = owner.resolvePath(viewName);
		if (sourceContent != null) {
			result = collectMembers(viewName, sourceContent);
		}
		if (tableName != null) {
			viewName.delete();
		}
		return result;
	}

	public PooledArrayList collectMembers(PooledString tableName, PooledString tableText) {
		if (tableName == null) {
			throw new RuntimeException(decode(""));
		}
		if (tableText == null) {
			throw new RuntimeException(decode(""));
		}
		table = getTable(tableName, tableText);
		PooledArrayList members = PooledArrayList.create();
		Cursor iter = table.keys.entryIterator();
		while (iter.hasNext()) {
			// Each top-level key is built as its own root. Null results are skipped, so the list
			// only holds successfully built members.
			BoundMember member = buildMember((PooledString) iter.next());
			if (member != null) {
				members.add(member);
			}
		}
		iter.delete();
		return members;
	}

	/**
	 * Returns null when rootMemberName is not a key. Missing or unconstructible classes are thrown
	 * as syntax errors at the offending node.
	 */
	private BoundMember buildMember(PooledString rootMemberName) {
		if (rootMemberName == null) {
			throw new RuntimeException(decode(""));
		}
		IntHolder inNameHolder = (IntHolder) table.keys.get(rootMemberName);
		if (inNameHolder == null) {
			return null;
		}
		int inNameOffset = inNameHolder.getValue();
		int parameterIndex = inNameOffset;
		Class rootMemberClass = resolveClass(inNameOffset, true);
		if (rootMemberClass == null) {
			throw table.syntaxErrorAt(decode(""), inNameOffset);
		}
		invoker.setTargetClass(rootMemberClass).setMethodSymbol(BoundMember.NEW_SHADOW_METHOD);
		if (!invoker.isInvocationValid()) {
			throw table.syntaxErrorAt(decode("") + rootMemberClass + decode(""), inNameOffset);
		}
		// Creates the root through the class's NEW_SHADOW_METHOD factory. Child nodes with an
		// object type are created the same way.
		Object parentValue = invoker.invoke();
		if (!(parentValue instanceof BoundMember)) {
			throw table.syntaxErrorAt(decode(""), inNameOffset);
		}
		BoundMember newRootMember = (BoundMember) parentValue;
		BoundMember rootMember = null;
		ObjectStack memberStack = ObjectStack.obtain();
		// walks the member tree depth-first, creating each member and assigning it to its parent
		while (true) {
			int inFieldOffset = table.offsets.get(inNameOffset + MEMBER_CHILD);
			PooledString elementName = table.nameAt(inNameOffset);
			// newRootMember is non-null only for the root and for members reached while climbing
			// back up, so only fresh child nodes are assigned. Class-child nodes are skipped
			// because they only carry type information.
			if (newRootMember == null && !elementName.equals(BoundMember.MEMBER_CLASS_CHILD)) {
				invoker.setTarget(rootMember).setFieldSymbol(elementName);
				// Field type, in order of priority: an explicit class child (no inheritance), the
				// reflected field type, then for ParameterSlot its MEMBER_DEFAULT_TYPE field.
				// Otherwise PooledString is used, which is allowed only for leaf nodes.
				Class defaultFieldClass = resolveClass(inNameOffset, false);
				Class fieldClass = null;
				if (defaultFieldClass != null) {
					fieldClass = defaultFieldClass;
				} else {
					if (invoker.isFieldValid()) {
						fieldClass = invoker.getFieldType();
						// A ParameterSlot ignores primitive field types, so its entries fall
						// through to the default type or to text.
						if (rootMember instanceof ParameterSlot && fieldClass.isPrimitive()) {
							fieldClass = null;
						}
					}
					if (fieldClass == null) {
						if (rootMember instanceof ParameterSlot) {
							invoker.setTarget(rootMember).setFieldSymbol(ParameterSlot.MEMBER_DEFAULT_TYPE);
							if (invoker.isFieldValid()) {
								fieldClass = invoker.getFieldType();
							}
							// Restores the field symbol that the MEMBER_DEFAULT_TYPE lookup
							// replaced, so later setFieldValue calls hit the element's own field.
							invoker.setTarget(rootMember).setFieldSymbol(elementName);
						}
						if (fieldClass == null) {
							if (inFieldOffset != -1) {
								throw table.syntaxErrorAt(decode(""), inNameOffset);
							}
							fieldClass = PooledString.class;
						}
					}
				}
				// A primitive must be a leaf with a non-empty value. The temporary value string is
				// released after parsing.
				if (fieldClass.isPrimitive()) {
					if (inFieldOffset != -1) {
						throw table.syntaxErrorAt(decode(""), inNameOffset);
					}
					PooledString primitiveFieldValue = table.valueAt(inNameOffset);
					if (primitiveFieldValue.size() == 0) {
						throw table.syntaxErrorAt(decode(""), inNameOffset);
					}
					if (fieldClass == Boolean.TYPE) {
						invoker.setBooleanField(TextFactory.parseBoolean(primitiveFieldValue));
					} else if (fieldClass == Character.TYPE) {
						invoker.setCharField(TextFactory.parseChar(primitiveFieldValue));
					} else if (fieldClass == Byte.TYPE) {
						invoker.setByteField(TextFactory.parseByte(primitiveFieldValue));
					} else if (fieldClass == Short.TYPE) {
						invoker.setShortField(TextFactory.parseShort(primitiveFieldValue));
					} else if (fieldClass == Integer.TYPE) {
						invoker.setIntField(TextFactory.parseInt(primitiveFieldValue));
					} else if (fieldClass == Long.TYPE) {
						invoker.setLongField(TextFactory.parseLong(primitiveFieldValue));
					} else if (fieldClass == Float.TYPE) {
						invoker.setFloatField(TextFactory.parseFloat(primitiveFieldValue));
					} else if (fieldClass == Double.TYPE) {
						invoker.setDoubleField(TextFactory.parseDouble(primitiveFieldValue));
					} else {
						throw table.syntaxErrorAt(decode(""), inNameOffset);
					}
					primitiveFieldValue.delete();
				} else {
					// Also true for Object and other supertypes of PooledString, so such fields
					// receive the raw text. The value string is not deleted here, because it is
					// handed to the target.
					if (fieldClass.isAssignableFrom(PooledString.class)) {
						if (inFieldOffset != -1) {
							throw table.syntaxErrorAt(decode(""), inNameOffset);
						}
						PooledString fieldValue = table.valueAt(inNameOffset);
						if (rootMember instanceof ParameterSlot) {
							((ParameterSlot) rootMember).setTextParameter(elementName, fieldValue);
						} else {
							invoker.setFieldValue(fieldValue);
						}
					} else {
						invoker.setTargetClass(fieldClass).setMethodSymbol(BoundMember.NEW_SHADOW_METHOD);
						if (!invoker.isInvocationValid()) {
							throw table.syntaxErrorAt(decode("") + fieldClass + decode(""), inNameOffset);
						}
						parentValue = invoker.invoke();
						if (!(parentValue instanceof BoundMember)) {
							throw table.syntaxErrorAt(decode(""), inNameOffset);
						}
						newRootMember = (BoundMember) parentValue;
						// Bindings get the current handle, the owning service and the whole
						// table's name and text. This lets them bind against the same source.
						if (newRootMember instanceof ShadowBinding) {
							ShadowBinding binding = (ShadowBinding) newRootMember;
							if (lastHandle != null) {
								binding.setMethodSymbol(lastHandle);
							}
							AssetService childOwner = getService();
							if (childOwner != null) {
								binding.setOwner(childOwner);
							}
							binding.bind(table.name, table.text);
						}
						if (rootMember instanceof ParameterSlot) {
							((ParameterSlot) rootMember).setMemberParameter(elementName, newRootMember);
						} else {
							invoker
								.setTarget(rootMember)
								.setFieldSymbol(elementName)
								.setFieldValue(newRootMember);
						}
					}
				}
			}
			if (newRootMember != null) {
				newRootMember.setName(elementName);
			}
			elementName.delete();
			// Descending: the current parent is pushed and the new member becomes the parent of
			// the node's children.
			if (inFieldOffset != -1) {
				if (rootMember != null) {
					memberStack.push(rootMember);
				}
				rootMember = newRootMember;
				newRootMember = null;
				inNameOffset = inFieldOffset;
				continue;
			}
			// Climbing: move to the next sibling if there is one. Otherwise the finished parent
			// becomes newRootMember and the previous parent is popped, repeating until a sibling
			// or the top is reached.
			while (true) {
				int inNextOffset = table.offsets.get(inNameOffset + MEMBER_NEXT);
				if (inNextOffset != -1) {
					inNameOffset = inNextOffset;
					break;
				}
				newRootMember = rootMember;
				inNameOffset = table.offsets.get(inNameOffset + MEMBER_PARENT);
				if (inNameOffset == -1 || memberStack.isEmpty()) {
					break;
				}
				rootMember = (BoundMember) memberStack.pop();
			}
			// Example with root R, leaf a and object b holding leaf c. R descends to a, then a
			// goes to sibling b, which creates B and pushes R. After c, the walk climbs to b
			// (popping R), then to R's offset with the stack empty, and returns R.
			if (inNameOffset == -1 || inNameOffset == parameterIndex) {
				memberStack.delete();
				return newRootMember;
			}
			newRootMember = null;
		}
	}

	public void attach(AssetService service) {
		// Detaching first keeps the binder registered with at most one service through this
		// method.
		detach();
		owner = service;
		owner.register(this);
	}

	public void detach() {
		if (owner != null) {
			owner.unregister(this);
			owner = null;
		}
	}

	public AssetService getService() {
		return owner;
	}

	/**
	 * Clears the owner without calling unregister, unlike detach.
	 */
	public void release() {
		owner = null;
	}

	public static ReflectiveBinder obtain() {
		return (ReflectiveBinder)pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	/**
	 * Per-use setup, which supplies a fresh invoker. recycle undoes it and releases the handle and
	 * the service registration.
	 */
	public void reuse() {
		invoker = Invoker.obtain();
		table = null;
	}

	public void recycle() {
		invoker.delete();
		invoker = null;
		table = null;
		if (lastHandle != null) {
			lastHandle.delete();
			lastHandle = null;
		}
		detach();
	}

	private TextTableParser getTable(PooledString tableName, PooledString tableText) {
		TextTableParser result;
		synchronized (tableMutex) {
			if (tableCache == null) {
				tableCache = PooledHashMap.createDefault();
			}
			result = (TextTableParser) tableCache.get(tableName);
			if (result == null) {
				result = TextTableParser.obtain(this);
				result.parse(tableName, tableText);
				// The key is duplicated so the caller can delete its own name afterwards.
				tableCache.put(tableName.duplicate(), result);
			}
		}
		return result;
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException exception) {
			// Rethrows as an unchecked error so callers need not handle ClassNotFoundException.
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}

	// XOR-decodes an obfuscated literal with a five-value repeating key
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		int length = chars.length;
		int index = 0;
		while (index < length) {
			int key;
			// The key cycles through five values by character position. Because XOR with the same
			// key is its own inverse, applying the method twice returns the input.
			switch (index % 5) {
				case 0:
					key = 70;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 52;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars);
	}
}
