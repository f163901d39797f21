package net.syralia.dbrepl;

import java.io.Serializable;

/**
 * Notification is the message the ReplMonitor broadcasts to the cluster to
 * schedule (status 2) or stop (status 32) a target.
 */
public class Notification implements Serializable
{
    public String targetName;
    public int    status;
    public String url;

    public Notification (String targetName, int status, String url)
    {
        this.targetName = targetName;
        this.status     = status;
        this.url        = url;
    }
}
