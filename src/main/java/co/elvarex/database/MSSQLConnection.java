package co.elvarex.database;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Class to handle database connections to Microsoft SQL Server
 */
public class MSSQLConnection extends DatabaseConnection {
	
	public MSSQLConnection(String username, String password, String server, int port, String schema) {
		super(username, password, server, port, schema);
	}
		
	@Override
	protected boolean typeSpecificOpen() throws Exception {
		setConnection(null);
		
		Properties properties  = new Properties();
		Connection con         = null;
		
		DriverManager.registerDriver (new SQLServerDriver());

		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		properties.setProperty ("user", this.getUsername());
		properties.setProperty ("prompt", "false");
		properties.setProperty ("password", this.getPassword());
		properties.setProperty ("useCompression", "true");
				
		try {
			con = DriverManager.getConnection("jdbc:sqlserver://" + this.getServer() + ":" + this.getPort() + ";databaseName=" + this.getSchema(), properties);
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
		throw new Exception("Not Implemented");
	}
	
	@Override
	public long getLastInsertID() throws Exception {
		throw new Exception("Not Implemented");
	}
	
	@Override
	public String readStringField(int resultSet, String columnName) throws Exception {
		String str = super.readStringField(resultSet, columnName);
		
		if (str != null)
			return str.trim();
		else
			return str;
	}
	
	@Override
	public int checkDatabaseExists(String database) throws Exception {
		int result = EXISTS_NO;
		
		// System databases are excluded, so they never count as a match.
		int rs = openResultSet("SELECT name FROM sys.databases WHERE name NOT IN ('master', 'tempdb', 'model', 'msdb')");
		
		while (resultSetNext(rs) == true) {
			// This is an exact match, so "appdb" does not count as a match for "app".
			if (readStringField(rs, "name").equals(database)) {
				result = EXISTS_YES_EMPTY;
				break;
			}
		}
		
		closeResultSet(rs);
	
		if (result == EXISTS_YES_EMPTY) {
			// This compares TABLE_NAME, not a schema, with the given name. Any hit sets
			// EXISTS_YES_DATA.
			rs = openResultSet("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = '" + database.replace("'", "''") + "'");

			if (resultSetNext(rs) == true) {
				result = EXISTS_YES_DATA;
			}	
			
			closeResultSet(rs);
		}
		
		return result;
	}
	
	@Override
	public boolean checkTableExists(String table) throws Exception {
		throw new Exception("Not Implemented");
	}
	
	@Override
	public String getDateTime(GregorianCalendar date) {
		if (date == null) 
			date = new GregorianCalendar();
        
		// Milliseconds are padded to three digits. For example, 14:05:09 and 7 ms give
		// "-14:05:09:007".
		return getDate(date) + "-" + leftPadNumber(date.get(Calendar.HOUR_OF_DAY), 2) + ":" + leftPadNumber(date.get(Calendar.MINUTE), 2) + ":" + leftPadNumber(date.get(Calendar.SECOND), 2) + ":" + leftPadNumber(date.get(Calendar.MILLISECOND), 3);
	}
	
	@Override
	protected boolean runTestQuery() throws Exception {
		try {
			// Every SQLException is rethrown, so this method never returns false.
			PreparedStatement ps = connection.prepareStatement("SELECT GETDATE () AS c_time", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rs = ps.executeQuery();
			rs.close();
			ps.close();
		} catch (SQLException ex) {
			throw ex;
		}

		return true;
	}

	@Override
	public GregorianCalendar getCurrentDatabaseTime() throws Exception {
		GregorianCalendar result = null;
		
		int rs = openResultSet("SELECT GETDATE () AS c_time");
		
		// The result stays null when the query returns no row.
		if (resultSetNext(rs) == true) {
			result = readTimestampFieldToGregorianCalendar(rs, "c_time");
		}	
		
		closeResultSet(rs);
		
		return result;
	}
}
