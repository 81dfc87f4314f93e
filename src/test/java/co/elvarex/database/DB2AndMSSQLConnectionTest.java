/*
 * Checks where the DB2 and SQL Server connections behave differently from the shared base: opening
 * and closing, trimming of fixed-width CHAR values, the database existence check, the text of date
 * values, and the calls each answers with "Not Implemented". Each test opens its own connection
 * through db2() or mssql() and closes it itself. The DB2 connection comes from the type factory,
 * and the SQL Server connection from its constructor. Both name the SHOP schema.
 */
package co.elvarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * What DB2Connection and MSSQLConnection do their own way, run against the stand-in for their
 * servers in stubs/.
 */
public class DB2AndMSSQLConnectionTest {
	private static DatabaseConnection db2() throws Exception {
		DatabaseConnection db = DatabaseConnection.getInstance(DatabaseConnection.TYPE_DB2, "db2user", "secret", "localhost", 0, "SHOP");
		// Asserting on open() stops the test here when the connection fails, rather than at a
		// later query with a less telling error.
		assertTrue(db.open());
		return db;
	}

	private static DatabaseConnection mssql() throws Exception {
		DatabaseConnection db = new MSSQLConnection("sauser", "secret", "localhost", 1433, "SHOP");
		assertTrue(db.open());
		return db;
	}

	/**
	 * Every call must throw an Exception whose message is exactly "Not Implemented". fail() throws
	 * an AssertionError, which is an Error and not an Exception, so the catch below cannot swallow
	 * a call that wrongly succeeds.
	 */
	private static void assertNotImplemented(List<Callable<Object>> calls) {
		for (Callable<Object> call : calls) {
			try {
				call.call();
				fail("must answer Not Implemented");
			} catch (Exception expected) {
				assertEquals("Not Implemented", expected.getMessage());
			}
		}
	}

	@Test
	public void opensAndCloses() throws Exception {
		// Arrays.asList calls db2() and mssql() before the loop starts, so both connections are
		// open together, and each loop pass closes one of them.
		for (DatabaseConnection db : Arrays.asList(db2(), mssql())) {
			assertTrue(db.testConnectionOpen());
			assertTrue(db.close());
			assertFalse(db.testConnectionOpen());
		}
	}

	@Test
	public void trimsCharFieldsReadByNameOnly() throws Exception {
		for (DatabaseConnection db : Arrays.asList(db2(), mssql())) {
			// Dropping and recreating the table lets the test start from a single row even when
			// item is left over from an earlier run.
			db.update("DROP TABLE item IF EXISTS", true);
			db.update("CREATE TABLE item (code CHAR(6))", true);
			db.update("INSERT INTO item VALUES ('AB')", true);
			int rs = db.openResultSet("SELECT code FROM item");
			assertTrue(db.resultSetNext(rs));
			// Read by name, the CHAR(6) value 'AB' comes back trimmed. Read by index 0, it keeps
			// the four padding spaces, as the next line expects.
			assertEquals("AB", db.readStringField(rs, "code"));
			assertEquals("AB    ", db.readStringField(rs, 0));
			db.close();
		}
	}

	@Test
	public void db2ChecksWhetherADatabaseExists() throws Exception {
		DatabaseConnection db = db2();
		db.update("DROP SCHEMA LIBRARY IF EXISTS CASCADE", true);
		assertEquals(DatabaseConnectionInterface.EXISTS_NO, db.checkDatabaseExists("LIBRARY"));
		db.update("CREATE SCHEMA LIBRARY", true);
		assertEquals(DatabaseConnectionInterface.EXISTS_YES_EMPTY, db.checkDatabaseExists("LIBRARY"));
		// LIB is a prefix of LIBRARY and still gives EXISTS_NO, so the check must match the whole
		// name and not its start.
		assertEquals(DatabaseConnectionInterface.EXISTS_NO, db.checkDatabaseExists("LIB"));
		db.update("CREATE TABLE LIBRARY.book (id INT)", true);
		// A single table in the schema is enough to move the answer from EXISTS_YES_EMPTY to
		// EXISTS_YES_DATA.
		assertEquals(DatabaseConnectionInterface.EXISTS_YES_DATA, db.checkDatabaseExists("LIBRARY"));
		db.close();
	}

	@Test
	public void db2FormatsDatesAndAnswersNotImplemented() throws Exception {
		DatabaseConnection db = db2();
		// DB2's text puts a dash between date and time and dots inside the time, so 14:05:09
		// becomes 14.05.09.
		assertEquals("2026-01-05-14.05.09", db.getDateTime(new GregorianCalendar(2026, GregorianCalendar.JANUARY, 5, 14, 5, 9)));
		// On DB2, four calls are refused, and getCurrentDatabaseTime is one of them.
		assertNotImplemented(Arrays.<Callable<Object>>asList(() -> { db.unlockTables(); return null; }, () -> db.getLastInsertID(),
				() -> db.checkTableExists("item"), () -> db.getCurrentDatabaseTime()));
		db.close();
	}

	@Test
	public void mssqlChecksWhetherADatabaseExists() throws Exception {
		DatabaseConnection db = mssql();
		db.update("DROP SCHEMA ARCHIVE IF EXISTS CASCADE", true);
		assertEquals(DatabaseConnectionInterface.EXISTS_NO, db.checkDatabaseExists("ARCHIVE"));
		db.update("CREATE SCHEMA ARCHIVE", true);
		assertEquals(DatabaseConnectionInterface.EXISTS_YES_EMPTY, db.checkDatabaseExists("ARCHIVE"));
		assertEquals(DatabaseConnectionInterface.EXISTS_NO, db.checkDatabaseExists("ARCH"));
		// SQL Server's check looks for a table of the database's name.
		db.update("CREATE TABLE ARCHIVE.ARCHIVE (id INT)", true);
		assertEquals(DatabaseConnectionInterface.EXISTS_YES_DATA, db.checkDatabaseExists("ARCHIVE"));
		db.close();
	}

	@Test
	public void mssqlReadsTheServersClockAndFormatsDates() throws Exception {
		DatabaseConnection db = mssql();
		// The server's clock only has to lie within a minute of the local one, which leaves room
		// for clock drift and slow runs.
		assertTrue(Math.abs(db.getCurrentDatabaseTime().getTimeInMillis() - System.currentTimeMillis()) < 60000);
		GregorianCalendar date = new GregorianCalendar(2026, GregorianCalendar.JANUARY, 5, 14, 5, 9);
		date.set(GregorianCalendar.MILLISECOND, 7);
		// SQL Server's text adds milliseconds padded to three digits after a colon: 7 ms becomes
		// 007.
		assertEquals("2026-01-05-14:05:09:007", db.getDateTime(date));
		// Only three calls are refused here, because on SQL Server getCurrentDatabaseTime works.
		assertNotImplemented(Arrays.<Callable<Object>>asList(() -> { db.unlockTables(); return null; }, () -> db.getLastInsertID(),
				() -> db.checkTableExists("item")));
		db.close();
	}
}
