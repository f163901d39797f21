// Stands in for the host platform: the status row of a replication target.
package net.syralia.dp.db;

import java.util.Date;

public class ReplTargets
{
	private String name;
	private int status;
	private int activity;
	private int updates;
	private int updatesSinceErr;
	private int errorHttp;
	private String errorReas;
	private String errorMsg;
	private String errorDet;
	private Date errorTime;
	private String errorDMS;
	private Date lastReplication;
	private String lastDMS;

	public ReplTargets( String name )
	{
		this.name = name;
	}

	public String getName() { return this.name; }
	public int getStatus() { return this.status; }
	public int getActivity() { return this.activity; }
	public int getUpdates() { return this.updates; }
	public int getUpdatesSinceErr() { return this.updatesSinceErr; }
	public int getErrorHttp() { return this.errorHttp; }
	public String getErrorReas() { return this.errorReas; }
	public String getErrorMsg() { return this.errorMsg; }
	public String getErrorDet() { return this.errorDet; }
	public Date getErrorTime() { return this.errorTime; }
	public String getErrorDMS() { return this.errorDMS; }
	public Date getLastReplication() { return this.lastReplication; }
	public String getLastDMS() { return this.lastDMS; }

	public void setStatus( int status ) { this.status = status; }
	public void setActivity( int activity ) { this.activity = activity; }
	public void setUpdates( int updates ) { this.updates = updates; }
	public void setUpdatesSinceErr( int updatesSinceErr ) { this.updatesSinceErr = updatesSinceErr; }
	public void setErrorHttp( int errorHttp ) { this.errorHttp = errorHttp; }
	public void setErrorReas( String errorReas ) { this.errorReas = errorReas; }
	public void setErrorMsg( String errorMsg ) { this.errorMsg = errorMsg; }
	public void setErrorDet( String errorDet ) { this.errorDet = errorDet; }
	public void setErrorTime( Date errorTime ) { this.errorTime = errorTime; }
	public void setErrorDMS( String errorDMS ) { this.errorDMS = errorDMS; }
	public void setLastReplication( Date lastReplication ) { this.lastReplication = lastReplication; }
	public void setLastDMS( String lastDMS ) { this.lastDMS = lastDMS; }
}
