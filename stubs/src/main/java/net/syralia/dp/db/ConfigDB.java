// Stands in for the host platform: the configuration database, an H2 file database named by the property server.database.
package net.syralia.dp.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.syralia.util.PropertiesManager;

public class ConfigDB
{
	private static boolean initialized = false;
	private Connection conn;

	/**
	 * The ReplTargets table; each call opens its own connection.
	 */
	public final ReplTargetsTable replTargets = new ReplTargetsTable();

	/**
	 * Opens a new connection; the schema is created on the first one of this process, and the database stays
	 * open while it runs.
	 */
	static synchronized Connection connect()
		throws SQLException
	{
		String url = "jdbc:h2:" + PropertiesManager.getInstance().getProperty( "server.database" )
			+ ";AUTO_SERVER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
		Connection conn = DriverManager.getConnection( url, "sa", "" );
		if ( !initialized )
		{
			conn.createStatement().execute( "RUNSCRIPT FROM 'classpath:/configdb.sql'" );
			initialized = true;
		}
		return conn;
	}

	public Connection getConnection()
		throws SQLException
	{
		if ( this.conn == null )
			this.conn = connect();
		return this.conn;
	}

	public ResultSet executeQuery( String sql )
		throws SQLException
	{
		return getConnection().createStatement().executeQuery( sql );
	}

	public int executeUpdate( String sql )
		throws SQLException
	{
		return getConnection().createStatement().executeUpdate( sql );
	}

	public int executeUpdate( String sql, Object[] args )
		throws SQLException
	{
		PreparedStatement ps = getConnection().prepareStatement( sql );
		for ( int i = 0; i < args.length; i++ )
			ps.setObject( i + 1, args[ i ] );
		return ps.executeUpdate();
	}

	public void startTransaction()
		throws SQLException
	{
		getConnection().setAutoCommit( false );
	}

	public void commitTransaction()
		throws SQLException
	{
		this.conn.commit();
		this.conn.setAutoCommit( true );
	}

	public void rollbackTransaction()
		throws SQLException
	{
		this.conn.rollback();
		this.conn.setAutoCommit( true );
	}

	public void close()
	{
		try
		{
			if ( this.conn != null )
				this.conn.close();
		}
		catch ( SQLException ex )
		{
		}
		this.conn = null;
	}

	public static class ReplTargetsTable
	{
		private static final String COLUMNS = "status = ?, activity = ?, updates = ?, updatesSinceErr = ?, errorHttp = ?, "
			+ "errorReas = ?, errorMsg = ?, errorDet = ?, errorTime = ?, errorDMS = ?, lastReplication = ?, lastDMS = ?";

		public ReplTargets get( String name )
		{
			try ( Connection conn = connect() )
			{
				PreparedStatement ps = conn.prepareStatement( "SELECT * FROM ReplTargets WHERE name = ?" );
				ps.setString( 1, name );
				ResultSet rs = ps.executeQuery();
				if ( !rs.next() )
					return null;
				ReplTargets row = new ReplTargets( name );
				row.setStatus( rs.getInt( "status" ) );
				row.setActivity( rs.getInt( "activity" ) );
				row.setUpdates( rs.getInt( "updates" ) );
				row.setUpdatesSinceErr( rs.getInt( "updatesSinceErr" ) );
				row.setErrorHttp( rs.getInt( "errorHttp" ) );
				row.setErrorReas( rs.getString( "errorReas" ) );
				row.setErrorMsg( rs.getString( "errorMsg" ) );
				row.setErrorDet( rs.getString( "errorDet" ) );
				row.setErrorTime( rs.getTimestamp( "errorTime" ) );
				row.setErrorDMS( rs.getString( "errorDMS" ) );
				row.setLastReplication( rs.getTimestamp( "lastReplication" ) );
				row.setLastDMS( rs.getString( "lastDMS" ) );
				return row;
			}
			catch ( SQLException ex )
			{
				throw new IllegalStateException( ex.toString(), ex );
			}
		}

		public void add( ReplTargets row, boolean replicate )
		{
			write( "INSERT INTO ReplTargets SET " + COLUMNS + ", name = ?", row );
		}

		public void update( ReplTargets row )
		{
			write( "UPDATE ReplTargets SET " + COLUMNS + " WHERE name = ?", row );
		}

		public void delete( ReplTargets row )
		{
			write( "DELETE FROM ReplTargets WHERE name = ?", row );
		}

		private void write( String sql, ReplTargets row )
		{
			try ( Connection conn = connect() )
			{
				PreparedStatement ps = conn.prepareStatement( sql );
				Object[] args = sql.startsWith( "DELETE" ) ? new Object[ 0 ] : new Object[] { row.getStatus(), row.getActivity(),
					row.getUpdates(), row.getUpdatesSinceErr(), row.getErrorHttp(), row.getErrorReas(), row.getErrorMsg(),
					row.getErrorDet(), ts( row.getErrorTime() ), row.getErrorDMS(), ts( row.getLastReplication() ), row.getLastDMS() };
				for ( int i = 0; i < args.length; i++ )
					ps.setObject( i + 1, args[ i ] );
				ps.setString( args.length + 1, row.getName() );
				ps.executeUpdate();
			}
			catch ( SQLException ex )
			{
				throw new IllegalStateException( ex.toString(), ex );
			}
		}

		private static java.sql.Timestamp ts( java.util.Date d )
		{
			return ( d == null ? null : new java.sql.Timestamp( d.getTime() ) );
		}
	}
}
