// Stands in for the host platform: the cluster notifier, here for a single node.
package net.syralia.dp.db;

import java.io.Serializable;
import java.util.ArrayList;

import net.syralia.util.db.Notifiable;
import net.syralia.util.db.Notifier;
import net.syralia.util.log.Log;

public class ClusterNotifier implements Notifier
{
	private static final ClusterNotifier instance = new ClusterNotifier();
	private ArrayList receivers = new ArrayList();

	public static Notifier getInstance()
	{
		return instance;
	}

	public synchronized void register( Notifiable receiver )
	{
		this.receivers.add( receiver );
	}

	/**
	 * Hands the message to every receiver; as over a network, a receiver's failure is logged and
	 * does not reach the sender.
	 */
	public synchronized void notifyAll( String id, Serializable message )
	{
		for ( int i = 0; i < this.receivers.size(); i++ )
		{
			try
			{
				( (Notifiable) this.receivers.get( i ) ).notify( message );
			}
			catch ( Exception ex )
			{
				Log.log( this, "Notification " + id + " failed: " + ex, 4, 16 );
			}
		}
	}
}
