/*
 * Opens a folder of DBF tables as a JDBC connection: the constructor loads each table the store
 * lists into a private Catalog and keeps the matching DBFTable in a map by upper-case name.
 * Statements call back into isQuery, executeQuery and executeUpdate, which run the SQL against the
 * Catalog; a query's result table is copied into a CachedRowSet, and CREATE TABLE or DROP TABLE
 * also write or delete the table's file. Each of these entry points checks the closed flag first.
 * Any exception that is not already an SQLException is wrapped by sqlException before it leaves
 * the class.
 */
package velvinex.jdbc.dbf;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import com.syroZo.Catalog;
import com.syroZo.Column;
import com.syroZo.DML;
import com.syroZo.DMLParser;
import com.syroZo.Record;
import com.syroZo.SQLTable;

import velvinex.jdbc.common.CommonDriver;
import velvinex.jdbc.dbf.store.DBFStore;
import velvinex.jdbc.dbf.store.DBFTable;

/**
 * A connection to a folder of DBF tables: a Catalog of its own holds the folder's tables, and
 * every change is written back to the table's file. Auto-commit is always on.
 */
public class DBFConnection implements Connection {

  /**
   * Source of the SQL table adapter given to every DBFTable, both while loading and on CREATE
   * TABLE.
   */
  private DBFDriver driver;
  /**
   * Built once from the folder and the connection properties, and shared by every DBFTable of this
   * connection.
   */
  private DBFStore store;
  /**
   * Engine state for this connection alone; queries and updates run against it, and close clears
   * it.
   */
  private Catalog catalog = new Catalog();
  /** The tables' files, by upper-case table name. */
  private Map<String, DBFTable> files = new HashMap<>();
  /**
   * Set by close and never reset; checkOpen reads it.
   */
  private boolean closed = false;

  /**
   * Expects the path property set by CommonDriver.connect; a missing one becomes an empty path,
   * which is then checked like any other.
   */
  DBFConnection(DBFDriver driver, Properties props) throws SQLException {
    this.driver = driver;
    String path = props.getProperty(CommonDriver.PATH_PROPERTY);
    File folder = new File(path == null ? "" : path);
    // Rejects a path that is absent or names a plain file before any store is built.
    if (!folder.isDirectory())
      throw new SQLException("no folder " + folder.getAbsolutePath());
    store = new DBFStore(folder, props);
    try {
      // Each listed table is registered in the catalog under its own name and kept in files under
      // its upper-case name, so the DROP TABLE lookup ignores case; two names that differ only in
      // case leave the later file in the map.
      for (String name : store.getTableNames()) {
        DBFTable file = new DBFTable(store, name, driver.getSQLTableAdapter());
        catalog.registerTable(file.load(), name);
        files.put(name.toUpperCase(), file);
      }
    } catch (Exception e) {
      // A failure on any table ends the constructor with an SQLException, so no connection is
      // returned.
      throw sqlException(e);
    }
  }

  /**
   * Passes an SQLException through as it is and wraps anything else, keeping its message and
   * cause, so callers see a single exception type.
   */
  static SQLException sqlException(Exception e) {
    return e instanceof SQLException ? (SQLException) e : new SQLException(e.getMessage(), e);
  }

  private void checkOpen() throws SQLException {
    if (closed)
      throw new SQLException("connection closed");
  }

  /**
   * Parses the SQL with the bound parameters only to read its statement type; type 0 is taken as a
   * query and any other as an update, and nothing is run.
   */
  boolean isQuery(String sql, Hashtable params) throws SQLException {
    checkOpen();
    try {
      DMLParser parser = new DMLParser(sql, params);
      parser.parse();
      return parser.getStatementType() == 0;
    } catch (Exception e) {
      throw sqlException(e);
    }
  }

  /**
   * Runs the query in the catalog and hands back a row set built from the whole result table.
   */
  ResultSet executeQuery(String sql, Hashtable params) throws SQLException {
    checkOpen();
    try {
      return toResultSet(catalog.executeQuery(sql, params));
    } catch (Exception e) {
      throw sqlException(e);
    }
  }

  /**
   * Runs an update; CREATE TABLE writes the table's new file, DROP TABLE deletes its files.
   */
  int executeUpdate(String sql, Hashtable params) throws SQLException {
    checkOpen();
    try {
      // The update is parsed into a DML object before the catalog applies it, so that object can
      // be asked afterwards whether it created or dropped a table.
      DML dml = Catalog.prepareUpdate(sql, params);
      int count = catalog.executeUpdate(dml);
      // The upper-case key matches how the constructor filled files; it stays null for every other
      // kind of statement.
      String key = dml.isCreateTable() || dml.isDropTable() ? dml.getTableName().toUpperCase() : null;
      if (dml.isCreateTable()) {
        DBFTable file = new DBFTable(store, dml.getTableName(), driver.getSQLTableAdapter());
        try {
          // The file is written only after the catalog holds the new table, from the table the
          // catalog now has.
          file.create(catalog.getTable(dml.getTableName()));
        } catch (Exception e) {
          // If the file cannot be written, the table is dropped from the catalog again so the
          // catalog and the folder hold the same tables, and the first error is rethrown.
          catalog.dropTable(dml.getTableName());
          throw e;
        }
        // Only a table whose file was written gets an entry; a DROP TABLE for a name with no entry
        // changes the catalog but deletes no file.
        files.put(key, file);
      } else if (dml.isDropTable() && files.containsKey(key))
        files.remove(key).drop();
      return count;
    } catch (Exception e) {
      throw sqlException(e);
    }
  }

  /**
   * Builds the row set in two passes, metadata from the table's columns and then one inserted row
   * per record, mapping JDBC's 1-based column numbers onto the table's 0-based lists.
   */
  private static ResultSet toResultSet(SQLTable table) throws Exception {
    CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
    RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
    int count = table.getColumns().size();
    metaData.setColumnCount(count);
    for (int i = 1; i <= count; i++) {
      Column column = table.getColumns().get(i - 1);
      metaData.setColumnName(i, column.getName());
      metaData.setColumnLabel(i, column.getName());
      metaData.setColumnType(i, column.getSQLType());
      // A negative length or decimal count is reported as 0; for example, a column length of -1
      // gives precision 0.
      metaData.setPrecision(i, Math.max(column.getLength(), 0));
      metaData.setScale(i, Math.max(column.getDecimals(), 0));
      // Every column is reported as nullable.
      metaData.setNullable(i, ResultSetMetaData.columnNullable);
    }
    rowSet.setMetaData(metaData);
    for (int r = 0; r < table.getRecordCount(); r++) {
      Record record = table.getRecord(r);
      // Each record goes through the insert row: its values are filled in, the row is inserted,
      // and the cursor returns to the normal rows.
      rowSet.moveToInsertRow();
      for (int i = 1; i <= count; i++) {
        Object value = record.getObject(i - 1);
        // Plain java.util.Date values become the JDBC type the column declares, java.sql.Date for
        // a DATE column and Timestamp for any other, with the same millisecond value; values
        // already of either type pass unchanged.
        if (value instanceof java.util.Date && !(value instanceof Timestamp || value instanceof java.sql.Date))
          value = metaData.getColumnType(i) == Types.DATE ? new java.sql.Date(((java.util.Date) value).getTime())
              : new Timestamp(((java.util.Date) value).getTime());
        if (value == null)
          rowSet.updateNull(i);
        else
          rowSet.updateObject(i, value);
      }
      rowSet.insertRow();
      rowSet.moveToCurrentRow();
      // Leaves the cursor on the last row before the next record is inserted.
      rowSet.last();
    }
    // Puts the cursor before the first row, so the caller's first next() returns the first record;
    // with no records, next() returns false at once.
    rowSet.beforeFirst();
    return rowSet;
  }

  /**
   * Each statement keeps this connection and runs all of its SQL through it.
   */
  public Statement createStatement() throws SQLException {
    checkOpen();
    return new DBFStatement(this);
  }

  /**
   * The SQL is only stored here; it is parsed when the statement executes.
   */
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    checkOpen();
    return new DBFPreparedStatement(this, sql);
  }

  /**
   * Marks the connection closed and empties its catalog; files already written stay as they are,
   * and statements made earlier fail on their next execution because this connection's checkOpen
   * throws.
   */
  public void close() throws SQLException {
    closed = true;
    catalog.clear();
  }

  public boolean isClosed() {
    return closed;
  }

  /**
   * Always reports auto-commit, in keeping with commit and rollback doing nothing.
   */
  public boolean getAutoCommit() {
    return true;
  }

  /**
   * Nothing is pending: every statement is written when it runs.
   */
  public void commit() {
  }

  /**
   * Does nothing, so the changes of earlier statements stay.
   */
  public void rollback() {
  }

  // ---- not supported

  public void setReadOnly(boolean arg0) throws SQLException {
    // The remaining Connection methods throw SQLFeatureNotSupportedException, except the two
    // setClientInfo overloads: their interface signatures allow only SQLClientInfoException, so
    // they throw the unchecked UnsupportedOperationException instead.
    throw new SQLFeatureNotSupportedException("setReadOnly");
  }

  public boolean isReadOnly() throws SQLException {
    throw new SQLFeatureNotSupportedException("isReadOnly");
  }

  public boolean isValid(int arg0) throws SQLException {
    // A pool that tests connections with isValid gets this exception rather than true or false.
    throw new SQLFeatureNotSupportedException("isValid");
  }

  public void abort(java.util.concurrent.Executor arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("abort");
  }

  public java.sql.Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("createStatement");
  }

  public java.sql.Statement createStatement(int arg0, int arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("createStatement");
  }

  public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
    throw new SQLFeatureNotSupportedException("prepareStatement");
  }

  public java.sql.PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("prepareStatement");
  }

  public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("prepareStatement");
  }

  public java.sql.PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("prepareStatement");
  }

  public java.sql.PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("prepareStatement");
  }

  public void rollback(java.sql.Savepoint arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("rollback");
  }

  public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("prepareCall");
  }

  public java.sql.CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
    throw new SQLFeatureNotSupportedException("prepareCall");
  }

  public java.sql.CallableStatement prepareCall(String arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("prepareCall");
  }

  public String nativeSQL(String arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("nativeSQL");
  }

  public void setAutoCommit(boolean arg0) throws SQLException {
    // Auto-commit cannot be set at all; even setAutoCommit(true) throws.
    throw new SQLFeatureNotSupportedException("setAutoCommit");
  }

  public java.sql.DatabaseMetaData getMetaData() throws SQLException {
    // No DatabaseMetaData is available, so tools that list tables or columns through it fail here.
    throw new SQLFeatureNotSupportedException("getMetaData");
  }

  public void setCatalog(String arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setCatalog");
  }

  public String getCatalog() throws SQLException {
    throw new SQLFeatureNotSupportedException("getCatalog");
  }

  public void setTransactionIsolation(int arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setTransactionIsolation");
  }

  public int getTransactionIsolation() throws SQLException {
    throw new SQLFeatureNotSupportedException("getTransactionIsolation");
  }

  public java.sql.SQLWarning getWarnings() throws SQLException {
    // Callers that read warnings after each call get an exception instead of null.
    throw new SQLFeatureNotSupportedException("getWarnings");
  }

  public void clearWarnings() throws SQLException {
    throw new SQLFeatureNotSupportedException("clearWarnings");
  }

  public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
    throw new SQLFeatureNotSupportedException("getTypeMap");
  }

  public void setTypeMap(java.util.Map<String, Class<?>> arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setTypeMap");
  }

  public void setHoldability(int arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setHoldability");
  }

  public int getHoldability() throws SQLException {
    throw new SQLFeatureNotSupportedException("getHoldability");
  }

  public java.sql.Savepoint setSavepoint() throws SQLException {
    throw new SQLFeatureNotSupportedException("setSavepoint");
  }

  public java.sql.Savepoint setSavepoint(String arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setSavepoint");
  }

  public void releaseSavepoint(java.sql.Savepoint arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("releaseSavepoint");
  }

  public java.sql.Clob createClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("createClob");
  }

  public java.sql.Blob createBlob() throws SQLException {
    throw new SQLFeatureNotSupportedException("createBlob");
  }

  public java.sql.NClob createNClob() throws SQLException {
    throw new SQLFeatureNotSupportedException("createNClob");
  }

  public java.sql.SQLXML createSQLXML() throws SQLException {
    throw new SQLFeatureNotSupportedException("createSQLXML");
  }

  public void setClientInfo(java.util.Properties arg0) {
    throw new UnsupportedOperationException("setClientInfo");
  }

  public void setClientInfo(String arg0, String arg1) {
    throw new UnsupportedOperationException("setClientInfo");
  }

  public java.util.Properties getClientInfo() throws SQLException {
    throw new SQLFeatureNotSupportedException("getClientInfo");
  }

  public String getClientInfo(String arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("getClientInfo");
  }

  public java.sql.Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("createArrayOf");
  }

  public java.sql.Struct createStruct(String arg0, Object[] arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("createStruct");
  }

  public void setSchema(String arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("setSchema");
  }

  public String getSchema() throws SQLException {
    throw new SQLFeatureNotSupportedException("getSchema");
  }

  public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNetworkTimeout");
  }

  public int getNetworkTimeout() throws SQLException {
    throw new SQLFeatureNotSupportedException("getNetworkTimeout");
  }

  public <T> T unwrap(Class<T> arg0) throws SQLException {
    // Callers cannot reach this class through unwrap; they must cast the Connection directly.
    throw new SQLFeatureNotSupportedException("unwrap");
  }

  public boolean isWrapperFor(Class<?> arg0) throws SQLException {
    throw new SQLFeatureNotSupportedException("isWrapperFor");
  }
}
