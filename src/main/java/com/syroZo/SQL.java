/*
 * Runs a parsed query against a Catalog and returns its rows as a new SQLTable, or, for EXPLAIN, a
 * one-column table of plan steps. execute picks the source rows in one of three ways: a
 * nested-loop join of two tables, the records a hash index finds for a "column = constant" of the
 * WHERE, or all records. It keeps the rows the WHERE finds TRUE, and project turns them into
 * result columns, folding them into one row when any item holds an aggregate. findIndex serves
 * both execute and plan, so the plan names the index the query would use.
 */
package com.syroZo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A parsed query: SELECT list FROM t [JOIN t2 ON c1 = c2] [WHERE cond], or the EXPLAIN of a
 * statement.
 */
public class SQL {

  /** Selected expressions; null for *. */
  List<SQLFunction> items;
  String tableName;
  String joinTable = null;
  ColumnPair pair = null;
  Condition where = null;
  /**
   * Text of the WHERE as written; plan shows it in its filter step.
   */
  String whereText = null;
  /** The SQL or DML that EXPLAIN describes. */
  private Object explained = null;

  SQL(List<SQLFunction> items, String tableName) {
    this.items = items;
    this.tableName = tableName;
  }

  SQL(Object explained) {
    this.explained = explained;
  }

  /**
   * @return the result table
   */
  public SQLTable execute(Catalog catalog) throws Exception {
    if (explained != null)
      return plan(catalog);
    SQLTable table = table(catalog, tableName);
    Columns columns = table.getColumns();
    List<Record> rows;
    if (joinTable != null) {
      SQLTable joined = table(catalog, joinTable);
      // The qualified copies carry each column under its table's name and hold no records; they
      // only check and resolve the ON columns and build the joined column list, while the rows
      // come from the original tables.
      SQLTable first = qualified(table, tableName);
      SQLTable second = qualified(joined, joinTable);
      pair.checkExists(first, second);
      pair.checkAmbiguous(first, second);
      Column left = pair.resolve(first);
      Column right = pair.resolve(second);
      columns = (Columns) first.getColumns().clone();
      for (int i = 0; i < second.getColumns().size(); i++)
        columns.add(second.getColumns().get(i));
      rows = new ArrayList<>();
      List<Record> joinedRecords = joined.getRecords();
      // Nested loop over every pair of records; only a Boolean.TRUE comparison joins them, not
      // FALSE or NULL. Each joined row holds a's values and then b's, in the order of the joined
      // columns.
      for (Record a : table.getRecords())
        for (Record b : joinedRecords)
          if (Boolean.TRUE.equals(Value.compareSupportNull(a.getValueByColumn(left), b.getValueByColumn(right), 0))) {
            Object[] values = new Object[columns.size()];
            System.arraycopy(a.getRecordObjects(), 0, values, 0, a.getValueCount());
            System.arraycopy(b.getRecordObjects(), 0, values, a.getValueCount(), b.getValueCount());
            rows.add(new Record(columns, values));
          }
    } else {
      // The index only narrows the rows to those with the constant in the indexed column. The full
      // WHERE below still runs on them, since its other parts must hold too. The constant is
      // evaluated with no record.
      Object[] index = findIndex(table);
      rows = index == null ? table.getRecords()
          : ((HashIndex) index[0]).lookup(((SQLFunction) index[1]).exec(table, null));
    }
    // Checked before any row is read, so a bad column name fails even on an empty table.
    if (where != null)
      checkColumns(columns, where.collect(11));
    List<Record> matching = new ArrayList<>();
    for (Record record : rows)
      if (where == null || Boolean.TRUE.equals(where.matches(table, record)))
        matching.add(record);
    return project(table, columns, matching);
  }

  private SQLTable project(SQLTable table, Columns columns, List<Record> rows) throws Exception {
    if (items == null) {
      SQLTable result = new SQLTable(columns);
      for (Record record : rows)
        result.insertWithoutChecks(record.getRecordObjects());
      return result;
    }
    boolean aggregate = false;
    for (SQLFunction item : items) {
      checkColumns(columns, item.collect(11));
      aggregate |= !item.collect(10).isEmpty();
      // Clears what the aggregates gathered, so each execute starts from nothing.
      item.reset();
    }
    List<Value[]> values = new ArrayList<>();
    Value[] last = null;
    // Each exec call feeds the aggregates, so with an aggregate only the last row's values are
    // kept, and they hold the totals; without one, each row gives a result row. Example: an
    // aggregate item over three rows runs three times and yields one row.
    for (Record record : rows) {
      last = new Value[items.size()];
      for (int i = 0; i < last.length; i++)
        last[i] = items.get(i).exec(table, record);
      if (!aggregate)
        values.add(last);
    }
    if (aggregate) {
      // With no rows an aggregate query still gives one row, built from initialValue.
      if (last == null) {
        last = new Value[items.size()];
        for (int i = 0; i < last.length; i++)
          last[i] = items.get(i).initialValue(table, null);
      }
      values.add(last);
    }
    Columns resultColumns = new Columns();
    for (int i = 0; i < items.size(); i++) {
      SQLFunction item = items.get(i);
      // A bare column reference keeps its source column's definition under the alias; any other
      // item takes its type from its first computed value.
      if (item instanceof ColumnRef && item.next == null)
        resultColumns.add(new Column(columns.get(((ColumnRef) item).column), item.getAlias(), null));
      else
        resultColumns.add(new Column(item.getAlias(), values.isEmpty() ? Value.createNullValue(11) : values.get(0)[i]));
    }
    SQLTable result = new SQLTable(resultColumns);
    for (Value[] row : values) {
      Object[] objects = new Object[row.length];
      for (int i = 0; i < row.length; i++)
        objects[i] = row[i].getObject();
      result.insertWithoutChecks(objects);
    }
    return result;
  }

  static SQLTable table(Catalog catalog, String name) throws SQLEngineException {
    SQLTable table = catalog.getTable(name);
    if (table == null)
      throw new SQLEngineException("unknown table " + name);
    return table;
  }

  static void checkColumns(Columns columns, Vector functions) throws SQLEngineException {
    for (Object function : functions)
      if (function instanceof ColumnRef && columns.get(((ColumnRef) function).column) == null)
        throw new SQLEngineException("unknown column " + ((ColumnRef) function).column.getFullName());
  }

  private static SQLTable qualified(SQLTable table, String name) {
    Columns columns = new Columns();
    for (int i = 0; i < table.getColumns().size(); i++)
      columns.add(new Column(table.getColumns().get(i), table.getColumns().get(i).getName(), name));
    return new SQLTable(columns);
  }

  /**
   * A hash index for a "column = constant" of the WHERE, as {index, constant}, or null.
   */
  private Object[] findIndex(SQLTable table) {
    // Walks the AND tree breadth-first by appending both sides to the list being iterated; a
    // Logical that is not an AND is not entered. A null WHERE leaves one null candidate that
    // matches no case. Example: a > 1 AND 5 = id reaches 5 = id, which is swapped to id = 5 and,
    // with a hash index on id, returns that index with 5.
    List<Condition> candidates = new ArrayList<>();
    candidates.add(where);
    for (int i = 0; i < candidates.size(); i++) {
      Condition condition = candidates.get(i);
      if (condition instanceof Condition.Logical && ((Condition.Logical) condition).and) {
        candidates.add(((Condition.Logical) condition).left);
        candidates.add(((Condition.Logical) condition).right);
      } else if (condition instanceof Condition.Comparison && ((Condition.Comparison) condition).op == 0) {
        SQLFunction left = ((Condition.Comparison) condition).left;
        SQLFunction right = ((Condition.Comparison) condition).right;
        // Moving the column to the left finds both col = 5 and 5 = col; only single nodes with no
        // chain qualify.
        if (right instanceof ColumnRef) {
          SQLFunction swap = left;
          left = right;
          right = swap;
        }
        if (left instanceof ColumnRef && left.next == null && right instanceof Constant && right.next == null)
          for (HashIndex index : table.getHashIndexes())
            if (index.getColumn().matches(((ColumnRef) left).column))
              return new Object[] { index, right };
      }
    }
    return null;
  }

  private SQLTable plan(Catalog catalog) throws Exception {
    List<String> steps = new ArrayList<>();
    if (explained instanceof DML)
      ((DML) explained).describe(steps);
    else {
      SQL query = (SQL) explained;
      // As in execute, a join never uses an index.
      Object[] index = query.joinTable == null ? query.findIndex(table(catalog, query.tableName)) : null;
      if (index == null)
        steps.add("scan " + query.tableName);
      else
        steps.add("index " + ((HashIndex) index[0]).getName() + " on " + query.tableName + "("
            + ((HashIndex) index[0]).getColumn().getName() + ")");
      if (query.joinTable != null)
        steps.add("join " + query.joinTable + " on " + query.pair.left.getFullName() + " = "
            + query.pair.right.getFullName());
      if (query.where != null)
        steps.add("filter " + query.whereText);
      if (query.items != null)
        for (SQLFunction item : query.items)
          if (!item.collect(10).isEmpty())
            steps.add("aggregate " + item.getAlias());
    }
    Columns columns = new Columns();
    columns.add(new Column("PLAN", Types.VARCHAR, -1, -1));
    SQLTable result = new SQLTable(columns);
    for (String step : steps)
      result.insertWithoutChecks(new Object[] { step });
    return result;
  }
}
