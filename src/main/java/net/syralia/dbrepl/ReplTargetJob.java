package net.syralia.dbrepl;

import net.syralia.util.log.Log;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * Class ReplTargetJob implements the Quartz job interface to replicate the
 * queue of one target.
 */
public class ReplTargetJob
	implements Job, StatefulJob 
{
	/**
	 * Method execute implements the Job interface.
	 *
	 * @param context JobExecutionContext instance for this execution of this job.
	 * @exception JobExecutionException
	 */
	public void execute( JobExecutionContext context )
		throws JobExecutionException 
	{
		try
		{
			ReplMonitor.getInstance().executeTarget( 
				context.getJobDetail().getJobDataMap().getString( ReplTarget.TARGET_KEY ) );
		}
		catch ( Exception ex )
		{
			Log.log( this, "Error in ReplTargetJob: " + ex.toString(),
				4, 80 );
		}
	}
}
