/*
 * Abstract ElementSpec base whose reuse and recycle only forward to ElementSpec; PooledKey and
 * PooledTextStyle extend it.
 */
package app.pool2;


public abstract class PooledSource extends app.applet.scene.ElementSpec {
	
	public void reuse(){
		super.reuse();
	}
	
	public void recycle(){
		super.recycle();
	}
	
}
