// Stands in for the host platform: a receiver of cluster notifications.
package net.syralia.util.db;

import java.io.Serializable;

public interface Notifiable
{
	public void notify( Serializable message );
}
