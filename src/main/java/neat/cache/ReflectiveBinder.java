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

	private static final Object sourceMutex = new Object();
	private static PooledHashMap sourceCache = null;

	private Invoker interpreter = null;
	private TextTableParser session = null;
	private Class defaultClass = null;
	private PooledString lastHandle = null;
	private AssetService owner = null;

	public void setDefaultClass(Class value) {
		defaultClass = value;
	}

	private Class resolveClass(int keysIndex, boolean parentClassInherits) {
		int classOffset = session.indexOf(keysIndex, MEMBER_CLASS_CHILD);
		if (classOffset == -1) {
			if (parentClassInherits) {
				if (session.defaultIndex == -1) {
					return defaultClass;
				} else {
					classOffset = session.indexOf(session.defaultIndex, MEMBER_CLASS_CHILD);
				}
			}
			if (classOffset == -1) {
				return null;
			}
		}
		PooledString className = session.valueAt(classOffset);
		if (className == null) {
			throw session.syntaxErrorAt(decode(""), classOffset);
		}
		Class memberClass = (Class) session.values.get(className);
		if (memberClass == null) {
			memberClass = interpreter.setTargetClassByName(className).getTargetClass();
			if (memberClass == null) {
				throw session.syntaxErrorAt(decode("") + className + decode(""), classOffset);
			}
			session.values.put(className, memberClass);
		} else {
			className.delete();
		}
		return memberClass;
	}

	public void setHandle(PooledString handle) {
		if (lastHandle != null) {
			lastHandle.delete();
		}
		lastHandle = handle.duplicate();
	}

	public BoundMember invokeMember(AssetService service, PooledString tableName, PooledString viewName, PooledString filterHandle) {
		if (service != null) {
			attach(service);
		}
		if (tableName != null) {
			setHandle(tableName);
		}
		BoundMember result = null;
		if (tableName != null) {
			viewName = TextFactory.combine(viewName, tableName);
		}
		PooledString sourceContent = owner.resolvePath(viewName);
		if (sourceContent != null) {
			result = invokeSession(viewName, sourceContent, filterHandle);
		}
		if (tableName != null) {
			viewName.delete();
		}
		return result;
	}

	public BoundMember invokeSession(PooledString tableName, PooledString viewContent, PooledString filterHandle) {
		if (tableName == null) {
			throw new RuntimeException(decode(""));
		}
		if (viewContent == null) {
			throw new RuntimeException(decode(""));
		}
		session = getSession(tableName, viewContent);
		return buildMember(filterHandle);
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

	public PooledArrayList collectMembers(PooledString tableName, PooledString viewContent) {
		if (tableName == null) {
			throw new RuntimeException(decode(""));
		}
		if (viewContent == null) {
			throw new RuntimeException(decode(""));
		}
		session = getSession(tableName, viewContent);
		PooledArrayList members = PooledArrayList.create();
		Cursor iter = session.keys.entryIterator();
		while (iter.hasNext()) {
			BoundMember member = buildMember((PooledString) iter.next());
			if (member != null) {
				members.add(member);
			}
		}
		iter.delete();
		return members;
	}

	private BoundMember buildMember(PooledString rootMemberName) {
		if (rootMemberName == null) {
			throw new RuntimeException(decode(""));
		}
		IntHolder inNameHolder = (IntHolder) session.keys.get(rootMemberName);
		if (inNameHolder == null) {
			return null;
		}
		int inNameOffset = inNameHolder.getValue();
		int parameterIndex = inNameOffset;
		Class rootMemberClass = resolveClass(inNameOffset, true);
		if (rootMemberClass == null) {
			throw session.syntaxErrorAt(decode(""), inNameOffset);
		}
		interpreter.setTargetClass(rootMemberClass).setMethodSymbol(BoundMember.NEW_SHADOW_METHOD);
		if (!interpreter.isInvocationValid()) {
			throw session.syntaxErrorAt(decode("") + rootMemberClass + decode(""), inNameOffset);
		}
		Object parentValue = interpreter.invoke();
		if (!(parentValue instanceof BoundMember)) {
			throw session.syntaxErrorAt(decode(""), inNameOffset);
		}
		BoundMember newRootMember = (BoundMember) parentValue;
		BoundMember rootMember = null;
		ObjectStack memberStack = ObjectStack.obtain();
		// walks the member tree depth-first, creating each member and assigning it to its parent
		while (true) {
			int inFieldOffset = session.offsets.get(inNameOffset + MEMBER_CHILD);
			PooledString elementName = session.nameAt(inNameOffset);
			if (newRootMember == null && !elementName.equals(BoundMember.MEMBER_CLASS_CHILD)) {
				interpreter.setTarget(rootMember).setFieldSymbol(elementName);
				Class defaultFieldClass = resolveClass(inNameOffset, false);
				Class fieldClass = null;
				if (defaultFieldClass != null) {
					fieldClass = defaultFieldClass;
				} else {
					if (interpreter.isFieldValid()) {
						fieldClass = interpreter.getFieldType();
						if (rootMember instanceof ParameterSlot && fieldClass.isPrimitive()) {
							fieldClass = null;
						}
					}
					if (fieldClass == null) {
						if (rootMember instanceof ParameterSlot) {
							interpreter.setTarget(rootMember).setFieldSymbol(ParameterSlot.MEMBER_DEFAULT_TYPE);
							if (interpreter.isFieldValid()) {
								fieldClass = interpreter.getFieldType();
							}
							interpreter.setTarget(rootMember).setFieldSymbol(elementName);
						}
						if (fieldClass == null) {
							if (inFieldOffset != -1) {
								throw session.syntaxErrorAt(decode(""), inNameOffset);
							}
							fieldClass = PooledString.class;
						}
					}
				}
				if (fieldClass.isPrimitive()) {
					if (inFieldOffset != -1) {
						throw session.syntaxErrorAt(decode(""), inNameOffset);
					}
					PooledString primitiveFieldValue = session.valueAt(inNameOffset);
					if (primitiveFieldValue.size() == 0) {
						throw session.syntaxErrorAt(decode(""), inNameOffset);
					}
					if (fieldClass == Boolean.TYPE) {
						interpreter.setBooleanField(TextFactory.parseBoolean(primitiveFieldValue));
					} else if (fieldClass == Character.TYPE) {
						interpreter.setCharField(TextFactory.parseChar(primitiveFieldValue));
					} else if (fieldClass == Byte.TYPE) {
						interpreter.setByteField(TextFactory.parseByte(primitiveFieldValue));
					} else if (fieldClass == Short.TYPE) {
						interpreter.setShortField(TextFactory.parseShort(primitiveFieldValue));
					} else if (fieldClass == Integer.TYPE) {
						interpreter.setIntField(TextFactory.parseInt(primitiveFieldValue));
					} else if (fieldClass == Long.TYPE) {
						interpreter.setLongField(TextFactory.parseLong(primitiveFieldValue));
					} else if (fieldClass == Float.TYPE) {
						interpreter.setFloatField(TextFactory.parseFloat(primitiveFieldValue));
					} else if (fieldClass == Double.TYPE) {
						interpreter.setDoubleField(TextFactory.parseDouble(primitiveFieldValue));
					} else {
						throw session.syntaxErrorAt(decode(""), inNameOffset);
					}
					primitiveFieldValue.delete();
				} else {
					if (fieldClass.isAssignableFrom(PooledString.class)) {
						if (inFieldOffset != -1) {
							throw session.syntaxErrorAt(decode(""), inNameOffset);
						}
						PooledString fieldValue = session.valueAt(inNameOffset);
						if (rootMember instanceof ParameterSlot) {
							((ParameterSlot) rootMember).setTextParameter(elementName, fieldValue);
						} else {
							interpreter.setFieldValue(fieldValue);
						}
					} else {
						interpreter.setTargetClass(fieldClass).setMethodSymbol(BoundMember.NEW_SHADOW_METHOD);
						if (!interpreter.isInvocationValid()) {
							throw session.syntaxErrorAt(decode("") + fieldClass + decode(""), inNameOffset);
						}
						parentValue = interpreter.invoke();
						if (!(parentValue instanceof BoundMember)) {
							throw session.syntaxErrorAt(decode(""), inNameOffset);
						}
						newRootMember = (BoundMember) parentValue;
						if (newRootMember instanceof ShadowBinding) {
							ShadowBinding childSessionRoot = (ShadowBinding) newRootMember;
							if (lastHandle != null) {
								childSessionRoot.setMethodSymbol(lastHandle);
							}
							AssetService childOwner = getService();
							if (childOwner != null) {
								childSessionRoot.setOwner(childOwner);
							}
							childSessionRoot.bind(session.name, session.text);
						}
						if (rootMember instanceof ParameterSlot) {
							((ParameterSlot) rootMember).setMemberParameter(elementName, newRootMember);
						} else {
							interpreter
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
			if (inFieldOffset != -1) {
				if (rootMember != null) {
					memberStack.push(rootMember);
				}
				rootMember = newRootMember;
				newRootMember = null;
				inNameOffset = inFieldOffset;
				continue;
			}
			while (true) {
				int inNextOffset = session.offsets.get(inNameOffset + MEMBER_NEXT);
				if (inNextOffset != -1) {
					inNameOffset = inNextOffset;
					break;
				}
				newRootMember = rootMember;
				inNameOffset = session.offsets.get(inNameOffset + MEMBER_PARENT);
				if (inNameOffset == -1 || memberStack.isEmpty()) {
					break;
				}
				rootMember = (BoundMember) memberStack.pop();
			}
			if (inNameOffset == -1 || inNameOffset == parameterIndex) {
				memberStack.delete();
				return newRootMember;
			}
			newRootMember = null;
		}
	}

	public void attach(AssetService service) {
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

	public void release() {
		owner = null;
	}

	public static ReflectiveBinder obtain() {
		return (ReflectiveBinder)pool.acquire();
	}

	public void delete() {
		pool.release(this);
	}

	public void reuse() {
		interpreter = Invoker.obtain();
		session = null;
	}

	public void recycle() {
		interpreter.delete();
		interpreter = null;
		session = null;
		if (lastHandle != null) {
			lastHandle.delete();
			lastHandle = null;
		}
		detach();
	}

	private TextTableParser getSession(PooledString tableName, PooledString viewContent) {
		TextTableParser result;
		synchronized (sourceMutex) {
			if (sourceCache == null) {
				sourceCache = PooledHashMap.createDefault();
			}
			result = (TextTableParser) sourceCache.get(tableName);
			if (result == null) {
				result = TextTableParser.obtain(this);
				result.parse(tableName, viewContent);
				sourceCache.put(tableName.duplicate(), result);
			}
		}
		return result;
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException exception) {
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
