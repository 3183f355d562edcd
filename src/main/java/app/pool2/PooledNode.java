package app.pool2;

import neat.system.Poolable;

public abstract class PooledNode extends Poolable {
	
	public void reuse(){
		super.reuse();
	}
	
	public void recycle(){
		super.recycle();
	}
	
}
