/*
 * Holds the name and text of the table a record comes from, plus the record's key. nextShadow()
 * builds a record through a ReflectiveBinder, which is created on first use and set up with the
 * owner and method symbol current at that moment. Changing either afterwards takes effect only
 * after unbind() drops the binder. bind() swaps in fresh copies of the table name and text.
 */
package neat.cache;

import neat.pool.PooledString;
import neat.system.TrackedPool;
import neat.system.applet.AssetService;

/**
	A lazy reference to the top-level record named key in the table it was bound
	from. nextShadow() builds a new instance of that record, which the caller owns.
*/
public class ShadowBinding extends BoundMember
{
	private static TrackedPool pool = new TrackedPool(ShadowBinding.class);
	
	public PooledString key = null;
	
	private PooledString tableName = null;
	private PooledString tableText = null;
	private PooledString methodSymbol = null;
	private AssetService owner = null;
	private ReflectiveBinder binder = null;
	
	public void setMethodSymbol(PooledString value)
	{
		if (methodSymbol != null) methodSymbol.delete();
		methodSymbol = value.duplicate();
	}
	
	
	public PooledString getMethodSymbol()
	{
		return methodSymbol;
	}
	
	
	public void setOwner(AssetService value)
	{
		owner = value;
	}
	
	
	public void bind(PooledString name, PooledString text)
	{
		// The previous table copies are deleted before the new duplicates are stored.
		clearTable();
		tableName = name.duplicate();
		tableText = text.duplicate();
	}
	
	
	public BoundMember nextShadow()
	{
		if (binder == null)
		{
			// Created once and kept; later calls reuse it until unbind().
			binder = ReflectiveBinder.obtain();
			if (owner != null) binder.attach(owner);
			if (methodSymbol != null) binder.setHandle(methodSymbol);
		}
		return binder.invokeSession(tableName, tableText, key);
	}
	
	
	// Gives back the binder kept since the last nextShadow().
	public void unbind()
	{
		if (binder != null)
		{
			binder.delete();
			binder = null;
		}
	}
	
	
	private void clearTable()
	{
		if (tableName != null)
		{
			tableName.delete();
			tableName = null;
		}
		if (tableText != null)
		{
			tableText.delete();
			tableText = null;
		}
	}
	
	
	public static BoundMember newShadow()
	{
		return (BoundMember)pool.acquire();
	}
	
	
	public void release()				{ pool.release(this); }
	
	public void recycle()
	{
		// The binder is released before the table and key copies are deleted.
		unbind();
		clearTable();
		if (key != null)
		{
			key.delete();
			key = null;
		}
		if (methodSymbol != null)
		{
			methodSymbol.delete();
			methodSymbol = null;
		}
		owner = null;
		super.recycle();
	}
}
