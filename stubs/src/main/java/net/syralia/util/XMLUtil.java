// Stands in for the host platform: DOM helpers.
package net.syralia.util;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLUtil
{
	public static Document newDocument()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch ( ParserConfigurationException ex )
		{
			throw new IllegalStateException( ex.toString() );
		}
	}

	/**
	 * Text of the first text child of the node; null for a null node or one without text.
	 */
	public static String getElementText( Node node )
	{
		for ( Node child = ( node == null ? null : node.getFirstChild() ); child != null; child = child.getNextSibling() )
		{
			if ( child instanceof Text )
				return child.getNodeValue();
		}
		return null;
	}

	public static void addElementText( Document doc, Element parent, String name, String text )
	{
		Element elem = doc.createElement( name );
		if ( text != null )
			elem.appendChild( doc.createTextNode( text ) );
		parent.appendChild( elem );
	}
}
