// Stands in for the host platform: an XML request sent by HTTP(S) POST to another server.
package net.syralia.appproto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.syralia.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RemoteMessage
{
	private String url;
	private String outXML;
	private Document inXML;
	private int statusCode;
	private String reasonPhrase;

	public RemoteMessage( String url )
	{
		this.url = url;
	}

	public void putOutXML( Document doc )
		throws TransformerException
	{
		StringWriter sw = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform( new DOMSource( doc ), new StreamResult( sw ) );
		this.outXML = sw.toString();
	}

	/**
	 * Posts the document and reads the answer; true when the server answers 200.
	 */
	public boolean sendRequest()
		throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL( this.url ).openConnection();
		conn.setRequestMethod( "POST" );
		conn.setDoOutput( true );
		conn.setRequestProperty( "Content-Type", "text/xml; charset=UTF-8" );
		try ( OutputStream out = conn.getOutputStream() )
		{
			out.write( this.outXML.getBytes( "UTF-8" ) );
		}
		this.statusCode = conn.getResponseCode();
		this.reasonPhrase = conn.getResponseMessage();
		InputStream in = ( this.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream() );
		try ( in )
		{
			this.inXML = ( in == null ? null : DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in ) );
		}
		catch ( Exception ex )
		{
			throw new IOException( "Unreadable answer from " + this.url + ": " + ex, ex );
		}
		return ( this.statusCode == 200 );
	}

	public Document getInXML()
	{
		return this.inXML;
	}

	public int getStatusCode()
	{
		return this.statusCode;
	}

	public String getReasonPhrase()
	{
		return this.reasonPhrase;
	}

	/**
	 * Text of the first element of that name in the answer, or null.
	 */
	public String getInArgument( String name )
	{
		if ( this.inXML == null )
			return null;
		NodeList nl = this.inXML.getElementsByTagName( name );
		return ( nl.getLength() == 0 ? null : XMLUtil.getElementText( nl.item( 0 ) ) );
	}
}
