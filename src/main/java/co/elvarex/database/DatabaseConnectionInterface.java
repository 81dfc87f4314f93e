package co.elvarex.database;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

/**
 * These are common operations for the database-specific connections. Prepared statements and
 * result sets are addressed by int handles returned from prepareStatement and openResultSet.
 */
public interface DatabaseConnectionInterface {
	/**
	 * These are the results of checkDatabaseExists, ordered from no database to a database that
	 * holds tables.
	 */
	public static final int EXISTS_NO = 0;
	public static final int EXISTS_YES_EMPTY = 1;
	public static final int EXISTS_YES_DATA = 2;
	
	// Basic Connection Operations
	public boolean open() throws Exception;
	public boolean openNoError();
	public boolean close();
	
	// Database Changes
	
	public void setDB(String database) throws Exception;
	
	// Transactions
	public void startTransaction() throws Exception;
	public void rollback() throws Exception;
	public void commit() throws Exception;
	/**
	 * The DB2, HSQLDB and MSSQL connections throw "Not Implemented" here. MySQL issues UNLOCK
	 * TABLES.
	 */
	public void unlockTables() throws Exception;
	
	// Prepared Statements
	public int prepareStatement(String statement) throws Exception;
	public PreparedStatement getPreparedStatement(int statementIndex) throws Exception;
	@Deprecated
	public PreparedStatement prepareStatementOld(String statement) throws Exception;
	public void execute(String statement) throws Exception;
	public void execute (int statementIndex) throws Exception;
	public void execute (PreparedStatement preparedStatement) throws Exception;
	
	// Result Sets
	public int openResultSet(String query) throws Exception;
	public int openResultSet(int statementIndex) throws Exception;
	public int openResultSet(PreparedStatement preparedStatement) throws Exception;
	public ResultSetMetaData getResultSetMetaData(int resultSet) throws Exception;
	public void setResultsetCursor(int resultSet, int cursorPosition);
	public void resultSetBeforeFirst(int resultSet) throws Exception;
	public boolean resultSetNext(int resultSet) throws Exception;
	public void closeResultSet(int resultSet) throws Exception;
	
	// Updates
	public long update(String query, boolean autoCommit) throws Exception;
	public long update(int statementIndex, boolean autoCommit) throws Exception;
	public long update(int statementIndex, boolean autoCommit, boolean executeBatch) throws Exception;
	public long update(PreparedStatement preparedStatement, boolean autoCommit) throws Exception;
	public long update(PreparedStatement preparedStatement, boolean autoCommit, boolean executeBatch) throws Exception;
	/**
	 * DB2, HSQLDB and MSSQL throw here. MySQL reads LAST_INSERT_ID().
	 */
	public long getLastInsertID() throws Exception;
	
	// Helper Statements
	public void setStatementField(PreparedStatement preparedStatement, DatabaseConnection sourceConnection, int resultSet, int sourceColumnIndex, int destinationColumnIndex, int dataType) throws Exception;
	
	// Reading Data
	public Integer readIntegerField(int resultSet, String field) throws Exception;
	public Integer readIntegerField(int resultSet, int field) throws Exception;
	public int readIntField(int resultSet, String field) throws Exception;
	public int readIntField(int resultSet, int field) throws Exception;
	public long readLongField(int resultSet, String field) throws Exception;
	public long readLongField(int resultSet, int field) throws Exception;
	public Date readDateField(int resultSet, String field) throws Exception;
	public Date readDateField(int resultSet, int field) throws Exception;
	public Time readTimeField(int resultSet, String field) throws Exception;
	public Time readTimeField(int resultSet, int field) throws Exception;
	public Timestamp readTimestampField(int resultSet, String field) throws Exception;
	public Timestamp readTimestampField(int resultSet, int field) throws Exception;
	public GregorianCalendar readDateFieldToGregorianCalendar(int resultSet, String field) throws Exception;
	public GregorianCalendar readDateFieldToGregorianCalendar(int resultSet, int field) throws Exception;
	public GregorianCalendar readTimestampFieldToGregorianCalendar(int resultSet, String field) throws Exception;
	public GregorianCalendar readTimestampFieldToGregorianCalendar(int resultSet, int field) throws Exception;
	public double readDoubleField(int resultSet, String field) throws Exception;
	public double readDoubleField(int resultSet, int field) throws Exception;
	/**
	 * DB2 and MSSQL override this by-name variant to trim the value. The by-index variant is not
	 * overridden there.
	 */
	public String readStringField(int resultSet, String field) throws Exception;
	public String readStringField(int resultSet, int field) throws Exception;
	public boolean readBooleanField(int resultSet, String field) throws Exception;
	public boolean readBooleanField(int resultSet, int field) throws Exception;
	
	// Metadata
	public int getColumnCount(int resultSet) throws Exception;
	public String getColumnType(int resultSet, int column) throws Exception;
	public int getColumnDisplaySize(int resultSet, int column) throws Exception;
	public String getColumnName(int resultSet, int column) throws Exception;
	/**
	 * MSSQL and MySQL query the server clock and return null when no row comes back. The other
	 * connections throw.
	 */
	public GregorianCalendar getCurrentDatabaseTime() throws Exception;
	
	// Quick Select
	public boolean selectBoolean(String query, String field) throws Exception;
	public boolean selectBoolean(int statementIndex, String field) throws Exception;
	public boolean selectBoolean(PreparedStatement preparedStatement, String field) throws Exception;
	public int selectInt(String query, String field) throws Exception;
	public int selectInt(int statementIndex, String field) throws Exception;
	public int selectInt(PreparedStatement preparedStatement, String field) throws Exception;
	public long selectLong(String query, String field) throws Exception;
	public long selectLong(int statementIndex, String field) throws Exception;
	public long selectLong(PreparedStatement preparedStatement, String field) throws Exception;
	public double selectDouble(String query, String field) throws Exception;
	public double selectDouble(int statementIndex, String field) throws Exception;
	public double selectDouble(PreparedStatement preparedStatement, String field) throws Exception;
	public String selectString(String query, String field) throws Exception;
	public String selectString(int statementIndex, String field) throws Exception;
	public String selectString(PreparedStatement preparedStatement, String field) throws Exception;
	public GregorianCalendar selectDateTime(String query, String field) throws Exception;
	public GregorianCalendar selectDateTime(int statementIndex, String field) throws Exception;
	public GregorianCalendar selectDateTime(PreparedStatement preparedStatement, String field) throws Exception;
	
	// Maintenance
	public int checkDatabaseExists(String databaseName) throws Exception;
	public boolean checkTableExists(String table) throws Exception;
	
	// Helper Functions
	public String getBooleanString(boolean bool);
	public String fixStringDataPreparedStatement(String data, int length);
	public String getDate(GregorianCalendar cal);
	/**
	 * The format differs per database. A null date means the current local time in every
	 * implementation here.
	 */
	public String getDateTime(GregorianCalendar date);
	public String addToWhereClause(String whereClause, String condition, String link);
    
	// Getters
    public String getUsername();
    public String getServer();
    public int getPort();
    public String getSchema();
}
