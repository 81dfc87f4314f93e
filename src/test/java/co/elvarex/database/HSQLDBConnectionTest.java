/*
 * Checks the behavior that DatabaseConnection shares among all database types, against an
 * in-memory HSQLDB database. setUp rebuilds the PUBLIC schema with an item table that has one
 * column per type read back. It adds a full row with id 1 and a row with id 2 that holds only id
 * and flag, so that reads of SQL NULL can be checked; tearDown closes the connection. Most
 * operations are run in three forms: SQL text, an int handle from prepareStatement, and a
 * PreparedStatement from prepareStatementOld. The result set slots, typed reads by name and by
 * zero-based index, single-row quick selects, copying between connections and the SQL text helpers
 * are covered too.
 */
package co.elvarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs that DatabaseConnection shares between all databases, run through HSQLDB in memory.
 */
public class HSQLDBConnectionTest {
	/**
	 * Every connection opened on this URL reaches the same in-memory data, which is how the second
	 * connection in copiesFieldsBetweenConnections sees the item table.
	 */
	private static final String URL = "jdbc:hsqldb:mem:backend";

	private DatabaseConnection db;

	@Before
	public void setUp() throws Exception {
		// For HSQLDB the server argument carries the whole JDBC URL, so the port is 0 and there is
		// no schema.
		db = DatabaseConnection.getInstance(DatabaseConnection.TYPE_HSQLDB, "SA", "", URL, 0, null);
		assertTrue(db.open());
		// Dropping the default schema with CASCADE removes whatever earlier tests left, so each
		// test starts from the same two rows.
		db.update("DROP SCHEMA PUBLIC CASCADE", true);
		db.update("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20), flag CHAR(3), qty INT, big BIGINT, price DOUBLE, "
				+ "made_on DATE, made_at TIME, stamp TIMESTAMP)", true);
		// The column order fixes the zero-based indexes that the index reads use: id 0, name 1,
		// flag 2, qty 3, big 4, price 5, made_on 6, made_at 7, stamp 8. The value of big does not
		// fit in an int.
		db.update("INSERT INTO item VALUES (1, 'one', 'YES', 5, 10000000000, 1.5, DATE '2026-12-17', TIME '13:45:09', TIMESTAMP '2026-12-17 13:45:09')", true);
		// Row 2 has a lower-case flag and NULL in every other column, so it serves the
		// case-insensitive boolean test and the NULL tests.
		db.update("INSERT INTO item (id, flag) VALUES (2, 'yes')", true);
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static int count(DatabaseConnection connection) throws Exception {
		// Giving COUNT the alias n lets selectInt read the count by column name.
		return connection.selectInt("SELECT COUNT(*) AS n FROM item", "n");
	}

	@Test
	public void opensAndCloses() throws Exception {
		assertTrue(db.testConnectionOpen());
		assertTrue(db.close());
		assertFalse(db.testConnectionOpen());
		assertTrue(db.openNoError());
		assertTrue(db.testConnectionOpen());
		// A URL that no driver accepts makes openNoError return false instead of throwing.
		assertFalse(new HSQLDBConnection("SA", "", "jdbc:none:nowhere").openNoError());
	}

	@Test
	public void choosesAConnectionByType() {
		assertEquals(DatabaseConnection.TYPE_HSQLDB, db.getType());
		assertEquals("HSQLDB", DatabaseConnection.TYPE_LIST[db.getType()]);
		DatabaseConnection mysql = DatabaseConnection.getInstance(DatabaseConnection.TYPE_MYSQL, "u", "p", "localhost", 3306, "s");
		assertEquals("MySQL", DatabaseConnection.TYPE_LIST[mysql.getType()]);
		DatabaseConnection db2 = DatabaseConnection.getInstance(DatabaseConnection.TYPE_DB2, "u", "p", "localhost", 0, "s");
		assertEquals("DB2", DatabaseConnection.TYPE_LIST[db2.getType()]);
		// An unknown type gives null rather than a connection.
		assertNull(DatabaseConnection.getInstance(DatabaseConnection.TYPE_UNKNOWN, "u", "p", "localhost", 0, "s"));
	}

	@Test
	public void executesByTextHandleAndStatement() throws Exception {
		db.execute("INSERT INTO item (id) VALUES (3)");
		int handle = db.prepareStatement("INSERT INTO item (id) VALUES (?)");
		// The handle is only an int key, so the statement behind it is fetched to bind its
		// parameter.
		db.getPreparedStatement(handle).setInt(1, 4);
		db.execute(handle);
		PreparedStatement statement = db.prepareStatementOld("INSERT INTO item (id) VALUES (5)");
		db.execute(statement);
		// Two rows from setUp plus three inserts, one per form, give 5.
		assertEquals(5, count(db));
	}

	@Test
	public void keepsPreparedStatementsByHandle() throws Exception {
		int first = db.prepareStatement("SELECT name FROM item WHERE id = ?");
		int second = db.prepareStatement("SELECT flag FROM item WHERE id = ?");
		// The ints are boxed for assertNotSame, and small equal values share a cached Integer, so
		// this fails exactly when the two handles are equal.
		assertNotSame(first, second);
		// The same handle gives back the same statement object each time, not a freshly prepared
		// one.
		assertSame(db.getPreparedStatement(first), db.getPreparedStatement(first));
		assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, db.prepareStatementOld("SELECT 1 FROM item").getResultSetType());
		try {
			// Invalid SQL has to fail when it is prepared, before any execute.
			db.prepareStatement("SELECT nothing FROM nowhere");
			fail("invalid SQL must fail when it is prepared");
		} catch (Exception expected) {
		}
	}

	@Test
	public void updatesRowsInEveryForm() throws Exception {
		assertEquals(2, db.update("UPDATE item SET qty = 1", true));
		int handle = db.prepareStatement("INSERT INTO item (id) VALUES (?)");
		db.getPreparedStatement(handle).setInt(1, 3);
		// A single execution through a handle reports the one row it inserted.
		assertEquals(1, db.update(handle, true));
		PreparedStatement batch = db.getPreparedStatement(handle);
		batch.setInt(1, 4);
		batch.addBatch();
		batch.setInt(1, 5);
		batch.addBatch();
		// The third argument true runs the two queued inserts as a batch, and the expected result
		// is 2, one per queued row.
		assertEquals(2, db.update(handle, true, true));
		PreparedStatement delete = db.prepareStatementOld("DELETE FROM item WHERE id > 3");
		assertEquals(2, db.update(delete, true));
		// The first run of the DELETE removed ids 4 and 5, so a second, non-batch run finds no
		// rows and reports 0.
		assertEquals(0, db.update(delete, true, false));
		// 2 rows, plus 1, plus 2 from the batch, minus the 2 deleted, leaves 3.
		assertEquals(3, count(db));
	}

	@Test
	public void rollsBackAndCommits() throws Exception {
		db.startTransaction();
		// Passing false leaves the delete uncommitted, so the rollback below can undo it.
		db.update("DELETE FROM item", false);
		assertEquals(0, count(db));
		db.rollback();
		assertEquals(2, count(db));
		db.update("DELETE FROM item WHERE id = 2", false);
		db.commit();
		// A rollback after commit has nothing to undo, so the count stays at 1.
		db.rollback();
		assertEquals(1, count(db));
	}

	@Test
	public void closesTheStatementsItPreparesFromText() throws Exception {
		final List<Statement> statements = new ArrayList<Statement>();
		// Overriding setConnection wraps the JDBC connection in a dynamic proxy that records every
		// Statement the connection creates. Null is passed through unwrapped, so close can still
		// clear the connection.
		DatabaseConnection recorded = new HSQLDBConnection("SA", "", URL) {
			@Override
			protected void setConnection(Connection connection) {
				super.setConnection(connection == null ? null : (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] {Connection.class}, (proxy, method, args) -> {
							// Each call is forwarded unchanged, and only results that are
							// Statements, PreparedStatements included, are recorded.
							Object result = method.invoke(connection, args);
							if (result instanceof Statement) {
								statements.add((Statement) result);
							}
							return result;
						}));
			}
		};
		assertTrue(recorded.open());
		recorded.execute("UPDATE item SET qty = 2");
		recorded.prepareStatement("SELECT id FROM item");
		recorded.closeResultSet(recorded.openResultSet("SELECT id FROM item"));
		assertEquals(2, recorded.selectInt("SELECT qty FROM item", "qty"));
		recorded.commit();
		// The calls above must create exactly five statements, and all of them must be closed once
		// commit returns.
		assertEquals(5, statements.size());
		for (Statement statement : statements) {
			assertTrue(statement.isClosed());
		}
		recorded.close();
	}

	@Test
	public void walksResultSets() throws Exception {
		int byText = db.openResultSet("SELECT id FROM item ORDER BY id");
		int byHandle = db.openResultSet(db.prepareStatement("SELECT id FROM item ORDER BY id"));
		int byStatement = db.openResultSet(db.prepareStatementOld("SELECT id FROM item ORDER BY id"));
		// Result sets get slot numbers counting from 0 in the order they are opened, whatever form
		// opened them.
		assertEquals(0, byText);
		assertEquals(1, byHandle);
		assertEquals(2, byStatement);
		assertEquals(1, db.getResultSetMetaData(byText).getColumnCount());
		assertTrue(db.resultSetNext(byText));
		assertTrue(db.resultSetNext(byText));
		assertEquals(2, db.readIntField(byText, "id"));
		// The query returns only two rows, so a third next gives false.
		assertFalse(db.resultSetNext(byText));
		db.resultSetBeforeFirst(byText);
		// Position 2 lands on the second row, id 2, so positions count from 1, as in JDBC's
		// absolute positioning.
		db.setResultsetCursor(byText, 2);
		assertEquals(2, db.readIntField(byText, "id"));
		db.closeResultSet(byHandle);
		// Closing slot 1 frees it, and the next open takes that freed slot.
		assertEquals(byHandle, db.openResultSet("SELECT id FROM item"));
	}

	@Test
	public void refusesTheTwentyFirstResultSet() throws Exception {
		// This loop fills every slot, numbered 0 to MAX_RESULT_SETS minus 1, so the open that
		// follows has no slot left.
		for (int i = 0; i < DatabaseConnection.MAX_RESULT_SETS; i++) {
			db.openResultSet("SELECT id FROM item");
		}
		try {
			db.openResultSet("SELECT id FROM item");
			fail("the 21st result set must be refused");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith("Cannot execute query; too many Result Sets open!"));
		}
		db.closeResultSet(7);
		// Closing slot 7 frees only that one, so the next open must reuse 7.
		assertEquals(7, db.openResultSet("SELECT id FROM item"));
	}

	@Test
	public void readsFieldsByNameAndIndex() throws Exception {
		// SELECT * keeps the table's column order, so the index reads below match the indexes set
		// in setUp.
		int rs = db.openResultSet("SELECT * FROM item WHERE id = 1");
		assertTrue(db.resultSetNext(rs));
		assertEquals(Integer.valueOf(1), db.readIntegerField(rs, "id"));
		assertEquals(Integer.valueOf(1), db.readIntegerField(rs, 0));
		assertEquals(5, db.readIntField(rs, "qty"));
		assertEquals(5, db.readIntField(rs, 3));
		// Ten billion is beyond the int range, so it is read with readLongField.
		assertEquals(10000000000L, db.readLongField(rs, "big"));
		assertEquals(10000000000L, db.readLongField(rs, 4));
		assertEquals(1.5, db.readDoubleField(rs, "price"), 0);
		assertEquals(1.5, db.readDoubleField(rs, 5), 0);
		assertEquals("one", db.readStringField(rs, "name"));
		assertEquals("one", db.readStringField(rs, 1));
		assertTrue(db.readBooleanField(rs, "flag"));
		assertEquals("2026-12-17", db.readDateField(rs, "made_on").toString());
		assertEquals("2026-12-17", db.readDateField(rs, 6).toString());
		assertEquals("13:45:09", db.readTimeField(rs, "made_at").toString());
		assertEquals("13:45:09", db.readTimeField(rs, 7).toString());
		// Timestamp.toString always shows a fraction of a second, here .0.
		assertEquals("2026-12-17 13:45:09.0", db.readTimestampField(rs, "stamp").toString());
		assertEquals("2026-12-17 13:45:09.0", db.readTimestampField(rs, 8).toString());
		GregorianCalendar day = db.readDateFieldToGregorianCalendar(rs, "made_on");
		assertEquals(17, day.get(GregorianCalendar.DAY_OF_MONTH));
		assertEquals(day, db.readDateFieldToGregorianCalendar(rs, 6));
		GregorianCalendar stamp = db.readTimestampFieldToGregorianCalendar(rs, "stamp");
		assertEquals(13, stamp.get(GregorianCalendar.HOUR_OF_DAY));
		assertEquals(stamp, db.readTimestampFieldToGregorianCalendar(rs, 8));
	}

	@Test
	public void readsYesAsTrueByNameAndByIndex() throws Exception {
		int rs = db.openResultSet("SELECT flag FROM item ORDER BY id");
		while (db.resultSetNext(rs)) {
			assertTrue(db.readBooleanField(rs, "flag"));
			assertTrue(db.readBooleanField(rs, 0));
		}
	}

	@Test
	public void readsSqlNullAsNull() throws Exception {
		int rs = db.openResultSet("SELECT * FROM item WHERE id = 2");
		assertTrue(db.resultSetNext(rs));
		// On row 2, readIntegerField gives null for NULL while readIntField gives 0, and the other
		// reads give null or false.
		assertNull(db.readIntegerField(rs, "qty"));
		assertNull(db.readIntegerField(rs, 3));
		assertEquals(0, db.readIntField(rs, "qty"));
		assertNull(db.readStringField(rs, "name"));
		assertFalse(db.readBooleanField(rs, "name"));
		assertFalse(db.readBooleanField(rs, 1));
		assertNull(db.readDateFieldToGregorianCalendar(rs, "made_on"));
		assertNull(db.readDateFieldToGregorianCalendar(rs, 6));
		assertNull(db.readTimestampFieldToGregorianCalendar(rs, "stamp"));
		assertNull(db.readTimestampFieldToGregorianCalendar(rs, 8));
	}

	@Test
	public void readsColumnMetadata() throws Exception {
		int rs = db.openResultSet("SELECT id, name FROM item");
		assertEquals(2, db.getColumnCount(rs));
		assertEquals("INTEGER", db.getColumnType(rs, 0));
		assertEquals("VARCHAR", db.getColumnType(rs, 1));
		// HSQLDB folds unquoted identifiers to upper case, so the name comes back as NAME. The
		// VARCHAR(20) column gives a display size of 20.
		assertEquals(20, db.getColumnDisplaySize(rs, 1));
		assertEquals("NAME", db.getColumnName(rs, 1));
	}

	@Test
	public void quickSelectsReadTheFirstRow() throws Exception {
		// With ORDER BY id, the first row is id 1. The quick selects read only the first row, and
		// each one is checked in all three forms.
		String query = "SELECT * FROM item ORDER BY id";
		int handle = db.prepareStatement(query);
		PreparedStatement statement = db.prepareStatementOld(query);
		assertTrue(db.selectBoolean(query, "flag"));
		assertTrue(db.selectBoolean(handle, "flag"));
		assertTrue(db.selectBoolean(statement, "flag"));
		assertEquals(5, db.selectInt(query, "qty"));
		assertEquals(5, db.selectInt(handle, "qty"));
		assertEquals(5, db.selectInt(statement, "qty"));
		assertEquals(10000000000L, db.selectLong(query, "big"));
		assertEquals(10000000000L, db.selectLong(handle, "big"));
		assertEquals(10000000000L, db.selectLong(statement, "big"));
		assertEquals(1.5, db.selectDouble(query, "price"), 0);
		assertEquals(1.5, db.selectDouble(handle, "price"), 0);
		assertEquals(1.5, db.selectDouble(statement, "price"), 0);
		assertEquals("one", db.selectString(query, "name"));
		assertEquals("one", db.selectString(handle, "name"));
		assertEquals("one", db.selectString(statement, "name"));
		GregorianCalendar stamp = db.selectDateTime(query, "stamp");
		assertEquals(45, stamp.get(GregorianCalendar.MINUTE));
		assertEquals(stamp, db.selectDateTime(handle, "stamp"));
		assertEquals(stamp, db.selectDateTime(statement, "stamp"));
	}

	@Test
	public void quickSelectsWithNoRow() throws Exception {
		String query = "SELECT * FROM item WHERE id = 0";
		// With no row, selectBoolean gives false and selectInt gives 0, while the other quick
		// selects throw an exception whose message starts with "No result for: ".
		assertFalse(db.selectBoolean(query, "flag"));
		assertEquals(0, db.selectInt(query, "qty"));
		List<Callable<Object>> selects = Arrays.<Callable<Object>>asList(() -> db.selectLong(query, "big"), () -> db.selectDouble(query, "price"),
				() -> db.selectString(query, "name"), () -> db.selectDateTime(query, "stamp"));
		for (Callable<Object> select : selects) {
			try {
				select.call();
				fail("a select with no row must throw");
			} catch (Exception expected) {
				assertTrue(expected.getMessage().startsWith("No result for: "));
			}
		}
	}

	@Test
	public void quickSelectsFreeTheirResultSetWhenTheReadFails() throws Exception {
		try {
			db.selectInt("SELECT * FROM item", "missing");
			fail("an unknown column must fail");
		} catch (Exception expected) {
		}
		// Slot 0 must be free again, which shows that the failed read closed its result set. Had
		// it stayed open, this open would get slot 1.
		assertEquals(0, db.openResultSet("SELECT id FROM item"));
	}

	@Test
	public void copiesFieldsBetweenConnections() throws Exception {
		db.update("CREATE TABLE copy (id INT, name VARCHAR(20), price DOUBLE, stamp TIMESTAMP, qty INT)", true);
		// A second connection on the same URL reads the row that this test's connection inserts
		// into.
		DatabaseConnection source = new HSQLDBConnection("SA", "", URL);
		source.open();
		int rs = source.openResultSet("SELECT id, name, price, stamp FROM item WHERE id = 1");
		assertTrue(source.resultSetNext(rs));
		PreparedStatement insert = db.prepareStatementOld("INSERT INTO copy VALUES (?, ?, ?, ?, ?)");
		// Unlike the read methods, these indexes start at 1: index 1 carries id, as the final
		// check on id = 1 shows.
		db.setStatementField(insert, source, rs, 1, 1, Types.INTEGER);
		db.setStatementField(insert, source, rs, 2, 2, Types.VARCHAR);
		db.setStatementField(insert, source, rs, 3, 3, Types.DOUBLE);
		db.setStatementField(insert, source, rs, 4, 4, Types.TIMESTAMP);
		// Parameter 5 is set to SQL NULL with type INTEGER, which the final check confirms with
		// qty IS NULL.
		db.setStatementField(insert, 5, null, Types.INTEGER);
		assertEquals(1, db.update(insert, true));
		source.close();
		assertEquals("one", db.selectString("SELECT * FROM copy WHERE id = 1 AND price = 1.5 AND stamp = TIMESTAMP '2026-12-17 13:45:09' AND qty IS NULL", "name"));
	}

	@Test
	public void reopensAClosedConnectionWithItsHandles() throws Exception {
		int handle = db.prepareStatement("INSERT INTO item (id) VALUES (3)");
		db.close();
		// The count works even after close, because the closed connection is opened again when it
		// is next used.
		assertEquals(2, count(db));
		// The handle prepared before the close still runs after the reopen and inserts the third
		// row.
		db.execute(handle);
		assertEquals(3, count(db));
	}

	@Test
	public void buildsSqlText() {
		GregorianCalendar date = new GregorianCalendar(2026, GregorianCalendar.JANUARY, 5, 14, 5, 9);
		assertEquals("Y", db.getBooleanString(true));
		assertEquals("N", db.getBooleanString(false));
		// Surrounding spaces are trimmed and each quote is doubled. A limit of 0 leaves the length
		// alone.
		assertEquals("O''Neil", DatabaseConnection.fixStringData("  O'Neil ", 0));
		// The cut comes after the quotes are doubled: O'Neil becomes O''Neil, and 4 characters of
		// that give O''N.
		assertEquals("O''N", DatabaseConnection.fixStringData("O'Neil", 4));
		// The prepared-statement form trims and cuts but does not double the quote.
		assertEquals("O'Ne", db.fixStringDataPreparedStatement(" O'Neil ", 4));
		assertEquals("07", DatabaseConnection.leftPadNumber(7, 2));
		// Padding only widens a number and never shortens it, so 123 stays whole at width 2.
		assertEquals("123", DatabaseConnection.leftPadNumber(123, 2));
		assertEquals("2026-01-05", db.getDate(date));
		assertEquals("2026-01-05 14:05:09", db.getDateTime(date));
		String where = db.addToWhereClause("", "a = 1", "AND");
		assertEquals(" WHERE a = 1 ", where);
		// The joining word goes between two padded conditions, which gives the double space before
		// OR.
		assertEquals(" WHERE a = 1  OR b = 2 ", db.addToWhereClause(where, "b = 2", "OR"));
		// An empty condition returns the clause unchanged.
		assertEquals(where, db.addToWhereClause(where, "", "OR"));
	}
}
