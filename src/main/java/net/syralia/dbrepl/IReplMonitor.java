package net.syralia.dbrepl;

import java.util.Iterator;

/**
 * Interface IReplMonitor is the view of the replication monitor that the
 * ReplMonitorHandler drives.
 */
public interface IReplMonitor
{
    public Iterator getReplicationTargets ();

    public int getStatus (String target);

    public int getMinorStatus (String target);

    public int getNbCompletedRequests (String target);

    public int getNbLastCompletedRequests (String target);

    public ReplError getLastError (String target);

    public void resyncTarget (String target);

    public void scanTargets ();

    public void scanQueue (String target);
}
