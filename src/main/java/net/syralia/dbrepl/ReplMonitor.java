package net.syralia.dbrepl;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.syralia.dp.api.Extension;
import net.syralia.dp.db.ClusterNotifier;
import net.syralia.dp.db.ConfigDB;
import net.syralia.dp.db.CustomEntityDB;
import net.syralia.dp.db.ReplTargets;
import net.syralia.util.db.Notifiable;
import net.syralia.util.db.Notifier;
import net.syralia.util.log.Log;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * ReplMonitor monitors the replication targets. This implementation
 * activates a ReplMonitorJob using Quartz.
 */
public class ReplMonitor implements IReplMonitor, Extension, Notifiable
{
    private HashMap                  targets       = null;
    private String                   replIsm       = null;
    private String                   replEntity    = null;
    private String                   targetAttr    = null;
    private String                   targetURL     = null;

    private static ReplMonitor       instance      = null;
    private Scheduler                scheduler     = null;
    private Notifier                 notifier      = null;
    private static final int         TARGET_COMPL_INTV = 1;
    private static final String      DEVICE_TYPE   = "unknown";
    private static final String      APPL_NAME     = "Replication Monitor";
    private static final String      JOB_MTR       = "Monitor";
    private static final String      TRIGGER_MTR   = "trMonitor";
    private static final String      THREAD_NAME   = "dbRepl_";

	private static final String      TARGET_SCAN_INTV = "server.dbrep.targets";

    private static final String      TARGET_SCAN_INTV_DEF = "600";          //  Default is 10 minutes

    /**
     * The system property is in seconds and must parse as an int, or construction fails with
     * NumberFormatException. The default of 600 gives 10 minutes.
     */
    private int 					 scanIntv = Integer.parseInt(
                                     System.getProperty(TARGET_SCAN_INTV, TARGET_SCAN_INTV_DEF));

    /**
     * Constructor, Creates ReplMonitor as a singleton, register to receive
     * notifications.
     */
    private ReplMonitor ()
    {
        try {
            this.scheduler = (new StdSchedulerFactory()).getScheduler();
        }
        catch (Exception ee) {
            String msg = "Unable to create ReplMonitor: " + ee.toString();

            Log.log(this, msg, 4, 80);

            // A scheduler failure is rethrown unchecked, so getInstance propagates it and stores
            // no instance.
            throw new RuntimeException(msg);
        }

        this.targets = new HashMap();

        this.notifier = ClusterNotifier.getInstance();

        // Registration is what routes the broadcasts from stopTarget and resumeTarget to notify.
        this.notifier.register(this);
    }

    /**
     * Creates the QuartzMonitor manager, non-blocking
     */
    public static ReplMonitor getInstance ()
    {
        // Creates the singleton on the first call, so that call needs the scheduler and the
        // cluster notifier to be available.
        if (ReplMonitor.instance == null) {
            ReplMonitor.instance = new ReplMonitor();
        }

        return ReplMonitor.instance;
    }

    /**
     * Starts the Quartz scheduler for the ReplicationMonitorJob
     * Runs in the server thread.
     */
    public void start ()
    {
        // setTargetScanInterval calls start again. Removing the old trigger first lets the job and
        // trigger be scheduled again under the same names.
        try {
            //  Unschedule the previous monitor trigger
            this.scheduler.unscheduleJob(ReplMonitor.TRIGGER_MTR, "Replication");

            //  Schedule our ReplicationMonitorJob every scanIntv seconds
            JobDetail jobMonitor = new JobDetail(ReplMonitor.JOB_MTR,
                                                 "Replication", ReplMonitorJob.class);

            // Starts now, has no end time and repeats indefinitely. The interval is in
            // milliseconds, so the default of 600 seconds gives 600000.
            SimpleTrigger trMonitor = new SimpleTrigger(ReplMonitor.TRIGGER_MTR,
                                                        "Replication", ReplMonitor.JOB_MTR, "Replication",
                                                        new Date(), null, SimpleTrigger.REPEAT_INDEFINITELY,
                                                        this.scanIntv*1000);

            this.scheduler.scheduleJob(jobMonitor, trMonitor);

            Log.log(this, "ReplicationMonitorJob scheduled. Interval = " + 
				this.scanIntv + " seconds.", 2, 80);
        }
        catch (Exception ee) {
            Log.log(this, "Unable to start ReplMonitorJob: " + ee.toString(),
                    4, 80);
        }
    }

    /**
     * This method gets called by the ReplicationMonitorJob
     */
    protected synchronized void execute ()
    {
        final String sqlConfig = "SELECT ism, entity, name FROM CustomAttr WHERE repType = 2 AND type !='_CORE'";

        final String sqlTargets = "SELECT ism, entity, name FROM CustomAttr WHERE repType = 4 AND type !='_CORE'";

        ConfigDB      dbConfig = new ConfigDB();

        try {
            CustomEntityDB dbEnt   = new CustomEntityDB();

            dbConfig.getConnection();

            //-------------------------------------------------------------
            //  Get the configuration informaton if had not done so already
            //
            if (this.replIsm == null) {
                // Configuration is read only while replIsm is null and is then kept for the life
                // of the singleton, unless its URL row is missing or ill configured. Only the first
                // row of each query is used. The repType 2 row gives the ism, the entity and the
                // element name holding target names. The repType 4 row gives the element name
                // holding URLs.
                ResultSet rs = dbConfig.executeQuery(sqlConfig);

                if (rs.next()) {
                    this.replIsm    = rs.getString(1).trim();
                    this.replEntity = rs.getString(2).trim();
                    this.targetAttr = rs.getString(3).trim();

                    rs = dbConfig.executeQuery(sqlTargets);

                    if (rs.next()) {
                        String ism    = rs.getString(1).trim();
                        String entity = rs.getString(2).trim();

                        this.targetURL = rs.getString(3).trim();

                        // Both rows must name the same ism and entity, otherwise this run ends
                        // here.
                        if (!ism.equals(this.replIsm) || !entity.equals(this.replEntity)) {
                            Log.log(this,
                                    "Ill configured Replication Targets.\n" + " target ism = " + this.replIsm
                                    + ", entity = " + this.replEntity + "\n URL ism = " + ism + ", entity = "
                                    + entity, 8, 80);

                            this.replIsm = null;
                            return;
                        }
                    }
                    else {
                        Log.log(this, "Missing TargetURL attribute.", 8, 80);

                        this.replIsm = null;
                        return;
                    }
                }
                else {
                    // With no configuration, replIsm stays null, so the next run queries again and
                    // no targets are read.
                    Log.log(this, "No Database Replication Configured.", 1, 80);
                }
            }

            dbConfig.close();

            //--------------------------------------------------------------------
            //  Read the Replication Targets from the configured entity
            //
            if (this.replIsm != null) {
                //  Get the target entity XML
                Document    xml     = dbEnt.getEntityXML(this.replEntity, this.replIsm);
                // getTargets leaves out entries without a URL, so such targets count as removed
                // below.
                ArrayList   tmplst  = getTargets(xml);
                HashSet     targets = new HashSet();

                for (int i = 0; i < tmplst.size(); i++) {
                    ReplTarget tmpTarget = (ReplTarget) tmplst.get(i);
                    String tmpName       = tmpTarget.getTargetName();

                    targets.add(tmpName);

                    if (!this.targets.containsKey(tmpName)) {
                        Log.log(this, "new target " + tmpName, 1, 80);

                        //   New target
                        this.targets.put(tmpName, tmpTarget);

                        // A status row is created for a new target if none exists yet.
                        ReplTargets     tmpRow = dbConfig.replTargets.get(tmpName);

                        if (tmpRow == null) {
                            tmpRow = new ReplTargets(tmpName);
                            dbConfig.replTargets.add(tmpRow, false);
                        }

                        //  Resume the target unless it is stopped
                        if ((tmpRow.getStatus() & 0x20) == 0)
						{
	                        // A target whose row has the stopped bit 0x20 is kept in the active
	                        // map but is not resumed.
	                        this.resumeTarget(tmpName);
						}
                    }
                    else {
                        ReplTarget oldTarget = (ReplTarget) this.targets.get(tmpName);

                        if (!oldTarget.getTargetURL().equals(tmpTarget.getTargetURL())) {
                            Log.log(this,
                                    "new URL for target " + tmpName + ", old URL = "
                                    + oldTarget.getTargetURL() + ", new URL = " + tmpTarget.getTargetURL(),
                                    1, 80);

                            this.targets.remove(tmpName);
                            this.targets.put(tmpName, tmpTarget);

							// A changed URL resumes the target whatever its stopped bit, and
							// resumeTarget broadcasts the new URL to the cluster.
							this.resumeTarget(tmpName);
                        }
                    }
                }

                //  Remove from active targets that have been removed
                //  from Entity
                Set tmpSet = new HashSet(this.targets.keySet());

                // The key set must be copied: removing entries from this.targets while iterating
                // its own key view would throw ConcurrentModificationException. After removeAll,
                // the copy holds the names that are active here but absent from the entity XML.
                tmpSet.removeAll(targets);

                if (tmpSet.size() > 0) {
                    Iterator it = tmpSet.iterator();

                    while (it.hasNext()) {
                        String tmp = (String) it.next();

                        Log.log(this, "removing target " + tmp, 1, 80);

                        //  Cancel in Quartz and delete it from the database
                        this.stopTarget(tmp);

                        //  Remove it from the List of active targets
                        this.targets.remove(tmp);

                        // stopTarget runs while the name is still in the active map, so notify
                        // finds the target to unschedule, and before its status row is deleted.
                        ReplTargets row = new ReplTargets(tmp);

                        dbConfig.replTargets.delete(row);
                    }
                }
            }
        }
        catch (Exception ee) {
            // Any failure ends this run only. The repeating trigger runs it again after scanIntv
            // seconds.
            Log.log(this, "Unable to read list of targets.\n" + ee.toString(),
                    8, 80);

            return;
        }
        finally {
            dbConfig.close();
        }
    }

    /**
     * Sets the operation scan interval for all current and future
     * ReplTargets and reschedules the current ones.
     * <P>
     * <I><B>NOTE:</B> This is <B>not</B> a property and is not persisted in the
     * server's property manager.</I>
     *
     * @param	intv	The operation scan interval for ReplTargets.
     */
    public synchronized void setOperationScanInterval (int intv)
    {
        // The interval is set class-wide first, so rescheduleTarget on each active target picks it
        // up.
        ReplTarget.setOperationScanInterval(intv);

        Iterator entries = this.targets.values().iterator();

        while (entries.hasNext()) {
            ReplTarget target = (ReplTarget)entries.next();

            target.rescheduleTarget();
        }
    }

    /**
     * Sets the error scan interval for all current and future ReplTargets
     * and reschedules the current ones.
     * <P>
     * <I><B>NOTE:</B> This is <B>not</B> a property and is not persisted in the
     * server's property manager.</I>
     *
     * @param	intv	The error scan interval for ReplTargets.
     */
    public synchronized void setErrorScanInterval (int intv)
    {
        ReplTarget.setErrorScanInterval(intv);

        Iterator ii = this.targets.values().iterator();
        while (ii.hasNext()) {
            ((ReplTarget)ii.next()).rescheduleTarget();
        }
    }

	/*
	 * Set the scan interval for the target
	 */
	public void setTargetScanInterval(int intv)
	{
		// Applies at once by rescheduling the monitor job, and is not written back to the system
		// property.
		this.scanIntv = intv;
		this.start();
	}

	/*
	 * Get the scan interval for the target
	 */
	public int getTargetScanInterval()
	{
		return this.scanIntv;
	}

    /**
     * Gets the list of all configured ReplicationTargets.
     */
    private ArrayList getTargets (Document xml)
    {
        ArrayList lst   = new ArrayList();
        Element   root  = xml.getDocumentElement();
        // Each element named by targetAttr gives a target name. Its URL is the text of a sibling
        // element, under the same parent, named by targetURL.
        NodeList  nodes = root.getElementsByTagName(this.targetAttr);

        for (int i = 0; i < nodes.getLength(); i++) {
            Node   node      = nodes.item(i);
            String name      = getElementText(node);
            Node   sibling   = getSibling(node, this.targetURL);
            String tmpUrl    = (sibling == null) ? null : getElementText(sibling);

            // Entries with a missing or empty URL are left out.
            if ((tmpUrl != null) && !tmpUrl.equals("")) {
                ReplTarget target = new ReplTarget(name, tmpUrl);

                lst.add(target);
            }
        }

        return lst;
    }

    /**
     * Return the text for given element
     *
     * @param   node    The node element
     * @return          Text of the node
     */
    protected String getElementText (Node node)
    {
        // Returns the value of the first Text child only, or null when the element has no text
        // child.
        node = node.getFirstChild();

        while (node != null) {
            if (node instanceof Text) { return node.getNodeValue(); }

            node = node.getNextSibling();
        }

        return null;
    }

	/*
	 * Get the sibling node of the name
	 */
	protected Node getSibling(Node node, String name)
	{
		// Searches all children of the parent, the node itself included, and returns the first
		// Element whose name matches. Returns null when none matches.
		node = node.getParentNode().getFirstChild();

		while (node != null)
		{
			if ((node instanceof Element) && node.getNodeName().equals(name))
			{
				return node;
			}

			node = node.getNextSibling();
		}

		return null;
	}

    //----------------------------------------------------
    //  IReplMonitor Interface
    //----------------------------------------------------
    /**
     * Requests an immediate scan of all targets even if there currently is no entry in any target queue.
     */
    public synchronized void scanTargets ()
    {
        try {
            // Fires the monitor job once now, in addition to its repeating trigger.
            this.scheduler.triggerJob(JOB_MTR, "Replication");
        }
        catch (Exception ee) {
            Log.log(this, "Unable to scan Tergets: " + ee.toString(), 4, 80);
        }
    }

    /**
     * Returns an Iterator of all replication target names.
     */
    public synchronized Iterator getReplicationTargets ()
    {
        // Iterates over a copy, so later changes to the active map do not affect the caller.
        return (new HashSet(this.targets.keySet())).iterator();
    }

    /**
     * Requests an immediate scan of the specified target queue even if there currently is no entry in the target queue. 
     *
     * @param	target	The target to be scanned.
     */
    public void scanQueue (String target)
    {
        ReplTarget rt = getTarget(target);

        if (rt != null) {
            rt.scanNow();
        }
    }

    /**
     * Executes immediately the replication target. 
     *
     * @param	target	The target to be executed.
     */
    protected void executeTarget (String target)
    {
        ReplTarget rt = getTarget(target);

        if (rt != null) {
            rt.execute();
        }
    }

    /**
     * Gets the number of completed requests of the target.
     *
     * @param	target	The target with completed messages.
     */
    public int getNbCompletedRequests (String target)
    {
        ConfigDB  configDB = new ConfigDB();
        ReplTargets row      = configDB.replTargets.get(target);
        // Zero when the target has no status row.
        int         nmb      = 0;

        if (row != null) {
            nmb = row.getUpdates();
        }

        return nmb;
    }

    /**
     * Gets the number of completed requests since the last error.
     *
     * @param	target	The target with completed messages.
     */
    public int getNbLastCompletedRequests (String target)
    {
        ConfigDB  configDB = new ConfigDB();
        ReplTargets row      = configDB.replTargets.get(target);
        int         nmb      = 0;

        if (row != null) {
            nmb = row.getUpdatesSinceErr();
        }

        return nmb;
    }

    /**
     * Gets the last errornous request.
     *
     * @param	target	The target.
     *
     * @see #getNbCompletedRequests 
     */
    public ReplError getLastError (String target)
    {
        ConfigDB  configDB = new ConfigDB();
        ReplTargets row      = configDB.replTargets.get(target);
        ReplError       error    = null;

        // Returns null unless the row has an error time.
        if ((row != null) && (row.getErrorTime() != null)) {
            error = new ReplError(row.getErrorHttp(), row.getErrorReas(),
                            row.getErrorMsg(), row.getErrorDet(), row.getErrorTime(), row.getErrorDMS());
        }

        return error;
    }

    /**
     * Gets the status mask of the specified target. 
     *
     * @param	target	The target.
     */
    public int getStatus (String target)
    {
        ConfigDB  configDB = new ConfigDB();
        ReplTargets row      = configDB.replTargets.get(target);
        int         nmb      = 0;

        if (row != null) {
            nmb = row.getStatus();
        }

        return nmb;
    }

    /**
     * Gets the current activity of the specified target. 
     *
     * @param	target	The target.
     */
    public int getActivity (String target)
    {
        ConfigDB  configDB = new ConfigDB();
        ReplTargets row      = configDB.replTargets.get(target);
        // Activity 3 is returned when the target has no status row.
        int         nmb      = 3;

        if (row != null) {
            nmb = row.getActivity();
        }

        return nmb;
    }

    /**
     * Gets the date of the last replication of the specified target. 
     *
     * @param	target	The target.
     */
    public Date getLastReplication (String target)
    {
        ConfigDB  configDB = new ConfigDB();
        ReplTargets row      = configDB.replTargets.get(target);
        Date        date     = null;

        if (row != null) {
            date = row.getLastReplication();
        }

        return date;
    }

    /**
     * Gets the last server of the specified target. 
     *
     * @param	target	The target.
     */
    public String getLastServer (String target)
    {
        ConfigDB  configDB = new ConfigDB();
        ReplTargets row      = configDB.replTargets.get(target);
        String      server     = null;

        if (row != null) {
            server = row.getLastDMS();
        }

        return server;
    }

    /**
     * Gets the minor status code of the specified target. 
     *
     * @param	target	The target.
     */
    public int getMinorStatus (String target)
    {
        // Always 0.
        return 0;
    }

    /**
     * Marks the target as stopped and notifies the cluster to unschedule it.
     *
     * @param	target	The target to be stopped.
     */
    public void stopTarget (String target)
    {
        ConfigDB   configDB = new ConfigDB();
        ReplTargets  row      = configDB.replTargets.get(target);

        if (row != null) {
            // Replaces the whole status mask with 32 (0x20), the stopped bit that execute and
            // resumeTarget test. It does not add the bit to the existing mask.
            row.setStatus(32);
            configDB.replTargets.update(row);
        }

        // The cluster is notified even when no status row exists. On each node, notify unschedules
        // the target when the status is 32.
        Notification note = new Notification(target, 32, null);

        this.notifier.notifyAll(getId(), note);
    }

    /**
     * Resumes a previously stopped target.
     *
     * @param	target	The target to be started.
     */
    public void resumeTarget (String target)
    {
        ConfigDB  configDB = new ConfigDB();
        ReplTargets row      = configDB.replTargets.get(target);

        if (row != null) {
            // Clears only the stopped bit 0x20 and keeps the rest of the mask. If nothing else
            // remains, the status becomes 2. For example, 0x24 becomes 0x04, while 0x20 becomes 0
            // and then 2.
            int status = row.getStatus() & ~0x20;

            if (status == 0)
                status = 2;

            row.setStatus(status);
            configDB.replTargets.update(row);
        }

        // getTarget throws IllegalArgumentException for a name that is not in the active map.
        ReplTarget rt  = getTarget(target);
        String     url = rt.getTargetURL();

        // Status 2 carries the current URL so that notify on each node sets it before scheduling
        // the target.
        Notification note = new Notification(target, 2, url);

        this.notifier.notifyAll(getId(), note);
    }

	/**
     * Resyncronises the target queue.
     *
     * @param	target	The target.
	 * 
	 * @see #stopTarget
     */
	public void resyncTarget(String target)
	{
        // Throws IllegalArgumentException for an unknown name.
        ReplTarget rt  = getTarget(target);
		rt.resyncTarget();
	}

    /**
     * Replicates all changes to a specified target and waits until they are executed.
     * This method will <B>not</B> return if all replications fail repeatedly and permanenty.
	 * <p>
	 * Use <CODE>resyncTarget</CODE> to resyncronise your target and recover from 
	 * a permanent replication failure.
     *
     * @param	target	The target URL.
     *
     * @return	Return <B>true</B> if the synchronization is successful, and returns <B>false</B>
     * 			if the target is stopped by the user or due to fatal error.
     */
    public synchronized boolean replicateTargetWait (String target)
    {
        //  Scan the pending targets for the target
        Iterator entries = this.targets.values().iterator();
        // The target is found by URL, not by name. A URL that matches no active target returns
        // true at once.
        ReplTarget rt      = null;

        while (entries.hasNext()) {
            ReplTarget nextEntry = (ReplTarget) entries.next();

            if (nextEntry.getTargetURL().equals(target)) {
                rt = nextEntry;

                break;
            }
        }

        if (rt == null)
                return true;

        boolean ok = true;
        int     currSeq      = rt.getReplSequence(false); //  Get the last updated sequence number for given target

        // A sequence of -1 also returns true without scanning or waiting.
        if (currSeq == -1) {
            return ok;
        }

        rt.scanNow();

        int     reSeq;
        int     attempts = 0;
        int     count = 0;

        do {
            try {
                // Waits in one-second steps on this monitor. Because the method is synchronized,
                // wait releases the lock, so other synchronized calls such as scanTargets can run
                // meanwhile. An interrupt only cuts one step short.
                super.wait(1000);
            }
            catch (InterruptedException e) {}

            // The loop ends once the sequence passes currSeq or reads -1. It has no time limit, so
            // it keeps polling while the target fails with any status other than those tested
            // below.
            reSeq           = rt.getReplSequence(true);

            int status = rt.getStatus();

            // Status 16, 4 or 8 ends the wait with false.
            if ((status == 16) || (status == 4)
                    || (status == 8)) {
                return false;
            }
        } while (ok && (reSeq != -1) && (reSeq <= currSeq));  // Wait until the replication sequence number passes the current one

        return ok;
    }

    /**
     * Gets the ReplTarget instance associated with the passed in name.
     *
     * @param	name	The target name.
     */
    private ReplTarget getTarget (String name)
    {
        ReplTarget target = (ReplTarget) this.targets.get(name);

        if (target == null) {
            throw new IllegalArgumentException("Unknown target " + name);
        }

        return target;
    }

    //---------------------------------------------------
    //  Extension Interface
    //---------------------------------------------------
    /**
     * Gets the ID of the Extension
     *
     * @return  The ID
     */
    public String getId ()
    {
        return "net.syralia.dbrepl.ReplMonitor";
    }

    //---------------------------------------------------
    //   Notifiable Interface
    //---------------------------------------------------
    public void notify (Serializable message)
    {
        // A name that is not in this node's active map is only logged.
        Notification note   = (Notification) message;
        ReplTarget      target = (ReplTarget) this.targets.get(note.targetName);

        if (target == null) {
            Log.log(this, "Unable to find Notification target: " + note.targetName,
                    4, 16);
            return;
        }

        // Status 2 sets the URL before scheduling, so the target runs against the URL sent by
        // resumeTarget. Status 32 unschedules the target. Any other status is only logged.
        switch (note.status) {
        case 2 :

            //  Initialize the target
            target.setTargetURL(note.url);

            target.scheduleTarget();

            break;

        case 32 :

            //  Stop the target
            target.unScheduleTarget();

            break;

        default :
            Log.log(this, "Unable to process Notification: status = " + note.status,
                    4, 16);
        }
    }
}
