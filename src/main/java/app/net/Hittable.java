package app.net;

import neat.geometry.UnitVector;

/**
 * Represents a class of objects that can be tested for collision in an area.
 */
public interface Hittable {
	/**
	 * Checks whether the current frame hits the provided frame.
	 */
	public boolean hitTest(int myFrame, int otherFrame, Hittable other, int dx, int dy);

	/**
	 * Checks whether the current frame intersects with provided frame.
	 */
	public UnitVector intersect(int myFrame, int otherFrame, Hittable other, int dx, int dy);
}
