/*
 * Applies a batch of replication requests, sent as an XML document, to the local configuration
 * database and records progress in the LastSeq table. execute reads the stored sequence number
 * once. It then walks every req element in order, skips those whose seq is not above that number
 * unless the request is a sequence reset, and dispatches on the opcode. The helpers build INSERT,
 * UPDATE or DELETE statements for custom attribute tables or core tables, or define schema. Row
 * changes go through updateDb, which writes the statement and the request's seq in one
 * transaction, so a change and its seq advance succeed or fail together. A database error ends the
 * batch with a BadParameterException, and requests already applied stay committed.
 */
package net.syralia.dbrepl;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.syralia.appproto.BadParameterException;
import net.syralia.appproto.Handler;
import net.syralia.appproto.ParameterSource;
import net.syralia.appproto.Result;
import net.syralia.dp.db.ConfigDB;
import net.syralia.dp.db.CustomEntityDB;
import net.syralia.util.PropertiesManager;
import net.syralia.util.XMLUtil;
import net.syralia.util.db.DB;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.log.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no instance fields; every piece of state lives in the request document or in the database.
 */
public class ReplHandler implements Handler {
    private static final String REPL_DEBUG = "server.dbrep.debug";
    /**
     * Read once when the class loads; the property value true, in any case, enables logging of
     * skipped requests, the first request document and database errors.
     */
    private static final boolean debug = "true".equalsIgnoreCase(PropertiesManager.getInstance().getProperty(REPL_DEBUG));

    // Tables whose "unknown" rows may already exist locally; a failed
    // insert of such a row is tolerated
    private static final String[] INIT_TABLES = {
        "Application",
        "DeviceArchitecture",
        "DeviceType",
    };

    public ReplHandler() {}

    public String getName() { return "dbrepl"; }
    public String getAppName() { return "_dbrepl"; }

    /**
     * Called to execute the request.
     * @param s The parameter source that will provide the parameters.
     * @return The result object.
     * These requests can be intermixed.
     */
    public Result execute(ParameterSource s)
	 throws BadParameterException
    {
	Document doc = s.getDocument();
	Element rootElem = doc.getDocumentElement();

	// getElementsByTagName finds req elements at any depth under the root, in document order,
	// which is the order the requests are applied in.
	NodeList reqList = rootElem.getElementsByTagName("req");
	if( reqList == null || reqList.getLength() == 0 )
	    throw new BadParameterException("Missing req element(s) in remote db request");

	int size = reqList.getLength();
	if( debug ) Log.log(this, "Received remote message with "+size+" requests", 1, 528);

        // Get seq from local DB
        ConfigDB cdb = null;
	// Stays 0 when LastSeq has no row, so then every request with a positive seq is applied.
	int localSeq = 0;
        try {
            cdb = new ConfigDB();
            String sql = "SELECT seq FROM LastSeq";
            ResultSet rs = cdb.executeQuery(sql);
            if( rs.next() )
                localSeq = rs.getInt(1);
        }
        catch (SQLException e) {
            if( debug ) Log.log(this, "Unable to acces LastSeq: "+e.toString(), 8, 528);
            throw new BadParameterException(e.toString());
        }
        finally {
            // Closed whether or not the query succeeded; every helper below opens its own
            // ConfigDB.
            if( cdb != null )
                cdb.close();
        }

	for( int i = 0; i < size; i++ ) {
	    Element reqElem = (Element)reqList.item(i);

	    // Both are required integers; a missing or non-numeric opcode or seq aborts the batch
	    // before this request runs.
	    int opcode = getElement(reqElem, "opcode");
	    // Look at seq and see if we it is ok to process it
	    int seq = getElement(reqElem, "seq");
	    // Logged only for the first request because the whole document is serialized, not just
	    // this request.
	    if( debug && i == 0 ) Log.log(this, "Replication req: "+xmlToString(doc), 1, 528);

	    // localSeq is not advanced as requests succeed, so each seq is compared with the value
	    // read before the loop, or with 0 after a reset. Example: LastSeq holds 40 and the batch
	    // is seq 41 opcode 1, seq 0 opcode 12, seq 1 opcode 1: 41 is applied, the reset writes 0,
	    // and seq 1 is then applied because 1 > 0.
	    if( opcode != 12 ) { // Never skip a sequence reset
		if( seq <= localSeq ) {
		    if( debug ) Log.log(this, "Skipping request with seq = "+seq, 1, 528);
		    // A skipped request leaves LastSeq untouched, and an unknown opcode with an old seq is
		    // skipped here rather than rejected.
		    continue;
		}
            }
	    try {
		switch(opcode) {
		case 1: // Update normal table
		    insertValues(reqElem, false);
		    break;
		case 2:
		    deleteValues(reqElem, false);
		    break;
		case 3:
		    updateValues(reqElem, false);
		    break;
		case 4: // Update custom table
		    insertValues(reqElem, true);
		    break;
		case 5:
		    deleteValues(reqElem, true);
		    break;
		case 6:
		    updateValues(reqElem, true);
		    break;
		case 7: // Initialize or extend table definition
		    insertSchema(reqElem);
		    break;
                case 8: // insert into core DB table
                    insertCore(reqElem);
                    break;
                case 9: // delete from core DB table
                    deleteCore(reqElem);
                    break;
                case 10: // update one value in core DB table
                    updateCore(reqElem);
                    break;
                case 11: // clear core table
                    clearTable(reqElem);
                    break;
		case 12: // Reset the stored sequence number
		    // Resets both the comparison value for the rest of this batch and the stored row, the
		    // latter outside any transaction.
		    localSeq = 0;
                    updateLastSeq(localSeq);
		    break;
		default:
		    throw new BadParameterException("Unrecognized opcode value "+
						    opcode+
						    " in remote db request");
		}
	    }
	    catch (SQLException e) {
		if( debug ) Log.log(this, "DB replication error: "+e.toString(), 8, 528);
		// Requests before this one have already committed their own transactions and are not
		// undone.
		throw new BadParameterException(e.toString());
	    }
	}
	// Built only after every request was applied or skipped; the reply carries no per-request
	// status.
	Document retDoc = XMLUtil.newDocument();
	Element retElem = retDoc.createElement("OK");
	retDoc.appendChild(retElem);
	return new ResultImpl(retDoc);
    }

    /**
     * Insert definition records into custom attr tables
     */
    private void insertSchema(Element reqElem)
	 throws BadParameterException, SQLException
    {
	// Get parameters
	String entity = getChildValue(reqElem, "entity");
	String ism = getChildValue(reqElem, "ism");

	// These elements may be missing and we have to cope.
	// getElements handles that cleanly
	String[] singleAttrs = getElements(getChildNode(reqElem, "singleAttrs")); // Handles missing

	// A missing singleAttrs or indexes element yields an empty array, because getElements accepts
	// a null node.
	String[] indices = getElements(getChildNode(reqElem, "indexes"));

	// Each group element under the request becomes one array of its children's texts. The tables
	// are created before the seq is written, and the two are separate steps rather than one
	// transaction.
	NodeList gnl = reqElem.getElementsByTagName("group");
	String[][] groups = new String[gnl.getLength()][];
	for (int gi = 0; gi < groups.length; gi++) {
	    groups[gi] = getElements(gnl.item(gi));
	}
	// Guard against missing entity and/or ism
	if( entity == null || ism == null )
	    throw new BadParameterException("Missing elements entity and/or ism");

	// Create the various tables
	(new CustomEntityDB()).defineCustomAttributes(entity, ism, singleAttrs, groups, indices,  null, null, true);

	// Update LastSeq
	updateLastSeq(getElement(reqElem, "seq"));
    }

    /**
     * Insert vlaues into custom attr tables
     */
    private void insertValues(Element reqElem, boolean prim_key)
	 throws BadParameterException, SQLException
    {
	// Get parameters
	String tableName = getChildValue(reqElem, "table");
	if( tableName == null )
	    throw new BadParameterException("Missing table element");

	String eid = getChildValue(reqElem, "id");
	if( eid == null )
	     throw new BadParameterException("Missing id element");

	// For custom tables the key is the only value bound as a JDBC parameter; id and column values
	// go into the SQL text through DB.quotes.
	String primKey = null;
	if( prim_key ) {
	    primKey  = getChildValue(reqElem, "prim_key_");
	    if( primKey == null )
		throw new BadParameterException("Missing prim_key_ element");
	}

	Node valuesNode = getChildNode(reqElem, "values");
	// Each child node of values becomes one column: its node name is the column name and its text
	// is the value.
	NodeList valueList = valuesNode.getChildNodes();
	int valNum = valueList.getLength();
	String[] names = new String[valNum];
	String[] values = new String[valNum];

	for( int vi = 0; vi < valNum; vi++ ) {
	    Node valueNode = valueList.item(vi);
	    names[vi] = valueNode.getNodeName();
	    values[vi] = XMLUtil.getElementText(valueNode);
	}

	// Execute SQL request
        String sql = null;
	// Example: table T, prim_key_ K, id 7 and values <a>x</a><b>y</b> give INSERT INTO
	// T(prim_key_, id, a, b) VALUES (?, '7', 'x', 'y'), with K bound to the placeholder; names
	// pass through DB.elemQuote except prim_key_, and literals pass through DB.quotes.
	if( prim_key ) {
	    sql = "INSERT INTO "+DB.elemQuote(tableName)+"(prim_key_, "+DB.elemQuote("id");
	}
	else {
	    sql = "INSERT INTO "+DB.elemQuote(tableName)+"("+DB.elemQuote("id");
	}
	for( int vi = 0; vi < valNum; vi++ ) {
	    sql += ", "+DB.elemQuote(names[vi]);
	}
	if( prim_key ) {
	    sql += ") VALUES (?, "+DB.quotes(eid);
	}
	else {
	    sql += ") VALUES ("+DB.quotes(eid);
	}
	for( int vi = 0; vi < valNum; vi++ ) {
	    sql += ", "+DB.quotes(values[vi]);
	}
	sql += ")";
	// The args length must match the placeholders: one for prim_key, none otherwise.
	updateDb(reqElem, sql, prim_key ? new Object[] {primKey} : new Object[0]);
    }

    /**
     * Delete vlaues from custom attr tables
     */
    private void deleteValues(Element reqElem, boolean prim_key)
	 throws BadParameterException, SQLException
    {
	// Get parameters
	String tableName = getChildValue(reqElem, "table");
	if( tableName == null )
	    throw new BadParameterException("Missing table element");

	String eid = null;
	String primKey = null;
	// Custom tables are matched on prim_key_ alone and normal tables on id alone, so the id
	// element is never read for custom tables.
	if( prim_key ) {
	    primKey  = getChildValue(reqElem, "prim_key_");
	    if( primKey == null )
		throw new BadParameterException("Missing prim_key_ element");

	}
	else {
	    eid = getChildValue(reqElem, "id");
	    if( eid == null )
		throw new BadParameterException("Missing id element");
	}

	// Execute SQL request
	String sql = "DELETE FROM "+DB.elemQuote(tableName)+" WHERE ";
	if( prim_key ) {
	    sql += "prim_key_ = ?";
	}
	else {
	    sql += "id = "+DB.quotes(eid);
	}
	// Removes every row matching the key, together with the seq update in one transaction.
	updateDb(reqElem, sql, prim_key ? new Object[] {primKey} : new Object[0]);
    }

    /**
     * Update vlaues in custom attr tables
     */
    private void updateValues(Element reqElem, boolean prim_key)
	 throws BadParameterException, SQLException
    {
	// Get parameters
	String tableName = getChildValue(reqElem, "table");
	if( tableName == null )
	    throw new BadParameterException("Missing table element");

	String eid = null;
	String primKey = null;
	if( prim_key ) {
	    primKey  = getChildValue(reqElem, "prim_key_");
	    if( primKey == null )
		throw new BadParameterException("Missing prim_key_ element");

	}
	else {
	    eid = getChildValue(reqElem, "id");
	    if( eid == null )
		throw new BadParameterException("Missing id element");
	}

	Node valuesNode = getChildNode(reqElem, "values");
	NodeList valueList = valuesNode.getChildNodes();
	int valNum = valueList.getLength();
	String[] names = new String[valNum];
	String[] values = new String[valNum];

	// The same column mapping as in insertValues; the SET list gets one name = literal pair per
	// child, for example a = 'x', b = 'y'.
	for( int vi = 0; vi < valNum; vi++ ) {
	    Node valueNode = valueList.item(vi);
	    names[vi] = valueNode.getNodeName();
	    values[vi] = XMLUtil.getElementText(valueNode);
	}

	// Execute SQL request
	String sql = "UPDATE "+ DB.elemQuote(tableName) +" SET ";
	for( int vi = 0; vi < valNum; vi++ ) {
	    if( vi > 0 )
		sql += ", ";
	    sql += DB.elemQuote(names[vi])+" = "+DB.quotes(values[vi]);
	}
	sql += " WHERE ";
	if( prim_key ) {
	    sql += "prim_key_= ?";
	}
	else {
	    sql += DB.elemQuote("id")+" = "+DB.quotes(eid);
	}
	updateDb(reqElem, sql, prim_key ? new Object[] {primKey} : new Object[0]);
    }

    /**
     * Insert vlaues into normal core table
     */
    private void insertCore(Element reqElem)
	 throws BadParameterException, SQLException
    {
	// Get parameters
	String tableName = getChildValue(reqElem, "table");
	if( tableName == null )
	    throw new BadParameterException("Missing table element");

	// The id element carries both the key value, as its text, and the key column name, as its name
	// attribute, so core tables need not have a column called id.
	Element idElem = (Element)getChildNode(reqElem, "id");
	String eid = XMLUtil.getElementText(idElem);
	if( eid == null )
	    throw new BadParameterException("Missing id element");
	String idName = idElem.getAttribute("name");
	if( idName == null )
	    throw new BadParameterException("Missing name attribute in id element");

	Node valuesNode = getChildNode(reqElem, "values");
	NodeList valueList = valuesNode.getChildNodes();
	int valNum = valueList.getLength();
	String[] names = new String[valNum];
	String[] types = new String[valNum];
	String[] values = new String[valNum];

	for( int vi = 0; vi < valNum; vi++ ) {
	    Node valueNode = valueList.item(vi);
	    names[vi] = valueNode.getNodeName();
	    // The type attribute tells getObjects how to turn the text into a typed JDBC parameter.
	    types[vi] = ((Element)valueNode).getAttribute("type");
	    values[vi] = XMLUtil.getElementText(valueNode);
	}
	Object[] args = getObjects(types, values);

	// Execute SQL request
	String sql = "INSERT INTO "+DB.elemQuote(tableName)+"("+DB.elemQuote(idName);
	for( int vi = 0; vi < valNum; vi++ ) {
	    sql += ", "+DB.elemQuote(names[vi]);
	}
	// Example: id name="name" with text X, and values <descr type="varchar(40)">d</descr><kind
	// type="int">3</kind>, give INSERT INTO Tab(name, descr, kind) VALUES ('X', ? , ? ) with args
	// "d" and Integer 3.
	sql += ") VALUES ("+DB.quotes(eid);
	for( int vi = 0; vi < valNum; vi++ ) {
	    sql += ", ? ";
	}
	sql += ")";
	try {
	    updateDb(reqElem, sql, args);
	}
	catch (SQLException e) {
	    // A failed insert of the "unknown" row into one of the
	    // initialization tables is tolerated; only the seq is updated
	    if( idName.equalsIgnoreCase("name") &&
		eid.equalsIgnoreCase("unknown") ) {
		// By now updateDb has rolled back its transaction, including the seq write. So the
		// tolerated case writes the seq on its own to keep the request from being replayed.
		// Example: inserting name 'unknown' into DeviceType fails, DeviceType is in INIT_TABLES,
		// and only LastSeq moves forward.
		boolean found = false;
		for( int i = 0; i < INIT_TABLES.length; i++ ) {
		    // Table names are compared ignoring case, just as the id name and value are above.
		    if( tableName.equalsIgnoreCase(INIT_TABLES[i]) ) {
			found = true;
			break;
		    }
		}
		if( found ) {
		    // Finally update the lastSeq so no failure
		    updateLastSeq(getElement(reqElem, "seq"));
		}
		else {
		    // Not a recognized initialization table: rethrow
		    throw e;
		}
	    }
	    else {
		// Any other failure propagates to execute and ends the batch.
		throw e;
            }
        }
    }

    /**
     * Update values in normal core table
     */
    private void updateCore(Element reqElem)
	 throws BadParameterException, SQLException
    {
	// Get parameters
	String tableName = getChildValue(reqElem, "table");
	if( tableName == null )
	    throw new BadParameterException("Missing table element");

	Element idElem = (Element)getChildNode(reqElem, "id");
	String eid = XMLUtil.getElementText(idElem);
	if( eid == null )
	     throw new BadParameterException("Missing id element");
	String idName = idElem.getAttribute("name");
	if( idName == null )
	    throw new BadParameterException("Missing name attribute in id element");

	Node valuesNode = getChildNode(reqElem, "values");
	NodeList valueList = valuesNode.getChildNodes();

	int valNum = valueList.getLength();
	String[] names = new String[valNum];
	String[] types = new String[valNum];
	String[] values = new String[valNum];

	for( int vi = 0; vi < valNum; vi++ ) {
	    Node valueNode = valueList.item(vi);
	    names[vi] = valueNode.getNodeName();
	    types[vi] = ((Element)valueNode).getAttribute("type");
	    values[vi] = XMLUtil.getElementText(valueNode);
	}
	// args are in the same order as the SET placeholders, so the i-th value child binds to the
	// i-th ?.
	Object[] args = getObjects(types, values);

	// Execute SQL request
	String sql = "UPDATE "+ DB.elemQuote(tableName) +" SET ";
	for( int vi = 0; vi < valNum; vi++ ) {
	    if( vi > 0 )
		sql += ", ";
	    sql += DB.elemQuote(names[vi])+"= ?";
	}
	sql += " WHERE ";
	// The key is a quoted literal rather than a parameter, so args holds only the SET values.
	sql += DB.elemQuote(idName)+" = "+DB.quotes(eid);
	updateDb(reqElem, sql, args);
    }

    /**
     * Delete values from normal core table
     */
    private void deleteCore(Element reqElem)
	 throws BadParameterException, SQLException
    {
	// Get parameters
	String tableName = getChildValue(reqElem, "table");
	if( tableName == null )
	    throw new BadParameterException("Missing table element");

	Element idElem = (Element)getChildNode(reqElem, "id");
	String eid = XMLUtil.getElementText(idElem);
	if( eid == null )
	     throw new BadParameterException("Missing id element");
	String idName = idElem.getAttribute("name");
	if( idName == null )
	    throw new BadParameterException("Missing name attribute in id element");

	// Execute SQL request
	String sql = "DELETE FROM "+DB.elemQuote(tableName)+" WHERE ";
	sql += DB.elemQuote(idName)+" = "+DB.quotes(eid);
	// The parameterless updateDb still advances LastSeq in the same transaction as the delete.
	updateDb(reqElem, sql);
    }

    // Delete all rows of a table
    private void clearTable(Element reqElem)
	 throws BadParameterException, SQLException
    {
	String table = getChildValue(reqElem, "table");
	if( table == null )
	    throw new BadParameterException("Missing table element");
	// No WHERE clause, so every row of the table is removed, with the seq update committed
	// alongside.
	String sql = "DELETE FROM "+DB.elemQuote(table);
	updateDb(reqElem, sql);
    }

    /**
     * Returns the text of each child node of node in order, or an empty array when node is null,
     * so an optional element may be absent.
     */
    private String[] getElements(Node node)
    {
	int len = 0;
	NodeList nl = null;
	if( node != null ) {
	    nl = node.getChildNodes();
	    len = nl.getLength();
	}
	String[] names = new String[len];
	for( int i = 0; i < len; i++ ) {
	    Node child = nl.item(i);
	    names[i] = XMLUtil.getElementText(child);
	}
	return names;
    }

    /**
     * Finds the first element with that tag at any depth under parent, not only among direct
     * children; returns null when there is none.
     */
    private Node getChildNode(Element parent, String name)
    {
        NodeList nl = parent.getElementsByTagName(name);
	if( nl.getLength() == 0 )
	    return null;
	return nl.item(0);
    }

    /**
     * Null when the element is absent; otherwise the text XMLUtil.getElementText gives for it.
     */
    private String getChildValue(Element parent, String name)
    {
	Node child = getChildNode(parent, name);
	if( child == null ) return null;
        return XMLUtil.getElementText(child);
    }

    /**
     * Runs sql and the LastSeq update in one transaction on a fresh connection. On failure both
     * are rolled back and the exception is rethrown, and the connection is closed either way.
     */
    private void updateDb(Element reqElem, String sql)
	 throws SQLException
    {
	ConfigDB cdb = new ConfigDB();

	// Also update seq
	String seq = getChildValue(reqElem, "seq");
	// The seq is spliced in as raw text; execute has already parsed it as an int through
	// getElement, so it is numeric here.
	String seqSql = "UPDATE LastSeq SET seq = "+seq;
	try {
	    cdb.startTransaction();

	    cdb.executeUpdate(sql);
	    cdb.executeUpdate(seqSql);

	    cdb.commitTransaction();
	}
	catch( SQLException e ) {
	    cdb.rollbackTransaction();
	    throw e;
	}
	finally {
	    cdb.close();
	}
    }

    /**
     * Writes LastSeq outside any transaction; used for resets, schema definitions and tolerated
     * inserts, where no row change is committed with it.
     */
    private void updateLastSeq(int seq)
	throws SQLException
    {
	ConfigDB cdb = new ConfigDB();

	String seqSql = "UPDATE LastSeq SET seq = "+seq;
	try {
	    cdb.executeUpdate(seqSql);
	}
	finally {
	    cdb.close();
	}
    }

    /**
     * Like the two-argument form, but binds args to the placeholders of sql in order.
     */
    private void updateDb(Element reqElem, String sql, Object[] args)
	  throws SQLException
    {
	ConfigDB cdb = new ConfigDB();

	// Also update seq
	String seq = getChildValue(reqElem, "seq");
	String seqSql = "UPDATE LastSeq SET seq = "+seq;
	try {
	    cdb.startTransaction();

	    cdb.executeUpdate(sql, args);
	    cdb.executeUpdate(seqSql);

	    cdb.commitTransaction();
	}
	catch (SQLException e) {
	    cdb.rollbackTransaction();
	    throw e;
	}
	finally {
	    cdb.close();
	}
    }

    /**
     * Serializes with a default identity transformer; a transform error is returned as text, so
     * debug logging does not throw.
     */
    private String xmlToString(Document doc)
    {
	TransformerFactory tf = TransformerFactory.newInstance();
	Transformer t = null;
	StringWriter sw = new StringWriter();
	String result;
	try {
	    t = tf.newTransformer();
	    t.transform(new DOMSource(doc),
			new StreamResult(sw));
	    result = sw.toString();
	} catch (TransformerException e) {
	    result = "Internal Error: "+e.toString();
	}
	return result;
    }

    /**
     * Parses the text of the first tag element at any depth under req. For example, <seq>41</seq>
     * gives 41, while a missing element, null text or text like 4a throws BadParameterException.
     */
    private int getElement(Element req, String tag)
	 throws BadParameterException
    {
	NodeList nl = req.getElementsByTagName(tag);
	if( nl == null || nl.getLength() == 0 )
	    throw new BadParameterException("Missing "+tag+" element in remote db request");

	String val = XMLUtil.getElementText(nl.item(0));
	if( val == null )
	    throw new BadParameterException("Missing "+tag+" value in remote db request");
	int intVal = 0;
	try {
	    intVal = Integer.parseInt(val);
	}
	catch (NumberFormatException e) {
	    if( debug ) Log.log(this,"Invalid "+tag+" value in remote db request", 8, 528);
	    throw new BadParameterException("Invalid "+tag+" value in remote db request");
	}
	return intVal;
    }

    /**
     * Converts each value by its type name, and results stay aligned with the input arrays.
     * Examples: int 42 gives Integer 42, smallint 7 gives Short 7, float 1.5 gives Double 1.5, and
     * a varchar(20) with null text gives the empty string.
     */
    private Object[] getObjects(String[] types, String[] values)
	 throws BadParameterException
    {
	Object[] results = new Object[types.length];
	for( int i = 0; i < types.length; i++ ) {
	    try {
		if( types[i].equals("int") )
		    results[i] = new Integer(Integer.parseInt(values[i]));

		if( types[i].equals("smallint") )
		    results[i] = new Short(Short.parseShort(values[i]));

		if( types[i].equals("long") )
		    results[i] = new Long(Long.parseLong(values[i]));

		if( types[i].equals("float") )
		    results[i] = new Double(Double.parseDouble(values[i]));

		if( types[i].equals("datetime") ) {
		    // A new formatter per value: month abbreviation, day, year, then
		    // hour:minute:second:millisecond and an AM/PM marker, in the default locale and time
		    // zone.
		    SimpleDateFormat df = new SimpleDateFormat("MMM d yyyy h:m:s:Sa");
		    results[i] = new Timestamp(df.parse(values[i]).getTime());
		}

		if( types[i].startsWith("varchar") ||
		    types[i].startsWith("nvarchar")) {
		    if( values[i] != null )
			results[i] = values[i];
		    else
			results[i] = "";
		}

		// Matched by prefix, so any length suffix is accepted; for example, text 0x0A1B is parsed
		// as the hex digits 0A1B.
		if( types[i].startsWith("varbinary") ||
		    types[i].startsWith("binary") ) {
		    // Skip the "0x" prefix of the hex value
		    results[i] = ByteUtil.parseHexBytes(values[i].substring(2));
		}

		// Null here means no type check matched, so an unsupported type name stops the request.
		if( results[i] == null )
		    throw new BadParameterException("ReplHandler.getObjects(): Unsupported type: "+types[i]);
	    }
            catch( NumberFormatException nfe) {
		// Parse failures are reported with the offending value appended to the message.
		throw new BadParameterException(nfe.toString()+": value"+values[i]);
            }
            catch( ParseException pe ) {
		throw new BadParameterException(pe.toString()+": value"+values[i]);
            }
        }
	return results;
    }

}
