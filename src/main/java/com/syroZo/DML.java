/*
 * Holds one parsed change statement and runs it against a Catalog. DMLParser fills in the kind,
 * names, columns, value functions and WHERE condition, and execute then dispatches on kind.
 * INSERT, UPDATE and DELETE act on the table's records and flush its storage afterwards. The other
 * kinds change the catalog's tables and hash indexes. Each run reports a row count to the catalog,
 * and that count stays 0 for the definition statements.
 */
package com.syroZo;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed update: INSERT, UPDATE, DELETE, CREATE TABLE, DROP TABLE, CREATE INDEX, DROP INDEX.
 */
public class DML {

  static final int INSERT = 0, UPDATE = 1, DELETE = 2, CREATE_TABLE = 3, DROP_TABLE = 4, CREATE_INDEX = 5,
      DROP_INDEX = 6;
  private static final String[] VERBS = { "insert into", "update", "delete from", "create table", "drop table",
      "create index", "drop index" };

  int kind;
  String tableName = null;
  String indexName = null;
  /** Named columns: of INSERT, SET, CREATE TABLE or CREATE INDEX. */
  Columns columns = null;
  List<SQLFunction> values = new ArrayList<>();
  Condition where = null;
  String whereText = null;

  public boolean isCreateTable() {
    return kind == CREATE_TABLE;
  }

  public boolean isDropTable() {
    return kind == DROP_TABLE;
  }

  public String getTableName() {
    return tableName;
  }

  /**
   * Run the statement; the number of rows processed goes to setRowProcessedCount.
   */
  public void execute(Catalog catalog) throws Exception {
    int count = 0;
    // CREATE TABLE has no table yet, and DROP INDEX finds its table through the index, so neither
    // looks one up here.
    SQLTable table = kind == CREATE_TABLE || kind == DROP_INDEX ? null : SQL.table(catalog, tableName);
    switch (kind) {
      case INSERT: {
        // INSERT values are evaluated against an empty record, since there is no row to read
        // columns from.
        Object[] objects = evaluate(table, new Record(new Columns(), new Object[0]));
        if (columns == null)
          table.insert(objects);
        else
          table.insert(columns, objects);
        count = 1;
        break;
      }
      case UPDATE:
        // Every SET column is checked before any row changes, so an unknown name changes nothing.
        for (int i = 0; i < columns.size(); i++)
          if (table.getColumns().get(columns.get(i)) == null)
            throw new SQLEngineException("unknown column " + columns.get(i).getFullName() + " in " + tableName);
        try {
          for (Record record : matching(table)) {
            table.update(record, columns, evaluate(table, record));
            count++;
          }
        } catch (Exception e) {
          // the rows changed before the refused one are written, so the file holds what memory shows
          table.getStorage().flush();
          throw e;
        }
        break;
      case DELETE:
        for (Record record : matching(table)) {
          table.delete(record);
          count++;
        }
        break;
      case CREATE_TABLE:
        if (catalog.getTable(tableName) != null)
          throw new SQLEngineException("table " + tableName + " exists");
        catalog.registerTable(new SQLTable(columns), tableName);
        break;
      case DROP_TABLE:
        catalog.dropHashIndexesByTableName(tableName);
        catalog.dropTable(tableName);
        break;
      case CREATE_INDEX: {
        Column column = table.getColumns().get(columns.get(0));
        if (column == null)
          throw new SQLEngineException("unknown column " + columns.get(0).getName() + " in " + tableName);
        HashIndex index = new HashIndex(indexName, table, column);
        catalog.registerHashIndex(index, indexName);
        // As a listener, the index follows later inserts, updates and deletes on the table.
        table.addSQLTableListener(index);
        break;
      }
      case DROP_INDEX: {
        HashIndex index = catalog.getHashIndex(indexName);
        if (index == null)
          throw new SQLEngineException("unknown index " + indexName);
        table = catalog.getTable(index.getTableName());
        if (table != null)
          table.removeSQLTableListener(index);
        catalog.dropHashIndex(indexName);
        table = null;
        break;
      }
    }
    // Only INSERT, UPDATE and DELETE have codes up to DELETE, so only they flush.
    if (kind <= DELETE)
      table.getStorage().flush();
    catalog.setRowProcessedCount(count);
  }

  private Object[] evaluate(SQLTable table, Record record) throws Exception {
    Object[] objects = new Object[values.size()];
    for (int i = 0; i < objects.length; i++) {
      Value value = values.get(i).exec(table, record);
      // SQL NULL becomes a Java null in the array passed to the table.
      objects[i] = value.isNull() ? null : value.getObject();
    }
    return objects;
  }

  /**
   * Matching rows are gathered into a separate list first, so the loops in execute iterate this
   * list rather than the table's records while they change rows.
   */
  private List<Record> matching(SQLTable table) throws Exception {
    List<Record> found = new ArrayList<>();
    if (where != null)
      SQL.checkColumns(table.getColumns(), where.collect(11));
    for (Record record : table.getRecords())
      if (where == null || Boolean.TRUE.equals(where.matches(table, record)))
        found.add(record);
    return found;
  }

  /**
   * The steps of the plan, computed without running the statement.
   */
  void describe(List<String> steps) {
    // VERBS is indexed by kind, so the kind constants and VERBS must stay in the same order.
    steps.add(VERBS[kind] + " " + (indexName != null ? indexName : tableName));
    if (where != null)
      steps.add("filter " + whereText);
  }
}
