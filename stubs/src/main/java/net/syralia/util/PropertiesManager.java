// Stands in for the host platform: the server's properties.
package net.syralia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class PropertiesManager
{
	private static final PropertiesManager instance = new PropertiesManager();
	private Properties props = new Properties();

	public static PropertiesManager getInstance()
	{
		return instance;
	}

	public void loadProperties( String file )
		throws IOException
	{
		try ( FileInputStream in = new FileInputStream( file ) )
		{
			this.props.load( in );
		}
	}

	public String getProperty( String name )
	{
		return this.props.getProperty( name );
	}
}
