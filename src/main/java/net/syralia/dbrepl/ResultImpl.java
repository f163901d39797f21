package net.syralia.dbrepl;

import net.syralia.appproto.Result;

import org.w3c.dom.Document;

/**
 * Class ResultImpl is the Result returned by the replication handlers.
 */
public class ResultImpl
	implements Result
{
	private Document doc;

	public ResultImpl( Document doc )
	{
		this.doc = doc;
	}

	public Document getDocument()
	{
		return( this.doc );
	}
}
