/*
 * The library's example: opens a connection of the type and settings given on the command line,
 * then runs the SQL statements read from standard input, one a line, and prints what each gives.
 * Usage: mysql|hsqldb|db2|mssql USER PASSWORD SERVER [PORT] [SCHEMA]
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import co.elvarex.database.DatabaseConnection;
import co.elvarex.database.MSSQLConnection;

public class Example {
	private static final String USAGE = "Usage: mysql|hsqldb|db2|mssql USER PASSWORD SERVER [PORT] [SCHEMA]";

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println(USAGE);
			System.exit(2);
		}
		int type = DatabaseConnection.TYPE_UNKNOWN;
		for (int i = 0; i < DatabaseConnection.TYPE_LIST.length; i++) {
			if (DatabaseConnection.TYPE_LIST[i].equalsIgnoreCase(args[0])) {
				type = i;
			}
		}
		int port = args.length > 4 ? Integer.parseInt(args[4]) : 0;
		String schema = args.length > 5 ? args[5] : null;
		// getInstance does not know SQL Server, so its connection is made by its constructor.
		DatabaseConnection db = args[0].equals("mssql") ? new MSSQLConnection(args[1], args[2], args[3], port, schema)
				: DatabaseConnection.getInstance(type, args[1], args[2], args[3], port, schema);
		if (db == null) {
			System.err.println(USAGE);
			System.exit(2);
		}
		db.open();

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String statement;
		while ((statement = input.readLine()) != null) {
			statement = statement.trim();
			if (statement.isEmpty()) {
				continue;
			}
			try {
				String verb = statement.toUpperCase();
				if (verb.startsWith("SELECT") || verb.startsWith("SHOW")) {
					int rs = db.openResultSet(statement);
					int columns = db.getColumnCount(rs);
					StringBuilder line = new StringBuilder();
					for (int column = 0; column < columns; column++) {
						line.append(column > 0 ? "\t" : "").append(db.getColumnName(rs, column));
					}
					System.out.println(line);
					while (db.resultSetNext(rs)) {
						line.setLength(0);
						for (int column = 0; column < columns; column++) {
							line.append(column > 0 ? "\t" : "").append(db.readStringField(rs, column));
						}
						System.out.println(line);
					}
					db.closeResultSet(rs);
				} else {
					System.out.println(db.update(statement, true) + " rows");
				}
			} catch (Exception ex) {
				System.out.println("Error: " + ex.getMessage());
			}
		}
		db.close();
	}
}
