/*
 * Checks the in-memory SQL Catalog through its own API. Each test starts from setUp's emp and dept
 * tables: four employees, one of them (Dan) with no dept or salary. The tests then check
 * expression rules, NULL handling in conditions and aggregates, type conversion, joins,
 * parameters, hash indexes, EXPLAIN, registered functions, listeners, the errors that must be
 * raised, and table drops.
 */
package com.syroZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class CatalogTest {

  private Catalog catalog;

  /**
   * Target of the function registered as twice_catalog in registeredStaticFunctionIsCalled,
   * reached through its qualified name.
   */
  public static double twice(double value) {
    return value * 2;
  }

  @Before
  public void setUp() throws Exception {
    catalog = new Catalog();
    catalog.executeUpdate("CREATE TABLE emp (id INTEGER, name VARCHAR(10), dept INTEGER, salary NUMERIC(8,2))");
    catalog.executeUpdate("insert into emp values (1, 'Ann', 10, 100)");
    catalog.executeUpdate("INSERT INTO emp VALUES (2, 'Bob', 10, 200)");
    catalog.executeUpdate("INSERT INTO emp VALUES (3, 'Cid', 20, 300)");
    // Lists only id and name, so Dan's dept and salary stay unset; the NULL cases in the
    // conditions and aggregates below depend on this row.
    catalog.executeUpdate("INSERT INTO emp (id, name) VALUES (4, 'Dan')");
    catalog.executeUpdate("CREATE TABLE dept (dept_id INTEGER, title VARCHAR(10))");
    catalog.executeUpdate("INSERT INTO dept VALUES (10, 'Sales')");
    catalog.executeUpdate("INSERT INTO dept VALUES (20, 'Tech')");
  }

  /**
   * Runs the query and returns each result record's value at the given column position as a
   * string, in record order.
   */
  private List<String> column(String sql, int column) throws Exception {
    SQLTable table = catalog.executeQuery(sql);
    List<String> values = new ArrayList<>();
    for (int i = 0; i < table.getRecordCount(); i++)
      values.add(table.getRecord(i).getString(column));
    return values;
  }

  private static List<String> names(SQLTable table) throws Exception {
    List<String> values = new ArrayList<>();
    for (int i = 0; i < table.getRecordCount(); i++)
      values.add(table.getRecord(i).getString("name"));
    return values;
  }

  /**
   * Catches only Exception, so the AssertionError thrown by fail escapes and an action that
   * succeeds still fails the test.
   */
  private static void assertFails(String what, Runnable0 action) {
    try {
      action.run();
      fail(what + " should fail");
    } catch (Exception expected) {
    }
  }

  /**
   * Like Runnable, but run may throw checked exceptions, so Catalog calls can be passed as
   * lambdas.
   */
  private interface Runnable0 {
    void run() throws Exception;
  }

  @Test
  public void selectsWithWhereAndArithmetic() throws Exception {
    // Ann's salary of 100 fails the strict > 100, so only Bob is left, and his X is 200 * 2 + 1 =
    // 401.
    SQLTable result = catalog.executeQuery("SELECT id, salary * 2 + 1 AS x FROM emp WHERE dept = 10 AND salary > 100");
    assertEquals(1, result.getRecordCount());
    assertEquals(2, result.getRecord(0).getInt("id"));
    assertEquals(0, new BigDecimal("401").compareTo(result.getRecord(0).getBigDecimal("X")));
    // Shows left-to-right order and precedence: 10 - 3 - 2 = 5, 2 + 3 * 4 = 14, (2 + 3) * 4 = 20,
    // 12 / 2 / 3 = 2.
    result = catalog.executeQuery("SELECT 10 - 3 - 2, 2 + 3 * 4, (2 + 3) * 4, 12 / 2 / 3 FROM emp WHERE id = 1");
    assertEquals("[5, 14, 20, 2]", result.getRecord(0).getArrayListRow().toString());
    // 100 / 8 gives 12.5, so dividing a NUMERIC keeps the fraction.
    assertEquals(List.of("12.5"), column("SELECT salary / 8 FROM emp WHERE id = 1", 0));
  }

  @Test
  public void conditionsAreThreeValued() throws Exception {
    // Dan's NULL dept makes dept = 10 unknown, and NOT unknown is still unknown, so Dan is
    // excluded along with Ann and Bob.
    assertEquals(List.of("3"), column("SELECT id FROM emp WHERE NOT (dept = 10)", 0));
    assertEquals(List.of("1", "2", "3"), column("SELECT id FROM emp WHERE dept = 10 OR salary > 250", 0));
    // For Dan, dept = 10 is unknown and id = 1 is false, so the AND is false and NOT makes it
    // true; id > 3 then leaves only Dan.
    assertEquals(List.of("4"), column("SELECT id FROM emp WHERE NOT (dept = 10 AND id = 1) AND id > 3", 0));
    // Ann passes through salary <= 100 and Cid through dept <> 10; Dan's two NULLs make both sides
    // unknown, so he is dropped.
    assertEquals(List.of("1", "3"), column("SELECT id FROM emp WHERE dept <> 10 OR salary <= 100", 0));
  }

  @Test
  public void likeUsesSqlWildcards() throws Exception {
    // Matches Bob with a lower-case pattern, so LIKE ignores case here, and _ stands for exactly
    // one character.
    assertEquals(List.of("Bob"), column("SELECT name FROM emp WHERE name LIKE 'b_b'", 0));
    // The hyphen is an ordinary character, not a wildcard, so nothing matches.
    assertEquals(List.of(), column("SELECT name FROM emp WHERE name LIKE 'B-b'", 0));
    assertEquals(List.of("Bob", "Cid"), column("SELECT name FROM emp WHERE name NOT LIKE '%n'", 0));
  }

  @Test
  public void convertsTextToTheColumnTypes() throws Exception {
    catalog.executeUpdate("CREATE TABLE ev (n INTEGER, at TIMESTAMP)");
    // The text '7' is converted for the INTEGER column, and the date-only text gets a TIMESTAMP at
    // midnight.
    catalog.executeUpdate("INSERT INTO ev VALUES ('7', '2024-03-04')");
    catalog.executeUpdate("INSERT INTO ev VALUES (8, '2024-03-04 05:06:07')");
    SQLTable result = catalog.executeQuery("SELECT n + 1, at FROM ev");
    assertEquals(8, result.getRecord(0).getInt(0));
    assertEquals(java.sql.Timestamp.valueOf("2024-03-04 05:06:07").getTime(), result.getRecord(1).getDate(1).getTime());
    catalog.executeUpdate("INSERT INTO ev VALUES (10, '2024-03-04 05:06:07.5')");
    // The midnight row falls below 05:06:07.0, so only n = 8 and n = 10 remain; the fraction .5 on
    // row 10 was accepted on insert.
    assertEquals(List.of("8", "10"), column("SELECT n FROM ev WHERE at >= '2024-03-04 05:06:07.0'", 0));
    // '.500' and the stored '.5' are the same instant, so the comparison is by time, not by text.
    assertEquals(List.of("10"), column("SELECT n FROM ev WHERE at = '2024-03-04 05:06:07.500'", 0));
    catalog.executeUpdate("CREATE TABLE flag (f BOOLEAN)");
    catalog.executeUpdate("INSERT INTO flag VALUES (?)", new Hashtable(java.util.Map.of(1, Boolean.TRUE)));
    // NullValue as a parameter value stores SQL NULL.
    catalog.executeUpdate("UPDATE flag SET f = ?", new Hashtable(java.util.Map.of(1, NullValue.getNullValue())));
    assertTrue(catalog.executeQuery("SELECT f FROM flag").getRecord(0).isNull(0));
    // Only year-first forms are accepted, so day-first text and an hour with no minutes are both
    // refused.
    assertFails("day first", () -> catalog.executeUpdate("INSERT INTO ev VALUES (9, '04.03.2024')"));
    assertFails("hour alone", () -> catalog.executeUpdate("INSERT INTO ev VALUES (9, '2024-03-04 05')"));
  }

  @Test
  public void joinsOnColumnPair() throws Exception {
    // Dan's NULL dept matches no dept_id, so the join drops him, leaving three titles.
    assertEquals(List.of("Sales", "Sales", "Tech"),
        column("SELECT emp.name, dept.title FROM emp JOIN dept ON emp.dept = dept.dept_id", 1));
    catalog.executeUpdate("CREATE TABLE other (dept INTEGER)");
    // dept exists in both emp and other, so the unqualified name cannot be resolved.
    assertFails("ambiguous join column", () -> catalog.executeQuery("SELECT * FROM emp JOIN other ON dept = dept"));
  }

  @Test
  public void aggregatesGiveOneRow() throws Exception {
    SQLTable result = catalog.executeQuery(
        "SELECT COUNT(*), COUNT(dept), COUNT(DISTINCT dept), MAX(salary), AVG(salary), MAX(name) FROM emp");
    assertEquals(1, result.getRecordCount());
    // COUNT(dept) skips Dan's NULL, which gives 3; DISTINCT leaves 10 and 20; AVG is (100 + 200 +
    // 300) / 3 = 200 over the non-NULL salaries; MAX on text compares names, so Dan is largest.
    assertEquals("[4, 3, 2, 300, 200, Dan]", result.getRecord(0).getArrayListRow().toString());
    // With no matching rows the query still returns one row: the counts are 0, COUNT(*) + 1 is 1,
    // and MAX has nothing to compare, so it gives NULL.
    result = catalog.executeQuery("SELECT COUNT(*), COUNT(*) + 1, (COUNT(*)), COUNT(id) * 2, MAX(id) FROM emp WHERE id > 99");
    assertEquals("[0, 1, 0, 0, NULL]", result.getRecord(0).getArrayListRow().toString());
    assertFails("average of text", () -> catalog.executeQuery("SELECT AVG(name) FROM emp"));
    Value text = new Value("5");
    // A text Value that holds a number equals the numeric Value of the same number.
    assertTrue(new Value(5).equals(text));
    assertEquals(0, text.getType());
    // Boolean.TRUE.hashCode() is 1231, so this checks that a boolean Value does not equal an
    // integer Value.
    assertFalse(new Value(Boolean.TRUE).equals(new Value(Boolean.TRUE.hashCode())));
  }

  @Test
  public void updatesAndDeletes() throws Exception {
    // Matches Ann and Bob; each SET expression reads the old salary, so 100 and 200 become 101 and
    // 201.
    assertEquals(2, catalog.executeUpdate("UPDATE emp SET salary = salary + 1, name = 'X' WHERE dept = 10"));
    assertEquals(List.of("101", "201"), column("SELECT salary FROM emp WHERE name = 'X'", 0));
    assertEquals(2, catalog.executeUpdate("DELETE FROM emp WHERE id >= 3"));
    assertEquals(List.of("1", "2"), column("SELECT id FROM emp", 0));
    assertEquals(2, catalog.executeUpdate("DELETE FROM emp"));
  }

  @Test
  public void parametersTakeValuesInOrder() throws Exception {
    Hashtable params = new Hashtable();
    params.put(1, 0);
    params.put(2, 3);
    // AND binds tighter than OR. With ?1 = 0 and ?2 = 3, Bob satisfies the AND branch (Ann fails
    // LIKE 'B%'), and Cid satisfies id = 3.
    String sql = "SELECT name FROM emp WHERE (dept + ?) = 10 AND name LIKE 'B%' OR id = ?";
    assertEquals(List.of("Bob", "Cid"), names(catalog.executeQuery(sql, params)));
    // With ?1 = 10 the AND branch needs dept = 0, which no row has, so only id = 3 (Cid) remains.
    params.put(1, 10);
    assertEquals(List.of("Cid"), names(catalog.executeQuery(sql, params)));
    // Three placeholders but only two parameter values.
    assertFails("missing parameter", () -> catalog.executeQuery("SELECT * FROM emp WHERE id = ? OR id = ? OR id = ?", params));
  }

  @Test
  public void hashIndexIsUsedFollowsChangesAndIsDropped() throws Exception {
    catalog.executeUpdate("CREATE INDEX emp_dept ON emp (dept)");
    String plan = column("EXPLAIN SELECT name FROM emp WHERE dept = 10", 0).toString();
    assertTrue(plan, plan.contains("index emp_dept"));
    assertEquals(List.of("Ann", "Bob"), column("SELECT name FROM emp WHERE dept = 10", 0));
    // These three changes must reach the index: Ann leaves dept 10, Eve joins it and Bob is
    // deleted, so the indexed lookup must return only Eve.
    catalog.executeUpdate("UPDATE emp SET dept = 20 WHERE id = 1");
    catalog.executeUpdate("INSERT INTO emp VALUES (5, 'Eve', 10, 50)");
    catalog.executeUpdate("DELETE FROM emp WHERE id = 2");
    assertEquals(List.of("Eve"), column("SELECT name FROM emp WHERE dept = 10", 0));
    // An index name can be used only once, even when the new index is on another column.
    assertFails("index twice", () -> catalog.executeUpdate("CREATE INDEX emp_dept ON emp (id)"));
    catalog.executeUpdate("DROP INDEX emp_dept");
    // After the drop, the plan falls back to a full scan of emp.
    assertTrue(column("EXPLAIN SELECT name FROM emp WHERE dept = 10", 0).contains("scan emp"));
    assertFails("dropped index", () -> catalog.executeUpdate("DROP INDEX emp_dept"));
  }

  @Test
  public void explainsWithoutRunning() throws Exception {
    // EXPLAIN returns one row per plan step, in order: scan, join, filter, aggregate.
    assertEquals(List.of("scan emp", "join dept on emp.dept = dept.dept_id", "filter id > 1", "aggregate COUNT(*)"),
        column("EXPLAIN SELECT COUNT(*) FROM emp JOIN dept ON emp.dept = dept.dept_id WHERE id > 1", 0));
    assertEquals(List.of("update emp", "filter id = 1"), column("EXPLAIN UPDATE emp SET name = 'Z' WHERE id = 1", 0));
    // EXPLAIN UPDATE only describes the plan, so Ann's name is unchanged.
    assertEquals(List.of("Ann"), column("SELECT name FROM emp WHERE id = 1", 0));
  }

  @Test
  public void registeredStaticFunctionIsCalled() throws Exception {
    // Registration is static and keyed by name, so it holds for every Catalog; 200 * 2 comes back
    // as the double 400.0.
    Catalog.registerFunction("twice_catalog", "com.syroZo.CatalogTest.twice");
    assertEquals(List.of("400.0"), column("SELECT TWICE_CATALOG(salary) FROM emp WHERE id = 2", 0));
    assertFails("registered twice", () -> Catalog.registerFunction("twice_catalog", "com.syroZo.CatalogTest.twice"));
    assertFails("no such class", () -> Catalog.registerFunction("nothing", "no.such.Class.method"));
    assertFails("unknown function", () -> catalog.executeQuery("SELECT NOTHING(id) FROM emp"));
  }

  @Test
  public void listenerHearsEachChange() throws Exception {
    List<String> events = new ArrayList<>();
    SQLTableListener listener = new SQLTableListener() {
      public void recordInserted(SQLTable table, Record record) throws Exception {
        events.add("insert " + record.getString("name"));
      }

      public void recordUpdated(SQLTable table, Record oldRecord, Record newRecord) throws Exception {
        events.add("update " + oldRecord.getString("name") + ">" + newRecord.getString("name"));
      }

      public void recordDeleted(SQLTable table, Record record) throws Exception {
        events.add("delete " + record.getString("name"));
      }
    };
    // Registered per table name; after removeSQLTableListener, the final DELETE must not add
    // events.
    catalog.addSQLTableListener("emp", listener);
    catalog.executeUpdate("INSERT INTO emp (id, name) VALUES (9, 'Ivy')");
    catalog.executeUpdate("UPDATE emp SET name = 'Joy' WHERE id = 9");
    catalog.executeUpdate("DELETE FROM emp WHERE id = 9");
    catalog.removeSQLTableListener("emp", listener);
    catalog.executeUpdate("DELETE FROM emp");
    // The update event carries both the old record and the new one.
    assertEquals(List.of("insert Ivy", "update Ivy>Joy", "delete Joy"), events);
    assertFails("listener on unknown table", () -> catalog.addSQLTableListener("nope", listener));
  }

  @Test
  public void refusesWhatItMust() throws Exception {
    assertFails("bad syntax", () -> catalog.checkSyntax("SELEC * FROM emp"));
    assertFails("trailing text", () -> catalog.checkSyntax("SELECT * FROM emp extra"));
    catalog.checkSyntax("DELETE FROM emp WHERE (id + 1) * 2 > 4");
    catalog.checkSyntax("SELECT id FROM emp WHERE id = ?");
    assertFails("no table", () -> catalog.checkSyntax("SELECT id FROM WHERE id = ?"));
    // The static prepare methods reject a statement of the other kind.
    assertFails("update as query", () -> Catalog.prepareQuery("DELETE FROM emp"));
    assertFails("query as update", () -> Catalog.prepareUpdate("SELECT * FROM emp"));
    assertFails("unknown table", () -> catalog.insertRecord("nope", new Object[] { 1 }));
    assertFails("unknown column", () -> catalog.executeQuery("SELECT nope FROM emp"));
    assertFails("unknown column in where", () -> catalog.executeUpdate("DELETE FROM emp WHERE nope = 1"));
    assertFails("wrong type", () -> catalog.executeUpdate("INSERT INTO emp VALUES ('x', 'y', 1, 2)"));
    assertFails("wrong count", () -> catalog.executeUpdate("INSERT INTO emp VALUES (1, 'y')"));
    // insertRecord converts the text "30" for the INTEGER dept_id column.
    catalog.insertRecord("dept", new Object[] { "30", "Ops" });
    assertEquals(List.of("30"), column("SELECT dept_id FROM dept WHERE title = 'Ops'", 0));
  }

  @Test
  public void dropsTables() throws Exception {
    catalog.executeUpdate("CREATE INDEX dept_id ON dept (dept_id)");
    // Dropping dept also removes its index, checked next through getHashIndex.
    catalog.executeUpdate("DROP TABLE dept");
    assertNull(catalog.getTable("dept"));
    assertNull(catalog.getHashIndex("dept_id"));
    assertFails("dropped table", () -> catalog.executeQuery("SELECT * FROM dept"));
    // emp is the only table left in this test, so the catalog ends up empty.
    catalog.dropTable("emp");
    assertEquals(0, catalog.getTables().size());
  }
}
