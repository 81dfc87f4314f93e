/*
 * Stand-in for the IBM DB2 for i and Microsoft SQL Server servers, which can't run here; used by
 * the tests and the example only. A JDBC driver that takes the URLs that DB2Connection and
 * MSSQLConnection build and hands each connection on to an in-memory HSQLDB database, one for
 * each server. It sets up only what the project's own SQL reads: the named schema or database as
 * an HSQLDB schema, made current; QSYS2.SYSCATALOGS and QSYS2.SYSTABLES for DB2; sys.databases
 * and GETDATE() for SQL Server, in HSQLDB's SQL Server syntax mode; all plain views and functions
 * over HSQLDB's own.
 */
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class ServerStandInDriver implements Driver {
	private static final String DB2 = "jdbc:as400://";
	private static final String MSSQL = "jdbc:sqlserver://";
	private static final String DATABASE_NAME = ";databaseName=";

	static {
		try {
			DriverManager.registerDriver(new ServerStandInDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && (url.startsWith(DB2) || url.startsWith(MSSQL));
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		boolean db2 = url.startsWith(DB2);
		String server;
		String schema;
		if (db2) {
			// jdbc:as400://SERVER/SCHEMA
			String rest = url.substring(DB2.length());
			server = rest.substring(0, rest.indexOf('/'));
			schema = rest.substring(rest.indexOf('/') + 1);
		} else {
			// jdbc:sqlserver://SERVER:PORT;databaseName=NAME
			String rest = url.substring(MSSQL.length());
			server = rest.substring(0, rest.indexOf(';'));
			schema = rest.substring(rest.indexOf(DATABASE_NAME) + DATABASE_NAME.length());
		}

		// SQL Server's syntax mode lets a SELECT go without FROM, as in SELECT GETDATE ().
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:" + (db2 ? "db2_" : "mssql_") + server.replace(':', '_')
				+ (db2 ? "" : ";sql.syntax_mss=true"), info.getProperty("user"), info.getProperty("password"));
		Statement statement = connection.createStatement();
		if (db2 && !schemaExists(connection, "QSYS2")) {
			statement.execute("CREATE SCHEMA QSYS2");
			statement.execute("CREATE VIEW QSYS2.SYSCATALOGS AS SELECT SCHEMA_NAME AS CATALOG_NAME FROM INFORMATION_SCHEMA.SCHEMATA");
			statement.execute("CREATE VIEW QSYS2.SYSTABLES AS SELECT TABLE_SCHEMA, TABLE_NAME FROM INFORMATION_SCHEMA.TABLES");
		}
		if (!db2 && !schemaExists(connection, "SYS")) {
			statement.execute("CREATE SCHEMA SYS");
			statement.execute("CREATE VIEW SYS.DATABASES AS SELECT SCHEMA_NAME AS NAME FROM INFORMATION_SCHEMA.SCHEMATA");
		}
		String quoted = "\"" + schema.replace("\"", "\"\"") + "\"";
		if (!schemaExists(connection, schema)) {
			statement.execute("CREATE SCHEMA " + quoted);
			if (!db2) {
				// HSQLDB looks a function up in the session's current schema.
				statement.execute("CREATE FUNCTION " + quoted + ".GETDATE() RETURNS TIMESTAMP RETURN LOCALTIMESTAMP");
			}
		}
		statement.execute("SET SCHEMA " + quoted);
		statement.close();
		return connection;
	}

	private static boolean schemaExists(Connection connection, String schema) throws SQLException {
		PreparedStatement query = connection.prepareStatement("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?");
		query.setString(1, schema);
		ResultSet rs = query.executeQuery();
		boolean exists = rs.next();
		query.close();
		return exists;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
