/*
 * Checks that LaggedRng is determined by its seed and follows its XOR recurrence, and that
 * WeightedPicker picks by weight, trims and refills in buffered mode, and copies and clears. It
 * also checks that FloatMath.floor rounds negative numbers down.
 */
package neat.pool;

import static org.junit.Assert.*;

import org.junit.Test;

public class RandomTest {
	@Test
	public void laggedRngFollowsItsSeedAndTaps() {
		LaggedRng a = LaggedRng.obtain(), b = LaggedRng.obtain();
		a.setSeed(1234);
		b.setSeed(1234);
		int[] out = new int[600];
		for (int i = 0; i < out.length; i++) {
			out[i] = a.next();
			assertEquals(out[i], b.next());
			// Every output fits in 16 bits.
			assertTrue(out[i] >= 0 && out[i] < 0x10000);
		}
		// Each output from the 250th on is the XOR of the outputs 250 and 147 places back.
		for (int n = 250; n < out.length; n++) assertEquals(out[n - 250] ^ out[n - 147], out[n]);
		for (int i = 0; i < 1000; i++) {
			int below = a.nextBelow(6);
			float f = a.nextFloat();
			assertTrue(below >= 0 && below < 6 && f >= 0 && f < 1);
		}
		a.delete();
		b.delete();
	}

	@Test
	public void pickerWeighsTrimsAndRefillsItsBuffer() {
		WeightedPicker p = WeightedPicker.obtain();
		p.put("a", 10); p.put("b", 0); p.put("c", 30);
		assertEquals(40, p.getTotal());
		// With weights 10, 0 and 30 (total 40), the boundary between a and c falls at 250, which
		// is 10/40 of 1000. The item of weight 0 is never picked.
		assertEquals("a", p.pickAt(0));
		assertEquals("a", p.pickAt(249));
		assertEquals("c", p.pickAt(250));
		assertEquals("c", p.pickAt(1000));
		p.trimCurrent();
		assertEquals(30, p.getTotal());
		p.remove("a");
		assertEquals("c", p.pickAt(0));
		p.seedRandom(7);
		// Only c remains, so every seeded random pick returns it.
		for (int i = 0; i < 20; i++) assertEquals("c", p.pick());
		p.delete();

		WeightedPicker q = WeightedPicker.obtain();
		q.put("x", 1); q.put("y", 1);
		// In buffered mode trimming leaves the total at 2 while getWeightSum changes, and the next
		// pickAt(0) then gives y.
		q.setBuffered(true);
		assertEquals("x", q.pickAt(0));
		q.trimCurrent();
		assertEquals(1, q.getWeightSum());
		assertEquals(2, q.getTotal());
		assertEquals("y", q.pickAt(0));
		q.trimCurrent();
		assertEquals(2, q.getWeightSum());
		WeightedPicker copy = q.copy();
		assertEquals(2, copy.getTotal());
		copy.delete();
		q.clear();
		assertEquals(0, q.getTotal());
		q.delete();
	}

	@Test
	public void pickerTrimsTheSelectedItem() {
		WeightedPicker p = WeightedPicker.obtain();
		p.put("a", 10); p.put("b", 30);
		// The selected b, not the last picked item, is what trimCurrent acts on.
		p.select("b");
		p.trimCurrent();
		assertEquals(30, p.getTotal());
		p.setBuffered(true);
		assertEquals("a", p.pickAt(0));
		p.select("b");
		p.trimCurrent();
		assertEquals("a", p.pickAt(0));
		assertEquals(20, p.getWeightSum());
		p.delete();
	}

	@Test
	public void floatFloorOfNegativeNumbers() {
		// floor rounds toward negative infinity, so -2.5 gives -3 and exact -2 stays -2.
		assertEquals(-2, FloatMath.floor(-2f));
		assertEquals(-3, FloatMath.floor(-2.5f));
		assertEquals(2, FloatMath.floor(2.5f));
	}
}
