/*
 * Checks the MySQL behavior against a live server whose host, port, user, password and database
 * come from environment variables, with defaults for those that are unset. setUp recreates item as
 * an InnoDB table with ids 1, 2, 3 and 7, and tearDown closes the connection. The gap at 4 is what
 * the next-free-id test relies on, and the AUTO_INCREMENT counter then continues after 7. Several
 * tests open a second connection of their own to kill, lock or compare with the first.
 */
package co.elvarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The MySQL jobs, run against the MariaDB server that the README's settings name.
 */
public class MySQLConnectionTest {
	private static final String HOST = setting("MYSQL_HOST", "localhost");
	private static final int PORT = Integer.parseInt(setting("MYSQL_PORT", "3306"));
	private static final String USER = setting("MYSQL_USER", "backend");
	private static final String PASSWORD = setting("MYSQL_PASSWORD", "backend");
	private static final String DATABASE = setting("MYSQL_DATABASE", "backend_test");

	private DatabaseConnection db;

	private static String setting(String name, String otherwise) {
		// System.getenv gives null for an unset variable, and the default is then used.
		String value = System.getenv(name);
		return value == null ? otherwise : value;
	}

	private static DatabaseConnection connect() throws Exception {
		DatabaseConnection connection = DatabaseConnection.getInstance(DatabaseConnection.TYPE_MYSQL, USER, PASSWORD, HOST, PORT, DATABASE);
		assertTrue(connection.open());
		return connection;
	}

	@Before
	public void setUp() throws Exception {
		db = connect();
		db.update("DROP TABLE IF EXISTS item", true);
		db.update("CREATE TABLE item (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20)) ENGINE=InnoDB", true);
		db.update("INSERT INTO item (id, name) VALUES (1, 'one'), (2, 'two'), (3, 'three'), (7, 'seven')", true);
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void opensClosesAndWrapsAConnection() throws Exception {
		assertTrue(db.testConnectionOpen());
		assertTrue(db.close());
		assertFalse(db.testConnectionOpen());
		assertTrue(db.openNoError());
		Connection held = DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
		// The wrapper takes over an already open JDBC connection. The test expects that closing
		// the wrapper also closes the wrapped connection.
		MySQLConnection wrapped = new MySQLConnection(held, USER, PASSWORD);
		assertEquals("seven", wrapped.selectString("SELECT name FROM item WHERE id = 7", "name"));
		assertTrue(wrapped.close());
		assertTrue(held.isClosed());
	}

	@Test
	public void checksWhetherADatabaseExistsAndHoldsTables() throws Exception {
		db.update("DROP DATABASE IF EXISTS backend_check", true);
		assertEquals(DatabaseConnectionInterface.EXISTS_NO, db.checkDatabaseExists("backend_check"));
		db.update("CREATE DATABASE backend_check", true);
		for (int table = 1; table <= 4; table++) {
			db.update("CREATE TABLE backend_check.t" + table + " (id INT)", true);
		}
		// A database with four tables still counts as empty and a fifth table makes it count as
		// holding data, so the line between the two answers lies between four and five tables.
		assertEquals(DatabaseConnectionInterface.EXISTS_YES_EMPTY, db.checkDatabaseExists("backend_check"));
		db.update("CREATE TABLE backend_check.t5 (id INT)", true);
		assertEquals(DatabaseConnectionInterface.EXISTS_YES_DATA, db.checkDatabaseExists("backend_check"));
		db.update("DROP DATABASE backend_check", true);
	}

	@Test
	public void checksWhetherATableExists() throws Exception {
		assertTrue(db.checkTableExists("item"));
		assertFalse(db.checkTableExists("missing"));
	}

	@Test
	public void readsTheServersClockAndFormatsDates() throws Exception {
		GregorianCalendar now = db.getCurrentDatabaseTime();
		assertTrue(Math.abs(now.getTimeInMillis() - System.currentTimeMillis()) < 60000);
		assertEquals("2026-01-05 14:05:09", db.getDateTime(new GregorianCalendar(2026, GregorianCalendar.JANUARY, 5, 14, 5, 9)));
	}

	@Test
	public void readsTheLastInsertedId() throws Exception {
		db.update("INSERT INTO item (name) VALUES ('eight')", true);
		// AUTO_INCREMENT continues after the highest id, 7, so the new row gets 8.
		assertEquals(8, db.getLastInsertID());
	}

	@Test
	public void findsTheNextFreeId() throws Exception {
		MySQLConnection mysql = (MySQLConnection) db;
		// The gap after 3 makes 4 the next free id, even though the table also holds 7.
		assertEquals(4, mysql.getNextID("item", "id"));
		db.update("INSERT INTO item (id) VALUES (4)", true);
		// Once 4 is filled, ids 1 to 4 are taken and 5 is the next gap.
		assertEquals(5, mysql.getNextID("item", "id"));
		db.update("DELETE FROM item", true);
		try {
			// An empty table has no id to count from, so the call must throw.
			mysql.getNextID("item", "id");
			fail("an empty table has no next id");
		} catch (Exception expected) {
		}
		db.update("INSERT INTO item (id) VALUES (1)", true);
		// With only id 1 in the table, the next free id is 2.
		assertEquals(2, mysql.getNextID("item", "id"));
	}

	@Test
	public void releasesTableLocks() throws Exception {
		// A READ lock held by this session makes the session's own writes to item fail until
		// unlockTables is called.
		db.execute("LOCK TABLES item READ");
		try {
			db.execute("INSERT INTO item (name) VALUES ('locked')");
			fail("a table locked for reading must refuse writes");
		} catch (Exception expected) {
		}
		db.unlockTables();
		db.execute("INSERT INTO item (name) VALUES ('unlocked')");
	}

	@Test
	public void switchesDatabase() throws Exception {
		db.setDB("temp");
		// DATABASE() reports the current database, which confirms that setDB switched it.
		assertEquals("temp", db.selectString("SELECT DATABASE() AS name", "name"));
	}

	@Test
	public void retriesAnUpdateThatWaitsForALock() throws Exception {
		final DatabaseConnection other = connect();
		// Passing false leaves the other connection's update uncommitted, so it keeps its row lock
		// on id 1 until the thread below commits.
		other.update("UPDATE item SET name = 'other' WHERE id = 1", false);
		// A one-second lock wait makes the first attempt time out before the thread commits at 1.5
		// seconds. The update has to wait for the lock and still report one row.
		db.execute("SET SESSION innodb_lock_wait_timeout = 1");
		Thread release = new Thread() {
			public void run() {
				try {
					Thread.sleep(1500);
					other.commit();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		};
		release.start();
		assertEquals(1, db.update("UPDATE item SET name = 'mine' WHERE id = 1", true));
		release.join();
		other.close();
		assertEquals("mine", db.selectString("SELECT name FROM item WHERE id = 1", "name"));
	}

	@Test
	public void reopensADroppedConnection() throws Exception {
		long id = db.selectLong("SELECT CONNECTION_ID() AS id", "id");
		DatabaseConnection other = connect();
		// Killing this connection's server-side session from another connection makes the next
		// query find a dropped connection.
		other.execute("KILL " + id);
		other.close();
		assertEquals(4, db.selectInt("SELECT COUNT(*) AS n FROM item", "n"));
		// The query succeeded on a new session, whose connection id differs from the one that was
		// killed.
		assertTrue(id != db.selectLong("SELECT CONNECTION_ID() AS id", "id"));
	}
}
