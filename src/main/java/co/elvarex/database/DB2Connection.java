package co.elvarex.database;

import com.ibm.as400.access.AS400JDBCDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Class to handle database connections to IBM DB2 (AS400)
 */
public class DB2Connection extends DatabaseConnection {
	
	public DB2Connection (String username, String password, String server, String schema) {
		super(username, password, server, 0, schema);
	}
		
	@Override
	protected boolean typeSpecificOpen() throws Exception {
		// The stored connection is cleared first, so a failed open leaves no earlier connection in
		// place.
		setConnection(null);
		
		Properties properties  = new Properties();
		Connection con         = null;
		
		DriverManager.registerDriver (new AS400JDBCDriver());

		Class.forName("com.ibm.as400.access.AS400JDBCDriver");
		properties.setProperty ("user", this.getUsername());
		properties.setProperty ("prompt", "false");
		properties.setProperty ("password", this.getPassword());
		properties.setProperty ("useCompression", "true");
				
		try {
			con = DriverManager.getConnection("jdbc:as400://" + this.getServer() + "/" + this.getSchema(), properties);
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
		
		// Leading and trailing blanks are removed, and a null value is returned as null.
		if (str != null)
			return str.trim();
		else
			return str;
	}
	
	@Override
	public int checkDatabaseExists(String database) throws Exception {
		int result = EXISTS_NO;
		
		int rs = openResultSet("SELECT * FROM QSYS2.SYSCATALOGS");
		
		while (resultSetNext(rs) == true) {
			// This is an exact match, so a catalog named "XABCX" does not count as a match for "ABC".
			if (readStringField(rs, "CATALOG_NAME").equals(database)) {
				result = EXISTS_YES_EMPTY;
				break;
			}
		}
		
		closeResultSet(rs);
	
		if (result == EXISTS_YES_EMPTY) {
			// This runs only when a catalog matched. Any table in a schema of that name makes the
			// result EXISTS_YES_DATA. Quotes are doubled to keep the name one literal, compared
			// exactly.
			rs = openResultSet("SELECT * FROM QSYS2.SYSTABLES WHERE TABLE_SCHEMA = '" + database.replace("'", "''") + "'");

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
        
		// Time parts are separated by dots. For example, 14:05:09 gives "-14.05.09" after the date
		// part.
		return getDate(date) + "-" + leftPadNumber(date.get(Calendar.HOUR_OF_DAY), 2) + "." + leftPadNumber(date.get(Calendar.MINUTE), 2) + "." + leftPadNumber(date.get(Calendar.SECOND), 2);
	}
	
	@Override
	protected boolean runTestQuery() throws Exception {
		//TODO: Test Function
		
		return true;
	}

	@Override
	public GregorianCalendar getCurrentDatabaseTime() throws Exception {
		throw new Exception("Not Implemented");
	}
}
