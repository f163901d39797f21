// Stands in for the host platform: the XML document of a request.
package net.syralia.appproto;

import org.w3c.dom.Document;

public interface ParameterSource
{
	public Document getDocument();
}
