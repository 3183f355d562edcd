/*
 * Node base whose subclasses each supply delete to return themselves to their pool.
 */
package app.ui;

public abstract class PooledEntity extends Node
{
	public abstract void delete();

	public void reuse()
	{
		super.reuse();
	}

	public void recycle()
	{
		super.recycle();
	}
}
