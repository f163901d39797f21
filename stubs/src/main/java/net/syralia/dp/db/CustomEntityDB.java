// Stands in for the host platform: custom entities, kept in tables <ism>_<entity> (single attributes) and
// <ism>_<entity>_<n> (one per group), each attribute listed in CustomAttr with its table as type.
package net.syralia.dp.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import net.syralia.util.XMLUtil;
import net.syralia.util.db.DB;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CustomEntityDB
{
	/**
	 * Creates the entity's tables, or adds to them what is new.
	 */
	public void defineCustomAttributes( String entity, String ism, String[] singleAttrs, String[][] groups,
		String[] indices, Object unused1, Object unused2, boolean extend )
		throws SQLException
	{
		ConfigDB db = new ConfigDB();
		String table = ism + "_" + entity;
		try
		{
			define( db, ism, entity, table, "", singleAttrs );
			for ( int g = 0; g < groups.length; g++ )
				define( db, ism, entity, table + "_" + ( g + 1 ), "prim_key_ INT, ", groups[ g ] );
			for ( int i = 0; i < indices.length; i++ )
			{
				ResultSet rs = query( db, "SELECT type FROM CustomAttr WHERE ism = ? AND entity = ? AND name = ?",
					new Object[] { ism, entity, indices[ i ] } );
				if ( rs.next() )
					db.executeUpdate( "CREATE INDEX IF NOT EXISTS " + DB.elemQuote( rs.getString( 1 ) + "_" + indices[ i ] )
						+ " ON " + DB.elemQuote( rs.getString( 1 ) ) + "(" + DB.elemQuote( indices[ i ] ) + ")" );
			}
		}
		finally
		{
			db.close();
		}
	}

	private void define( ConfigDB db, String ism, String entity, String table, String key, String[] attrs )
		throws SQLException
	{
		db.executeUpdate( "CREATE TABLE IF NOT EXISTS " + DB.elemQuote( table ) + " (" + key + DB.elemQuote( "id" ) + " VARCHAR)" );
		for ( int i = 0; i < attrs.length; i++ )
		{
			db.executeUpdate( "ALTER TABLE " + DB.elemQuote( table ) + " ADD COLUMN IF NOT EXISTS " + DB.elemQuote( attrs[ i ] ) + " VARCHAR" );
			db.executeUpdate( "INSERT INTO CustomAttr (ism, entity, name, type) SELECT ?, ?, ?, ? WHERE NOT EXISTS "
				+ "(SELECT * FROM CustomAttr WHERE ism = ? AND entity = ? AND name = ?)",
				new Object[] { ism, entity, attrs[ i ], table, ism, entity, attrs[ i ] } );
		}
	}

	/**
	 * The entity's rows: under a root named after the entity, one element per row of each of its
	 * tables, holding one element per column.
	 */
	public Document getEntityXML( String entity, String ism )
		throws SQLException
	{
		ConfigDB db = new ConfigDB();
		try
		{
			Document doc = XMLUtil.newDocument();
			Element root = doc.createElement( entity );
			doc.appendChild( root );
			ResultSet tables = query( db, "SELECT DISTINCT type FROM CustomAttr WHERE ism = ? AND entity = ?",
				new Object[] { ism, entity } );
			while ( tables.next() )
			{
				ResultSet rs = db.getConnection().createStatement().executeQuery( "SELECT * FROM " + DB.elemQuote( tables.getString( 1 ) ) );
				ResultSetMetaData md = rs.getMetaData();
				while ( rs.next() )
				{
					Element row = doc.createElement( tables.getString( 1 ) );
					root.appendChild( row );
					for ( int c = 1; c <= md.getColumnCount(); c++ )
						XMLUtil.addElementText( doc, row, md.getColumnLabel( c ), rs.getString( c ) );
				}
			}
			return doc;
		}
		finally
		{
			db.close();
		}
	}

	private ResultSet query( ConfigDB db, String sql, Object[] args )
		throws SQLException
	{
		PreparedStatement ps = db.getConnection().prepareStatement( sql );
		for ( int i = 0; i < args.length; i++ )
			ps.setObject( i + 1, args[ i ] );
		return ps.executeQuery();
	}
}
