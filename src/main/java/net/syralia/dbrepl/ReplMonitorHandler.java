package net.syralia.dbrepl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.syralia.appproto.BadParameterException;
import net.syralia.appproto.Handler;
import net.syralia.appproto.ParameterSource;
import net.syralia.appproto.Result;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class ReplMonitorHandler implements the DAPI Handler interface for system
 * status interaction
 */
public class ReplMonitorHandler
	implements Handler
{
	///////////////////////////////////////////////////
	// Constants
	
	// Operations
	public static final String GET_STATUS = "status";
	/**
	 * The client sends these names as given, and execute matches them ignoring case.
	 */
	public static final String RESYNCH = "resynch";
	public static final String SCAN_TARGETS = "scantargets";
	public static final String FORCE_SCAN = "forcescan";
	
	// XML element
	public static final String OPCODE = "opcode";
	
	// Common Request values
	public static final String TIME_FORMAT = "MM/dd/yyyy hh:mm:ss a zzz";
	/**
	 * Sent in place of a time when the last error has no date.
	 */
	public static final String NO_TIME = "---";
	
	// Response Elements
	public static final String RESPONSE = "response";
	public static final String TARGET = "target";
	public static final String NAME = "name";
	public static final String START = "start-time";
	public static final String LAST_SCAN = "last-scan";
	public static final String STATUS = "status";
	public static final String MIN_STATUS = "min-status";
	public static final String COMPLETED = "completed";
	public static final String LAST_COMPLETED = "last-completed";
	
	// Failure Elements
	public static final String LAST_ERROR = "last-error";
	public static final String ERR_CODE = "err-code";
	public static final String REASON = "reason";
	public static final String MESSAGE = "message";
	public static final String DETAILS = "details";
	public static final String ERR_TIME = "err-time";
	
	
	///////////////////////////////////////////////////
	// Implements Handler
	
	/**
	 * Method getName returns the tag name of the handler which is usually the same
	 * as the servlet name. This value would be assigned to the handler name
	 * attribute.
	 *
	 * @return String which is the tag name of this handler.
	 */
	public String getName()
	{
		// Must stay equal to ReplMonitorClient.HANDLER, the root element name the client sends.
		return "dbreplMonitor";	
	}
	
	/**
	 * Method getAppName returns the name of the application for this handler, if
	 * any.
	 *
	 * @return String which is the name of the application to which this handler
	 *		belongs.
	 */
	public String getAppName()
	{
		// Must stay equal to ReplMonitorClient.APPLICATION, the app attribute value the client
		// sends.
		return "_dbreplMonitor";
	}
	
	/**
	 * Method execute implements the Handler execute method. It reads the opcode
	 * from the request, performs the matching replication monitor operation and
	 * constructs an XML response document.
	 *
	 * @param source ParameterSource
	 * @return Result
	 * @exception BadParameterException
	 */	
	public Result execute( ParameterSource source )
		throws BadParameterException
	{
		// The monitor is looked up on every request, so a request that arrives before it is
		// registered fails with BadParameterException.
		IReplMonitor monitor = null;
		
		// find the handler to this server
		monitor = (IReplMonitor) ServerInfo.getInstance().getExtension( "ReplMonitor" );
		if ( monitor == null )
			throw new BadParameterException( "Replication Monitor not registered" );
		
		// get the document element
		Element elem = source.getDocument().getDocumentElement();
			
		// Get the operation
		String operation = null;
		// Searches all descendants of the root, and only the first opcode element is used.
		NodeList children = elem.getElementsByTagName( OPCODE );
		
 		if ( children == null || children.getLength() == 0 )
 			throw new BadParameterException( "Missing opcode element in request" );
		else
			operation = XMLUtil.getElementText( children.item( 0 ) );

		// Covers an opcode element that has no text.
		if ( operation == null )
			throw new BadParameterException( "Missing opcode value in request" ); 		

		// Build a document to return. 
		Document doc = null;
		
		// Build a DOM to contain the attribute information.
		try 
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch ( ParserConfigurationException pcx ) 
		{
			throw new BadParameterException( 
				"Get new XML Document failed: " + pcx.toString() );
		}
		
		// Every operation writes into this document. On success, resynch, scantargets and
		// forcescan leave it as an empty response element.
		Element response = doc.createElement( RESPONSE );
		doc.appendChild( response );
		
		// execute the operation, if not performed throw an exception
		if ( operation.equalsIgnoreCase( GET_STATUS ) )
			getStatus( monitor, elem, doc );
		else if ( operation.equalsIgnoreCase( RESYNCH ) )
			resynch( monitor, elem, doc );
		else if ( operation.equalsIgnoreCase( SCAN_TARGETS ) )
			scanTargets( monitor, elem, doc );
		else if ( operation.equalsIgnoreCase( FORCE_SCAN ) )
			forceScan( monitor, elem, doc );
		else
 			throw new BadParameterException(
				"Unrecognized opcode value in request: " + operation ); 
		
		return( new ResultImpl( doc ) );
	}
	
	/**
	 * Adds one target element per registered name. Numbers are written as decimal text because the
	 * client reads them back with Integer.parseInt. last-completed is always sent, and last-error
	 * only when the monitor has one.
	 */
	private void getStatus( IReplMonitor monitor, Node root, Document doc )
		throws BadParameterException
	{
		Iterator targets;
		Element response, target, error;
		ReplError 	lastError;
		String 		targName;
		
		// Get the list of targets
		targets = monitor.getReplicationTargets();
		
		response = doc.getDocumentElement();
		
		// iterate over the set of registered targets
		for ( ; targets.hasNext(); )
		{
			target = doc.createElement( TARGET );
			response.appendChild( target );
			
			targName = (String) targets.next();
			
			// add name
			XMLUtil.addElementText( doc, target, NAME, targName );
			
			// add status
			XMLUtil.addElementText( doc, target, STATUS, monitor.getStatus( targName ) + "" );
			
			// add mini status
			XMLUtil.addElementText( doc, target, MIN_STATUS, monitor.getMinorStatus(  targName ) + "" );
						
			// add nb completed
			XMLUtil.addElementText( doc, target, COMPLETED, 
				monitor.getNbCompletedRequests(  targName ) + "" );
			
			// add nb completed since last error
			XMLUtil.addElementText( doc, target, LAST_COMPLETED, 
				monitor.getNbLastCompletedRequests(  targName ) + "" );
									
			// add last error
			lastError = monitor.getLastError( targName );			
			if ( lastError != null )
			{
				error = doc.createElement( LAST_ERROR );
				target.appendChild( error );
				
				// add code
				XMLUtil.addElementText( doc, error, ERR_CODE, lastError.getHttpCode() + "" );
				
				// add reason
				XMLUtil.addElementText( doc, error, REASON, lastError.getReason() );
				
				// add message
				XMLUtil.addElementText( doc, error, MESSAGE, lastError.getMessage() );
				
				// add details
				XMLUtil.addElementText( doc, error, DETAILS, lastError.getDetails() );
				
				// add time
				XMLUtil.addElementText( doc, error, ERR_TIME, 
					timestamp( lastError.getTime() ) );
			}
			// end if ( lastError != null )		
		}
		// end for ( ; targets.hasNext(); )
	}
	
	/**
	 * Tries every listed target before reporting. Unknown names, signalled by
	 * IllegalArgumentException, are collected and reported in one BadParameterException.
	 * Resynchronization already started on the known targets is not undone, so the message names
	 * those targets too.
	 */
	private void resynch( IReplMonitor monitor, Element node, Document doc )
		throws BadParameterException
	{
		// iterate over the set of sent targets
		NodeList targets = node.getElementsByTagName( TARGET );
		String targName, good = null, bad = null;
		
		if ( targets == null || targets.getLength() == 0 )
			throw new BadParameterException( "Missing target element(s) in request" );
		
		for ( int i = 0; i < targets.getLength(); i++ ) 
		{
			targName = XMLUtil.getElementText( targets.item( i ) );
			
			try
			{
				monitor.resyncTarget( targName );				
				good = ( ( good != null ? good + ", " : "" ) + targName );												
			} 
			catch (IllegalArgumentException iax )
			{
				// no such target: skip it
				bad = ( ( bad != null ? bad + ", " : "" ) + targName );
			}
		}
		
		// was any way bad targets?
		if ( bad != null )
		{
			targName = "Unable to start DB resynchronization on the unknown targets: " + bad;
			if ( good != null )
				targName += ( "\nDB resynchronization started on the targets " + good );
			throw new BadParameterException( targName );
		}
	}
	
	/**
	 * Takes no targets, and any target elements in the request are ignored.
	 */
	private void scanTargets( IReplMonitor monitor, Element node, Document doc )
	{
		monitor.scanTargets();
	}
		
	/**
	 * Uses the same collect-then-report rule as resynch, calling scanQueue for each target.
	 */
	private void forceScan( IReplMonitor monitor, Element node, Document doc )
		throws BadParameterException
	{
		// iterate over the set of sent targets
		NodeList targets = node.getElementsByTagName( TARGET );
		String targName, good = null, bad = null;
		
		if ( targets == null || targets.getLength() == 0 )
			throw new BadParameterException( "Missing target element(s) in request" );
		
		for ( int i = 0; i < targets.getLength(); i++ ) 
		{
			targName = XMLUtil.getElementText( targets.item( i ) );
			
			try
			{
				monitor.scanQueue( targName );				
				good = ( ( good != null ? good + ", " : "" ) + targName );												
			} 
			catch (IllegalArgumentException iax )
			{
				// no such target: skip it
				bad = ( ( bad != null ? bad + ", " : "" ) + targName );
			}
		}
		
		// was any way bad targets?
		if ( bad != null )
		{
			targName = "Unable to force scan for the unknown targets: " + bad;
			if ( good != null )
				targName += ( "\nDB forced scan on the targets " + good );
			throw new BadParameterException( targName );
		}
	}

	/**
	 * A new formatter is created per call because SimpleDateFormat is not thread-safe. hh is the
	 * 12-hour clock, paired with the AM/PM marker.
	 */
	private String timestamp( Date d )
	{
		SimpleDateFormat dateFormat = null;
		
		//init date and time format
		dateFormat = new SimpleDateFormat( TIME_FORMAT );
		
		if ( d == null )
			return NO_TIME;
		else
			return dateFormat.format( d );
    } 

}
