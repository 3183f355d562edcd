/*
 * Abstract ElementSpec base whose reuse and recycle only forward to ElementSpec; PooledRange and
 * PooledStroke extend it.
 */
package app.pool2;


public abstract class PooledNode extends app.applet.scene.ElementSpec {
	
	public void reuse(){
		super.reuse();
	}
	
	public void recycle(){
		super.recycle();
	}
	
}
