/*
 * Keeps a measurement dataset in memory and stores it in two companion files: an XML document with
 * the description, the material list and the R list of items with their sub-items, and an SQLite
 * file whose table R holds each sub-item's signal as checksummed hex text keyed by record id.
 * create or load must run first, because they set the base file name, the connection and
 * binAvailable; save, saveAs, close and every XiItem signal call then use them. Nested list
 * classes read and write their own XML sections and pick item types through createItem overrides,
 * so RList builds RItem objects. Records committed through commitNewAdded are tracked so that
 * close deletes the rows of any that save has not yet kept.
 */
package com.dorteren.pulsardbs;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The item and list classes nested here are non-static, so each item reaches the binConnection,
 * binAvailable and record-id lists of the Data that created it.
 */
class Data {

	public Description description = new Description();
	public RList rList = new RList();
	public MaterialList materialList = new MaterialList();

	
	/**
	 * The driver flag is static and shared by every Data instance. binAvailable belongs to the
	 * instance that create or load set it for; the items of a makeQuery copy stay this instance's.
	 */
	private static boolean binDriverLoaded = false;
	/**
	 * Set by create and load once the bin file opens; when false, XiItem signals stay in memory
	 * and save skips the bin file.
	 */
	private boolean binAvailable = false;

	/**
	 * Open SQLite connection to the .bin file; saveAs swaps it for one on the new file and
	 * closeBinFile sets it to null.
	 */
	private Connection binConnection = null;
	/**
	 * Id for the next inserted signal row: 0 for a new file, MAX(ID)+1 after load, and advanced by
	 * setSignal even when its INSERT fails.
	 */
	public int nextRecordId = 0;
	/**
	 * Base name from create, load or a successful saveAs; save derives both file names from it.
	 */
	private String fileName = "";
	/**
	 * Holds only a row id of table R, -1 until set.
	 */
	public static class DbRecord {
		public int id = -1;
	}
	public static class DbRecordList {
		private ArrayList list = new ArrayList();
		public int getCount() { return list.size(); }
		public DbRecord getItem(int i) { return (DbRecord)(list.get(i)); }
		public void addItem(DbRecord item) { list.add(item); }
		public void remove(int pos) { list.remove(pos); }
		public void clear() { list.clear(); }
	}
	/**
	 * Ids of rows inserted by items committed through commitNewAdded since the last save;
	 * closeBinFile deletes these rows, while saveBinFile forgets the ids so the rows stay.
	 */
	public DbRecordList addedRecordList = new DbRecordList();
	/**
	 * Ids whose rows saveBinFile deletes; within this class the list is only read and cleared.
	 */
	public DbRecordList deletedRecordList = new DbRecordList();
	
	public Data() { 
		// The driver class is loaded once per process; if loading fails the flag stays false, the
		// next constructor tries again, and until then no bin file is created or opened.
		if(!binDriverLoaded) {
			try {
				Class.forName("org.sqlite.JDBC");
				binDriverLoaded = true;
			}
			catch (Exception e) {
			}			
		}	
	}

	/**
	 * Empties all three parts and both record-id lists; it neither closes binConnection nor resets
	 * nextRecordId.
	 */
	public void clear() {
		description.clear();
		rList.clear();
		materialList.clear();
		addedRecordList.clear();
		deletedRecordList.clear();
	}

	public void sort()
	{
		// Materials are put in ascending id order, which MaterialList.find(int) needs for its
		// binary search; R items are ordered by date.
		materialList.sort();
		rList.sort();
	}
	
	// Create empty data
	public boolean create(String fileName)
	{
		// Starts from empty data, so the XML written below holds only an empty description and
		// empty MATERIAL and R elements.
		clear();
		this.fileName = fileName;
		String xmlFileName = getXmlFileName(fileName);
		String binFileName = getBinFileName(fileName);
		binAvailable = false;
		// A bin file that cannot be created does not fail create: binAvailable stays false, and
		// signals are then kept in memory and written into the XML.
		if(binDriverLoaded) {
			if(createBinFile(binFileName)) { 
				binAvailable = true; 
			}
		}
		// The result reflects only the XML write.
		return createXmlFile(xmlFileName);
	}

	// Load data from file
	public boolean load(String fileName)
	{
		// The lists are emptied first because the loadFromXml methods append.
		clear();
		this.fileName = fileName;
		String xmlFileName = getXmlFileName(fileName);
		String binFileName = getBinFileName(fileName);
		// Load xml data
		if(!loadXmlFile(xmlFileName)) { 
			return false; 
		}
		// Load binary data
		binAvailable = false;
		// A missing or unreadable bin file still lets load succeed; items loaded with a RECORD_ID
		// then get null from getSignal.
		if(binDriverLoaded) {
			if(loadBinFile(binFileName)) { 
				binAvailable = true; 
			} 
		}		
		return true;
	}
	
	public boolean save()
	{
		// Uses the name from the last create, load or saveAs; the XML is written first, and a
		// failure there leaves the bin file untouched.
		String xmlFileName = getXmlFileName(fileName);
		String binFileName = getBinFileName(fileName);
		// Save xml data
		if(!saveXmlFile(xmlFileName)) { 
			return false;
		}
		// Save binary data 
		if(binAvailable) {
			// Deletes the rows of deleted records and forgets the added ids, so close keeps the
			// added rows.
			if(!saveBinFile(binFileName)) { 
				return false;
			}
		}
		return true;		
	}

	public boolean saveAs(String fileName)
	{
		// The XML goes to the new name first; if creating or filling the new bin file then fails,
		// the new XML exists while fileName and binConnection still refer to the old files.
		String xmlFileName = getXmlFileName(fileName);
		String binFileName = getBinFileName(fileName);
		// Save xml data
		if(!saveXmlFile(xmlFileName)) { 
			return false;
		}
		// Save binary data
		if(binAvailable) {
			Connection binConnectionNew = null;
			try {
				// SQLite creates the file when the path does not exist; if the file already holds
				// table R, CREATE TABLE throws and saveAs returns false.
				binConnectionNew = DriverManager.getConnection("jdbc:sqlite:" + binFileName);
				Statement statement = binConnectionNew.createStatement();
				statement.executeUpdate("CREATE TABLE R (ID INT, SIGNAL BLOB, PRIMARY KEY(ID ASC))");
				binConnectionNew.setAutoCommit(true);
			}
			catch (Exception e) {
				// Closing a null connection throws and is caught here, which covers a failed
				// getConnection.
				try { binConnectionNew.close(); } catch (Exception e1) { ; }
				return false;
			}
			// Copy all records into the new database
			try {
				// Rows are copied one by one through the old connection's result set; the first
				// row is read before the loop, so an empty table inserts nothing.
				Statement selectStatement = binConnection.createStatement();
				PreparedStatement insertStatement = binConnectionNew.prepareStatement("INSERT INTO R VALUES(?, ?)");
				ResultSet resultSet = selectStatement.executeQuery("SELECT * FROM R");
				if(resultSet.next())
				{
					while(true)
					{
						// Both columns are read and bound as text; SIGNAL rows hold the hex text
						// that setSignal writes and parseSignal reads back.
						String id = resultSet.getString("ID");
						String signal = resultSet.getString("SIGNAL");
						insertStatement.setString(1, id);
						insertStatement.setString(2, signal);
						insertStatement.executeUpdate();
						if(!resultSet.next()) { break; }
					}
				}
			}
			catch (Exception e) {
				try { binConnectionNew.close(); } catch (Exception e1) { ; }
				return false;
			}
			// The new connection becomes current before the old one is closed; the old file keeps
			// its rows.
			Connection binConnectionTmp = binConnection;
			binConnection = binConnectionNew;
			try { binConnectionTmp.close(); } catch (Exception e1) { ; }
		}
		// Reached only after the bin copy succeeded, so save now writes to the new files.
		this.fileName = fileName;
		// As save does: the new file drops the rows of deleted records and keeps those of added
		// ones, which close would otherwise delete from it.
		if(binAvailable && !saveBinFile(binFileName)) {
			return false;
		}
		return true;		
	}

	public boolean close()
	{
		if(binAvailable) {
			closeBinFile();
		}
		return closeXmlFile();
	}
	
	
	/**
	 * Creates table R as saveAs does; on success the connection becomes current and ids restart at
	 * 0.
	 */
	private boolean createBinFile(String fileName) 
	{
		Connection binConnectionLocal = null;
		try {
			binConnectionLocal = DriverManager.getConnection("jdbc:sqlite:" + fileName);
			Statement statement = binConnectionLocal.createStatement();
			statement.executeUpdate("CREATE TABLE R (ID INT, SIGNAL BLOB, PRIMARY KEY(ID ASC))");
			binConnectionLocal.setAutoCommit(true);
		}
		catch (Exception e) {
			return false;
		}
		binConnection = binConnectionLocal;
		nextRecordId = 0;
		return true;
	}

	/**
	 * An empty file is just a save of the current, already cleared, data.
	 */
	private boolean createXmlFile(String fileName) 
	{
		return saveXmlFile(fileName);
	}
	
	private boolean loadBinFile(String fileName) 
	{
		// Cleared first so that binConnection is null after any failure below.
		binConnection = null;
		File fileLocal = new File(fileName); 
		// The existence check keeps getConnection from creating a new empty database that would
		// have no table R.
		if(!fileLocal.exists()) {
			return false;
		}
		Connection binConnectionLocal = null;
		try {
			binConnectionLocal = DriverManager.getConnection("jdbc:sqlite:" + fileName);
			binConnectionLocal.setAutoCommit(true);
			Statement statement = binConnectionLocal.createStatement();
			// MAX over an empty table gives SQL NULL, which getInt reads as 0, so the next id is
			// 1; with ids up to 41 it is 42.
			ResultSet resultSet = statement.executeQuery("SELECT MAX(ID) FROM R");
			if(resultSet.next())
			{
				nextRecordId = resultSet.getInt(1) + 1;
			}
		}
		catch (Exception e) {
			// A file without table R throws here; the connection is closed and the bin file counts
			// as unavailable.
			try { binConnectionLocal.close(); } catch (Exception e1) { ; }
			return false;
		}
		binConnection = binConnectionLocal;
		return true;
	}

	private boolean loadXmlFile(String fileName) 
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities
		try {
			// All three setFeature calls share one try, so a feature the parser rejects skips the
			// calls after it; the two setters below run either way.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e) {
		}
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
        DocumentBuilder builder = null;
        Document doc;
        try {
            builder = factory.newDocumentBuilder();
            doc = null;
        }
        catch (Exception e) {
        	return false;
        }
        try {
            // Parse errors and unreadable files return false before any list is filled.
            doc = builder.parse(new File(fileName));
        }
        catch (Exception e) {
        	return false;
        }
        // Find root element
		NodeList childs = doc.getChildNodes();
		// The document's first Element child is taken as the root; comments or processing
		// instructions before it are skipped.
		int childsCount = childs.getLength();
		Element rootElement = null;
		for(int i = 0; i < childsCount; i++) {
			Node rootNode = childs.item(i);
			if(rootNode instanceof Element) { 
				rootElement = (Element)rootNode; 
				break; 
			}
		}
		if(rootElement == null) { 
			return false; 
		}
		// Roots PULSAR-DBS-1.3 and PULSAR-DBS-2.2 are read alike; any other root fails the load,
		// and saveXmlFile always writes 2.2.
		if(!rootElement.getNodeName().equals("PULSAR-DBS-1.3") && 
			!rootElement.getNodeName().equals("PULSAR-DBS-2.2")) { 
			return false; 
		}
        childs = rootElement.getChildNodes();
        childsCount = childs.getLength();
		for (int i = 0; i < childsCount; i++) {
			Node element = childs.item(i);
	        // Only element children are dispatched; the whitespace text nodes written by
	        // saveXmlFile and unknown element names are ignored, and a repeated section appends to
	        // the same list.
	        if (element instanceof Element) {
				String elementName = element.getNodeName();
				if(elementName.equals("MATERIAL")) {
					materialList.loadFromXml((Element)element);
				}
				if(elementName.equals("DESCRIPTION")) {
					description.loadFromXml((Element)element);
				}
				if(elementName.equals("R")) {
					rList.loadFromXml((Element)element);
				}
	        }
		}
		return true;
	}

	private boolean saveBinFile(String fileName) 
	{
		// The deleted ids are removed in one statement, e.g. ids 3 and 7 give
		// "DELETE FROM R WHERE ID IN (3,7)".
		int deletedRecordCount = deletedRecordList.getCount();
		boolean result = true;
		// With no deleted ids nothing is executed and the call still counts as success.
		if(deletedRecordCount > 0)
		{
			StringBuffer sql = new StringBuffer("DELETE FROM R WHERE ID IN (");
			for(int i = 0; i < deletedRecordCount; i++) {
				sql.append(Integer.toString(deletedRecordList.getItem(i).id));
				if(i+1 != deletedRecordCount) { sql.append(","); }
			}
			sql.append(")");
			try {
				Statement statement = binConnection.createStatement();
				statement.executeUpdate(sql.toString());
			}
			catch (Exception e) {
				result = false;
			}
		}
		if(!result) { return false; }
		// Both lists are cleared only after the DELETE succeeds; clearing addedRecordList is what
		// keeps closeBinFile from deleting the rows of committed additions.
		deletedRecordList.clear();
		addedRecordList.clear();
		return true;
	}
	
	private boolean saveXmlFile(String fileName) 
	{
		// A fresh DOM is built from the in-memory data on each call, so the file is replaced as a
		// whole.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        }
        catch (Exception e) {
        	return false;
        }
        Document doc = builder.newDocument();
		doc.setXmlStandalone(true);
        // Always the newest root name, whatever version was loaded.
        Element rootElement = doc.createElement("PULSAR-DBS-2.2");
        doc.appendChild(rootElement);
		// Section order in the file is description, then MATERIAL, then R; loadXmlFile accepts
		// them in any order.
		description.addToXml(doc, rootElement);
		materialList.addToXml(doc, rootElement);
		rList.addToXml(doc, rootElement);
		Transformer transformer = null;
        try {
        	// The default transformer adds no indentation; line breaks in the file come only from
        	// the newline text nodes that the addToXml methods append.
        	transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
        }
        catch (Exception e) {
        	return false;
        }
        return true;
	}

	private boolean closeBinFile() 
	{
		// Rows of records committed since the last save are deleted; for example, ids 12 and 13
		// give DELETE FROM R WHERE ID IN (12,13). On failure it returns false and leaves the lists
		// and the connection as they were.
		boolean result = true;
		// Delete all added after opening records
		int addedRecordCount = addedRecordList.getCount();
		if(addedRecordCount > 0) {
			// make delete sql
			StringBuffer sql = new StringBuffer("DELETE FROM R WHERE ID IN (");
			for(int i = 0; i < addedRecordCount; i++) {
				sql.append(Integer.toString(addedRecordList.getItem(i).id));
				if(i+1 != addedRecordCount) { sql.append(","); }
			}
			sql.append(")");
			try {
				Statement statement = binConnection.createStatement();
				statement.executeUpdate(sql.toString());
			}
			catch (Exception e) {
				result = false;
			}
		}
		if(!result) { return false; }
		deletedRecordList.clear();
		addedRecordList.clear();
		// Closing releases the file's locks, so the file can be opened and written again.
		try { binConnection.close(); } catch (Exception e) { ; }
		binConnection = null;
		return true;
	}

	/**
	 * Nothing to release, since the XML file is written and read as a whole; always true.
	 */
	private boolean closeXmlFile() {
		return true;
	}

	public void commitNewAdded()
	{
		// Delegates to the R list; XItem.commitNewAdded is where row ids get queued in
		// addedRecordList.
		rList.commitNewAdded();
	}
	
	public void rollbackNewAdded()
	{
		rList.rollbackNewAdded();
	}
	
	/**
	 * Predicate for makeQuery, called once with each R item.
	 */
	public interface Filterable {
		boolean accept(Object obj);
	}
	
	public Data makeQuery(Filterable filter)
	{
		// Builds a view, not a deep copy: the description object and every Item and Material are
		// shared with this Data, so edits made through the query show here too.
		Data query = new Data();
		query.description = description;
		int count = rList.getCount();
		for(int i = 0; i < count; i++) {
			Item item = rList.getItem(i);
			boolean f = true;
			// A null filter accepts every item.
			if(filter != null) f = filter.accept(item);
			if(f) query.rList.add(item);
		}
		count = materialList.getCount();
		// All materials are carried over, whatever the filter.
		for(int i = 0; i < count; i++) query.materialList.add(materialList.getItem(i));  
		return query;
	}

	public static String floatToHexString(float value)
	{
		// Uses the raw bits, so a float round-trips through hexStringToFloat; for example, 1.0f
		// has bits 0x3F800000 and gives 000008F3.
		return intToHexString(Float.floatToRawIntBits(value));
	}
	public static String intToHexString(int value1)
	{
		// Writes eight uppercase hex digits, least significant nibble first; for example, 0x1A
		// gives A1000000. Only eight nibbles are taken, so the sign-extending shift does not
		// matter and -1 gives FFFFFFFF.
		StringBuffer result = new StringBuffer(8);
		int value = value1, digit;
		for(int i = 0; i < 8; i++) {
			digit = value & 0xF;
			if(digit < 10) { result.append((char)('0' + digit)); } 
			else { result.append((char)('A' + digit - 10)); }
			value >>= 4;
		}
		return result.toString();
	}
	public static String shortToHexString(short value1)
	{
		// Same nibble order over four digits; the short is sign-extended, but only its low 16 bits
		// are written, so 1 gives 1000 and -2 gives EFFF.
		StringBuffer result = new StringBuffer(4);
		int value = value1, digit;
		for(int i = 0; i < 4; i++) {
			digit = value & 0xF;
			if(digit < 10) { result.append((char)('0' + digit)); } 
			else { result.append((char)('A' + digit - 10)); }
			value >>= 4;
		}
		return result.toString();
	}
	public static float hexStringToFloat(String value)
	{
		return Float.intBitsToFloat(hexStringToInt(value));
	}
	public static int hexStringToInt(String value)
	{
		int result = 0;
		char digit;
		// Reads exactly the first eight characters, from index 7 down to 0, so index 0 lands in
		// the lowest nibble and undoes intToHexString: A1000000 gives 0x1A. Digits must be 0-9 or
		// uppercase A-F, and a shorter string throws.
		for(int i = 0; i < 8; i++) {
			digit = value.charAt(7 - i);
			if(digit <= '9') { digit -= (int)'0'; } else { digit -= (int)'A'-10; }
			result <<= 4;
			result |= digit;
		}
		return result;
	}
	public static short hexStringToShort(String value)
	{
		// Four-digit counterpart; each compound shift narrows back to short, so EFFF gives back
		// -2.
		short result = 0;
		char digit;
		for(int i = 0; i < 4; i++) {
			digit = value.charAt(3 - i);
			if(digit <= '9') { digit -= (int)'0'; } else { digit -= (int)'A'-10; }
			result <<= 4;
			result |= digit;
		}
		return result;
	}

	public static int calcCheckSum(String value)
	{
		// Plain sum of the UTF-16 char codes; for example, 1000 gives 49+48+48+48 = 193.
		int result = 0;
		int n = value.length();
		for(int i = 0; i < n; i++) { result += value.charAt(i); }
		return result;
	}
	public static String cleanHexString(String value)
	{
		// Drops every character outside 0-9 and A-F, including line breaks, spaces and lowercase
		// hex, before parseSignal checks the checksum.
		int n = value.length();
		StringBuffer res = new StringBuffer(n);
		char ch;
		for(int i = 0; i < n; i++) {
			ch = value.charAt(i);
			if('0' <= ch && ch <= '9' || 'A' <= ch && ch <= 'F') {
				res.append(ch);
			}
		}
		return res.toString();
	}
	public static boolean checkCheckSum(String value)
	{
		// The last eight characters must equal intToHexString of the char-code sum of all
		// characters before them; 10001C000000 passes because 193 = 0xC1 is written as 1C000000.
		// Strings under eight characters fail.
		int n = value.length();
		if(n < 8) { return false; }
		int res = 0;
		for(int i = 0; i < n - 8; i++) { res += value.charAt(i); }
		String s1 = value.substring(n - 8);
		String s2 = intToHexString(res);
		if(s1.compareTo(s2) == 0)	return true;
		else return false;
	}
	
	protected static void addContents(Document doc, Element rootElement, String elementName, String elementValue)
	{
		// Each element is followed by a newline text node in its parent; the loaders skip these
		// because they are not elements.
		Element element = doc.createElement(elementName);
		element.appendChild(doc.createTextNode(elementValue));
		rootElement.appendChild(element);
		rootElement.appendChild(doc.createTextNode("\n"));
	}
	protected static void addContents(Document doc, Element rootElement, String elementName, int elementValue)
	{
		addContents(doc, rootElement, elementName, Integer.toString(elementValue));
	}
	protected static void addContents(Document doc, Element rootElement, String elementName, Integer elementValue)
	{
		// A null value writes no element, so a missing MEASURE_DURATION reads back as null.
		if(elementValue != null) {
			addContents(doc, rootElement, elementName, elementValue.intValue());
		}
	}
	protected static void addContents(Document doc, Element rootElement, String elementName, float elementValue)
	{
		addContents(doc, rootElement, elementName, Float.toString(elementValue));
	}
	protected static void addContents(Document doc, Element rootElement, String elementName, boolean elementValue)
	{
		addContents(doc, rootElement, elementName, Boolean.toString(elementValue));
	}
	protected static void addContents(Document doc, Element rootElement, String elementName, GregorianCalendar date)
	{
		// Long date with medium time in the English locale, the same format parseDate reads; it
		// shows seconds but no milliseconds or zone, so a date read back loses its milliseconds
		// and is taken in the default time zone.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.ENGLISH);
		addContents(doc, rootElement, elementName, df.format(date.getTime()));
	}
	protected static int parseInt(String elementValue)
	{
		return Integer.parseInt(elementValue);
	}
	protected static float parseFloat(String text)
	{
		return Float.parseFloat(text);
	}
	protected static boolean parseBool(String text)
	{
		// Only "true", in any letter case, gives true; anything else, "1" included, gives false.
		return (text.equalsIgnoreCase("true"));
	}
	protected static GregorianCalendar parseDate(String elementValue) throws Exception
	{
		// Throws on text that does not match the addContents format; the item loaders catch it and
		// leave date null, and List.loadItemFromXml then drops the item.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM, Locale.ENGLISH);
		Date date = df.parse(elementValue);
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		return calendar;
	}
	public static String getXmlFileName(String fileName)
	{
		// A trailing .xml in any letter case is replaced, so data, data.xml and data.XML all give
		// data.xml; any other extension is kept, so data.bin gives data.bin.xml.
		if(fileName.toLowerCase().endsWith(".xml")) {
			fileName = fileName.substring(0, fileName.length() - 4);
		}
		return fileName + ".xml";
	}
	/**
	 * Same stripping, then .bin is appended, so data.xml gives data.bin.
	 */
	public static String getBinFileName(String fileName)
	{
		if(fileName.toLowerCase().endsWith(".xml")) {
			fileName = fileName.substring(0, fileName.length() - 4);
		}
		return fileName + ".bin";
	}

	/**
	 * Reverses formatSignal: 10001C000000 gives the array {1}, while a null input, a bad checksum
	 * or an input too short for any data gives null.
	 */
	public static short[] parseSignal(String signalData)
	{
		if(signalData == null) { return null; }
		signalData = Data.cleanHexString(signalData);
		// The last eight characters are the checksum, so a string of just a checksum, which
		// formatSignal writes for an empty or null array, gives null rather than an empty array.
		int signalDataLen = signalData.length() - 8;
		if(signalDataLen <= 0) { return null; }
		// Integer division drops a partial group, so 10 data digits give two values.
		signalDataLen /= 4;
		// The checksum covers every character before the last eight, any dropped partial group
		// included.
		if(!Data.checkCheckSum(signalData)) { return null; }
		short[] _signal = new short[signalDataLen];
		for(int i = 0; i < signalDataLen; i++) {
			_signal[i] = Data.hexStringToShort(
				signalData.substring(i * 4, (i + 1) * 4));
		}
		return _signal;
	}
	/**
	 * A null array is written like an empty one, as the checksum alone: 00000000. For {1} the
	 * result is 1000 followed by 1C000000.
	 */
	public static String formatSignal(short[] _signal)
	{
		int _signalLen = 0;
		if(_signal != null) _signalLen = _signal.length;
		StringBuffer result = new StringBuffer(_signalLen * 4);
		for(int i = 0; i < _signalLen; i++) {
			result.append(Data.shortToHexString(_signal[i]));
		}
		result.append(Data.intToHexString(Data.calcCheckSum(result.toString())));
		return result.toString();
	}
	// Measure duration code converted to its length
	public static int getMeasureDurationInMcs(Item item)
	{
		// A null item, a null code, or a code outside 0 to 4 gives the same 1000 as code 0.
		if(item == null) return 1000;
		if(item.measureDuration == null) return 1000;
		switch(item.measureDuration) {
			case 0: return 1000;
			case 1: return 3000;
			case 2: return 5000;
			case 3: return 10000;
			case 4: return 20000;
			default: return 1000;
		}
	}
	/**
	 * Each item needs its date set before it is sorted or compared; List.loadItemFromXml drops
	 * items without one.
	 */
	public class Item implements Comparable
	{
		public GregorianCalendar date = null;
		public int number = 0;
		public int materialEng = 0;
		public int materialRus = 0;
		public String comments = "";
		public Factors factors = null;
		/**
		 * Never set to true within Data; commitNewAdded clears it, and List.rollbackNewAdded
		 * removes the items that still carry it.
		 */
		public boolean newAdded = false;
		// Скорость срабатывания измерений
		// 0=1ms, 1=3ms, 2=5ms, 3=10ms, 4=20ms
		public Integer measureDuration = null;
		public int compareTo(Object p)
		{
			// Accepts another Item and compares dates, or any other object, which is passed
			// straight to Calendar.after and before; a non-Calendar object therefore compares as
			// equal.
			Object other = (p instanceof Item) ? ((Item)p).date : p;
			if(date.after(other)) return 1;
			if(date.before(other)) return -1;
			return 0;
		}
		/**
		 * A no-op here; XItem overrides it to delete database rows.
		 */
		public void rollbackNewAdded() { ; }
		public void commitNewAdded() { newAdded = false; }
	}
	/**
	 * The methods here call the createItem, remove and assignItemFromXmlImpl overrides of
	 * subclasses.
	 */
	public class List
	{
		private ArrayList list = new ArrayList();
		public int getCount() { return list.size(); }
		public void add(Item i) { list.add(i); }
		public void remove(int i) { list.remove(i); }
		public void remove(Object i) { list.remove(i); }
		public Item getItem(int i) { return (Item)(list.get(i)); }
		/**
		 * Removes through remove(int), last index first, so overrides such as XList.remove run for
		 * each item and release its sub-items.
		 */
		public void clear() { for(int i = getCount()-1; i >= 0; i--) remove(i); }		
		public void exchange(int na, int nb)
		{
			Object t = list.get(na);
			list.set(na, list.get(nb));
			list.set(nb, t);
		}
		public int find(GregorianCalendar date)
		{
			int n = getCount();
			for(int i = 0; i < n; i++)
			{
				// Matches on exact millisecond time and returns the first matching index, or -1.
				if(((Item)list.get(i)).date.getTime().compareTo(date.getTime()) == 0) return i;
			}
			return -1;
		}
		public void sort()
		{
			// Exchange sort by date, quadratic in the count; items with equal dates may change
			// order.
			int n = getCount();
			for(int i = 0; i < n-1; i++) {
				for(int j = i+1; j < n; j++) {
					if(getItem(i).compareTo(getItem(j)) > 0) exchange(i, j);
				}
			}
		}
		public void rollbackNewAdded()
		{
			// Walks backward so that removing index i leaves the indices still to visit unchanged;
			// every item must be an XItem, or the cast throws.
			for(int i = getCount() - 1; i >= 0; i--) {
				XItem item = (XItem)getItem(i);
				if(item.newAdded) {
					// The rows must be deleted before remove, because XList.remove empties the
					// sub-item list whose record ids name those rows.
					item.rollbackNewAdded();
					remove(i);
				}
			}
		}
		public void commitNewAdded()
		{
			for(int i = getCount() - 1; i >= 0; i--) {
				// Every item is called; XItem.commitNewAdded itself skips items that were not
				// newly added.
				getItem(i).commitNewAdded();
			}
		}
		/**
		 * Writes nothing in the base list; RList writes the R section.
		 */
		public void addToXml(Document doc, Element rootElement) { ; }
		protected void addItemToXml(Document doc, Element rootElement, int ind)
		{
			Item item = getItem(ind);
			// The loader matches these elements by name, so their order is not needed to read them
			// back.
			addContents(doc, rootElement, "DATE", item.date);
			addContents(doc, rootElement, "NUMBER", item.number);
			addContents(doc, rootElement, "MATERIAL_ENG", item.materialEng);
			addContents(doc, rootElement, "MATERIAL_RUS", item.materialRus);
			addContents(doc, rootElement, "MEASURE_DURATION", item.measureDuration);
			addContents(doc, rootElement, "COMMENTS", item.comments);
		}
		public void loadFromXml(Element rootElement) {
			// Each ITEM child becomes one item; other children are ignored.
			NodeList childs = rootElement.getChildNodes();
			int childsCount = childs.getLength();
			for (int i = 0; i < childsCount; i++) {
				Node element = childs.item(i);
				if (element instanceof Element) {
					String elementName = element.getNodeName();
					if(elementName.equals("ITEM")) {
						loadItemFromXml((Element)element);
					}
				}
			}
		}
 		protected void loadItemFromXml(Element rootElement) {
			NodeList childs = rootElement.getChildNodes();
			int childsCount = childs.getLength();
			// createItem is overridden, so RList gets an RItem here and XList an XItem.
			Item item = createItem();
			for (int i = 0; i < childsCount; i++)
			{
				Node element = childs.item(i);
				if (element instanceof Element) {
					assignItemFromXml(item, (Element)element);
				}
			}
			// Items whose DATE was missing or could not be parsed are dropped, since sorting and
			// compareTo need a date.
			if(item.date != null) {
				add(item);
			}
		}
		protected void assignItemFromXml(Item item, Element element)
		{
			// One bad child element, such as a non-numeric NUMBER or an empty tag with no text
			// child, is skipped and its field keeps the default; the other fields still load.
			try {
				assignItemFromXmlImpl(item, element);
			}
			catch (Exception e) {
				;
			}
		}
		protected void assignItemFromXmlImpl(Item item, Element element) throws Exception
		{
			String elementName = element.getNodeName();
			// The first child must be a Text node; an element with no text, or one that starts
			// with a child element, throws here, and the caller swallows the exception.
			Text elementValue = (Text)element.getFirstChild();
			String text = elementValue.getData().trim();
			if(elementName.equals("DATE")) {
				item.date = parseDate(text);
			}
			else if(elementName.equals("NUMBER")) {
				item.number = parseInt(text);
			}
			else if(elementName.equals("MATERIAL_ENG")) {
				item.materialEng = parseInt(text);
			}
			else if(elementName.equals("MATERIAL_RUS")) {
				item.materialRus = parseInt(text);
			}
			else if(elementName.equals("MEASURE_DURATION")) {
				item.measureDuration = new Integer(parseInt(text.trim()));
			}
			else if(elementName.equals("COMMENTS")) {
				item.comments = text;
			}
		}
 		/**
 		 * Factory hook; the overrides return an XItem or an RItem.
 		 */
 		protected Item createItem()
 		{
 			return new Item();
 		}
	}
	/**
	 * Item that owns a list of sub-items whose signals may live in rows of the bin file of the
	 * enclosing Data.
	 */
	public class XItem extends Item
	{
		public int measureBaseL = 0;
		public int step = 0;
		// Дельта по X
		public float signalDeltaX = 0;
		public float signalKY = 0;
		public XiList xiList = new XiList();
		public int measureParam = -1;
		public int seriePrev = 0;  
		public int serieNext = 0;
		public int cellFirst = 0;
		public int cellLast = 0;
		public int cellsCount = 0;
		public void rollbackNewAdded()
		{
			// Only a newly added item with sub-items and an available bin file touches the
			// database; for example, record ids 4 and 5 give DELETE FROM R WHERE ID IN (4,5), and
			// a failed delete is ignored.
			if(!newAdded) return;  
			if(!binAvailable) return;
			int c = xiList.getCount();
			if(c == 0) return;
			StringBuffer sql = new StringBuffer("DELETE FROM R WHERE ID IN (");
			for(int i = 0; i < c; i++) {
				sql.append(Integer.toString((xiList.getItem(i)).recordId));
				if(i+1 != c) { sql.append(","); }
			}
			sql.append(")");
			try {
				Statement statement = binConnection.createStatement();
				statement.executeUpdate(sql.toString());
			}
			catch (Exception e) {
			}
		}
		public void commitNewAdded()
		{
			// Items already committed are skipped, so a second call queues no duplicate ids.
			if(!newAdded) return;  
			super.commitNewAdded();
			// Every sub-item's record id is queued for closeBinFile, including -1 from an
			// in-memory signal, which matches no row written by setSignal.
			for(int i = xiList.getCount() - 1; i >= 0; i--) {
				DbRecord rec = new DbRecord();
				rec.id = (xiList.getItem(i)).recordId;
				addedRecordList.addItem(rec);
			}
		}
		/**
		 * Returns a new XiItem without adding it to xiList.
		 */
		public XiItem createItem() { return new XiItem(); }
		/**
		 * Empties xiList; XiItem.remove does nothing, so the database rows of the sub-items stay.
		 */
		public void remove() { xiList.removeAll(); }
	}
	public class RItem extends XItem
	{
		/**
		 * RItem differs from XItem only in this measureParam value, 1 instead of -1.
		 */
		public RItem() { measureParam = 1; }
	}
	/**
	 * Sub-item whose signal lives either in the bin row named by recordId or, when recordId is -1,
	 * in memory.
	 */
	public class XiItem
	{
		public GregorianCalendar date = null;
		public int number = 0;
		public float h1 = 0;
		public float h2 = 0;
		public float t = 0;
		public float v = 0;
		public float x = 0;
		public float k = 0;
		public float firstLevelK = 0;
		public float energy = 0;
		public boolean energyOver = false;
		public boolean energyEnabled = false;
		// See also RecordId
		private short[] signal = null;
		public int cellPrev = 0;
		public int cellNext = 0;
		/**
		 * Row id in table R, or -1 when the signal is held in memory; loaded from RECORD_ID in the
		 * XML.
		 */
		public int recordId = -1;
		public short[] getSignal()
		{
			// When a row is named and found, its parsed signal is returned, which is null if the
			// checksum fails; a missing row or a database error falls back to the in-memory
			// signal, which is null for an item loaded by RECORD_ID.
			if(binAvailable && recordId >= 0)
			{
				// try-with-resources closes the statement, and with it the result set, on every
				// path.
				try (Statement statement = binConnection.createStatement()) {
					ResultSet resultSet = statement.executeQuery("SELECT SIGNAL FROM R WHERE ID=" + Integer.toString(recordId));
					if(resultSet.next())
					{
						return parseSignal(resultSet.getString("SIGNAL"));
					}
				}
				catch (Exception e) {
				}
			}
			return signal;
		}
		public void setSignal(short[] _signal)
		{
			// On database failure the signal is kept in memory
			if(binAvailable) { 
				// An existing row is rewritten in place and the in-memory field is left as it was,
				// so reads must go through getSignal.
				if(recordId >= 0) {
					try {
						Statement statement = binConnection.createStatement();
						statement.executeUpdate("UPDATE R SET SIGNAL='" + formatSignal(_signal) + "' WHERE ID=" + Integer.toString(recordId));
						return;
					}
					catch (Exception e) {
					}
				}
				else {
					// The id is taken before the INSERT, so a failed insert still uses up that
					// number.
					recordId = nextRecordId++;
					try {
						Statement statement = binConnection.createStatement();
						statement.executeUpdate("INSERT INTO R VALUES(" + Integer.toString(recordId) + ", '" + formatSignal(_signal) + "')");
						return;
					}
					catch (Exception e) {
					}
				}
			}
			// Reached when bin storage is off or the database write failed. The signal is then kept
			// without a record id, so getSignal and the XML file take it from memory.
			recordId = -1;
			signal = _signal;
		}
		public void remove() { ; }
	}
	public class XiList
	{
		private ArrayList list = new ArrayList();
		public void clear() { list.clear(); }
		public void add(XiItem i) { list.add(i); }
		public int getCount() { return list.size(); }
		public void remove(int i)
		{
			// Calls the item's remove first, which is a no-op for XiItem.
			getItem(i).remove();
			list.remove(i);
		}
		public void removeAll()
		{
			for(int i = getCount()-1; i >= 0; i--) remove(i);
		}
		public XiItem getItem(int i) { return (XiItem)(list.get(i)); }
		public float getMaxX()
		{
			int n = getCount();
			// An empty list gives 0; otherwise the largest x is returned, so 2, 5 and 3 give 5.
			if(n == 0) return 0;
			float val = getItem(0).x;
			for(int i = 1; i < n; i++) {
				float v = getItem(i).x;
				if(v > val) val = v;
			}
			return val;
		}
		public void sort()
		{
			// Exchange sort by ascending h1; the count is re-read on each pass but does not
			// change.
			for(int i = 0; i < getCount()-1; i++) {
				for(int j = i+1; j < getCount(); j++) {
					XiItem e1 = getItem(i);
					XiItem e2 = getItem(j);
					if(e1.h1 > e2.h1) { list.set(i, e2); list.set(j, e1); }
				}
			}
		}
		public void addToXml(Document doc, Element rootElement)
		{
			// XI/ITEM
			int elementsCount = getCount();
			// Each sub-item becomes an ITEM element under the XI element passed in, with newline
			// text nodes around it.
			for(int i = 0; i < elementsCount; i++) {
				Element element = doc.createElement("ITEM");
				rootElement.appendChild(element);
				element.appendChild(doc.createTextNode("\n"));
				addItemToXml(doc, element, i);
				rootElement.appendChild(doc.createTextNode("\n"));
			}			
		}
		public void addItemToXml(Document doc, Element rootElement, int ind)
		{
			XiItem xi = getItem(ind);
			// XI/ITEM/DATE
			addContents(doc, rootElement, "DATE", xi.date);
			// XI/ITEM/NUMBER[]
			addContents(doc, rootElement, "NUMBER", xi.number);
			// XI/ITEM/T[]
			addContents(doc, rootElement, "T", xi.t);
			// XI/ITEM/V[]
			addContents(doc, rootElement, "V", xi.v);
			// XI/ITEM/X[]
			addContents(doc, rootElement, "X", xi.x);
			// XI/ITEM/K[]
			addContents(doc, rootElement, "K", xi.k);
			addContents(doc, rootElement, "FIRST_LEVEL_K", xi.firstLevelK);
			// XI/ITEM/H1[]
			addContents(doc, rootElement, "H1", xi.h1);
			// XI/ITEM/H2[]
			addContents(doc, rootElement, "H2", xi.h2);
			addContents(doc, rootElement, "ENERGY", xi.energy);
			addContents(doc, rootElement, "ENERGY_OVER", xi.energyOver);
			addContents(doc, rootElement, "ENERGY_ENABLED", xi.energyEnabled);
			// A signal stored in the database is written only as its RECORD_ID and an in-memory
			// one as its hex text; with neither, no signal element is written.
			if(xi.recordId >= 0) 
			{
				// XI/ITEM/RECORD_ID[]
				addContents(doc, rootElement, "RECORD_ID", xi.recordId);
			}
			else if(xi.signal != null) {
				// XI/ITEM/SIGNAL[]
				addContents(doc, rootElement, "SIGNAL", formatSignal(xi.signal));
			}
		}
		public void loadFromXml(Element rootElement) {
			NodeList childs = rootElement.getChildNodes();
			int childsCount = childs.getLength();
			for (int i = 0; i < childsCount; i++) {
				Node node = childs.item(i);
				if (node instanceof Element) {
					Element element = (Element)node;
					String elementName = node.getNodeName();
					// Unlike List, every ITEM is kept here, whether it has a date or not.
					if(elementName.equals("ITEM")) { 
						XiItem item = loadItemFromXml(element);
						add(item);
					}
				}
			}
		}
 		protected XiItem loadItemFromXml(Element rootElement) {
			XiItem item = new XiItem();
			NodeList childs = rootElement.getChildNodes();
			int childsCount = childs.getLength();
			for (int i = 0; i < childsCount; i++) {
				Node element = childs.item(i);
				if (element instanceof Element) {
					assignItemFromXml(item, (Element)element);
				}
			}
			return item;
		}
		/**
		 * Errors are swallowed per field, so one bad element leaves only that field at its
		 * default.
		 */
		protected void assignItemFromXml(XiItem item, Element element)
		{
			try {
				assignItemFromXmlImpl(item, element);
			}
			catch (Exception e) {
				;
			}
		}
		protected void assignItemFromXmlImpl(XiItem item, Element element) throws Exception
		{
			String elementName = element.getNodeName();
			Text elementValue = (Text)element.getFirstChild();
			String text = elementValue.getData().trim();
			if(elementName.equals("DATE")) {
				item.date = parseDate(text);
			}
			else if(elementName.equals("NUMBER")) {
				item.number = parseInt(text);
			}
			else if(elementName.equals("T")) {
				item.t = parseFloat(text);
			}
			else if(elementName.equals("V")) {
				item.v = parseFloat(text);
			}
			else if(elementName.equals("X")) {
				item.x = parseFloat(text);
			}
			else if(elementName.equals("K")) {
				item.k = parseFloat(text);
			}
			else if(elementName.equals("FIRST_LEVEL_K")) {
				item.firstLevelK = parseFloat(text);
			}
			else if(elementName.equals("H1")) {
				item.h1 = parseFloat(text);
			}
			else if(elementName.equals("H2")) {
				item.h2 = parseFloat(text);
			}
			else if(elementName.equals("ENERGY")) {
				item.energy = parseFloat(text);
			}
			else if(elementName.equals("ENERGY_OVER")) {
				item.energyOver = parseBool(text);
			}
			else if(elementName.equals("ENERGY_ENABLED")) {
				item.energyEnabled = parseBool(text);
			}
			else if(elementName.equals("RECORD_ID")) {
				// With a RECORD_ID, getSignal reads from the bin file when it is available.
				item.recordId = parseInt(text);				
			}
			else if(elementName.equals("SIGNAL")) {
				// A signal that fails its checksum becomes null.
				item.signal = parseSignal(text);
			}
		}
	}
	/**
	 * List of RItem objects written as the R section; it handles FACTORS1 and FACTORS2 children
	 * before the generic XList fields.
	 */
	public class RList extends XList
	{
		public void addToXml(Document doc, Element rootElement)
		{
			// R
			rootElement.appendChild(doc.createTextNode("\n"));
			// The R element is written even when there are no items.
			Element localRootElement = doc.createElement("R");
			rootElement.appendChild(localRootElement);
			localRootElement.appendChild(doc.createTextNode("\n"));
			// R/ITEM
			int elementsCount = getCount();
			for(int i = 0; i < elementsCount; i++) {
				Element element = doc.createElement("ITEM");
				localRootElement.appendChild(element);
				element.appendChild(doc.createTextNode("\n"));
				addItemToXml(doc, element, i);
				localRootElement.appendChild(doc.createTextNode("\n"));
			}
			rootElement.appendChild(doc.createTextNode("\n"));
		}
		protected void assignItemFromXmlImpl(Item item, Element element) throws Exception
		{ 
			String elementName = element.getNodeName();
			// Factor elements are handled before super reads the first child as text, because
			// their values are child elements; a FACTORS element from the base Factors class
			// matches neither name and is ignored further down.
			if(elementName.equals("FACTORS1"))
			{
				// A new factors object replaces any earlier one on the item.
				item.factors = new RFactors1();
				item.factors.loadFromXml(element);
			}
			else if(elementName.equals("FACTORS2"))
			{
				item.factors = new RFactors2();
				item.factors.loadFromXml(element);
			}
			else {
				super.assignItemFromXmlImpl(item, element);
			}
		}
 		protected Item createItem()
 		{
 			return new RItem();
 		}
	}
	public class XList extends List
	{
 		protected void addItemToXml(Document doc, Element rootElement, int ind)
		{
			// Base fields come first, then the X fields, then the optional factors element named
			// by getRootName, and last the XI element with the sub-items.
			super.addItemToXml(doc, rootElement, ind);
			XItem item = (XItem)getItem(ind);
			Element element = null;
			addContents(doc, rootElement, "MEASURE_BASE_L", item.measureBaseL);
			addContents(doc, rootElement, "STEP", item.step);
			addContents(doc, rootElement, "SIGNAL_DELTA_X", item.signalDeltaX);
			addContents(doc, rootElement, "SIGNAL_K_Y", item.signalKY);
			if(item.factors != null) {
				element = doc.createElement(item.factors.getRootName());
				element.appendChild(doc.createTextNode("\n"));
				item.factors.addToXml(doc, element);
				rootElement.appendChild(element);
				rootElement.appendChild(doc.createTextNode("\n"));
			}
			element = doc.createElement("XI");
			element.appendChild(doc.createTextNode("\n"));
			item.xiList.addToXml(doc, element);
			rootElement.appendChild(element);
			rootElement.appendChild(doc.createTextNode("\n"));
		}
 		/**
 		 * The item releases its sub-items before it leaves the list.
 		 */
 		public void remove(int i) { ((XItem)getItem(i)).remove(); super.remove(i); }
		protected Item createItem()
		{
			return new XItem();
		}
		protected void assignItemFromXmlImpl(Item item, Element element) throws Exception
		{
			XItem xitem = (XItem)item;
			String elementName = element.getNodeName();
			// The text is read before the name is checked, so every element reaching this point
			// needs a Text first child; the XI element written by addItemToXml starts with a
			// newline text node, which meets that.
			Text elementValue = (Text)element.getFirstChild();
			String text = elementValue.getData().trim();
			if(elementName.equals("MEASURE_BASE_L")) {
				xitem.measureBaseL = parseInt(text);
			}
			else if(elementName.equals("STEP")) {
				xitem.step = Integer.parseInt(text);
			}
			else if(elementName.equals("SIGNAL_DELTA_X")) {
				xitem.signalDeltaX = parseFloat(text);
			}
			else if(elementName.equals("SIGNAL_K_Y")) {
				xitem.signalKY = parseFloat(text);
			}
			else if(elementName.equals("XI")) {
				// Sub-items are appended to the item's xiList.
				xitem.xiList.loadFromXml(element);
			}
			else {
				super.assignItemFromXmlImpl(item, element);
			}
		}
	}
	public static class Material implements Comparable
	{
		public int id = -1;
		public String name = "";
		public String language = "";
		public boolean checked = false;
		/**
		 * Orders by ascending id; p must be a Material, or the cast throws.
		 */
		public int compareTo(Object p)
		{
			if(((Material)p).id == id) return 0;
			return ((Material)p).id < id ? 1 : -1;
		}
	}
	public static class MaterialList
	{
		private ArrayList list = new ArrayList();
		public int getCount() { return list.size(); }
		public void remove(int i) { list.remove(i); }
		public void add(Material i) { list.add(i); }
		public void clear() { list.clear(); }
		public Material getItem(int i) { return (Material)(list.get(i)); }
		public void addToXml(Document doc, Element rootElement)
		{
			// MATERIAL
			rootElement.appendChild(doc.createTextNode("\n"));
			Element localRootElement = doc.createElement("MATERIAL");
			rootElement.appendChild(localRootElement);
			localRootElement.appendChild(doc.createTextNode("\n"));
			// MATERIAL/ITEM
			int elementsCount = getCount();
			for(int i = 0; i < elementsCount; i++) {
				Element element = doc.createElement("ITEM");
				localRootElement.appendChild(element);
				element.appendChild(doc.createTextNode("\n"));
				addItemToXml(doc, element, i);
				localRootElement.appendChild(doc.createTextNode("\n"));
			}
			rootElement.appendChild(doc.createTextNode("\n"));
		}
		protected void addItemToXml(Document doc, Element rootElement, int i)
		{
			Material item = getItem(i);
			addContents(doc, rootElement, "ID", item.id);
			addContents(doc, rootElement, "NAME", item.name);
			addContents(doc, rootElement, "LANGUAGE", item.language);
			addContents(doc, rootElement, "CHECKED", item.checked);
		}
		public void loadFromXml(Element rootElement) {
			NodeList childs = rootElement.getChildNodes();
			int childsCount = childs.getLength();
			for (int i = 0; i < childsCount; i++)
			{
				Node node = childs.item(i);
				if (node instanceof Element) {
					Element element = (Element)node;
					String elementName = element.getNodeName();
					if(elementName.equals("ITEM")) {
						Material item = loadItemFromXml(element);
						add(item);
					}
				}
			}
		}
		protected Material loadItemFromXml(Element rootElement) {
			Material item = new Material();
			NodeList childs = rootElement.getChildNodes();
			int childsCount = childs.getLength();
			for (int i = 0; i < childsCount; i++) {
				Node node = childs.item(i);
				if (node instanceof Element) {
					// Each field has its own try, so a bad ID leaves -1 while NAME and the other
					// fields still load; every ITEM becomes a Material, even without an ID.
					try {
						Element element = (Element)node;
						String elementName = element.getNodeName();
						Text elementValue = (Text)element.getFirstChild();
						String text = elementValue.getData().trim();
						if(elementName.equals("ID")) {
							item.id = parseInt(text);
						}
						else if(elementName.equals("NAME")) {
							item.name = text;
						}
						else if(elementName.equals("LANGUAGE")) {
							item.language = text;
						}
						else if(elementName.equals("CHECKED")) {
							item.checked = parseBool(text);
						}
					} catch (Exception e) {
						;
					}
				}
			}
			return item;
		}
		public void exchange(int na, int nb)
		{
			Object t = list.get(na);
			list.set(na, list.get(nb));
			list.set(nb, t);
		}
		public void sort()
		{
			// Exchange sort by id; after each swap item1 takes the item now at index i, so later
			// comparisons use the current minimum. For example, ids 5, 3, 1 become 1, 3, 5.
			int n = getCount();
			Material item1 = null, item2 = null;
			for(int i = 0; i < n-1; i++) {
				item1 = getItem(i);
				for(int j = i+1; j < n; j++) {
					item2 = getItem(j);
					if(item1.compareTo(item2) > 0) {
						exchange(i, j);
						item1 = item2;
					}
				}
			}
		}
		// Binary search, the list must be sorted by id
		public int find(int id) {
			int res = -1;
			// For ids 2, 5, 9 and a search for 9, med 1 holds 5, so left becomes 2; then med 2
			// matches and 2 is returned. An absent id gives -1.
			for(int left = 0, right = getCount() - 1; left <= right; ) {
				int med = (left + right) / 2;
				if(getItem(med).id == id) {
					res = med;
					break;
				}
				else if(getItem(med).id < id) left = med + 1;
				else right = med - 1;
			}
			return res;
		}
		public String getNameById(int id)
		{
			// An unknown id gives an empty name.
			int ind = find(id);
			if(ind < 0) return "";
			return getItem(ind).name;
		}
		public int find(String name, String language)
		{
			// Linear search that ignores letter case in both name and language; the first match
			// wins.
			for(int i = 0; i < getCount(); i++) {
				if(getItem(i).name.compareToIgnoreCase(name) == 0  
					&& getItem(i).language.compareToIgnoreCase(language) == 0)
				{
					return i;
				}
			}
			return -1;
		}
		public int getLastId() {
			// Largest id present, or -1 for an empty list; the list order does not matter.
			int id = -1;
			for(int i = 0; i < getCount(); i++) {
				if(getItem(i).id > id) { id = getItem(i).id; }
			}
			return id;
		}
	}
	/**
	 * Base for an item's set of factors; subclasses name their element through getRootName and
	 * read each child element through assignFromXmlImpl.
	 */
	public static class Factors {
		public String getRootName() { return "FACTORS"; }
		public void addToXml(Document doc, Element rootElement) { ; }
		public void loadFromXml(Element rootElement) {
			NodeList childs = rootElement.getChildNodes();
			int childsCount = childs.getLength();
			for (int i = 0; i < childsCount; i++)
			{
				Node element = childs.item(i);
				if (element instanceof Element) {
					assignFromXml((Element)element);
				}
			}
		}
		/**
		 * An exception from one child element is swallowed so that the others still load.
		 */
		protected void assignFromXml(Element element)
		{
			try {
				assignFromXmlImpl(element);
			}
			catch (Exception e) {
				;
			}
		}
		protected void assignFromXmlImpl(Element element) { ; }
	}
	public static class RFactors extends Factors {
		;
	}
	public static class RFactors1 extends RFactors {
		public float k = 0;
		/**
		 * Written as a single K element inside the FACTORS1 element.
		 */
		public void addToXml(Document doc, Element rootElement) {
			addContents(doc, rootElement, "K", k);
		}
		public String getRootName() { return "FACTORS1"; }
		protected void assignFromXmlImpl(Element element) {
			String elementName = element.getNodeName();
			Text elementValue = (Text)element.getFirstChild();
			String text = elementValue.getData().trim();
			if(elementName.equals("K")) {
				k = parseFloat(text);
			}
		}
	}
	public static class RFactors2 extends RFactors {
		/**
		 * Fixed at four coefficients, written as A0 to A3; elements with other names, such as A4,
		 * are ignored on load.
		 */
		public float[] a = new float[] { 0, 0, 0, 0 };
		public String getRootName() { return "FACTORS2"; }
		public void addToXml(Document doc, Element rootElement) {
			for(int i = 0; i < a.length; i++) {
				addContents(doc, rootElement, "A" + Integer.toString(i), a[i]);
			}
		}
		protected void assignFromXmlImpl(Element element) {
			String elementName = element.getNodeName();
			Text elementValue = (Text)element.getFirstChild();
			String text = elementValue.getData().trim();
			for(int i = 0; i < a.length; i++) {
				if(elementName.equals("A" + Integer.toString(i))) {
					a[i] = parseFloat(text);
				}
			}
		}
	}
	public static class Description {
		public String text = "";
		public void clear() { text = ""; }
		public void addToXml(Document doc, Element rootElement)
		{
			rootElement.appendChild(doc.createTextNode("\n"));
			// Written as a DESCRIPTION element directly under the root.
			addContents(doc, rootElement, "DESCRIPTION", text);
		}
		public void loadFromXml(Element rootElement)
		{
			// Appends the first text node's data untrimmed; load clears the text first, so a
			// single DESCRIPTION reads back as written and several are joined together. An empty
			// DESCRIPTION has no child and leaves the text unchanged.
			Text elementValue = (Text)rootElement.getFirstChild();
			if(elementValue != null && elementValue.getData() != null)
			{
				text += elementValue.getData();
			}
		}
	}
	
}
