/*
 * Keeps a list of SQL strings addressed by index, with a parallel list of cached PreparedStatement
 * objects that are each prepared lazily on the current connection as scroll-insensitive and
 * read-only. setConnection must be called before addStatement or getPreparedStatement, because
 * both prepare on the stored connection. Replacing the connection closes the cached statements and
 * resets them to null while keeping the strings. Every index therefore stays valid and is prepared
 * again on next use.
 */
package co.elvarex.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PreparedStatements {
	protected static final Logger logger = Logger.getLogger(PreparedStatements.class.getName());
	
	private Connection connection;
	
	private final ArrayList<String> statementStrings = new ArrayList<String>();
	private final ArrayList<PreparedStatement> preparedStatements = new ArrayList<PreparedStatement>();
	
	public int getStatementCount() {
		return preparedStatements.size();
	}
	
	private PreparedStatement prepareStatement(String statement) throws Exception {
		return connection.prepareStatement(statement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}
	
	/**
	 * The returned index is the position in both lists. Entries are never removed, only nulled, so
	 * earlier indices keep their meaning.
	 */
	public synchronized int addStatement(String statementString) throws Exception {
		// Prepared once up front so invalid SQL fails here, then closed; the cached statement is
		// created lazily
		prepareStatement(statementString).close();

		statementStrings.add(statementString);
		preparedStatements.add(null);
		
		int index = statementStrings.size() - 1;
		notifyAll();

		return index;
	}
		
	public void closePreparedStatement(int index) {
		PreparedStatement ps = preparedStatements.get(index);
		
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException ex) { }
		}
		
		statementStrings.set(index, null);
		preparedStatements.set(index, null);
	}
		
	public void closeAllPreparedStatements() {
		for (PreparedStatement ps : preparedStatements) {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ex) { }
			}
		}
	}
		
	public synchronized PreparedStatement getPreparedStatement (int statementIndex) throws Exception {
		PreparedStatement ps = preparedStatements.get(statementIndex);
				
		// A cached statement that was closed, for example by closeAllPreparedStatements, is
		// prepared again here.
		if (ps == null || ps.isClosed()) {
			ps = prepareStatement(statementStrings.get(statementIndex));
				
			preparedStatements.set(statementIndex, ps);
		}
				
		return ps;
	}
		
	public synchronized void setConnection(Connection connection) throws Exception {
		closeAllPreparedStatements();
		
		preparedStatements.clear();
		
		for (String ss : statementStrings) {
			preparedStatements.add(null);
		}
				
		this.connection = connection;
	}
}
