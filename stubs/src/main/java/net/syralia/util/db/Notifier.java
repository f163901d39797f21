// Stands in for the host platform: a sender of cluster notifications.
package net.syralia.util.db;

import java.io.Serializable;

public interface Notifier
{
	public void register( Notifiable receiver );

	public void notifyAll( String id, Serializable message );
}
