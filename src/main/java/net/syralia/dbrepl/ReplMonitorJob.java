package net.syralia.dbrepl;

import net.syralia.util.log.Log;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Class ReplMonitorJob implements the Quartz job interface to monitor the
 * replication queues.
 */
public class ReplMonitorJob
	implements Job, StatefulJob 
{

	///////////////////////////////////////
	// Public methods
	
	/**
	 * Method execute implements the Job interface.
	 *
	 * @param context JobExecutionContext instance for this execution of this job.
	 * @exception JobExecutionException
	 */
	public void execute( JobExecutionContext context )
		throws JobExecutionException 
	{
		// As a StatefulJob, this job never has two executions running at once under Quartz.
		// Exceptions are logged and not rethrown, so the scheduler never receives one from this
		// job.
		try
		{
			ReplMonitor.getInstance().execute();
		}
		catch ( Exception ex )
		{
			Log.log( this, "Error in ReplMonitorJob: " + ex.toString(),
				4, 80 );
		}
	}
}
