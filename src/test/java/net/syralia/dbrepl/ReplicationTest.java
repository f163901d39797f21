/*
 * Exercises replication end to end in one JVM, on one database that holds both the publisher's
 * queue and the target's tables. A plain HTTP server on a localhost port routes to
 * ApiServer.handle, so each ReplTarget posts its queue back into the same process. setUp points
 * the properties at a fresh temporary database, declares the target list through CustomAttr and
 * starts the Quartz scheduler and the monitor. Handler tests call ReplHandler directly; target
 * tests queue rows in ReplQueue and poll with waitFor until the background passes reach the
 * expected state. All tests share the database, LastSeq and the monitor, so each target test uses
 * its own target name.
 */
package net.syralia.dbrepl;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import com.sun.net.httpserver.HttpServer;

import net.syralia.appproto.ApiServer;
import net.syralia.appproto.BadParameterException;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.dp.db.ConfigDB;
import net.syralia.util.PropertiesManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Runs a publisher and its target in one process on one database: the target
 * is the stand-in host's handler on a plain HTTP port.
 */
public class ReplicationTest
{
	/**
	 * Handler address with the port the system picked; target tests append "?b" or "?c" so each
	 * target has a URL of its own, which replicateTargetWait needs in order to pick one target.
	 */
	private static String url;
	/**
	 * One started monitor serves every test, so a target added by one test stays known to the
	 * others unless it is removed.
	 */
	private static ReplMonitor monitor;

	@BeforeClass
	public static void setUp()
		throws Exception
	{
		File dir = java.nio.file.Files.createTempDirectory( "dbrepl" ).toFile();
		File props = new File( dir, "test.properties" );
		try ( FileWriter w = new FileWriter( props ) )
		{
			// Forward slashes keep a Windows path from holding backslashes inside the properties
			// file.
			w.write( "server.database=" + new File( dir, "db" ).getAbsolutePath().replace( '\\', '/' ) + "\n" );
		}
		PropertiesManager.getInstance().loadProperties( props.getPath() );

		// Port 0 lets the system choose a free port, read back below to build url.
		HttpServer server = HttpServer.create( new InetSocketAddress( "localhost", 0 ), 0 );
		// Same dispatch as ApiServer.main, by root element name and app attribute, but over plain
		// HTTP.
		server.createContext( "/sda/servlet/ApiHandler", ApiServer::handle );
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/sda/servlet/ApiHandler";

		// Declares the repl Targets list as stored in table repl_Targets with a name and a url
		// column, the table the monitor's target scans read here.
		sql( "INSERT INTO CustomAttr VALUES ('repl', 'Targets', 'name', 'repl_Targets', 2), ('repl', 'Targets', 'url', 'repl_Targets', 4)" );
		sql( "CREATE TABLE repl_Targets (\"id\" VARCHAR, \"name\" VARCHAR, \"url\" VARCHAR)" );
		// An entry without a URL element is skipped
		sql( "INSERT INTO CustomAttr VALUES ('repl', 'Targets', 'name', 'repl_Targets_1', 0)" );
		sql( "CREATE TABLE repl_Targets_1 (\"id\" VARCHAR, \"name\" VARCHAR)" );
		sql( "INSERT INTO repl_Targets_1 VALUES ('x', 'x')" );
		// Table that the replicated test rows land in, with a name and an integer v.
		sql( "CREATE TABLE Item (name VARCHAR, v INT)" );

		System.setProperty( "org.terracotta.quartz.skipUpdateCheck", "true" );
		// ReplTarget puts every trigger on this default scheduler, so no pass runs until it is
		// started.
		StdSchedulerFactory.getDefaultScheduler().start();
		monitor = ReplMonitor.getInstance();
		ServerInfo.getInstance().register( "ReplMonitor", monitor );
		monitor.start();
	}

	private static void sql( String sql, Object... args )
		throws Exception
	{
		new ConfigDB().executeUpdate( sql, args );
	}

	private static int count( String sql, Object... args )
		throws Exception
	{
		ConfigDB db = new ConfigDB();
		try
		{
			PreparedStatement ps = db.getConnection().prepareStatement( sql );
			for ( int i = 0; i < args.length; i++ )
				ps.setObject( i + 1, args[ i ] );
			ResultSet rs = ps.executeQuery();
			// Reads column 1 of the first row; callers pass only aggregates or LastSeq, which give
			// one row, and a NULL from SUM over no rows reads as 0 through getInt.
			rs.next();
			return rs.getInt( 1 );
		}
		finally
		{
			db.close();
		}
	}

	private static Document xml( String text )
		throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new InputSource( new StringReader( text ) ) );
	}

	private static Document apply( String reqs )
		throws Exception
	{
		Document doc = xml( "<dbrepl app=\"_dbrepl\">" + reqs + "</dbrepl>" );
		// Wraps the requests in the same dbrepl root that ReplTarget.execute sends and calls
		// ReplHandler directly, without HTTP; a rejected request surfaces as
		// BadParameterException.
		return new ReplHandler().execute( () -> doc ).getDocument();
	}

	private static Document monitor( String opcode, String targets )
		throws Exception
	{
		Document doc = xml( "<dbreplMonitor app=\"_dbreplMonitor\"><opcode>" + opcode + "</opcode>" + targets + "</dbreplMonitor>" );
		return new ReplMonitorHandler().execute( () -> doc ).getDocument();
	}

	private static String status( String target, String path )
		throws Exception
	{
		// Runs the monitor's status request and picks the child at path of the target with that
		// name; XPath yields an empty string when nothing matches.
		return XPathFactory.newInstance().newXPath().evaluate( "//target[name='" + target + "']/" + path, monitor( "status", "" ) );
	}

	private static void waitFor( Callable<Boolean> done )
		throws Exception
	{
		// Polls up to 150 times at 100 ms, about 15 seconds, then asserts one last call so a
		// condition never reached fails the test.
		for ( int i = 0; i < 150 && !done.call(); i++ )
			Thread.sleep( 100 );
		assertTrue( done.call() );
	}

	private static void addTarget( String name, String targetUrl )
		throws Exception
	{
		// The id column gets the name too.
		sql( "INSERT INTO repl_Targets VALUES (?, ?, ?)", name, name, targetUrl );
		monitor.scanTargets();
		waitFor( () -> toList( monitor ).contains( name ) );
	}

	private static List toList( ReplMonitor m )
	{
		List list = new ArrayList();
		m.getReplicationTargets().forEachRemaining( list::add );
		return list;
	}

	private static void queue( String target, int seq, String request )
		throws Exception
	{
		// The request is one req without a seq element; ReplTarget adds the queue's seq when it
		// sends it.
		sql( "INSERT INTO ReplQueue VALUES (?, ?, ?)", target, seq, request );
	}

	private static int queued( String target )
		throws Exception
	{
		return count( "SELECT COUNT(*) FROM ReplQueue WHERE target = ?", target );
	}

	@Test
	public void handlerAppliesEachOpcodeAndSkipsOldSequences()
		throws Exception
	{
		sql( "CREATE TABLE Device (name VARCHAR, kind INT)" );
		// No test SQL creates hr_Site or hr_Site_1, so opcode 7 is expected to create both, the
		// second for the group attribute room.
		apply( "<req><opcode>12</opcode><seq>0</seq></req>"
			+ "<req><opcode>7</opcode><seq>1</seq><ism>hr</ism><entity>Site</entity><singleAttrs><a>city</a></singleAttrs><group><a>room</a></group></req>"
			+ "<req><opcode>1</opcode><seq>2</seq><table>hr_Site</table><id>s1</id><values><city>Paris</city></values></req>"
			+ "<req><opcode>3</opcode><seq>3</seq><table>hr_Site</table><id>s1</id><values><city>Lyon</city></values></req>"
			+ "<req><opcode>4</opcode><seq>4</seq><table>hr_Site_1</table><prim_key_>1</prim_key_><id>s1</id><values><room>A</room></values></req>"
			+ "<req><opcode>6</opcode><seq>5</seq><table>hr_Site_1</table><prim_key_>1</prim_key_><values><room>B</room></values></req>"
			+ "<req><opcode>8</opcode><seq>6</seq><table>Device</table><id name=\"name\">d1</id><values><kind type=\"int\">7</kind></values></req>"
			+ "<req><opcode>8</opcode><seq>7</seq><table>Device</table><id name=\"name\">d2</id><values><kind type=\"int\">1</kind></values></req>"
			+ "<req><opcode>10</opcode><seq>8</seq><table>Device</table><id name=\"name\">d1</id><values><kind type=\"int\">8</kind></values></req>"
			+ "<req><opcode>9</opcode><seq>9</seq><table>Device</table><id name=\"name\">d2</id></req>" );
		assertEquals( 1, count( "SELECT COUNT(*) FROM hr_Site WHERE city = 'Lyon'" ) );
		assertEquals( 1, count( "SELECT COUNT(*) FROM hr_Site_1 WHERE room = 'B'" ) );
		// d1 ends with kind 8 after its update and d2 is deleted, so the sum is 8.
		assertEquals( 8, count( "SELECT SUM(kind) FROM Device" ) );

		// Already applied: skipped
		apply( "<req><opcode>3</opcode><seq>3</seq><table>hr_Site</table><id>s1</id><values><city>Nice</city></values></req>" );
		// Sequence 3 is at or below the last applied sequence 9, so the Nice update is dropped.
		assertEquals( 1, count( "SELECT COUNT(*) FROM hr_Site WHERE city = 'Lyon'" ) );

		apply( "<req><opcode>5</opcode><seq>10</seq><table>hr_Site_1</table><prim_key_>1</prim_key_></req>"
			+ "<req><opcode>2</opcode><seq>11</seq><table>hr_Site</table><id>s1</id></req>"
			+ "<req><opcode>11</opcode><seq>12</seq><table>Device</table></req>" );
		assertEquals( 0, count( "SELECT (SELECT COUNT(*) FROM hr_Site) + (SELECT COUNT(*) FROM hr_Site_1) + (SELECT COUNT(*) FROM Device)" ) );
		// LastSeq holds the highest applied sequence, 12.
		assertEquals( 12, count( "SELECT seq FROM LastSeq" ) );

		// Names that are SQL keywords
		sql( "CREATE TABLE \"User\" (name VARCHAR, \"order\" INT)" );
		apply( "<req><opcode>8</opcode><seq>13</seq><table>User</table><id name=\"name\">u1</id><values><order type=\"int\">1</order></values></req>"
			+ "<req><opcode>10</opcode><seq>14</seq><table>User</table><id name=\"name\">u1</id><values><order type=\"int\">2</order></values></req>"
			+ "<req><opcode>8</opcode><seq>15</seq><table>User</table><id name=\"name\">u2</id><values><order type=\"int\">3</order></values></req>"
			+ "<req><opcode>9</opcode><seq>16</seq><table>User</table><id name=\"name\">u2</id></req>" );
		// u1 is updated to 2 and u2 is deleted, so the sum is 2; this only works if the handler
		// quotes User and order.
		assertEquals( 2, count( "SELECT SUM(\"order\") FROM \"User\"" ) );
		apply( "<req><opcode>11</opcode><seq>17</seq><table>User</table></req>" );
		assertEquals( 0, count( "SELECT COUNT(*) FROM \"User\"" ) );
	}

	@Test
	public void handlerReportsBadRequestsAndKeepsTheirSequence()
		throws Exception
	{
		// JUnit fixes no order of tests, so this starts from a reset instead of whatever LastSeq
		// another test left.
		apply( "<req><opcode>12</opcode><seq>0</seq></req>" );
		String[] bad = {
			"",
			"<req><opcode>99</opcode><seq>1</seq></req>",
			"<req><opcode>8</opcode><seq>1</seq><table>NoSuch</table><id name=\"name\">x</id><values><v type=\"int\">1</v></values></req>",
			"<req><opcode>8</opcode><seq>1</seq><table>Item</table><id name=\"name\">x</id><values><v type=\"int\">one</v></values></req>" };
		for ( int i = 0; i < bad.length; i++ )
		{
			try
			{
				apply( bad[ i ] );
				fail( bad[ i ] );
			}
			catch ( BadParameterException ex )
			{
			}
		}
		// None of the rejected requests advanced LastSeq from the reset value 0.
		assertEquals( 0, count( "SELECT seq FROM LastSeq" ) );

		// A failed insert of the "unknown" row of an initialization table only moves the sequence
		sql( "CREATE TABLE DeviceType (name VARCHAR PRIMARY KEY)" );
		String unknown = "<opcode>8</opcode><table>DeviceType</table><id name=\"name\">unknown</id><values></values></req>";
		// The second insert of the unknown row breaks the primary key, yet apply succeeds and
		// LastSeq reads 2.
		apply( "<req><seq>1</seq>" + unknown + "<req><seq>2</seq>" + unknown );
		assertEquals( 2, count( "SELECT seq FROM LastSeq" ) );
	}

	@Test
	public void targetRecoversFromCommunicationErrorWhenItsUrlChanges()
		throws Exception
	{
		queue( "a", 101, "<req><opcode>8</opcode><table>Item</table><id name=\"name\">a1</id><values><v type=\"int\">1</v></values></req>" );
		// Nothing is expected to listen on port 1, so sending throws and ReplTarget records status
		// 4 with a message starting "No answer from".
		addTarget( "a", "http://localhost:1/sda/servlet/ApiHandler" );
		waitFor( () -> monitor.getStatus( "a" ) == 4 );
		assertEquals( 1, queued( "a" ) );
		assertTrue( status( "a", "last-error/message" ).startsWith( "No answer" ) );

		sql( "UPDATE repl_Targets SET \"url\" = ? WHERE \"name\" = 'a'", url );
		monitor.scanTargets();
		// The queue stays until the target answers; then the delete and the status 2 write follow
		// in that order.
		waitFor( () -> monitor.getStatus( "a" ) == 2 && queued( "a" ) == 0 );
		assertEquals( 1, count( "SELECT COUNT(*) FROM Item WHERE name = 'a1'" ) );
		assertEquals( "1", status( "a", "completed" ) );
		assertEquals( "1", status( "a", "last-completed" ) );
		// A later scheduled pass may be reading the queue with activity 101; with nothing queued
		// it goes back to 104.
		waitFor( () -> monitor.getActivity( "a" ) == 104 );
		assertNotNull( monitor.getLastReplication( "a" ) );
	}

	@Test
	public void targetErrorThenForceScanAndResynch()
		throws Exception
	{
		queue( "b", 201, "<req><opcode>99</opcode></req>" );
		addTarget( "b", url + "?b" );
		// Opcode 99 makes the handler throw BadParameterException, ApiServer.handle answers 400
		// with errmsg, sendRequest fails and setError stores status 8 with that code and message.
		waitFor( () -> monitor.getStatus( "b" ) == 8 );
		ReplError error = monitor.getLastError( "b" );
		assertEquals( 400, error.getHttpCode() );
		assertTrue( error.getMessage().contains( "Unrecognized opcode" ) );

		sql( "DELETE FROM ReplQueue WHERE target = 'b'" );
		queue( "b", 202, "<req><opcode>8</opcode><table>Item</table><id name=\"name\">b1</id><values><v type=\"int\">1</v></values></req>" );
		// In error the job repeats only at the error interval, 300 s unless changed, beyond
		// waitFor's 15 s, so forcescan runs a pass now.
		monitor( "forcescan", "<target>b</target>" );
		waitFor( () -> monitor.getStatus( "b" ) == 2 && queued( "b" ) == 0 );

		// Below the target's sequence: arrives only after the reset
		sql( "UPDATE LastSeq SET seq = 500" );
		monitor( "resynch", "<target>b</target>" );
		// resynch sets the 0x40 bit, so status reads 66 until the pass that sent opcode 12 with
		// seq 0 writes 2 back.
		waitFor( () -> monitor.getStatus( "b" ) == 2 );
		queue( "b", 1, "<req><opcode>8</opcode><table>Item</table><id name=\"name\">b2</id><values><v type=\"int\">2</v></values></req>" );
		monitor( "forcescan", "<target>b</target>" );
		waitFor( () -> queued( "b" ) == 0 );
		// Without the reset, seq 1 at or below 500 would be skipped yet still removed from the
		// queue, so only the b2 row proves the reset arrived.
		assertEquals( 1, count( "SELECT COUNT(*) FROM Item WHERE name = 'b2'" ) );

		String[] ops = { "resynch", "forcescan" };
		for ( int i = 0; i < ops.length; i++ )
		{
			try
			{
				// One unknown name rejects the whole request, whichever operation it is.
				monitor( ops[ i ], "<target>b</target><target>nosuch</target>" );
				fail( ops[ i ] );
			}
			catch ( BadParameterException ex )
			{
				assertTrue( ex.getMessage().contains( "unknown targets: nosuch" ) );
			}
		}
	}

	@Test
	public void replicateWaitThenStoppedTargetWaitsAndRemovedTargetIsDropped()
		throws Exception
	{
		addTarget( "c", url + "?c" );
		queue( "c", 301, "<req><opcode>8</opcode><table>Item</table><id name=\"name\">c0</id><values><v type=\"int\">1</v></values></req>" );
		// Looks the target up by its URL and replicates its queue before returning.
		assertTrue( monitor.replicateTargetWait( url + "?c" ) );
		assertEquals( 0, queued( "c" ) );

		monitor.stopTarget( "c" );
		// Waits for a pass already under way
		monitor.executeTarget( "c" );
		// A pass already under way ends first because execute is synchronized, and update keeps
		// the stop bit over its status 2, so the status stays 32.
		assertEquals( 32, monitor.getStatus( "c" ) );
		queue( "c", 302, "<req><opcode>8</opcode><table>Item</table><id name=\"name\">c1</id><values><v type=\"int\">1</v></values></req>" );
		monitor.executeTarget( "c" );
		// A stopped target's pass returns before reading the queue, so seq 302 waits.
		assertEquals( 1, queued( "c" ) );

		monitor.resumeTarget( "c" );
		waitFor( () -> monitor.getStatus( "c" ) == 2 && queued( "c" ) == 0 );

		sql( "DELETE FROM repl_Targets WHERE \"name\" = 'c'" );
		monitor( "scantargets", "" );
		// Removal must drop the monitor's entry, the ReplTargets row and the trigger named from
		// ReplTarget's prefix and group.
		waitFor( () -> !toList( monitor ).contains( "c" ) && new ConfigDB().replTargets.get( "c" ) == null
			&& StdSchedulerFactory.getDefaultScheduler().getTrigger( "trRepl_c", "Replication" ) == null );
	}
}
