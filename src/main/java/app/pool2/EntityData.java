package app.pool2;

import neat.cache.BoundMember;

public abstract class EntityData extends BoundMember
{
	// frees what the record's bindings hold once its sprite has built from them
	public abstract void activate();
}
