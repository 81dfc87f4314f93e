/*
 * Connects to MySQL with auto-commit off and reconnect enabled, and supplies MySQL's own forms of
 * unlocking, last insert id, existence checks, server time and date-time text. It also finds a
 * free id through getNextID. That method creates a temporary table, fills it with every existing
 * id plus one, picks the smallest candidate not already in the table, then drops the temporary
 * table again. The create and drop statements are prepared once and their handles are cached in
 * two fields.
 */
package co.elvarex.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Class to handle database connections to MySQL
 * 
 */
public class MySQLConnection extends DatabaseConnection {
	
	// Database and table Indexes
	private int nextIDTempTableCreateStatementIndex = -1;
	/**
	 * Handles of the cached create and drop statements; -1 means not yet prepared.
	 */
	private int nextIDTempTableDropStatementIndex = -1;
	
	public MySQLConnection(String username, String password, String server, int port, String schema) {
		super(username, password, server, port, schema);
	}
	
	public MySQLConnection(Connection connection, String username, String password) throws Exception {
		super (connection, username, password);
	}
	
	@Override
	protected boolean typeSpecificOpen() throws Exception {
		setConnection(null);
		
		Properties properties  = new Properties();
		Connection con         = null;
		
		Class.forName("org.gjt.mm.mysql.Driver");
		
		properties.setProperty ("user", this.getUsername());
		properties.setProperty ("password", this.getPassword());
		properties.setProperty ("useCompression", "true");
		properties.setProperty ("autoReconnect", "true");
		
		try {
			con = DriverManager.getConnection("jdbc:mysql://" + this.getServer() + ":" + this.getPort() + "/" + this.getSchema(), properties);
		} catch (SQLException ex) {
			throw new Exception("Unable to open connection to server: " + this.getServer() + ", error message was " + ex.getMessage(), ex);
		}
		
		// Set auto committing off and turn on transactions
		con.setAutoCommit(false);
		
		setConnection(con);
		
		return true;
	}
	
	@Override
	public void unlockTables() throws Exception {
		execute("UNLOCK TABLES");
	}
	
	@Override
	public long getLastInsertID() throws Exception {
		// MySQL keeps LAST_INSERT_ID per connection, so this reports the last id generated on this
		// connection.
		return selectLong("SELECT LAST_INSERT_ID() AS last_id", "last_id");
	}
	
	@Override
	public int checkDatabaseExists(String databaseName) throws Exception {
		int result = EXISTS_NO;
		
		int rs = openResultSet("SHOW DATABASES");
		
		while (resultSetNext(rs) == true) {
			// This is an exact match.
			if (readStringField(rs, "database").equals(databaseName)) {
				result = EXISTS_YES_EMPTY;
				break;
			}
		}
		
		closeResultSet(rs);

		if (result == EXISTS_YES_EMPTY) {
			int tables = 0;
			
			rs = openResultSet("SHOW TABLES FROM " + databaseName + ";");
			
			while (resultSetNext(rs) == true) {
				++tables;
			}

			closeResultSet(rs);
		
			// Fewer than five tables keeps EXISTS_YES_EMPTY: four tables give 1, five give 2.
			if (tables >= 5) {
				result = EXISTS_YES_DATA;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean checkTableExists(String table) throws Exception {
		boolean result = false;
		
		int rs = openResultSet("SHOW TABLES");
		
		while (resultSetNext(rs) == true) {
			// Reads the column at index 0 of each row and compares it exactly with the argument.
			if (readStringField(rs, 0).equals(table)) {
				result = true;
				break;
			}
		}
		
		closeResultSet(rs);
		
		return result;
	}
	
	@Override
	public GregorianCalendar getCurrentDatabaseTime() throws Exception {
		GregorianCalendar result = null;
		
		int rs = openResultSet("SELECT NOW() AS c_time");
		
		if (resultSetNext(rs) == true) {
			result = readTimestampFieldToGregorianCalendar(rs, "c_time");
		}	
		
		closeResultSet(rs);
		
		return result;
	}
	
	@Override
	public String getDateTime(GregorianCalendar date) {
		if (date == null) 
			date = new GregorianCalendar();
        
		return getDate(date) + " " + leftPadNumber(date.get(Calendar.HOUR_OF_DAY), 2) + ":" + leftPadNumber(date.get(Calendar.MINUTE), 2) + ":" + leftPadNumber(date.get(Calendar.SECOND), 2);
	}
	
	@Override
	protected boolean runTestQuery() throws Exception {
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT CURRENT_TIMESTAMP", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = ps.executeQuery();
			rs.close();
			ps.close();
		} catch (SQLException ex) {
			// Two known stale-connection errors make the test return false: the wait_timeout
			// message, and a communications link failure carrying both packet-timing texts. Any
			// other SQLException is rethrown.
			if (ex.toString().contains("is longer than the server configured value of 'wait_timeout'. You should consider either expiring and/or testing connection validity before use in your application, increasing the server configured values for client timeouts, or using the Connector/J connection property 'autoReconnect=true' to avoid this problem"))
				return false;
			if (ex.toString().contains("Communications link failure") &&
				ex.toString().contains("The last packet successfully received from the server was") &&
				ex.toString().contains("The last packet sent successfully to the server was"))
				return false;
			else
				throw ex;
		}

		return true;
	}
	
	/**
	 * Returns the smallest value one above an existing id that is not itself in use. With ids 1,
	 * 2, 3 and 7 the candidates are 2, 3, 4 and 8; 2 and 3 are taken, so 4 is returned. An empty
	 * table gives no candidates, which leads to the exception below.
	 */
	public long getNextID(String tableName, String idColumnName) throws Exception {
		// The temporary table must exist before the insert. It is dropped after the id has been
		// read, or after a failure, so that the next call can create it again.
		update(getNextIDTempTableCreateStatementIndex(), false);
		// -1 marks that no result set was opened, so the finally block closes only one that was.
		int rs = -1;
		try {
			update(getNextIDTempTableInsertString(tableName, idColumnName), false);
			
			rs = openResultSet(getNextIDQueryString(tableName, idColumnName));
			
			if (resultSetNext(rs)) {
				return readLongField(rs, "next_id");
			} else {
				throw new Exception ("Unable to get Next ID from " + tableName + "." + idColumnName);
			}
		} finally {
			if (rs != -1)
				closeResultSet(rs);
			
			update(getNextIDTempTableDropStatementIndex(), false);
		}
	}
	
	/**
	 * Prepares the statement on first use and reuses the handle afterwards.
	 */
	protected int getNextIDTempTableCreateStatementIndex() throws Exception {
		if (nextIDTempTableCreateStatementIndex == -1)
			nextIDTempTableCreateStatementIndex = prepareStatement(getNextIDTempTableCreateString());
		
		return nextIDTempTableCreateStatementIndex;
	}
	
	protected int getNextIDTempTableDropStatementIndex() throws Exception {
		if (nextIDTempTableDropStatementIndex == -1)
			nextIDTempTableDropStatementIndex = prepareStatement(getNextIDTempTableDropString());
		
		return nextIDTempTableDropStatementIndex;
	}
	
	protected String getNextIDTempTableCreateString() {
		// next_id is the primary key, so if the id column holds duplicates, their equal plus-one
		// values make the insert fail.
		return "CREATE TEMPORARY TABLE temp.next_id ( " + 
				"next_id INT(10) NOT NULL, " +
				"PRIMARY KEY (next_id) " +
				") ";
	}
	
	protected String getNextIDTempTableInsertString(String tableName, String columnName) {
		return "INSERT INTO temp.next_id (" +
				"SELECT " + columnName + " + 1 " +
				"FROM " + tableName + " " +
				") " +
				"";
	}
	
	protected String getNextIDQueryString(String tableName, String columnName) {
		// The left join with the IS NULL test keeps only candidates that match no row of the
		// table, and ascending order with LIMIT 1 picks the lowest.
		return "SELECT next_id.next_id " +
				"FROM temp.next_id " +
				"LEFT JOIN " + tableName + " ON (" + tableName +"." + columnName + " = next_id.next_id) " +
				"WHERE " + tableName +"." + columnName + " IS NULL " +
				"ORDER BY " + "next_id.next_id ASC " +
					"LIMIT " + "1 " +
				"" +
				"";
	}
	
	protected String getNextIDTempTableDropString() {
		return "DROP TEMPORARY TABLE temp.next_id ";
	}
}
