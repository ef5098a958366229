/*
 * Keeps a map from column values to the records that hold them, so rows can be found by value
 * without a scan. The constructor indexes the table's current rows. As a table listener, the three
 * record callbacks keep the buckets current. lookup converts the searched value to the column's
 * type before hashing it.
 */
package com.syroZo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hash index on one column of one table; it follows the table's changes as its listener.
 */
public class HashIndex implements SQLTableListener {

  private String name;
  private String tableName;
  private Column column;
  private HashMap<Value, List<Record>> entries = new HashMap<>();

  HashIndex(String name, SQLTable table, Column column) throws Exception {
    this.name = name;
    this.tableName = table.getTableName();
    this.column = column;
    for (Record record : table.getRecords())
      recordInserted(table, record);
  }

  public String getName() {
    return name;
  }

  public String getTableName() {
    return tableName;
  }

  Column getColumn() {
    return column;
  }

  public void clear() {
    entries.clear();
  }

  /**
   * Records whose column equals the value.
   */
  List<Record> lookup(Value value) throws Exception {
    // The value is cloned before conversion, so the caller's value is left as it was, and a copy
    // of the bucket is returned.
    Value key = (Value) value.clone();
    key.convertType(column);
    List<Record> found = entries.get(normalize(key));
    return found == null ? new ArrayList<>() : new ArrayList<>(found);
  }

  private Value key(Record record) throws Exception {
    return normalize(record.getValueByColumn(column));
  }

  // 5 and 5.00 must hash alike
  private static Value normalize(Value value) {
    if (value.getObject() instanceof BigDecimal)
      return new Value(((BigDecimal) value.getObject()).stripTrailingZeros());
    return value;
  }

  public void recordInserted(SQLTable table, Record record) throws Exception {
    entries.computeIfAbsent(key(record), k -> new ArrayList<>()).add(record);
  }

  public void recordUpdated(SQLTable table, Record oldRecord, Record newRecord) throws Exception {
    List<Record> list = entries.get(key(oldRecord));
    // Removal compares references, so another record with an equal value in the same bucket stays.
    if (list != null)
      list.removeIf(r -> r == newRecord);
    recordInserted(table, newRecord);
  }

  public void recordDeleted(SQLTable table, Record record) throws Exception {
    List<Record> list = entries.get(key(record));
    if (list != null)
      list.removeIf(r -> r == record);
  }
}
