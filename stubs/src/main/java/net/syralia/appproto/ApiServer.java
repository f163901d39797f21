// Stands in for the host platform: the API server that hosts the dbrepl handlers and the
// ReplMonitor extension, serving POST /sda/servlet/ApiHandler over HTTPS.
// Properties (file given as argument, server.properties by default): server.port (9443),
// server.database, server.keystore, server.keystore.password.
package net.syralia.appproto;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import net.syralia.dbrepl.ReplHandler;
import net.syralia.dbrepl.ReplMonitor;
import net.syralia.dbrepl.ReplMonitorHandler;
import net.syralia.dp.apicomp.ServerInfo;
import net.syralia.util.PropertiesManager;
import net.syralia.util.XMLUtil;

import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ApiServer
{
	private static Handler[] handlers = { new ReplHandler(), new ReplMonitorHandler() };

	public static void main( String[] args )
		throws Exception
	{
		PropertiesManager pm = PropertiesManager.getInstance();
		pm.loadProperties( args.length > 0 ? args[ 0 ] : "server.properties" );
		String port = pm.getProperty( "server.port" );
		char[] password = pm.getProperty( "server.keystore.password" ).toCharArray();

		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		try ( FileInputStream in = new FileInputStream( pm.getProperty( "server.keystore" ) ) )
		{
			ks.load( in, password );
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( ks, password );
		SSLContext ssl = SSLContext.getInstance( "TLS" );
		ssl.init( kmf.getKeyManagers(), null, null );

		ServerInfo.getInstance().register( "ReplMonitor", ReplMonitor.getInstance() );
		System.setProperty( "org.terracotta.quartz.skipUpdateCheck", "true" );
		StdSchedulerFactory.getDefaultScheduler().start();
		ReplMonitor.getInstance().start();

		HttpsServer server = HttpsServer.create( new InetSocketAddress( port == null ? 9443 : Integer.parseInt( port ) ), 0 );
		server.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
		server.setExecutor( Executors.newCachedThreadPool() );
		server.createContext( "/sda/servlet/ApiHandler", ApiServer::handle );
		server.start();
	}

	/**
	 * Hands the request to the handler named by its root element and app attribute.
	 */
	public static void handle( HttpExchange exchange )
	{
		int code = 200;
		Document answer;
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( exchange.getRequestBody() );
			Element root = doc.getDocumentElement();
			Handler handler = null;
			for ( int i = 0; i < handlers.length; i++ )
			{
				if ( handlers[ i ].getName().equals( root.getNodeName() )
					&& handlers[ i ].getAppName().equals( root.getAttribute( "app" ) ) )
					handler = handlers[ i ];
			}
			if ( handler == null )
				throw new BadParameterException( "No handler for " + root.getNodeName() );
			answer = handler.execute( () -> doc ).getDocument();
		}
		catch ( Exception ex )
		{
			code = ( ex instanceof BadParameterException ? 400 : 500 );
			answer = XMLUtil.newDocument();
			Element error = answer.createElement( "error" );
			answer.appendChild( error );
			XMLUtil.addElementText( answer, error, "errmsg", ex.getMessage() );
		}
		try ( OutputStream out = exchange.getResponseBody() )
		{
			exchange.getResponseHeaders().set( "Content-Type", "text/xml; charset=UTF-8" );
			exchange.sendResponseHeaders( code, 0 );
			TransformerFactory.newInstance().newTransformer().transform( new DOMSource( answer ), new StreamResult( out ) );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
}
