/*
 * Host contract giving code and document base URLs, plus pooled configuration access.
 */
package neat.system.applet;

import java.net.URL;

import neat.pool.PooledString;

public interface AppletHost {

    public URL getCodeBase();

	public URL getDocumentBase();

	void configure(URL url, PooledString ds);

	PooledString getConfig();

}
