/*
 * Drives the DBF JDBC driver through DriverManager against a fresh temporary folder, and the
 * folder's path serves as the connection URL. setUp creates a city table and writes three rows
 * through a prepared statement. The tests then check that changes reach the files and are read
 * back by a new connection, what the TestUtils printers write, that registered functions run in
 * queries, and that failures come out as SQLException.
 */
package velvinex.jdbc.dbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velvinex.utils.TestUtils;

public class DBFDriverTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  private String folder;

  public static String shout(String text) {
    return text.toUpperCase() + "!";
  }

  @Before
  public void setUp() throws Exception {
    // Loads the driver class, the usual way a JDBC driver registers itself with DriverManager
    // before getConnection.
    Class.forName("velvinex.jdbc.dbf.DBFDriver");
    folder = temp.newFolder().getPath();
    try (Connection c = DriverManager.getConnection(folder)) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE city (id INTEGER, name VARCHAR(12), area NUMERIC(7,1), big BOOLEAN, since TIMESTAMP)");
      PreparedStatement p = c.prepareStatement("INSERT INTO city VALUES (?, ?, ?, ?, ?)");
      // Molde has neither area nor big; area is set with setNull and big is passed as a null
      // object.
      Object[][] rows = { { 1, "Oslo", "454.0", true }, { 2, "Bergen", "465.3", false }, { 3, "Molde", null, null } };
      for (Object[] row : rows) {
        p.setInt(1, (Integer) row[0]);
        p.setString(2, (String) row[1]);
        if (row[2] == null)
          p.setNull(3, Types.NUMERIC);
        else
          p.setBigDecimal(3, new BigDecimal((String) row[2]));
        p.setObject(4, row[3]);
        // The id gives the day, so the rows get 2020-01-01, 02 and 03 at noon.
        p.setTimestamp(5, Timestamp.valueOf("2020-01-0" + row[0] + " 12:00:00"));
        assertEquals(1, p.executeUpdate());
      }
    }
  }

  /**
   * kind selects the TestUtils printer: 0 plan and query, 1 plan and update, 2 the whole table by
   * name, any other value the detailed query output. The output is captured as UTF-8 so that
   * non-ASCII names compare correctly.
   */
  private static String capture(Statement s, String sql, int kind) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(bytes, true, "UTF-8");
    switch (kind) {
      case 0: TestUtils.printPlanAndExecuteQuery(s, sql, out); break;
      case 1: TestUtils.printPlanAndExecuteUpdate(s, sql, out); break;
      case 2: TestUtils.printTableOut(s, sql, out); break;
      default: TestUtils.printDetailedQueryOut(s, sql, out);
    }
    return bytes.toString("UTF-8");
  }

  @Test
  public void changesAreSeenFromASecondConnection() throws Exception {
    try (Connection c = DriverManager.getConnection(folder)) {
      Statement s = c.createStatement();
      // execute returns false for an update, and the count is then read through getUpdateCount.
      assertFalse(s.execute("UPDATE city SET area = area + 1 WHERE id <= 2"));
      assertEquals(2, s.getUpdateCount());
      assertEquals(1, s.executeUpdate("DELETE FROM city WHERE name = 'Molde'"));
      PreparedStatement p = c.prepareStatement("SELECT name, area FROM city WHERE big = ?");
      p.setBoolean(1, true);
      assertTrue(p.execute());
      ResultSet rs = p.getResultSet();
      assertTrue(rs.next());
      assertEquals("Oslo", rs.getString(1));
      assertFalse(rs.next());
    }
    // A second connection reads the files, so it sees the earlier changes: Molde is gone, and both
    // areas are one higher (454.0 to 455.0, 465.3 to 466.3).
    try (Connection c = DriverManager.getConnection(folder)) {
      ResultSet rs = c.createStatement().executeQuery("SELECT id, area, since FROM city");
      assertTrue(rs.next());
      assertEquals(new BigDecimal("455.0"), rs.getBigDecimal("area"));
      assertEquals(Timestamp.valueOf("2020-01-01 12:00:00"), rs.getTimestamp("since"));
      assertTrue(rs.next());
      assertEquals(new BigDecimal("466.3"), rs.getBigDecimal(2));
      assertFalse(rs.next());
    }
  }

  @Test
  public void testUtilsPrintPlansAndResults() throws Exception {
    try (Connection c = DriverManager.getConnection(folder)) {
      Statement s = c.createStatement();
      // Molde's big was stored from a null value, yet the expected output shows false.
      assertEquals("\n--- plan ---\nPLAN[Str]\t\n------------------------------\nscan city\t\nfilter id > 1\t\n"
          + "\n--- result ---\nname[Str]\tbig[Bool]\t\n------------------------------\nBergen\tfalse\t\nMolde\tfalse\t\n",
          capture(s, "SELECT name, big FROM city WHERE id > 1", 0));
      // Only the end is compared: the plan steps and the count of updated rows.
      assertTrue(capture(s, "UPDATE city SET name = 'Ålesund' WHERE id = 3", 1).endsWith("update city\t\nfilter id = 3\t\n/* updated 1 rows */\n"));
      // For kind 2 the argument is a table name, not SQL; the header shows the column names in
      // upper case.
      String table = capture(s, "city", 2);
      assertTrue(table, table.startsWith("ID[Int]\tNAME[Str]\tAREA[BigDecimal]\tBIG[Bool]\tSINCE[Dat]\t\n"));
      assertTrue(table, table.contains("3\tÅlesund\tnull\tfalse\t2020-01-03 12:00:00.0\t\n"));
      // The detailed output adds precision and scale to each column type.
      assertTrue(capture(s, "SELECT id, area FROM city WHERE id = 1", 3)
          .startsWith("id[Int(4,0)]\tarea[BigDecimal(7,1)]\t\n------------------------------\n1\t454.0\t\n"));
    }
  }

  @Test
  public void registeredFunctionRunsInAQuery() throws Exception {
    DBFDriver.registerFunction("shout_jdbc", "velvinex.jdbc.dbf.DBFDriverTest.shout");
    try (Connection c = DriverManager.getConnection(folder)) {
      ResultSet rs = c.createStatement().executeQuery("SELECT SHOUT_JDBC(name) AS loud FROM city WHERE id = 2");
      assertTrue(rs.next());
      assertEquals("BERGEN!", rs.getString("loud"));
    }
    try {
      // The name is already registered by the call above, so registering it again must fail.
      DBFDriver.registerFunction("shout_jdbc", "velvinex.jdbc.dbf.DBFDriverTest.shout");
      fail("registered twice");
    } catch (Exception expected) {
    }
  }

  @Test
  public void errorsAreSQLExceptions() throws Exception {
    // The first three go through executeQuery, so the DELETE fails for being an update and not a
    // query; the INSERT supplies one value for five columns.
    String[] bad = { "SELECT FROM city", "SELECT * FROM nowhere", "DELETE FROM city", "INSERT INTO city VALUES (1)" };
    try (Connection c = DriverManager.getConnection(folder)) {
      for (int i = 0; i < bad.length; i++)
        try {
          if (i < 3)
            c.createStatement().executeQuery(bad[i]);
          else
            c.createStatement().executeUpdate(bad[i]);
          fail(bad[i]);
        } catch (SQLException expected) {
        }
      // Closed explicitly inside the try-with-resources, so the connection can be used once more
      // after close.
      c.close();
      try {
        c.createStatement();
        fail("closed connection");
      } catch (SQLException expected) {
      }
    }
    try {
      // A folder that does not exist is refused when connecting.
      DriverManager.getConnection(new File(folder, "missing").getPath());
      fail("missing folder");
    } catch (SQLException expected) {
    }
  }
}
