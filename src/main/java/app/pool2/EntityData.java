package app.pool2;

import neat.cache.BoundMember;

public abstract class EntityData extends BoundMember
{
}
