// Stands in for the host platform: the server log, written to standard output.
package net.syralia.util.log;

public class Log
{
	public static void log( Object source, String msg )
	{
		System.out.println( msg );
	}

	public static void log( Object source, String msg, int level, int category )
	{
		System.out.println( ( source == null ? "" : source.getClass().getSimpleName() + ": " ) + msg );
	}
}
