package neat.pool;

import neat.system.Poolable;
import neat.system.TrackedPool;

/**
 * Return items at random from a set, weighting them each as you like. Has a buffering feature:
 * while buffered, trimming works on a copy of the weights, which is refilled once it runs empty.
 */
public class WeightedPicker implements Poolable {
	private DualIndexMap weights = null;
	private WeightedPicker child = null;
	private Object current = null;
	private IntHolder currentEntry = null;
	private LaggedRng rng = null;
	private int totalWeight, granularity, step;
	private boolean totalsDirty, maxDirty;
	private static TrackedPool pool = new TrackedPool(WeightedPicker.class);

	/**
	 * Set an object's weight. Mark totals dirty: will not recompute until absolutely necessary.
	 */
	public void put(Object item, int weight) {
		if (weight < 0) throw new RuntimeException(decodeString(""));
		if (weights.containsLeft(item)) throw new RuntimeException(decodeString("")+item);
		weights.addPair(item, IntHolder.of(weight));
		totalsDirty = true;
		maxDirty = true;
		if (null != child) {
			child.put(item, weight);
		}
	}

	/**
	 * Remove an object's weight. Mark totals dirty: will not recompute until absolutely necessary.
	 */
	public void remove(Object value) {
		IntHolder inner = (IntHolder)weights.rightForLeft(value);
		if (null == inner) throw new RuntimeException(decodeString("")+value);
		weights.removeLeft(value);
		inner.delete();
		if (value == current) {
			current = null;
			currentEntry = null;
		}
		totalsDirty = true;
		maxDirty = true;
		if (null != child) child.remove(value);
	}

	/**
	 * Remove all items from the list
	 */
	public void clear() {
		Cursor c = weights.leftCursor();
		while (c.hasNext()) remove(c.next());
		c.delete();
	}

	public Cursor iterator () {
		return weights.leftCursor();
	}

	/**
	 * Set granularity, a number of steps to divide maximum entry weight by
	 * (or the total weight, if that gives no step). Throws error if zero or less.
	 */
	public void setGranularity(int value) {
		if (value < 1) throw new RuntimeException(decodeString(""));
		granularity = value;
		totalsDirty = true;
		maxDirty = true;
		if (null != child) child.setGranularity(value);
	}

	/**
	 * Resolve total weight, if necessary, and the trim step, if maxDirty is set.
	 */
	private void recompute() {
		if ((!totalsDirty) && (!maxDirty)) return;
		totalsDirty = false;
		totalWeight = 0;
		int minWeight = -1;
		int maxWeight = -1;
		Cursor c = weights.rightCursor();
		while (c.hasNext()) {
			int value = ((IntHolder)c.next()).getValue();
			totalWeight += value;
			if (value > 0) {
				if ((0 > minWeight) || (value < minWeight)) minWeight = value;
				if ((0 > maxWeight) || (value > maxWeight)) maxWeight = value;
			}
		}
		c.delete();
		if (!maxDirty) return;
		else maxDirty = false;
		step = 0;
		if (0 < maxWeight) step = maxWeight / granularity;
		if ((0 < minWeight) && (step > minWeight)) step = minWeight;
		if (0 == step) step = totalWeight / granularity;
	}

	public void seedRandom (int seed) {
		if (null != rng) rng.delete();
		rng = LaggedRng.obtain();
		rng.setSeed(seed);
	}

	/**
	 * Return a randomly chosen item, by roll.
	 */
	public Object pick () {
		if (null == rng) seedRandom((int)(1000 * Math.random()));
		return pickAt(rng.nextBelow(1000));
	}

	/**
	 * Return a specific item, by weighted position from 0 to 1000.
	 */
	public Object pickAt(int weight) {
		if (null != child) return child.pickAt(weight);
		recompute();
		if (weight < 0) weight = 0;
		else if (weight > 1000) weight = 1000;
		weight = (weight * totalWeight)/1000;
		current = null;
		currentEntry = null;
		Cursor c = weights.rightCursor();
		while (c.hasNext()) {
			IntHolder inner = (IntHolder)c.next();
			int value = inner.getValue();
			if ((weight >= value) && c.hasNext()) {
				weight -= value;
				continue;
			}
			current = weights.leftAt(c.nextIndex());
			currentEntry = inner;
			break;
		}
		c.delete();
		return current;
	}

	/**
	 * Select the given item as the currently chosen one. If the item is not in the
	 * collection, do nothing.
	 */
	public void select(Object value) {
		if (null != child) child.select(value);
		int position = weights.leftIndexOf(value);
		if (0 > position) return;
		IntHolder inner = (IntHolder)weights.rightAt(position);
		current = value;
		currentEntry = inner;
	}

	/**
	 * Reduce the currently selected item's weight by one step, not below zero.
	 * In buffered mode, works on the buffer and refills it once it is empty.
	 */
	public void trimCurrent() {
		if (null != child) {
			child.trimCurrent();
			rebalanceChild();
			return;
		}
		if (null == currentEntry) return;
		recompute();
		int value = currentEntry.getValue() - step;
		if (0 > value) value = 0;
		currentEntry.setValue(value);
		totalsDirty = true;
	}

	/**
	 * Copy weights and granularity into a new object.
	 * @return Equivalent object.
	 */
	public WeightedPicker copy() {
		WeightedPicker out;
		recompute();
		out = obtain();
		Cursor c = weights.leftCursor();
		while (c.hasNext()) {
			out.put(c.next(), ((IntHolder)weights.rightAt(c.nextIndex())).getValue());
		}
		c.delete();
		out.setGranularity(granularity);
		return out;
	}

	/**
	 * Retrieve total weight.
	 */
	public int getTotal() {
		recompute();
		return totalWeight;
	}

	/**
	 * Retrieve total of all weights. Will obey the buffering property.
	 */
	public int getWeightSum() {
		if (null != child) return child.getWeightSum();
		return getTotal();
	}

	/**
	 * Set whether the system will run in buffered mode or not. If need be,
	 * will generate a copy, which is deleted when buffering is turned off.
	 * While in buffered mode, trimCurrent() calls will operate on that buffer,
	 * NOT the main list.
	 */
	public void setBuffered(boolean value) {
		if (value) {
			if (null == child) child = copy();
		} else if (null != child) {
			child.delete();
			child = null;
		}
	}

	private void rebalanceChild() {
		if (null == child) return;
		if (child.getTotal() <= 0) {
			child.delete();
			child = copy();
		}
	}

	static public WeightedPicker obtain () {
		return (WeightedPicker)pool.acquire();
	}

	public void delete () {
		pool.release(this);
	}

	public void reuse () {
		totalsDirty = true;
		weights = DualIndexMap.obtain();
		totalWeight = 0; step = 0; granularity = 1;
	}

	public void recycle () {
		clear();
		if (null != rng) {
			rng.delete();
			rng = null;
		}
		weights.delete();
		weights = null;
		current = null;
		currentEntry = null;
		if (null != child) {
			child.delete();
			child = null;
		}
	}

	public String toString () {
		if (null != child) {
			return decodeString("")+child.toString()+"";
		} else {
			return decodeString("")+step+decodeString("")+getWeightSum()+decodeString("")+ weights+"";
		}
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Decodes an encoded string constant
	static private String decodeString (String value) {
		char[] data = value.toCharArray();
		int length = data.length;
		int key = 0;
		boolean checkEnd = length != 1;
		while (true) {
			if (checkEnd) {
				if (key >= length) return new String(data);
				checkEnd = false;
				continue;
			}
			char[] target = data;
			int index = key;
			while (true) {
				char c = target[index];
				int n;
				switch(key % 5) {
					case 0:	n = 0x54;	break;
					case 1:	n = 0x5d;	break;
					case 2:	n = 0x59;	break;
					case 3:	n = 0x58;	break;
					default:	n = 0x74;	break;
				}
				target[index] = (char)(c ^ n);
				key++;
				if (0 != length) {
					checkEnd = true;
					break;
				}
				target = data;
				index = length;
			}
		}
	}
}
