package net.syralia.dbrepl;

import java.io.StringReader;
import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.syralia.appproto.RemoteMessage;
import net.syralia.dp.db.ConfigDB;
import net.syralia.dp.db.ReplTargets;
import net.syralia.util.XMLUtil;
import net.syralia.util.log.Log;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * ReplTarget replicates the queued requests of one target to its URL. It is
 * run by a ReplTargetJob scheduled with Quartz.
 */
public class ReplTarget
{
    static final String              TARGET_KEY    = "target";
    private static final String      GROUP         = "Replication";
    private static final String      JOB_PREFIX    = "dbRepl_";
    private static final String      TRIGGER_PREFIX = "trRepl_";
    private static final int         ERROR_MASK    = 0x1C;               //  Communication, target or publisher error

    private static int               operationIntv = 60;                 //  Seconds
    private static int               errorIntv     = 300;                //  Seconds

    private String                   targetName    = null;
    private String                   targetURL     = null;

    public ReplTarget (String name, String url)
    {
        this.targetName = name;
        this.targetURL  = url;
    }

    public String getTargetName ()
    {
        return this.targetName;
    }

    public String getTargetURL ()
    {
        return this.targetURL;
    }

    public void setTargetURL (String url)
    {
        this.targetURL = url;
    }

    /**
     * Sets the operation scan interval in seconds for all targets.
     */
    public static void setOperationScanInterval (int intv)
    {
        ReplTarget.operationIntv = intv;
    }

    /**
     * Sets the error scan interval in seconds for all targets.
     */
    public static void setErrorScanInterval (int intv)
    {
        ReplTarget.errorIntv = intv;
    }

    /**
     * Schedules the ReplTargetJob of this target, at the error scan interval
     * while the target is in error, else at the operation scan interval.
     */
    public void scheduleTarget ()
    {
        try {
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();

            //  Unschedule the previous trigger of this target
            scheduler.unscheduleJob(TRIGGER_PREFIX + this.targetName, GROUP);

            JobDetail job = new JobDetail(JOB_PREFIX + this.targetName, GROUP, ReplTargetJob.class);

            //  Durable, so that the job outlives its trigger for scanNow
            job.setDurability(true);
            job.getJobDataMap().put(TARGET_KEY, this.targetName);

            int intv = ((getStatus() & ERROR_MASK) != 0) ? ReplTarget.errorIntv : ReplTarget.operationIntv;

            SimpleTrigger trigger = new SimpleTrigger(TRIGGER_PREFIX + this.targetName, GROUP,
                                                      job.getName(), GROUP, new Date(), null,
                                                      SimpleTrigger.REPEAT_INDEFINITELY, intv * 1000L);

            scheduler.addJob(job, true);
            scheduler.scheduleJob(trigger);
        }
        catch (Exception ee) {
            Log.log(this, "Unable to schedule target " + this.targetName + ": " + ee.toString(), 4, 80);
        }
    }

    public void unScheduleTarget ()
    {
        try {
            StdSchedulerFactory.getDefaultScheduler().unscheduleJob(TRIGGER_PREFIX + this.targetName, GROUP);
        }
        catch (Exception ee) {
            Log.log(this, "Unable to unschedule target " + this.targetName + ": " + ee.toString(), 4, 80);
        }
    }

    /**
     * Schedules the target again with the current intervals, unless it is
     * not scheduled (stopped).
     */
    public void rescheduleTarget ()
    {
        try {
            if (StdSchedulerFactory.getDefaultScheduler().getTrigger(TRIGGER_PREFIX + this.targetName, GROUP) != null) {
                scheduleTarget();
            }
        }
        catch (Exception ee) {
            Log.log(this, "Unable to reschedule target " + this.targetName + ": " + ee.toString(), 4, 80);
        }
    }

    /**
     * Runs the ReplTargetJob of this target once now.
     */
    public void scanNow ()
    {
        try {
            StdSchedulerFactory.getDefaultScheduler().triggerJob(JOB_PREFIX + this.targetName, GROUP);
        }
        catch (Exception ee) {
            Log.log(this, "Unable to scan target " + this.targetName + ": " + ee.toString(), 4, 80);
        }
    }

    /**
     * Marks the target resynchronizing and scans it now: the next pass first
     * resets the sequence of the target.
     */
    public synchronized void resyncTarget ()
    {
        ConfigDB    configDB = new ConfigDB();
        ReplTargets row      = configDB.replTargets.get(this.targetName);

        if (row != null) {
            row.setStatus(row.getStatus() | 0x40);
            configDB.replTargets.update(row);
        }

        scanNow();
    }

    /**
     * Sends the queued requests of the target in one message, and removes them
     * from the queue once the target has applied them.
     */
    public synchronized void execute ()
    {
        ConfigDB    configDB = new ConfigDB();
        ReplTargets row      = configDB.replTargets.get(this.targetName);

        if ((row == null) || ((row.getStatus() & 0x20) != 0)) {
            return;
        }

        boolean  resync = ((row.getStatus() & 0x40) != 0);
        int      nb     = 0;
        int      last   = -1;
        Document doc    = XMLUtil.newDocument();
        Element  root   = doc.createElement("dbrepl");

        root.setAttribute("app", "_dbrepl");
        doc.appendChild(root);

        try {
            //  Read the queue
            setActivity(row, 101);

            if (resync) {
                Element req = doc.createElement("req");

                XMLUtil.addElementText(doc, req, "opcode", "12");
                XMLUtil.addElementText(doc, req, "seq", "0");
                root.appendChild(req);
            }

            PreparedStatement ps = configDB.getConnection().prepareStatement(
                "SELECT seq, request FROM ReplQueue WHERE target = ? ORDER BY seq");

            ps.setString(1, this.targetName);

            ResultSet       rs     = ps.executeQuery();
            DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            while (rs.next()) {
                last = rs.getInt(1);

                Element req = (Element) doc.importNode(
                    parser.parse(new InputSource(new StringReader(rs.getString(2)))).getDocumentElement(), true);

                XMLUtil.addElementText(doc, req, "seq", last + "");
                root.appendChild(req);
                nb++;
            }
        }
        catch (Exception ee) {
            setError(row, 16, 0, null, "Unable to read the replication queue", ee.toString());

            return;
        }
        finally {
            configDB.close();
        }

        if (root.getFirstChild() == null) {
            setActivity(row, 104);

            return;
        }

        //  Send to the target
        RemoteMessage message = new RemoteMessage(this.targetURL);

        try {
            setActivity(row, 102);
            message.putOutXML(doc);

            if (!message.sendRequest()) {
                setError(row, 8, message.getStatusCode(), message.getReasonPhrase(),
                         message.getInArgument("errmsg"), message.getInArgument("details"));

                return;
            }
        }
        catch (Exception ee) {
            setError(row, 4, 0, null, "No answer from " + this.targetURL, ee.toString());

            return;
        }

        //  Remove the sent requests
        try {
            setActivity(row, 103);
            configDB.executeUpdate("DELETE FROM ReplQueue WHERE target = ? AND seq <= ?",
                                   new Object[] { this.targetName, Integer.valueOf(last) });
        }
        catch (SQLException ee) {
            setError(row, 16, 0, null, "Unable to remove the sent requests", ee.toString());

            return;
        }
        finally {
            configDB.close();
        }

        boolean wasError = ((row.getStatus() & ERROR_MASK) != 0);

        row.setStatus(2);
        row.setActivity(104);
        row.setUpdates(row.getUpdates() + nb);
        row.setUpdatesSinceErr(row.getUpdatesSinceErr() + nb);
        row.setLastReplication(new Date());
        row.setLastDMS(getHostName());
        update(row);

        //  Back to the operation scan interval
        if (wasError) {
            scheduleTarget();
        }
    }

    /**
     * Gets the lowest (first) or highest sequence number waiting in the queue
     * of the target, -1 when none.
     */
    public int getReplSequence (boolean first)
    {
        ConfigDB configDB = new ConfigDB();

        try {
            PreparedStatement ps = configDB.getConnection().prepareStatement(
                "SELECT " + (first ? "MIN" : "MAX") + "(seq) FROM ReplQueue WHERE target = ?");

            ps.setString(1, this.targetName);

            ResultSet rs  = ps.executeQuery();
            int       seq = rs.next() ? rs.getInt(1) : 0;

            return rs.wasNull() ? -1 : seq;
        }
        catch (SQLException ee) {
            Log.log(this, "Unable to read the queue of " + this.targetName + ": " + ee.toString(), 4, 80);

            return -1;
        }
        finally {
            configDB.close();
        }
    }

    /**
     * Gets the status mask of the target.
     */
    public int getStatus ()
    {
        ReplTargets row = (new ConfigDB()).replTargets.get(this.targetName);

        return (row == null) ? 0 : row.getStatus();
    }

    private void setActivity (ReplTargets row, int activity)
    {
        row.setActivity(activity);
        update(row);
    }

    /**
     * Records the error and moves the target to the error scan interval.
     */
    private void setError (ReplTargets row, int status, int httpCode, String reason, String message, String details)
    {
        boolean wasError = ((row.getStatus() & ERROR_MASK) != 0);

        Log.log(this, "Replication to " + this.targetName + " failed: " + message, 4, 80);

        row.setStatus(status);
        row.setActivity(104);
        row.setErrorHttp(httpCode);
        row.setErrorReas(reason);
        row.setErrorMsg(message);
        row.setErrorDet(details);
        row.setErrorTime(new Date());
        row.setErrorDMS(getHostName());
        row.setUpdatesSinceErr(0);
        update(row);

        if (!wasError) {
            scheduleTarget();
        }
    }

    /**
     * Writes the row of this pass, keeping a stop that came in meanwhile.
     */
    private void update (ReplTargets row)
    {
        if ((getStatus() & 0x20) != 0) {
            row.setStatus(32);
        }
        (new ConfigDB()).replTargets.update(row);
    }

    private String getHostName ()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception ee) {
            return "localhost";
        }
    }
}
