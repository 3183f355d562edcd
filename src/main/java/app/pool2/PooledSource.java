package app.pool2;

import neat.system.Poolable;

public abstract class PooledSource extends Poolable {
	
	public void reuse(){
		super.reuse();
	}
	
	public void recycle(){
		super.recycle();
	}
	
}
