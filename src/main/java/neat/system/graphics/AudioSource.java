package neat.system.graphics;

import neat.pool.PooledString;
import neat.system.Poolable;
import neat.system.applet.AssetService;

/**
 * @see ByteStreamSource
 * @see AppletSound
 * @see AudioDriver
 * @see PlayRequest
 */
public interface AudioSource extends Poolable
{
    AudioSource copy();

    void load(AssetService assetService, PooledString filename);
}
