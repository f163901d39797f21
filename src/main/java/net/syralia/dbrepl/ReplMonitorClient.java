package net.syralia.dbrepl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.xml.transform.TransformerException;

import net.syralia.appproto.RemoteMessage;
import net.syralia.util.PropertiesManager;
import net.syralia.util.XMLUtil;
import net.syralia.util.log.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class ReplMonitorClient defines an API for interacting with the replication
 * manager.
 */
class ReplMonitorClient 
{	
	///////////////////////////////////////////
	// Constants
	
	private static final String SDA_PROPERTIES = "server.properties";
	/**
	 * Names a second properties file to load after the first one; see loadProperties.
	 */
	private static final String SDA_INCLUDE = "server.include.file";
	
	/**
	 * Requests always go to this fixed endpoint on the local host, and nothing on the command line
	 * changes it.
	 */
	private static final String url = "https://localhost:9443/sda/servlet/ApiHandler";	
	/**
	 * Kept equal to the strings returned by ReplMonitorHandler.getName and getAppName.
	 */
	private static final String HANDLER = "dbreplMonitor";
	private static final String APPLICATION = "_dbreplMonitor";
	private static final String APP_ATTR = "app";

	
	////////////////////////////////////////////////
	// Public methods
	
	/**
	 * The main method is the command line entry point of the ReplMonitorClient class.
	 *
	 * @param args Standard arguments for the main method. The first argument is the
	 *		operation prefixed by a dash, the remaining ones are the target names.
	 */
	public static void main( String[] args )
	{
		loadProperties();
		
		ReplMonitorClient dp = new ReplMonitorClient();
		String[] targets = null;
		String oper = null;
		
		// command format is:
		// -operation target1...
		// operations are: status, resynch, scantargets, forcescan
		if ( args.length > 0 )
		{
			// Drops the first character, the expected leading dash, so "-status" becomes "status".
			// The match against the handler constants in sendRequest is case-sensitive.
			oper = args[0].substring( 1 );
			if ( args.length > 1 )
			{
				// Everything after the operation is a target name, kept in order. targets stays
				// null when no names follow.
				targets = new String[ args.length - 1 ];
				for ( int i = 0; i < targets.length; i++ )
					targets[ i ] = args[ i + 1 ];
			}						
		}
		
		if ( oper != null )
			dp.sendRequest( oper, targets );
		else
		{
			Log.log( null, 
				"Arguments are\n   -status\n   -resynch target1...\n   -scantargets\n   -forcescan target1...", 
				4, 16 );
		}
	}	
	
	/**
	 * Sends one operation to the replication monitor and logs the outcome. The operation must
	 * equal one of the ReplMonitorHandler operation constants exactly. Any other value sends
	 * nothing and goes straight to processError. All exceptions are logged here rather than
	 * thrown.
	 */
	public void sendRequest( String operation, String[] targets )
	{
		RemoteMessage 	message = null;
		StringBuffer 	input = new StringBuffer();
		StringBuffer 	response = new StringBuffer();
		boolean         success;

		try
		{
			message = new RemoteMessage( url );

			// Set up the XML Doc and add the app attribute
			Document host = XMLUtil.newDocument();
			Element handler = host.createElement( HANDLER );
			handler.setAttribute( APP_ATTR, APPLICATION );
			host.appendChild( handler );
			success = false;

			// The four operation constants are distinct, so at most one of these branches runs.
			if ( operation.equals( ReplMonitorHandler.GET_STATUS ) ) 
			{
				Log.log( this, "Requesting status..." );
				success = statusRequest( message, host, handler );
			}
			if ( operation.equals( ReplMonitorHandler.RESYNCH ) ) 
			{
				Log.log( this, "Requesting resynch..." );
				success = resynchRequest( message, host, handler, targets );
			}
			
			if ( operation.equals( ReplMonitorHandler.SCAN_TARGETS ) )
			{
				Log.log( this, "Requesting scan of updated target definitions..." );
				success = scanRequest( message, host, handler );
			}
			if ( operation.equals( ReplMonitorHandler.FORCE_SCAN ) )
			{
				Log.log( this, "Requesting forced scan..." );
				success = forceScan( message, host, handler, targets );
			}
			
			// Reached both when the server rejects the request and when the operation matched none
			// of the constants.
			if ( !success )
			{
				// indicate failure
				processError( message );
			}
		}
		catch ( Exception ex )
		{
			Log.log( this, ex.toString() );
			ex.printStackTrace();
		}
	}
	
	
	///////////////////////////////////////////////////
	// Private methods
	
	private boolean statusRequest( RemoteMessage message, Document host, Element handler )
		throws Exception
	{
		// Add the opcode element
		XMLUtil.addElementText( host, handler, ReplMonitorHandler.OPCODE, 
			ReplMonitorHandler.GET_STATUS );

		// now process the XML with the DAPI Proto
		if ( processXML( host, message ) )
		{
			Log.log( this, displayStatus( message.getInXML() ) );
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sends each name as its own target element. targets must be non-null. An empty array sends no
	 * target element, which the handler rejects.
	 */
	private boolean resynchRequest( RemoteMessage message, Document host, Element handler, 
		String[] targets )
		throws Exception
	{
		String targs = "";
		
		// Add the opcode element
		XMLUtil.addElementText( host, handler, ReplMonitorHandler.OPCODE, 
			ReplMonitorHandler.RESYNCH );
			
		// Add the target elements
		for ( int i = 0; i < targets.length; i++ ) 
		{
			XMLUtil.addElementText( host, handler, ReplMonitorHandler.TARGET, targets[ i ] );
			// Builds the log text, e.g. {"a", "b"} gives "a, b".
			targs += (  ( targs.length() > 0 ? ", " : "" ) + targets[ i ] );
		}
 	
		// now process the XML with the DAPI Proto
		if ( processXML( host, message ) )
		{
			Log.log( this, "Initiated resynch for targets: " + targs );
			return true;
		}
		
		return false;		
	}
	
	
	private boolean scanRequest( RemoteMessage message, Document host, Element handler )
		throws Exception
	{
		// Add the opcode element
		XMLUtil.addElementText( host, handler, ReplMonitorHandler.OPCODE, 
			ReplMonitorHandler.SCAN_TARGETS );
			
 	
		// now process the XML with the DAPI Proto
		if ( processXML( host, message ) )
		{
			Log.log( this, "Requested immediate scan for targets definitions updates" );
			return true;
		}
		
		return false;
	}
	
	private boolean forceScan( RemoteMessage message, Document host, Element handler, 
		String[] targets )
		throws Exception
	{
		String targs = "";
		
		// Add the opcode element
		XMLUtil.addElementText( host, handler, ReplMonitorHandler.OPCODE, 
			ReplMonitorHandler.FORCE_SCAN );
			
		// Add the target elements
		for ( int i = 0; i < targets.length; i++ ) 
		{
			XMLUtil.addElementText( host, handler, ReplMonitorHandler.TARGET, targets[ i ] );
			targs += (  ( targs.length() > 0 ? ", " : "" ) + targets[ i ] );
		}
 	
		// now process the XML with the DAPI Proto
		if ( processXML( host, message ) )
		{
			Log.log( this, "Initiated forced scan for targets: " + targs );
			return true;
		}
		
		return false;		
	}
	
	private boolean processXML( Document host, RemoteMessage message )
		throws TransformerException, MalformedURLException, UnknownHostException, IOException
	{
		// Set the document in the remote message
		message.putOutXML(host);

		// Process the remote message
		return message.sendRequest();
	}

	/**
	 * Formats the response built by ReplMonitorHandler.getStatus, one block per target element.
	 * The status and min-status texts must parse as integers, or NumberFormatException propagates
	 * up to sendRequest.
	 */
	private String displayStatus( Document doc )
	{
		NodeList  nl;
		String    delim, 
		          value,
		          result = "";
		          
		delim = System.getProperty( "line.separator" );
		
		// Find a target element starting at the top
		Element	servlet = doc.getDocumentElement();
		// Matches target elements at any depth below the root, not only direct children.
		NodeList targs = servlet.getElementsByTagName( ReplMonitorHandler.TARGET );
		if ( targs == null || targs.getLength() == 0 )
			return "No target is currently registered for replication";
		
		for( int i = 0; i < targs.getLength(); i++ ) 
		{
			// Get the status for each target
			Element targ = (Element) targs.item( i );
			
			// Get the target name
			nl = targ.getElementsByTagName( ReplMonitorHandler.NAME );
			result += ( "Target: " + XMLUtil.getElementText( nl.item( 0 ) ) + delim );
			
			// Get the target status
			nl = targ.getElementsByTagName( ReplMonitorHandler.STATUS );
			value = XMLUtil.getElementText( nl.item( 0 ) );
			result += ( "\tStatus:                " + displayStatus( Integer.parseInt( value ) ) + 
				delim );
			
			// Get the target mini status
			nl = targ.getElementsByTagName( ReplMonitorHandler.MIN_STATUS );
			value = XMLUtil.getElementText( nl.item( 0 ) );
			result += ( "\tCurrent activity:      " + 
				displayActivity( Integer.parseInt( value ) ) + delim );
			
			// Get the system start date
			nl = targ.getElementsByTagName( ReplMonitorHandler.START );
			value = XMLUtil.getElementText( nl.item( 0 ) );
			result += ( "\tReplication started:   " + value + delim );				
			
			// Get the target last scan date
			nl = targ.getElementsByTagName( ReplMonitorHandler.LAST_SCAN );
			value = XMLUtil.getElementText( nl.item( 0 ) );
			result += ( "\tLast scan for updates: " + value + delim );
			
			// Get the nb. of synchronization complete
			nl = targ.getElementsByTagName( ReplMonitorHandler.COMPLETED );
			value = XMLUtil.getElementText( nl.item( 0 ) );
			result += ( "\tNb. Synchronizations:  " + value + delim );
			
			// Get the last error
			nl = targ.getElementsByTagName( ReplMonitorHandler.LAST_ERROR );
			// last-error is optional. The count since the last error is printed only when
			// last-error is present, although the handler always sends that count.
			if ( nl.getLength() > 0 ) 
			{
				Element errE = (Element) nl.item( 0 );
				result += ( "\tLast error: " + delim );
				
				NodeList errNL = errE.getElementsByTagName( ReplMonitorHandler.ERR_CODE );
				value = XMLUtil.getElementText( errNL.item( 0 ) );
				result += ( "\t\tError code: " + value + delim );

				errNL = errE.getElementsByTagName( ReplMonitorHandler.REASON );
				value = XMLUtil.getElementText( errNL.item( 0 ) );
				result += ( "\t\tReason:     " + value + delim );
				
				errNL = errE.getElementsByTagName( ReplMonitorHandler.MESSAGE );
				value = XMLUtil.getElementText( errNL.item( 0 ) );
				result += ( "\t\tMessage:    " + value + delim );
				
				errNL = errE.getElementsByTagName( ReplMonitorHandler.DETAILS );
				value = XMLUtil.getElementText( errNL.item( 0 ) );
				result += ( "\t\tDetails:    " + value + delim );
				
				errNL = errE.getElementsByTagName( ReplMonitorHandler.ERR_TIME );
				value = XMLUtil.getElementText( errNL.item( 0 ) );
				result += ( "\t\tTime:       " + value + delim );
				
				// Get the last nb. of synchronization complete
				nl = targ.getElementsByTagName( ReplMonitorHandler.LAST_COMPLETED );
				value = XMLUtil.getElementText( nl.item( 0 ) );
				result += ( "\tNb. Synchronizations since last error: " + value + delim );
			}
		}
		
		return result;
	}
	
	private void processError( RemoteMessage message ) 
	{
		// Any field the response lacks is logged as an empty string rather than as null.
		int httpCode = message.getStatusCode();
		String reason = message.getReasonPhrase();
		if ( reason == null )
			reason = "";
		
		String errmsg = message.getInArgument( "errmsg" );
		if ( errmsg == null )
			errmsg = "";
		
		String details = message.getInArgument( ReplMonitorHandler.DETAILS );
		if ( details == null )
			details = "";
		
		// Log the error
		Log.log( this, 
			"ERROR:  - " + httpCode + "  " + reason + "\n" + 
			"errmsg = " + errmsg + "\n" + 
			ReplMonitorHandler.DETAILS + " = " + details );
	}
	
	/**
	 * Decodes a bit set into labels in bit order, e.g. 0x42 gives "Active, Resynchronizing". A
	 * value of 0 gives an empty string, and bits above 0x40 are ignored.
	 */
	private String displayStatus( int status )
	{
		String result = "";
		
		if ( ( status & 0x01 ) != 0 )
			result += ( ( result.length() > 0 ? ", " : "" ) + "Initializing" );
		
		if ( ( status & 0x02 ) != 0 )
			result += ( ( result.length() > 0 ? ", " : "" ) + "Active" );
		
		if ( ( status & 0x04 ) != 0 )
			result += ( ( result.length() > 0 ? ", " : "" ) + "Communication error" );
		
		if ( ( status & 0x08 ) != 0 )
			result += ( ( result.length() > 0 ? ", " : "" ) + "Target error" );

		if ( ( status & 0x10 ) != 0 ) 
			result += ( ( result.length() > 0 ? ", " : "" ) + "Publisher error" );

		if ( ( status & 0x20 ) != 0 )
			result += ( ( result.length() > 0 ? ", " : "" ) + "Stopped" );

		if ( ( status & 0x40 ) != 0 )
			result += ( ( result.length() > 0 ? ", " : "" ) + "Resynchronizing" );
		
		return result;
	}
	
	/**
	 * Maps the minor status code. Only 100 to 104 have labels; any other value reads "unknown".
	 */
	private String displayActivity( int activity )
	{
		String result;
		
		switch( activity )
		{
			case 100:
				result = "initializing";
				break;
			case 101:
				result = "Reading DB queue";
				break;
			case 102:
				result = "Waiting for target response";
				break;
			case 103:
				result = "Removing records from DB queue";
				break;
			case 104:
				result = "Sleeping";
				break;
			default:
				result = "unknown";
		}
		
		return result;
	}
	
	/**
	 * A shared method used for loading the server properties file.
	 */
	private static void loadProperties()
	{
			// Failures are only logged, so main still sends the request with whatever properties
			// did load.
			try
			{
				PropertiesManager.getInstance().loadProperties( SDA_PROPERTIES );
				
				// Load the site information.
				String siteDef = PropertiesManager.getInstance().getProperty( SDA_INCLUDE );
		 		// The include file is optional and is read only after the main file, since its
		 		// name comes from there.
		 		if ( siteDef != null )
					PropertiesManager.getInstance().loadProperties( siteDef );
			}
			catch ( Exception ex )
			{
				Log.log( null, ex.toString(), 4, 16 );
			}			
	}
}
