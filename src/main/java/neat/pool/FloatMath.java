package neat.pool;

/**
 * Helper functions that do math with floats.
 */
public class FloatMath {
	/**
	 * Floor a float to an integer.
	 */
	public static final int floor (float number) {
		return (number >= 0 || (int) number == number) ? (int) number : (int) number - 1;
	}

	/**
	 * Round a float to an integer.
	 */
	public static final int round (float number) {
		number += 0.5f;
		return (number >= 0 || (int) number == number) ? (int) number : (int) number - 1;
	}
}
