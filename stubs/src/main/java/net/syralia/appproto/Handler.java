// Stands in for the host platform: an API request handler.
package net.syralia.appproto;

public interface Handler
{
	public String getName();

	public String getAppName();

	public Result execute( ParameterSource source )
		throws BadParameterException;
}
