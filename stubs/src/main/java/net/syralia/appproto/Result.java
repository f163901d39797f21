// Stands in for the host platform: the XML document of an answer.
package net.syralia.appproto;

import org.w3c.dom.Document;

public interface Result
{
	public Document getDocument();
}
