package co.elvarex.database;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.GregorianCalendar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Keeps up to MAX_RESULT_SETS open result sets, addressed by slot id, plus a cache of prepared
 * statements addressed by the index that prepareStatement returns. Column indexes taken by the
 * read and metadata methods are zero-based.
 */
public abstract class DatabaseConnection implements DatabaseConnectionInterface {

    protected static final Logger logger = Logger.getLogger(DatabaseConnection.class.getName());

    protected Connection connection = null;
    private final String username;
    private final String password;
    private final String server;
    private final int port;
    private final String schema;

    private final PreparedStatements preparedStatements;
    private final ResultSet[] resultSets;
    private final PreparedStatement[] tempPreparedStatements;
    private final boolean[] oneOffStatements;

    public static final int MAX_RESULT_SETS = 20;
    public static final int UPDATE_TRIES = 50;

    public DatabaseConnection(String username, String password, String server, int port, String schema) {
        this.username = username;
        this.password = password;
        this.server = server;
        this.port = port;
        this.schema = schema;

        preparedStatements = new PreparedStatements();
        resultSets = new ResultSet[MAX_RESULT_SETS];
        tempPreparedStatements = new PreparedStatement[MAX_RESULT_SETS];
        oneOffStatements = new boolean[MAX_RESULT_SETS];
    }

    /**
     * Wraps an existing connection. Server, port and schema are left as "" and 0. The statement
     * cache is bound here because open() is not called on this path.
     */
    public DatabaseConnection(Connection connection, String username, String password) throws Exception {
        this(username, password, "", 0, "");
        this.connection = connection;
        preparedStatements.setConnection(connection);
    }

    @Override
    public boolean open() throws Exception {
        // open() hands the connection field to the statement cache only after typeSpecificOpen
        // returns true, so implementations set that field before returning true.
        boolean result = typeSpecificOpen();
        if (result == true) {
            preparedStatements.setConnection(connection);
        }
        logger.log(Level.DEBUG, "Connection to Database: '" + getServer() + "' opened.");
        return result;
    }

    /**
     * Implementations establish the connection and store it through setConnection or the
     * connection field.
     */
    protected abstract boolean typeSpecificOpen() throws Exception;

    @Override
    public boolean openNoError() {
        // The old reference is dropped before opening. Any exception from open() is swallowed and
        // reported as false.
        setConnection(null);
        try {
            open();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean close() {
        try {
            // Cached statements are closed before their connection. A SQLException from either
            // step makes this return false.
            preparedStatements.closeAllPreparedStatements();
            connection.close();
            logger.log(Level.DEBUG, "Connection to Database: '" + getServer() + "' closed. PreparedStatement count was " + preparedStatements.getStatementCount() + ".");
            return true;
        } catch (SQLException ex) {
            return false;
        }
    }

    @Override
    public void setDB(String dbName) throws Exception {
        execute("USE " + dbName);
    }

    /**
     * Used to save a transaction in the database. [ Save Point ]
     *
     * @throws Exception
     */
    @Override
    public void startTransaction() throws Exception {
        // The returned Savepoint is not kept, so rollback() below always undoes the whole
        // uncommitted transaction.
        getConnection().setSavepoint();
    }

    /**
     * Used to rollback uncommitted changes in the database.
     *
     * @throws Exception
     */
    @Override
    public void rollback() throws Exception {
        getConnection().rollback();
    }

    /**
     * Used to save changes in the database. [ Commit ]
     *
     * @throws Exception
     */
    @Override
    public void commit() throws Exception {
        getConnection().commit();
    }

    /**
     * Used to execute a query. Prepares and runs the statement.
     *
     * @param statementString Statement to run against Database.
     *
     * @throws Exception
     */
    @Override
    public void execute(String statementString) throws Exception {
        try (PreparedStatement preparedStatement = prepareStatementOld(statementString)) {
            execute(preparedStatement);
        }
    }

    /**
     * Used to execute a query. Runs the stored prepared statement.
     *
     * @param statementIndex
     * @throws Exception
     */
    @Override
    public void execute(int statementIndex) throws Exception {
        execute(preparedStatements.getPreparedStatement(statementIndex));
    }

    /**
     * Used to execute a query. Retries while the database reports a lock problem.
     *
     * @param preparedStatement
     * @throws Exception
     */
    @Override
    public void execute(PreparedStatement preparedStatement) throws Exception {
        // Retries up to 50 times, sleeping 500 ms between attempts, but only for the lock,
        // deadlock and out-of-memory messages below. Every other failure is rethrown unchanged.
        int tries = 0;
        do {
            try {
                preparedStatement.execute();
                break;
            } catch (SQLException ex) {
                if (ex == null || ex.getMessage() == null || (!ex.getMessage().startsWith("Lock wait timeout exceeded") && !ex.getMessage().startsWith("Out of memory") && !ex.getMessage().startsWith("Deadlock found when trying to get lock"))) {
                    throw ex;
                }

                tries++;
                Thread.sleep(500);

            }

        } while (tries > -1 && tries < UPDATE_TRIES);
        
        // Equal only after the 50th retryable failure. About 25 seconds of sleeping in total.
        if (tries == UPDATE_TRIES) {
            throw new Exception("Unable to get lock to execute statement.");
        }
    }

    @Override
    public PreparedStatement prepareStatementOld(String statement) throws Exception {
        // Scroll-insensitive and read-only so result sets opened from these statements support
        // beforeFirst and relative moves.
        return getConnection().prepareStatement(statement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public int prepareStatement(String statementString) throws Exception {
        return preparedStatements.addStatement(statementString);
    }

    @Override
    public PreparedStatement getPreparedStatement(int statementIndex) throws Exception {
        return preparedStatements.getPreparedStatement(statementIndex);
    }

    /**
     * Find an open ResultSet ID to open a query within. Assume non-Open ID's are
     * NULL.
     *
     * @param queryStatement Select Statement to run against Database.
     *
     * @return ResultSet ID in which the provided query statement was opened.
     *
     * @throws Exception if all ID's are currently being used.
     */
    @Override
    public synchronized int openResultSet(String queryStatement) throws Exception {
        PreparedStatement preparedStatement = prepareStatementOld(queryStatement);
        int resultSet = openResultSet(preparedStatement);
        // The statement serves this result set alone, so closeResultSet closes it too.
        oneOffStatements[resultSet] = true;
        return resultSet;
    }

    /**
     * Find an open ResultSet ID to open a query within. Assume non-Open ID's are
     * NULL.
     *
     * @param statementIndex
     * @return ResultSet ID in which the provided query statement was opened.
     *
     * @throws Exception if all ID's are currently being used.
     */
    @Override
    public synchronized int openResultSet(int statementIndex) throws Exception {
        return openResultSet(preparedStatements.getPreparedStatement(statementIndex));
    }

    /**
     * Find an open ResultSet ID to open a query within. Assume non-Open ID's are
     * NULL.
     *
     * @param preparedStatement Select Statement to run against Database.
     *
     * @return ResultSet ID in which the provided query statement was opened.
     *
     * @throws Exception if all ID's are currently being used.
     */
    @Override
    public synchronized int openResultSet(PreparedStatement preparedStatement) throws Exception {
        // Slots are scanned from 0 and the first empty one is taken, so ids run from 0 to
        // MAX_RESULT_SETS - 1. Synchronized so two callers cannot claim the same slot through
        // these overloads.
        String openResultSets = "";
        for (int resultSet = 0; resultSet < MAX_RESULT_SETS; resultSet++) {
            if (resultSets[resultSet] == null) {
                // The statement is recorded beside its slot so that, when every slot is busy, the
                // exception can list what each open result set is running.
                tempPreparedStatements[resultSet] = preparedStatement;

                int tries = 0;
                do {
                    try {
                        // The slot counts as occupied only once executeQuery returns. If it
                        // throws, the slot stays null and is free for the next caller.
                        resultSets[resultSet] = preparedStatement.executeQuery();
                        break;
                    } catch (SQLException ex) {
                        if (ex == null || ex.getMessage() == null || (!ex.getMessage().startsWith("Lock wait timeout exceeded") && !ex.getMessage().startsWith("Out of memory") && !ex.getMessage().startsWith("Deadlock found when trying to get lock"))) {
                            throw ex;
                        }

                        tries++;
                        Thread.sleep(500);

                    }

                } while (tries > -1 && tries < UPDATE_TRIES);
                
                if (tries == UPDATE_TRIES) {
                    throw new Exception("Unable to get lock to open Result Set.");
                }

                return resultSet;
            } else {
                openResultSets += tempPreparedStatements[resultSet].toString() + "\n";
            }
        }

        // Reached only when all 20 slots hold a result set. The message lists one statement per
        // line, in slot order.
        throw new Exception("Cannot execute query; too many Result Sets open!\n" + openResultSets);
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(int resultSet) throws Exception {
        return resultSets[resultSet].getMetaData();
    }

    @Override
    public void setResultsetCursor(int resultSet, int pos) {
        try {
            resultSets[resultSet].relative(pos);
        } catch (SQLException ex) {
            // cursor is left where it was
        }
    }

    /**
     * Adjusts ResultSet record pointer to before the first record.
     *
     * @param resultSet Specified ResultSet ID to alter.
     * @throws Exception
     */
    @Override
    public void resultSetBeforeFirst(int resultSet) throws Exception {
        resultSets[resultSet].beforeFirst();
    }

    /**
     * Adjusts ResultSet record pointer to next record of existing ResultSet.
     *
     * @param resultSet Specified ResultSet ID to alter.
     *
     * @return TRUE if ResultSet pointer was moved to a valid record, FALSE if not (
     * i.e. EOF reached ).
     *
     * @throws Exception
     */
    @Override
    public boolean resultSetNext(int resultSet) throws Exception {
        return resultSets[resultSet].next();
    }

    /**
     * Used to close a result set and free its ID.
     *
     * @param resultSet ResultSet ID to close.
     *
     * @throws Exception
     */
    @Override
    public void closeResultSet(int resultSet) throws Exception {
        // Closing an empty slot does nothing, so calling this twice for the same id does no harm.
        if (resultSets[resultSet] != null) {
            resultSets[resultSet].close();
            resultSets[resultSet] = null;

            if (tempPreparedStatements[resultSet] != null) {
                if (oneOffStatements[resultSet]) {
                    tempPreparedStatements[resultSet].close();
                    oneOffStatements[resultSet] = false;
                }
                tempPreparedStatements[resultSet] = null;
            }
        }
    }

    /**
     * Execute an update/delete/insert query statement.
     *
     * @param updateStatement Statement to execute against database.
     * @param autoCommit
     *
     * @return Number of changes performed by query.
     *
     * @throws Exception
     */
    @Override
    public long update(String updateStatement, boolean autoCommit) throws Exception {
        long changes = 0;

        PreparedStatement preparedStatement = null;
        try {
            preparedStatement = prepareStatementOld(updateStatement);
            changes = update(preparedStatement, autoCommit);
        } catch (Exception ex) {
            throw ex;
        } finally {
            // The one-off statement is closed whether or not the update succeeded.
            if (preparedStatement != null && !preparedStatement.isClosed()) {
                preparedStatement.close();
                preparedStatement = null;
            }
        }

        return changes;
    }

    /**
     * Execute an update/delete/insert query statement. Does not support batching.
     *
     * @param statementIndex
     * @param autoCommit
     * @return Number of changes performed by query.
     *
     * @throws Exception
     */
    @Override
    public long update(int statementIndex, boolean autoCommit) throws Exception {
        return update(preparedStatements.getPreparedStatement(statementIndex), autoCommit, false);
    }

    /**
     * Execute an update/delete/insert query statement.
     *
     * @param statementIndex
     * @param autoCommit
     * @param executeBatch
     * @return Number of changes performed by query, or the number of batch
     * commands when batching.
     *
     * @throws Exception
     */
    @Override
    public long update(int statementIndex, boolean autoCommit, boolean executeBatch) throws Exception {
        return update(preparedStatements.getPreparedStatement(statementIndex), autoCommit, executeBatch);
    }

    /**
     * Execute an update/delete/insert query statement. Does not support batching.
     *
     * @param preparedStatement
     * @param autoCommit
     * @return Number of changes performed by query.
     *
     * @throws Exception
     */
    @Override
    public long update(PreparedStatement preparedStatement, boolean autoCommit) throws Exception {
        return update(preparedStatement, autoCommit, false);
    }

    /**
     * Execute an update/delete/insert query statement.
     *
     * @param preparedStatement
     * @param autoCommit
     * @param executeBatch
     * @return Number of changes performed by query, or the number of batch
     * commands when batching.
     *
     * @throws Exception
     */
    @Override
    public long update(PreparedStatement preparedStatement, boolean autoCommit, boolean executeBatch) throws Exception {
        // With autoCommit each attempt is wrapped in startTransaction, a rollback on a lock error
        // and a final commit. JDBC refuses savepoints and commit while the connection is in
        // auto-commit mode, so this path needs auto-commit off. Without autoCommit the caller owns
        // commit or rollback.
        long changes = 0;

        int tries = 0;
        do {
            if (autoCommit) {
                startTransaction();
            }
            try {
                if (executeBatch == true) {
                    int[] batch = preparedStatement.executeBatch();
                    // In batch mode the count is the number of commands in the batch, not the rows
                    // they touched.
                    changes = batch.length;
                } else {
                    changes = preparedStatement.executeUpdate();
                }
                break;
            } catch (SQLException ex) {
                // Only messages starting with these three prefixes are retried. Any other
                // SQLException, or one with no message, propagates at once and skips the commit.
                if (ex != null && ex.getMessage() != null && (ex.getMessage().startsWith("Lock wait timeout exceeded") || ex.getMessage().startsWith("Out of memory") || ex.getMessage().startsWith("Deadlock found when trying to get lock"))) {
                    if (autoCommit) {
                        // rollback() without a savepoint argument undoes all uncommitted work on
                        // the connection, not only this statement, before the attempt is repeated.
                        rollback();
                    }
                    changes = 0;
                    tries++;
                    Thread.sleep(500);
                } else {
                    throw ex;
                }
            }

        } while (tries > -1 && tries < UPDATE_TRIES);

        // This is reached only after the 50th retryable failure. At 500 ms per sleep that is about
        // 25 seconds of waiting before giving up. A successful attempt breaks out with tries below
        // the limit.
        if (tries == UPDATE_TRIES) {
            throw new Exception("Unable to get lock for update: " + preparedStatement.toString());
        }

        if (autoCommit == true) {
            commit();
        }

        return changes;
    }

    @Override
    public void setStatementField(PreparedStatement preparedStatement, DatabaseConnection sourceConnection, int resultSet, int sourceColumnIndex, int destinationColumnIndex, int dataType) throws Exception {
        switch (dataType) {
            case Types.NULL:
                // A NULL source type is always bound as an INTEGER null.
                preparedStatement.setNull(destinationColumnIndex, Types.INTEGER);
                break;
            case Types.TINYINT:
                setStatementField(preparedStatement, destinationColumnIndex, sourceConnection.readIntegerField(resultSet, sourceColumnIndex - 1), dataType);
                break;
            case Types.BIGINT:
            case Types.INTEGER:
                setStatementField(preparedStatement, destinationColumnIndex, sourceConnection.readLongField(resultSet, sourceColumnIndex - 1), dataType);
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                setStatementField(preparedStatement, destinationColumnIndex, sourceConnection.readDoubleField(resultSet, sourceColumnIndex - 1), dataType);
                break;
            // BIT is carried over as its string form, not as a boolean.
            case Types.BIT:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                setStatementField(preparedStatement, destinationColumnIndex, sourceConnection.readStringField(resultSet, sourceColumnIndex - 1), dataType);
                break;
            case Types.DATE:
                setStatementField(preparedStatement, destinationColumnIndex, sourceConnection.readDateField(resultSet, sourceColumnIndex - 1), dataType);
                break;
            case Types.TIME:
                setStatementField(preparedStatement, destinationColumnIndex, sourceConnection.readTimeField(resultSet, sourceColumnIndex - 1), dataType);
                break;
            case Types.TIMESTAMP:
                setStatementField(preparedStatement, destinationColumnIndex, sourceConnection.readTimestampField(resultSet, sourceColumnIndex - 1), dataType);
                break;
            default:
                throw new Exception("Unknown SQL Data Type: " + dataType);
        }
    }

    /**
     * The value's runtime class, not dataType, picks the setter. dataType is used only for
     * setNull. Types outside this list, including Boolean and BigDecimal, are rejected.
     */
    public void setStatementField(PreparedStatement preparedStatement, int destinationColumnIndex, Object objectValue, int dataType) throws Exception {
        if (objectValue == null) {
            preparedStatement.setNull(destinationColumnIndex, dataType);
        } else {
            if (objectValue instanceof Integer) {
                preparedStatement.setInt(destinationColumnIndex, (Integer) objectValue);
            } else if (objectValue instanceof Long) {
                preparedStatement.setLong(destinationColumnIndex, (Long) objectValue);
            } else if (objectValue instanceof Double) {
                preparedStatement.setDouble(destinationColumnIndex, (Double) objectValue);
            } else if (objectValue instanceof String) {
                preparedStatement.setString(destinationColumnIndex, (String) objectValue);
            } else if (objectValue instanceof java.sql.Date) {
                preparedStatement.setDate(destinationColumnIndex, (java.sql.Date) objectValue);
            } else if (objectValue instanceof java.sql.Time) {
                preparedStatement.setTime(destinationColumnIndex, (java.sql.Time) objectValue);
            } else if (objectValue instanceof java.sql.Timestamp) {
                preparedStatement.setTimestamp(destinationColumnIndex, (java.sql.Timestamp) objectValue);
            } else {
                throw new Exception("Unknown Object Type: " + objectValue.toString());
            }
        }
    }

    /**
     * Used to read an integer field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnName Field name to parse for an integer value.
     *
     * @return Integer field result from query, null for SQL NULL.
     *
     * @throws Exception
     */
    @Override
    public Integer readIntegerField(int resultSet, String columnName) throws Exception {
        // wasNull must follow the getInt on the same result set directly, because it reports on
        // the last value read. SQL NULL becomes null instead of 0.
        int result = resultSets[resultSet].getInt(columnName);
        if (resultSets[resultSet].wasNull()) {
            return null;
        }
        return result;
    }

    /**
     * Used to read an integer field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnIndex Zero-based column index to parse for an integer value.
     *
     * @return Integer field result from query, null for SQL NULL.
     *
     * @throws Exception
     */
    @Override
    public Integer readIntegerField(int resultSet, int columnIndex) throws Exception {
        int result = resultSets[resultSet].getInt(columnIndex + 1);
        if (resultSets[resultSet].wasNull()) {
            return null;
        }
        return result;
    }

    @Override
    public int readIntField(int resultSet, String columnName) throws Exception {
        return resultSets[resultSet].getInt(columnName);
    }

    /**
     * Zero-based column index, shifted to JDBC's one-based numbering. A SQLException yields 0,
     * unlike the by-name variant, which propagates it.
     */
    @Override
    public int readIntField(int resultSet, int columnIndex) throws Exception {
        try {
            return resultSets[resultSet].getInt(columnIndex + 1);
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Used to read an long field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnName Field name to parse for an long value.
     *
     * @return Long field result from query.
     *
     * @throws Exception
     */
    @Override
    public long readLongField(int resultSet, String columnName) throws Exception {
        return resultSets[resultSet].getLong(columnName);
    }

    /**
     * Used to read an long field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnIndex Zero-based column index to parse for an long value.
     *
     * @return Long field result from query.
     *
     * @throws Exception
     */
    @Override
    public long readLongField(int resultSet, int columnIndex) throws Exception {
        return resultSets[resultSet].getLong(columnIndex + 1);
    }

    @Override
    public Date readDateField(int resultSet, String columnName) throws Exception {
        return resultSets[resultSet].getDate(columnName);
    }

    @Override
    public Date readDateField(int resultSet, int columnIndex) throws Exception {
        return resultSets[resultSet].getDate(columnIndex + 1);
    }

    @Override
    public Time readTimeField(int resultSet, String columnName) throws Exception {
        return resultSets[resultSet].getTime(columnName);
    }

    @Override
    public Time readTimeField(int resultSet, int columnIndex) throws Exception {
        return resultSets[resultSet].getTime(columnIndex + 1);
    }

    @Override
    public Timestamp readTimestampField(int resultSet, String columnName) throws Exception {
        return resultSets[resultSet].getTimestamp(columnName);
    }

    @Override
    public Timestamp readTimestampField(int resultSet, int columnIndex) throws Exception {
        return resultSets[resultSet].getTimestamp(columnIndex + 1);
    }

    @Override
    public GregorianCalendar readDateFieldToGregorianCalendar(int resultSet, String columnName) throws Exception {
        // Returns null both for SQL NULL and for any SQLException, so null does not distinguish a
        // missing value from a read error.
        try {
            GregorianCalendar date = new GregorianCalendar();
            if (resultSets[resultSet].getDate(columnName) == null) {
                return null;
            }
            date.setTimeInMillis(resultSets[resultSet].getDate(columnName).getTime());
            return date;
        } catch (SQLException ex) {
            return null;
        }
    }

    @Override
    public GregorianCalendar readDateFieldToGregorianCalendar(int resultSet, int columnIndex) throws Exception {
        try {
            GregorianCalendar date = new GregorianCalendar();
            if (resultSets[resultSet].getDate(columnIndex + 1) == null) {
                return null;
            }
            date.setTimeInMillis(resultSets[resultSet].getDate(columnIndex + 1).getTime());
            return date;
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Used to read an timestamp field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnName Field name to parse a timestamp value.
     *
     * @return Timestamp field result from query.
     *
     * @throws Exception
     */
    @Override
    public GregorianCalendar readTimestampFieldToGregorianCalendar(int resultSet, String columnName) throws Exception {
        // Returns null both for SQL NULL and for any SQLException, in the calendar's default time
        // zone.
        try {
            GregorianCalendar date = new GregorianCalendar();
            if (resultSets[resultSet].getTimestamp(columnName) == null) {
                return null;
            }
            date.setTimeInMillis(resultSets[resultSet].getTimestamp(columnName).getTime());
            return date;
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Used to read an timestamp field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnIndex Zero-based column index to parse for a timestamp value.
     *
     * @return Timestamp field result from query.
     *
     * @throws Exception
     */
    @Override
    public GregorianCalendar readTimestampFieldToGregorianCalendar(int resultSet, int columnIndex) throws Exception {
        try {
            GregorianCalendar date = new GregorianCalendar();
            if (resultSets[resultSet].getTimestamp(columnIndex + 1) == null) {
                return null;
            }
            date.setTimeInMillis(resultSets[resultSet].getTimestamp(columnIndex + 1).getTime());
            return date;
        } catch (SQLException ex) {
            return null;
        }
    }

    /**
     * Used to read a decimal field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnName Field name to parse for a double value.
     *
     * @return Double field result from query.
     *
     * @throws Exception
     */
    @Override
    public double readDoubleField(int resultSet, String columnName) throws Exception {
        // A SQLException, such as an unknown column, yields 0, which cannot be told apart from a
        // stored zero.
        try {
            return resultSets[resultSet].getDouble(columnName);
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Used to read a decimal field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnIndex Zero-based column index to parse for a double value.
     *
     * @return Double field result from query.
     *
     * @throws Exception
     */
    @Override
    public double readDoubleField(int resultSet, int columnIndex) throws Exception {
        try {
            return resultSets[resultSet].getDouble(columnIndex + 1);
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Used to read a string field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnName Field name to parse for a string value.
     *
     * @return String field result from query.
     *
     * @throws Exception
     */
    @Override
    public String readStringField(int resultSet, String columnName) throws Exception {
        // Only a NullPointerException is caught. It is logged to standard output with the slot and
        // column, then rethrown. SQLExceptions pass straight through.
        try {
            return resultSets[resultSet].getString(columnName);
        } catch (NullPointerException ex) {
            System.out.println("Result Set: " + resultSet);
            if (columnName == null) {
                System.out.println("Column Name: IS NULL");
            } else {
                System.out.println("Column Name: " + columnName);
            }
            if (resultSets[resultSet] == null) {
                System.out.println("ResultSet Object: IS NULL");
            } else {
                System.out.println("ResultSet Object: Is not NULL");
            }
            throw ex;
        }
    }

    /**
     * Used to read a string field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnIndex Zero-based column index to parse for a string value.
     *
     * @return String field result from query.
     *
     * @throws Exception
     */
    @Override
    public String readStringField(int resultSet, int columnIndex) throws Exception {
        // A SQLException yields "", while SQL NULL yields null.
        try {
            return resultSets[resultSet].getString(columnIndex + 1);
        } catch (SQLException ex) {
            return "";
        }
    }

    /**
     * Used to read a boolean field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnName Field name to parse for a boolean value.
     *
     * @return Boolean field result from query.
     *
     * @throws Exception
     */
    @Override
    public boolean readBooleanField(int resultSet, String columnName) throws Exception {
        String data = resultSets[resultSet].getString(columnName);
        // Only "T", "Y", "Yes", "YES", "yes" and "1" count as true. Any other text, including "N",
        // and SQL NULL read as false.
        return data != null && (data.equals("T") || data.equals("Y") || data.equals("Yes") || data.equals("YES") || data.equals("yes") || data.equals("1"));
    }

    /**
     * Used to read a boolean field in a result set.
     *
     * @param resultSet ResultSet ID to read.
     * @param columnIndex Zero-based column index to parse for a boolean value.
     *
     * @return Boolean field result from query.
     *
     * @throws Exception
     */
    @Override
    public boolean readBooleanField(int resultSet, int columnIndex) throws Exception {
        String data = resultSets[resultSet].getString(columnIndex + 1);
        // The same values as the by-name variant count as true.
        return data != null && (data.equals("T") || data.equals("Y") || data.equals("Yes") || data.equals("YES") || data.equals("yes") || data.equals("1"));
    }

    /**
     * Used to determine how many columns were returned from query result.
     *
     * @param resultSet ResultSet ID to obtain metadata from.
     *
     * @return Column count of query result.
     *
     * @throws Exception
     */
    @Override
    public int getColumnCount(int resultSet) throws Exception {
        return resultSets[resultSet].getMetaData().getColumnCount();
    }

    @Override
    public String getColumnType(int resultSet, int index) throws Exception {
        // index is zero-based, from 0 to getColumnCount - 1.
        return resultSets[resultSet].getMetaData().getColumnTypeName(index + 1);
    }

    /**
     * Used to determine the display size of a specified column.
     *
     * @param resultSet ResultSet ID to obtain metadata from.
     * @param index Column index to obtain metadata from.
     *
     * @return Maximum characters that can be displayed of the specified column.
     *
     * @throws Exception
     */
    @Override
    public int getColumnDisplaySize(int resultSet, int index) throws Exception {
        return resultSets[resultSet].getMetaData().getColumnDisplaySize(index + 1);
    }

    @Override
    public String getColumnName(int resultSet, int index) throws Exception {
        return resultSets[resultSet].getMetaData().getColumnName(index + 1);
    }

    /**
     * Used to select data from the database and parse result to boolean.
     *
     * @param field
     * @param selectStatement
     *
     * @return Boolean result from query. FALSE for EOF.
     *
     * @throws Exception
     */
    @Override
    public boolean selectBoolean(String selectStatement, String field) throws Exception {
        try (PreparedStatement preparedStatement = prepareStatementOld(selectStatement)) {
            return selectBoolean(preparedStatement, field);
        }
    }

    /**
     * Used to select data from the database and parse result to boolean.
     *
     * @param statementIndex
     * @param field
     * @return Boolean result from query. FALSE for EOF.
     *
     * @throws Exception
     */
    @Override
    public boolean selectBoolean(int statementIndex, String field) throws Exception {
        return selectBoolean(preparedStatements.getPreparedStatement(statementIndex), field);
    }

    /**
     * Used to select data from the database and parse result to boolean.
     *
     * @param field
     * @param selectStatement
     *
     * @return Boolean result from query. FALSE for EOF.
     *
     * @throws Exception
     */
    @Override
    public boolean selectBoolean(PreparedStatement selectStatement, String field) throws Exception {
        // Only the first row is read. No row returns false, the same as a false value.
        boolean resultFound = false;
        boolean result = false;
        int resultSet = openResultSet(selectStatement);
        try {
            if (resultSetNext(resultSet)) {
                result = readBooleanField(resultSet, field);
                resultFound = true;
            }
        } finally {
            closeResultSet(resultSet);
        }

        if (resultFound == false) {
            return false;
        }

        return result;
    }

    /**
     * Used to select data from the database and parse result to integer.
     *
     * @param field
     * @param selectStatement
     *
     * @return Integer result from query. 0 for EOF.
     *
     * @throws Exception
     */
    @Override
    public int selectInt(String selectStatement, String field) throws Exception {
        try (PreparedStatement preparedStatement = prepareStatementOld(selectStatement)) {
            return selectInt(preparedStatement, field);
        }
    }

    /**
     * Used to select data from the database and parse result to integer.
     *
     * @param statementIndex
     * @param field
     * @return Integer result from query. 0 for EOF.
     *
     * @throws Exception
     */
    @Override
    public int selectInt(int statementIndex, String field) throws Exception {
        return selectInt(preparedStatements.getPreparedStatement(statementIndex), field);
    }

    /**
     * Used to select data from the database and parse result to integer.
     *
     * @param field
     * @param selectStatement
     *
     * @return Integer result from query. 0 for EOF.
     *
     * @throws Exception
     */
    @Override
    public int selectInt(PreparedStatement selectStatement, String field) throws Exception {
        // Only the first row is read. No row returns 0, the same as a stored zero.
        boolean resultFound = false;
        int result = 0;
        int resultSet = openResultSet(selectStatement);

        try {
            if (resultSetNext(resultSet)) {
                result = readIntField(resultSet, field);
                resultFound = true;
            }
        } finally {
            closeResultSet(resultSet);
        }

        if (resultFound == false) {
            return 0;
        }

        return result;
    }

    /**
     * Used to select data from the database and parse result to long.
     *
     * @param field
     * @param selectStatement
     *
     * @return Long result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public long selectLong(String selectStatement, String field) throws Exception {
        try (PreparedStatement preparedStatement = prepareStatementOld(selectStatement)) {
            return selectLong(preparedStatement, field);
        }
    }

    /**
     * Used to select data from the database and parse result to long.
     *
     * @param statementIndex
     * @param field
     * @return Long result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public long selectLong(int statementIndex, String field) throws Exception {
        return selectLong(preparedStatements.getPreparedStatement(statementIndex), field);
    }

    /**
     * Used to select data from the database and parse result to long.
     *
     * @param field
     * @param selectStatement
     *
     * @return Long result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public long selectLong(PreparedStatement selectStatement, String field) throws Exception {
        // Only the first row is read. The slot is freed before the no-row exception is thrown.
        boolean resultFound = false;
        long result = 0;
        int resultSet = openResultSet(selectStatement);
        try {
            if (resultSetNext(resultSet)) {
                result = readLongField(resultSet, field);
                resultFound = true;
            }
        } finally {
            closeResultSet(resultSet);
        }

        if (resultFound == false) {
            throw new Exception("No result for: " + selectStatement.toString());
        }

        return result;
    }

    /**
     * Used to select data from the database and parse result to double.
     *
     * @param field
     * @param selectStatement
     *
     * @return Double result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public double selectDouble(String selectStatement, String field) throws Exception {
        try (PreparedStatement preparedStatement = prepareStatementOld(selectStatement)) {
            return selectDouble(preparedStatement, field);
        }
    }

    /**
     * Used to select data from the database and parse result to double.
     *
     * @param statementIndex
     * @param field
     * @return Double result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public double selectDouble(int statementIndex, String field) throws Exception {
        return selectDouble(preparedStatements.getPreparedStatement(statementIndex), field);
    }

    /**
     * Used to select data from the database and parse result to double.
     *
     * @param field
     * @param selectStatement
     *
     * @return Double result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public double selectDouble(PreparedStatement selectStatement, String field) throws Exception {
        boolean resultFound = false;
        double result = 0;
        int resultSet = openResultSet(selectStatement);
        try {
            if (resultSetNext(resultSet)) {
                result = readDoubleField(resultSet, field);
                resultFound = true;
            }
        } finally {
            closeResultSet(resultSet);
        }

        if (resultFound == false) {
            throw new Exception("No result for: " + selectStatement.toString());
        }

        return result;
    }

    /**
     * Used to select data from the database and parse result to string.
     *
     * @param field
     * @param selectStatement
     *
     * @return String result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public String selectString(String selectStatement, String field) throws Exception {
        try (PreparedStatement preparedStatement = prepareStatementOld(selectStatement)) {
            return selectString(preparedStatement, field);
        }
    }

    /**
     * Used to select data from the database and parse result to string.
     *
     * @param statementIndex
     * @param field
     * @return String result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public String selectString(int statementIndex, String field) throws Exception {
        return selectString(preparedStatements.getPreparedStatement(statementIndex), field);
    }

    /**
     * Used to select data from the database and parse result to string.
     *
     * @param field
     * @param selectStatement
     *
     * @return String result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public String selectString(PreparedStatement selectStatement, String field) throws Exception {
        boolean resultFound = false;
        String result = "";
        int resultSet = openResultSet(selectStatement);
        try {
            if (resultSetNext(resultSet)) {
                result = readStringField(resultSet, field);
                resultFound = true;
            }
        } finally {
            closeResultSet(resultSet);
        }

        if (resultFound == false) {
            throw new Exception("No result for: " + selectStatement.toString());
        }

        return result;
    }

    /**
     * Used to select data from the database and parse result to DateTime.
     *
     * @param field
     * @param selectStatement
     *
     * @return DateTime result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public GregorianCalendar selectDateTime(String selectStatement, String field) throws Exception {
        try (PreparedStatement preparedStatement = prepareStatementOld(selectStatement)) {
            return selectDateTime(preparedStatement, field);
        }
    }

    /**
     * Used to select data from the database and parse result to DateTime.
     *
     * @param statementIndex
     * @param field
     * @return DateTime result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public GregorianCalendar selectDateTime(int statementIndex, String field) throws Exception {
        return selectDateTime(preparedStatements.getPreparedStatement(statementIndex), field);
    }

    /**
     * Used to select data from the database and parse result to DateTime.
     *
     * @param field
     * @param selectStatement
     *
     * @return DateTime result from query.
     *
     * @throws Exception if the query returns no row.
     */
    @Override
    public GregorianCalendar selectDateTime(PreparedStatement selectStatement, String field) throws Exception {
        // The result may still be null when the row exists but the field is SQL NULL or
        // unreadable.
        boolean resultFound = false;
        GregorianCalendar result = null;
        int resultSet = openResultSet(selectStatement);
        try {
            if (resultSetNext(resultSet)) {
                result = readTimestampFieldToGregorianCalendar(resultSet, field);
                resultFound = true;
            }
        } finally {
            closeResultSet(resultSet);
        }

        if (resultFound == false) {
            throw new Exception("No result for: " + selectStatement.toString());
        }

        return result;
    }

    /**
     * TYPE_LIST is indexed by these constants, so its order must match them. TYPE_UNKNOWN has no
     * entry.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_MYSQL = 0;
    public static final int TYPE_DB2 = 1;
    public static final int TYPE_HSQLDB = 2;
    public static final String[] TYPE_LIST = {"MySQL", "DB2", "HSQLDB"};

    /**
     * Decided by runtime subclass, so a further subclass of one of these reports that parent's
     * type.
     */
    public int getType() {
        if (this instanceof MySQLConnection) {
            return TYPE_MYSQL;
        } else if (this instanceof DB2Connection) {
            return TYPE_DB2;
        } else if (this instanceof HSQLDBConnection) {
            return TYPE_HSQLDB;
        } else {
            return TYPE_UNKNOWN;
        }
    }

    public boolean testConnectionOpen() throws Exception {
        // connection must be non-null here. A closed connection is reported without a round trip;
        // otherwise the subclass query decides.
        if (connection.isClosed()) {
            return false;
        } else {
            return runTestQuery();
        }
    }

    protected abstract boolean runTestQuery() throws Exception;

    /**
     * Returns null for an unknown type. DB2 and HSQLDB take no port.
     */
    public static DatabaseConnection getInstance(int type, String username, String password, String server, int port, String schema) {
        switch (type) {
            case TYPE_MYSQL:
                return new MySQLConnection(username, password, server, port, schema);
            case TYPE_DB2:
                return new DB2Connection(username, password, server, schema);
            case TYPE_HSQLDB:
                return new HSQLDBConnection(username, password, server, schema);
            default:
                return null;
        }
    }

    @Override
    public String getBooleanString(boolean data) {
        if (data == true) {
            return "Y";
        } else {
            return "N";
        }
    }

    /**
     * Pads with leading zeros and never truncates. Example: 7 with length 2 gives "07", and 123
     * with length 2 stays "123".
     */
    public static String leftPadNumber(int number, int length) {
        String numberString = Integer.toString(number);
        while (numberString.length() < length) {
            numberString = "0" + numberString;
        }
        return numberString;
    }

    /**
     * data must not be null. Trims, doubles single quotes for use inside a SQL string literal,
     * then truncates; maxLength of 0 or less means no limit. Example: "  O'Neil " with 0 gives
     * "O''Neil".
     */
    public static String fixStringData(String data, int maxLength) {
        data = data.trim();
        data = data.replaceAll("'", "''");
        if (maxLength > 0 && data.length() > maxLength) {
            data = data.substring(0, maxLength);
        }
        return data;
    }

    @Override
    public String fixStringDataPreparedStatement(String data, int maxLength) {
        data = data.trim();
        if (maxLength > 0 && data.length() > maxLength) {
            data = data.substring(0, maxLength);
        }
        return data;
    }

    @Override
    public String getDate(GregorianCalendar date) {
        if (date == null) {
            date = new GregorianCalendar();
        }
        return date.get(GregorianCalendar.YEAR) + "-" + leftPadNumber(date.get(GregorianCalendar.MONTH) + 1, 2) + "-" + leftPadNumber(date.get(GregorianCalendar.DAY_OF_MONTH), 2);
    }

    @Override
    public String addToWhereClause(String whereClause, String condition, String link) {
        if (!condition.equals("")) {
            if (whereClause.equals("")) {
                whereClause = " WHERE ";
            } else {
                whereClause += " " + link + " ";
            }

            whereClause += condition + " ";
        }
        return whereClause;
    }

    /**
     * Every call first checks the connection with isClosed and the subclass test query. On
     * failure, cached statements are closed because they belong to the dead connection, then
     * open() binds the cache to the new one. If that still fails, nothing is returned.
     */
    protected Connection getConnection() throws Exception {
        if (!testConnectionOpen()) {
            preparedStatements.closeAllPreparedStatements();
            open();
            if (testConnectionOpen() == false) {
                throw new Exception("Connection is closed and could not be reopened.");
            }
        }
        return connection;
    }

    protected void setConnection(Connection connection) {
        this.connection = connection;
    }

    @Override
    public String getUsername() {
        return username;
    }

    protected String getPassword() {
        return password;
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getSchema() {
        return schema;
    }
}
