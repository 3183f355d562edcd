/*
 * Checks the pooled collections. It covers cursors that stay valid while their list changes, lists
 * that reuse empty slots, insertion-ordered and serializable hash maps, DualIndexMap, ObjectStack,
 * RingQueue, IntList and ObjectMatrix. Every pooled object is deleted at the end of its test.
 */
package neat.pool;

import static org.junit.Assert.*;

import org.junit.Test;

public class CollectionsTest {
	@Test
	public void arrayListCursorsFollowInsertAndRemove() {
		PooledArrayList list = PooledArrayList.create();
		list.add("a"); list.add("b"); list.add("c"); list.add("d");
		Cursor it = list.iterator();
		Cursor other = list.iterator();
		// Trace: the cursor has returned a and b. Inserting z at the front still leaves c as its
		// next element, and after z is removed again nextIndex reports 2, the index c now holds.
		it.next(); assertEquals("b", it.next());
		list.insert(0, "z");
		assertEquals("c", it.next());
		list.removeAt(0);
		assertEquals(2, it.nextIndex());
		assertEquals("d", it.next());
		// Removing the last returned element d leaves c as the list's last.
		it.remove();
		assertFalse(it.hasNext());
		assertEquals("c", list.last());
		// The second cursor, not yet advanced, is unaffected by the other cursor's moves. Clearing
		// the list ends it.
		assertEquals("a", other.next());
		list.clear();
		assertFalse(other.hasNext());
		it.delete();
		other.delete();
		list.delete();
	}

	@Test
	public void indexAndObjectListsSkipEmptySlots() {
		PooledIndexList slots = PooledIndexList.create();
		assertEquals(0, slots.add("a")); assertEquals(1, slots.add("b")); assertEquals(2, slots.add("c"));
		// Removing index 1 leaves an empty slot that iteration skips and that the next add reuses,
		// returning 1.
		slots.removeAt(1);
		Cursor it = slots.iterator();
		assertEquals("a", it.next()); assertEquals("c", it.next()); assertFalse(it.hasNext());
		it.delete();
		assertEquals(1, slots.add("d"));
		assertEquals(3, slots.size());
		slots.removeAt(0);
		// Slot 0 is refilled by set, so the next add takes new slot 3 and the size grows to 4.
		slots.set(0, "e");
		assertEquals(3, slots.add("f"));
		assertEquals(4, slots.size());
		slots.delete();

		ObjectList sparse = ObjectList.create();
		sparse.set(3, "x"); sparse.set(1, "y");
		// size is the highest set index plus one (4), while count counts only the non-empty
		// entries (2).
		assertEquals(4, sparse.size()); assertEquals(2, sparse.count());
		Cursor c = sparse.iterator();
		assertEquals("y", c.next());
		c.remove();
		// The cursor skips the empty slots, and after returning x nextIndex reports 3, x's index.
		assertEquals("x", c.next()); assertEquals(3, c.nextIndex()); assertFalse(c.hasNext());
		c.delete();
		assertEquals(1, sparse.count());
		sparse.delete();
		sparse = ObjectList.create();
		assertEquals(0, sparse.size());
		sparse.delete();
	}

	@Test
	public void hashMapKeepsKeyOrderAndIteratorRemovesEntries() {
		PooledHashMap map = PooledHashMap.createDefault();
		// Keys are the decimal text of 0 to 199, and iteration returns them in insertion order.
		// Removing every even key through the cursor leaves 100 entries.
		for (int i = 0; i < 200; i++) map.put(PooledString.fromInt(i), IntHolder.of(i));
		PooledString key = PooledString.fromString("150");
		assertEquals(150, ((IntHolder) map.get(key)).getValue());
		Cursor it = map.entryIterator();
		for (int i = 0; i < 200; i++) {
			assertEquals(Integer.toString(i), it.next().toString());
			if (i % 2 == 0) it.remove();
		}
		it.delete();
		assertEquals(100, map.size());
		assertNull(map.get(PooledString.fromString("2")));
		assertTrue(map.containsKey(PooledString.fromString("3")));
		assertTrue(map.removeKey(PooledString.fromString("3")));
		assertEquals(99, map.size());
		map.clearAndDelete();
		assertTrue(map.isEmpty());
		map.delete();
	}

	@Test
	public void hashMapReadBackListsEachKeyOnce() throws Exception {
		PooledHashMap map = PooledHashMap.createDefault();
		// After Java serialization the copy iterates each key exactly once, in the original order,
		// and keeps the values.
		map.put("a", "1"); map.put("b", "2");
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
		out.writeObject(map);
		out.close();
		PooledHashMap back = (PooledHashMap) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		Cursor it = back.entryIterator();
		assertEquals("a", it.next()); assertEquals("b", it.next()); assertFalse(it.hasNext());
		assertEquals("2", back.get("b"));
		it.delete();
	}

	@Test
	public void dualIndexMapCursorsAreNotElements() {
		DualIndexMap pairs = DualIndexMap.obtain();
		pairs.addPair("a", "1"); pairs.addPair("b", "2"); pairs.addPair("c", "3");
		Cursor left = pairs.leftCursor();
		Cursor right = pairs.rightCursor();
		assertEquals(3, pairs.size());
		assertEquals("a", left.next());
		// The left cursor continues with b after a is removed. After z is inserted at the front it
		// continues with c.
		pairs.removeLeft("a");
		assertEquals("b", left.next());
		pairs.insertAt(0, "z", "0");
		assertEquals("c", left.next());
		// The right cursor was created before the insert but had not advanced, so it starts at the
		// newly inserted front pair's "0".
		assertEquals("0", right.next());
		assertEquals("3", pairs.rightForLeft("c"));
		assertEquals("b", pairs.leftForRight("2"));
		left.delete();
		right.delete();
		pairs.delete();
	}

	@Test
	public void stackQueueAndIntList() {
		ObjectStack stack = ObjectStack.obtain();
		IntHolder held = IntHolder.of(1);
		stack.push(held);
		for (int i = 0; i < 7; i++) stack.push("s" + i);
		assertEquals("s6", stack.pop());
		// releaseAll empties the stack. The assertSame on the next line shows that the held
		// IntHolder was returned to its pool and is handed out again by IntHolder.of.
		stack.releaseAll();
		assertTrue(stack.isEmpty());
		assertSame(held, IntHolder.of(2));
		stack.delete();

		RingQueue queue = RingQueue.obtain();
		int next = 0;
		// A dequeue at i = 0, 3, …, 18 takes out 0 to 6, so next ends at 7 and 13 values (7 to 19)
		// remain.
		for (int i = 0; i < 20; i++) {
			queue.enqueue(Integer.valueOf(i));
			if (i % 3 == 0) assertEquals(Integer.valueOf(next++), queue.dequeue());
		}
		// Removing 8 leaves 20 - 7 - 1 = 12 non-null entries. Dequeuing then gives 7 and skips the
		// removed 8 to give 9.
		assertTrue(queue.removeElement(Integer.valueOf(next + 1)));
		assertEquals(20 - next - 1, queue.getNonNullCount());
		assertEquals(Integer.valueOf(next), queue.dequeue());
		assertEquals(Integer.valueOf(next + 2), queue.dequeue());
		queue.delete();

		IntList ints = IntList.obtainWith(2);
		// growBy(8) appends eight zeros after the 5, making indices 0 to 8 valid. pop returns 9
		// from index 8 and removes it, so get(8) then throws.
		ints.add(5); ints.growBy(8); ints.set(8, 9);
		assertEquals(5, ints.get(0)); assertEquals(0, ints.get(4)); assertEquals(9, ints.pop());
		try {
			ints.get(8);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		ints.delete();
	}

	@Test
	public void matrixKeepsCellsWhenResizedInPlace() {
		ObjectMatrix grid = ObjectMatrix.obtain();
		// The grid is sized 3 by 2, and setWidth then narrows it to 2 columns before the four
		// cells are filled.
		grid.setSize(3, 2);
		grid.setWidth(2);
		grid.putAt("A", 0, 0); grid.putAt("B", 1, 0); grid.putAt("C", 0, 1); grid.putAt("D", 1, 1);
		// Inserting one column at index 1 moves column 1 to 2 and leaves the new column empty.
		// Inserting a row at 0 then moves D to column 2, row 2.
		grid.insertColumns(1, 1);
		assertEquals("A", grid.getAt(0, 0)); assertNull(grid.getAt(1, 0)); assertEquals("B", grid.getAt(2, 0));
		assertEquals("C", grid.getAt(0, 1)); assertNull(grid.getAt(1, 1)); assertEquals("D", grid.getAt(2, 1));
		grid.insertRows(0, 1);
		assertEquals(2, grid.columnOf("D")); assertEquals(2, grid.rowOf("D"));
		// Shrinking to 2 by 2 drops D, while A, now at row 1, stays.
		grid.setSize(2, 2);
		assertFalse(grid.contains("D"));
		assertEquals("A", grid.getAt(0, 1));
		// Removing through the ConsumingCursor clears the grid cell that was just returned.
		Cursor c = ConsumingCursor.create(grid, grid.cursor());
		assertEquals("A", c.next());
		c.remove();
		assertNull(grid.getAt(0, 1));
		c.delete();
		grid.delete();
	}
}
