// Stands in for the entry-code check, whose rule is not in the files: every code is refused.
package neat.pool;

public final class CodeCheck {
	private CodeCheck() {
	}

	/** PageController: a code against the page's threshold. */
	public static boolean verify(String code, int threshold) {
		return false;
	}

	/** FormStateController: a code typed into the code form. */
	public static boolean verify(PooledString key, PooledString code) {
		return false;
	}
}
