package co.elvarex.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Class to handle database connections to HSQLDB
 * 
 */
public class HSQLDBConnection extends DatabaseConnection {
	
	public HSQLDBConnection(String username, String password, String url, String schema) {
		super(username, password, url, 0, schema);
	}
	
	/**
	 * Passes a null schema.
	 */
	public HSQLDBConnection(String username, String password, String url) {
		this(username, password, url, null);
	}
	
	@Override
	protected boolean typeSpecificOpen() throws Exception {
		Connection con         = null;
		
		// Loads the driver class so that DriverManager can find it for the URL.
		Class.forName("org.hsqldb.jdbcDriver");
		
		try {
			// The server value is used as the complete JDBC URL, not combined with a port or
			// schema.
			con = DriverManager.getConnection(this.getServer(), this.getUsername(), this.getPassword());
		} catch (SQLException ex) {
			throw new Exception("Unable to open connection to server: " + this.getServer() + ", error message was " + ex.getMessage(), ex);
		}
		
		// Set auto committing off and turn on transactions
		con.setAutoCommit(false);
		
		setConnection(con);
		
		// Issued after setConnection(con), so it runs on the connection just opened.
		execute("SET FILES SCRIPT FORMAT TEXT");
		
		return true;
	}
	
	@Override
	public void unlockTables() throws Exception {
		throw new Exception("Not Implemented");
	}
	
	@Override
	public long getLastInsertID() throws Exception {
		throw new Exception("Not Implemented");
	}
	
	@Override
	public String getDateTime(GregorianCalendar date) {
		if (date == null) 
			date = new GregorianCalendar();
        
		// For example, 14:05:09 gives " 14:05:09" after the date.
		return getDate(date) + " " + leftPadNumber(date.get(Calendar.HOUR_OF_DAY), 2) + ":" + leftPadNumber(date.get(Calendar.MINUTE), 2) + ":" + leftPadNumber(date.get(Calendar.SECOND), 2);
	}
	
	@Override
	protected boolean runTestQuery() throws Exception {
		//TODO: Test Function.
		
		return true;
	}
	
	@Override
	public int checkDatabaseExists(String database) throws Exception {
		throw new Exception("Not Implemented");
	}
	
	@Override
	public boolean checkTableExists(String table) throws Exception {
		throw new Exception("Not Implemented");
	}

	@Override
	public GregorianCalendar getCurrentDatabaseTime() throws Exception {
		throw new Exception("Not Implemented");
	}
}
