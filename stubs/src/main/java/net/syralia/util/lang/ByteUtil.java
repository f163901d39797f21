// Stands in for the host platform: byte helpers.
package net.syralia.util.lang;

import java.util.HexFormat;

public class ByteUtil
{
	public static byte[] parseHexBytes( String hex )
	{
		return HexFormat.of().parseHex( hex );
	}
}
