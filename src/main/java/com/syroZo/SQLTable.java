package com.syroZo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A table in memory: columns and records. Listeners hear every insert, update and delete.
 */
public class SQLTable {

  /**
   * Where the table's changes go: flush writes what is pending.
   */
  public interface Storage {
    void flush() throws Exception;
  }

  private Columns columns;
  private ArrayList<Record> records = new ArrayList<>();
  private String tableName = null;
  private Catalog tableSpace = null;
  private Vector<SQLTableListener> listeners = new Vector<>();
  /** A memory table has nothing to write. */
  private Storage storage = () -> {
  };

  public SQLTable(Columns columns) {
    this.columns = columns;
  }

  public Columns getColumns() {
    return columns;
  }

  public int getRecordCount() {
    return records.size();
  }

  public Record getRecord(int index) throws SQLEngineException {
    if (index < 0 || index >= records.size())
      throw new SQLEngineException("no record " + index + " in " + tableName);
    return records.get(index);
  }

  List<Record> getRecords() {
    return new ArrayList<>(records);
  }

  /**
   * Insert a record, one value for each column, converted to the column types.
   */
  public void insert(Object[] values) throws Exception {
    if (values.length != columns.size())
      throw new SQLEngineException(values.length + " values for " + columns.size() + " columns of " + tableName);
    insert(columns, values);
  }

  /**
   * Insert a record with values for the named columns; the others get NULL.
   */
  public void insert(Columns names, Object[] values) throws Exception {
    if (values.length != names.size())
      throw new SQLEngineException(values.length + " values for " + names.size() + " columns");
    Record record = new Record(columns);
    for (int i = 0; i < values.length; i++) {
      if (columns.get(names.get(i)) == null)
        throw new SQLEngineException("unknown column " + names.get(i).getFullName() + " in " + tableName);
      if (values[i] != null && !(values[i] instanceof NullValue))
        record.setObject(names.get(i), values[i]);
    }
    add(record);
  }

  /**
   * Insert the values as they are, without conversion.
   */
  public void insertWithoutChecks(Object[] values) throws Exception {
    add(new Record(columns, values));
  }

  private void add(Record record) throws Exception {
    records.add(record);
    for (SQLTableListener listener : new ArrayList<>(listeners))
      listener.recordInserted(this, record);
  }

  /**
   * Set the named columns of a record of this table; a value refused leaves the record as it was.
   */
  public void update(Record record, Columns names, Object[] values) throws Exception {
    Record old = record.cloneByValues();
    try {
      for (int i = 0; i < values.length; i++)
        record.setObject(names.get(i), values[i]);
    } catch (Exception e) {
      record.values = old.values;
      throw e;
    }
    for (SQLTableListener listener : new ArrayList<>(listeners))
      listener.recordUpdated(this, old, record);
  }

  public void delete(Record record) throws Exception {
    if (records.remove(record))
      for (SQLTableListener listener : new ArrayList<>(listeners))
        listener.recordDeleted(this, record);
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableSpace(Catalog tableSpace) {
    this.tableSpace = tableSpace;
  }

  public void clear() {
    records.clear();
  }

  public void addSQLTableListener(SQLTableListener listener) {
    listeners.add(listener);
  }

  public void removeSQLTableListener(SQLTableListener listener) {
    listeners.remove(listener);
  }

  Vector<HashIndex> getHashIndexes() {
    Vector<HashIndex> indexes = new Vector<>();
    for (SQLTableListener listener : listeners)
      if (listener instanceof HashIndex)
        indexes.add((HashIndex) listener);
    return indexes;
  }

  public Storage getStorage() {
    return storage;
  }

  public void setStorage(Storage storage) {
    this.storage = storage;
  }
}
