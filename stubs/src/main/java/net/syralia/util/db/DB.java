// Stands in for the host platform: SQL quoting.
package net.syralia.util.db;

public class DB
{
	public static String elemQuote( String name )
	{
		return "\"" + name.replace( "\"", "\"\"" ) + "\"";
	}

	public static String quotes( String value )
	{
		return ( value == null ? "NULL" : "'" + value.replace( "'", "''" ) + "'" );
	}
}
