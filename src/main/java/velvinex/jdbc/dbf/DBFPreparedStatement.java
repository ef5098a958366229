/*
 * Binds ? values by position into a Hashtable and runs the SQL fixed at construction through the
 * inherited DBFStatement methods, which pass that table to the connection on every execution. Each
 * supported setter funnels into setObject, which replaces a null with the engine's NullValue, and
 * the primitive setters box their value. Bound values stay until they are overwritten or
 * clearParameters runs, so one binding serves several executions. Setters for other types, streams
 * and LOBs, as well as batches and metadata, throw SQLFeatureNotSupportedException.
 */
package velvinex.jdbc.dbf;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.Hashtable;

import com.syroZo.NullValue;

/**
 * A statement whose ? values go to the engine's params.
 */
class DBFPreparedStatement extends DBFStatement implements PreparedStatement {

  /**
   * The SQL given to prepareStatement; the no-argument execute methods always run it.
   */
  private String sql;

  DBFPreparedStatement(DBFConnection connection, String sql) {
    super(connection);
    this.sql = sql;
    // A non-null table is what the inherited methods pass to the connection as parameters, whereas
    // a plain statement passes null.
    params = new Hashtable();
  }

  /**
   * The inherited methods that take an SQL string still work and run that string with the values
   * bound here.
   */
  public ResultSet executeQuery() throws SQLException {
    return executeQuery(sql);
  }

  public int executeUpdate() throws SQLException {
    return executeUpdate(sql);
  }

  /**
   * Like execute(String), it parses the stored SQL once to tell a query from an update, then runs
   * it.
   */
  public boolean execute() throws SQLException {
    return execute(sql);
  }

  /**
   * Keys are the JDBC parameter numbers from 1, with no range check; binding the same number twice
   * keeps the later value. A null becomes NullValue because a Hashtable rejects null values.
   */
  public void setObject(int index, Object value) {
    params.put(Integer.valueOf(index), value == null ? NullValue.getNullValue() : value);
  }

  /**
   * The SQL type is ignored: every null is bound as the same NullValue.
   */
  public void setNull(int index, int sqlType) {
    setObject(index, null);
  }

  public void setString(int index, String value) {
    setObject(index, value);
  }

  /**
   * setInt(1, 5) stores Integer 5 under key 1; setLong, setDouble and setBoolean likewise store a
   * Long, Double or Boolean.
   */
  public void setInt(int index, int value) {
    setObject(index, value);
  }

  public void setLong(int index, long value) {
    setObject(index, value);
  }

  public void setDouble(int index, double value) {
    setObject(index, value);
  }

  public void setBigDecimal(int index, BigDecimal value) {
    setObject(index, value);
  }

  public void setBoolean(int index, boolean value) {
    setObject(index, value);
  }

  /**
   * Dates and timestamps are stored as given, with no calendar applied; the overloads that take a
   * Calendar are unsupported.
   */
  public void setDate(int index, Date value) {
    setObject(index, value);
  }

  public void setTimestamp(int index, Timestamp value) {
    setObject(index, value);
  }

  /**
   * Removes every binding, so a later execution sees no parameters unless new ones are set.
   */
  public void clearParameters() {
    params.clear();
  }

  // ---- not supported

  public void setByte(int arg0, byte arg1) throws SQLException {
    // Byte, short and float values have no setter of their own; setInt and setDouble accept them
    // once widened.
    throw new SQLFeatureNotSupportedException("setByte");
  }

  public void setShort(int arg0, short arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setShort");
  }

  public void setFloat(int arg0, float arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setFloat");
  }

  public void setURL(int arg0, java.net.URL arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setURL");
  }

  public void setArray(int arg0, java.sql.Array arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setArray");
  }

  public void setTime(int arg0, java.sql.Time arg1) throws SQLException {
    // Time values cannot be bound in any form.
    throw new SQLFeatureNotSupportedException("setTime");
  }

  public void setTime(int arg0, java.sql.Time arg1, java.util.Calendar arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setTime");
  }

  public void setDate(int arg0, java.sql.Date arg1, java.util.Calendar arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setDate");
  }

  public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
    // setObject with a target SQL type fails even for values the two-argument setObject accepts.
    throw new SQLFeatureNotSupportedException("setObject");
  }

  public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
    throw new SQLFeatureNotSupportedException("setObject");
  }

  public void setNull(int arg0, int arg1, String arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNull");
  }

  public void setTimestamp(int arg0, java.sql.Timestamp arg1, java.util.Calendar arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setTimestamp");
  }

  public void setBytes(int arg0, byte[] arg1) throws SQLException {
    // Binary values cannot be bound, whether as bytes, as streams or as a Blob.
    throw new SQLFeatureNotSupportedException("setBytes");
  }

  public void setAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setAsciiStream");
  }

  public void setAsciiStream(int arg0, java.io.InputStream arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setAsciiStream");
  }

  public void setAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setAsciiStream");
  }

  public void setUnicodeStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setUnicodeStream");
  }

  public void setBinaryStream(int arg0, java.io.InputStream arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBinaryStream");
  }

  public void setBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBinaryStream");
  }

  public void setBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBinaryStream");
  }

  public void addBatch() throws SQLException {
    // There is no batching: each set of parameters has to be executed on its own.
    throw new SQLFeatureNotSupportedException("addBatch");
  }

  public void setCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setCharacterStream");
  }

  public void setCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setCharacterStream");
  }

  public void setCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setCharacterStream");
  }

  public void setRef(int arg0, java.sql.Ref arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setRef");
  }

  public void setBlob(int arg0, java.io.InputStream arg1, long arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBlob");
  }

  public void setBlob(int arg0, java.sql.Blob arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBlob");
  }

  public void setBlob(int arg0, java.io.InputStream arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setBlob");
  }

  public void setClob(int arg0, java.sql.Clob arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setClob");
  }

  public void setClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setClob");
  }

  public void setClob(int arg0, java.io.Reader arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setClob");
  }

  public java.sql.ResultSetMetaData getMetaData() throws SQLException {
    // No metadata is available before execution; the result set of an executed query carries its
    // own.
    throw new SQLFeatureNotSupportedException("getMetaData");
  }

  public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
    throw new SQLFeatureNotSupportedException("getParameterMetaData");
  }

  public void setRowId(int arg0, java.sql.RowId arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setRowId");
  }

  public void setNString(int arg0, String arg1) throws SQLException {
    // setNString is unsupported even though setString takes the same String.
    throw new SQLFeatureNotSupportedException("setNString");
  }

  public void setNCharacterStream(int arg0, java.io.Reader arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNCharacterStream");
  }

  public void setNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNCharacterStream");
  }

  public void setNClob(int arg0, java.io.Reader arg1, long arg2) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNClob");
  }

  public void setNClob(int arg0, java.io.Reader arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNClob");
  }

  public void setNClob(int arg0, java.sql.NClob arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNClob");
  }

  public void setSQLXML(int arg0, java.sql.SQLXML arg1) throws SQLException {
    throw new SQLFeatureNotSupportedException("setSQLXML");
  }
}
