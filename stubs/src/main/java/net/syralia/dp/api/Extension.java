// Stands in for the host platform: a server extension.
package net.syralia.dp.api;

public interface Extension
{
	public String getId();
}
