/*
 * Forwards SQL to its DBFConnection and keeps the outcome of the last execution: a ResultSet after
 * a query and an update count after an update, with the unused one set to null or -1 as JDBC
 * expects. execute first asks the connection whether the SQL is a query and then takes the
 * matching path. The params field stays null for plain statements; DBFPreparedStatement fills it,
 * and both pass it on every call. The remaining Statement methods throw
 * SQLFeatureNotSupportedException.
 */
package velvinex.jdbc.dbf;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * Sends SQL to the connection's Catalog.
 */
class DBFStatement implements Statement {

  /**
   * Shared with DBFPreparedStatement, which runs its stored SQL through the same calls.
   */
  protected DBFConnection connection;
  /** Values of the ? parameters, under Integer 1, 2, ... */
  protected Hashtable params = null;
  private ResultSet resultSet = null;
  /**
   * -1 means the last execution was a query or that nothing has run yet.
   */
  private int updateCount = -1;
  /**
   * Covers only this statement; a closed connection is caught by the connection's own check.
   */
  private boolean closed = false;

  DBFStatement(DBFConnection connection) {
    this.connection = connection;
  }

  private void checkOpen() throws SQLException {
    if (closed)
      throw new SQLException("statement closed");
  }

  public ResultSet executeQuery(String sql) throws SQLException {
    checkOpen();
    // Resetting the count first keeps getUpdateCount at -1 after a query.
    updateCount = -1;
    resultSet = connection.executeQuery(sql, params);
    return resultSet;
  }

  public int executeUpdate(String sql) throws SQLException {
    checkOpen();
    // An update produces no result set, so getResultSet returns null afterwards.
    resultSet = null;
    updateCount = connection.executeUpdate(sql, params);
    return updateCount;
  }

  public boolean execute(String sql) throws SQLException {
    checkOpen();
    // The SQL is parsed here only to learn its type and is then handed whole to executeQuery or
    // executeUpdate; a parse error throws before either field changes.
    if (connection.isQuery(sql, params)) {
      executeQuery(sql);
      return true;
    }
    executeUpdate(sql);
    return false;
  }

  /**
   * Neither getter checks the closed flag; after close, getResultSet returns null and
   * getUpdateCount still returns the last count.
   */
  public ResultSet getResultSet() {
    return resultSet;
  }

  public int getUpdateCount() {
    return updateCount;
  }

  /**
   * Drops the reference to the last result set; the connection stays open.
   */
  public void close() {
    closed = true;
    resultSet = null;
  }

  public boolean isClosed() {
    return closed;
  }

  public Connection getConnection() {
    return connection;
  }

  // ---- not supported

  public boolean execute(String arg0, int[] arg1) throws SQLException {
    // Variants that ask for generated keys are unsupported, for execute and executeUpdate alike.
    throw new SQLFeatureNotSupportedException("execute");
  }

  public boolean execute(String arg0, String[] arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("execute");
  }

  public boolean execute(String arg0, int arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("execute");
  }

  public void cancel() throws SQLException {
    throw new SQLFeatureNotSupportedException("cancel");
  }

  public int executeUpdate(String arg0, int arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("executeUpdate");
  }

  public int executeUpdate(String arg0, int[] arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("executeUpdate");
  }

  public int executeUpdate(String arg0, String[] arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("executeUpdate");
  }

  public int getMaxFieldSize() throws SQLException {
    // Field sizes are not limited, and asking for the limit throws.
    throw new SQLFeatureNotSupportedException("getMaxFieldSize");
  }

  public void setMaxFieldSize(int arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setMaxFieldSize");
  }

  public int getMaxRows() throws SQLException {
    throw new SQLFeatureNotSupportedException("getMaxRows");
  }

  public void setMaxRows(int arg0) throws SQLException {
    // No row limit can be set: a query always returns every row the catalog produced.
    throw new SQLFeatureNotSupportedException("setMaxRows");
  }

  public void setEscapeProcessing(boolean arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setEscapeProcessing");
  }

  public int getQueryTimeout() throws SQLException {
    throw new SQLFeatureNotSupportedException("getQueryTimeout");
  }

  public void setQueryTimeout(int arg0) throws SQLException {
    // No timeout can be set, so a statement runs until the connection returns.
    throw new SQLFeatureNotSupportedException("setQueryTimeout");
  }

  public java.sql.SQLWarning getWarnings() throws SQLException {
    throw new SQLFeatureNotSupportedException("getWarnings");
  }

  public void clearWarnings() throws SQLException {
    throw new SQLFeatureNotSupportedException("clearWarnings");
  }

  public void setCursorName(String arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setCursorName");
  }

  public boolean getMoreResults() throws SQLException {
    // getMoreResults throws, so callers that loop over results after execute must stop after the
    // first.
    throw new SQLFeatureNotSupportedException("getMoreResults");
  }

  public boolean getMoreResults(int arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("getMoreResults");
  }

  public void setFetchDirection(int arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setFetchDirection");
  }

  public int getFetchDirection() throws SQLException {
    throw new SQLFeatureNotSupportedException("getFetchDirection");
  }

  public void setFetchSize(int arg0) throws SQLException {
    // Fetch size and direction cannot be set; the rows come back all at once in the row set
    // anyway.
    throw new SQLFeatureNotSupportedException("setFetchSize");
  }

  public int getFetchSize() throws SQLException {
    throw new SQLFeatureNotSupportedException("getFetchSize");
  }

  public int getResultSetConcurrency() throws SQLException {
    throw new SQLFeatureNotSupportedException("getResultSetConcurrency");
  }

  public int getResultSetType() throws SQLException {
    throw new SQLFeatureNotSupportedException("getResultSetType");
  }

  public void addBatch(String arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("addBatch");
  }

  public void clearBatch() throws SQLException {
    throw new SQLFeatureNotSupportedException("clearBatch");
  }

  public int[] executeBatch() throws SQLException {
    // Batches cannot be built or run; each statement must be executed on its own.
    throw new SQLFeatureNotSupportedException("executeBatch");
  }

  public java.sql.ResultSet getGeneratedKeys() throws SQLException {
    // No generated keys are reported for inserts.
    throw new SQLFeatureNotSupportedException("getGeneratedKeys");
  }

  public int getResultSetHoldability() throws SQLException {
    throw new SQLFeatureNotSupportedException("getResultSetHoldability");
  }

  public void setPoolable(boolean arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setPoolable");
  }

  public boolean isPoolable() throws SQLException {
    throw new SQLFeatureNotSupportedException("isPoolable");
  }

  public void closeOnCompletion() throws SQLException {
    throw new SQLFeatureNotSupportedException("closeOnCompletion");
  }

  public boolean isCloseOnCompletion() throws SQLException {
    throw new SQLFeatureNotSupportedException("isCloseOnCompletion");
  }

  public <T> T unwrap(Class<T> arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("unwrap");
  }

  public boolean isWrapperFor(Class<?> arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("isWrapperFor");
  }
}
