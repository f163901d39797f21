// Stands in for the host platform: a request the handler rejects.
package net.syralia.appproto;

public class BadParameterException extends Exception
{
	public BadParameterException( String msg )
	{
		super( msg );
	}
}
