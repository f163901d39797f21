// Stands in for the host platform: the server's registry of extensions by name.
package net.syralia.dp.apicomp;

import java.util.HashMap;

import net.syralia.dp.api.Extension;

public class ServerInfo
{
	private static final ServerInfo instance = new ServerInfo();
	private HashMap extensions = new HashMap();

	public static ServerInfo getInstance()
	{
		return instance;
	}

	public synchronized void register( String name, Extension ext )
	{
		this.extensions.put( name, ext );
	}

	public synchronized Extension getExtension( String name )
	{
		return (Extension) this.extensions.get( name );
	}
}
