package velvinex.jdbc.dbf.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import velvinex.database.dbf.DBFReader;

public class DBFTableTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private Connection connect(File folder, String indexMode) throws Exception {
    Class.forName("velvinex.jdbc.dbf.DBFDriver");
    Properties props = new Properties();
    props.setProperty("indexMode", indexMode);
    return DriverManager.getConnection(folder.getPath(), props);
  }

  private static List<String> rows(Statement s, String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    ResultSet rs = s.executeQuery(sql);
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      StringBuilder row = new StringBuilder();
      for (int i = 1; i <= n; i++)
        row.append(i > 1 ? "|" : "").append(rs.getObject(i));
      rows.add(row.toString());
    }
    return rows;
  }

  /** Field name, type, length, decimals. */
  private static final Object[][] FIELDS = { { "NAME", 'C', 10, 0 }, { "AMOUNT", 'N', 8, 2 }, { "QTY", 'I', 4, 0 },
      { "RATIO", 'B', 8, 0 }, { "OK", 'L', 1, 0 }, { "STAMP", 'T', 8, 0 }, { "NOTE", 'M', 4, 0 },
      { "BORN", 'D', 8, 0 }, { "SCORE", 'F', 6, 1 } };

  /**
   * Writes a Visual FoxPro table of three records, the second one deleted, with a memo file.
   */
  private static void writeVfpTable(File dir) throws Exception {
    int headerLength = 32 + 32 * FIELDS.length + 1 + 263;
    int recordLength = 1 + 10 + 8 + 4 + 8 + 1 + 8 + 4 + 8 + 6;
    ByteBuffer b = ByteBuffer.allocate(headerLength + 3 * recordLength + 1).order(ByteOrder.LITTLE_ENDIAN);
    b.put(0, (byte) 0x30).put(1, (byte) 124).put(2, (byte) 1).put(3, (byte) 1).putInt(4, 3);
    b.putShort(8, (short) headerLength).putShort(10, (short) recordLength).put(28, (byte) 2);
    int offset = 1;
    for (int i = 0; i < FIELDS.length; i++) {
      int at = 32 + 32 * i;
      b.put(at, ((String) FIELDS[i][0]).getBytes(StandardCharsets.US_ASCII));
      b.put(at + 11, (byte) (char) FIELDS[i][1]).putInt(at + 12, offset);
      b.put(at + 16, (byte) (int) FIELDS[i][2]).put(at + 17, (byte) (int) FIELDS[i][3]);
      offset += (int) FIELDS[i][2];
    }
    b.put(32 + 32 * FIELDS.length, (byte) 0x0D);
    long julian = LocalDate.of(2024, 2, 3).toEpochDay() + 2440588;
    for (int r = 0; r < 3; r++) {
      b.position(headerLength + r * recordLength);
      boolean first = r == 0;
      b.put((byte) (r == 1 ? '*' : ' '));
      b.put(String.format("%-10s", first ? "Ann" : "Bob").getBytes(StandardCharsets.US_ASCII));
      b.put((first ? "  123.45" : "        ").getBytes(StandardCharsets.US_ASCII));
      b.putInt(first ? 7 : -1).putDouble(first ? 0.5 : 2.25).put((byte) (first ? 'T' : 'F'));
      b.putInt(first ? (int) julian : 0).putInt(first ? 36610000 : 0).putInt(first ? 8 : 0);
      b.put((first ? "19900115" : "        ").getBytes(StandardCharsets.US_ASCII));
      b.put((first ? "  12.5" : "      ").getBytes(StandardCharsets.US_ASCII));
    }
    b.put(headerLength + 3 * recordLength, (byte) 0x1A);
    try (FileOutputStream out = new FileOutputStream(new File(dir, "items"))) {
      out.write(b.array());
    }
    ByteBuffer memo = ByteBuffer.allocate(9 * 64);
    memo.putInt(0, 9).putShort(6, (short) 64).putInt(8 * 64, 1).putInt(8 * 64 + 4, 5);
    memo.position(8 * 64 + 8);
    memo.put("hello".getBytes(StandardCharsets.US_ASCII));
    try (FileOutputStream out = new FileOutputStream(new File(dir, "items.fpt"))) {
      out.write(memo.array());
    }
  }

  @Test
  public void readsEachFieldTypeOfAVfpTable() throws Exception {
    File dir = temp.newFolder();
    writeVfpTable(dir);
    try (Connection c = connect(dir, "0")) {
      ResultSet rs = c.createStatement().executeQuery("SELECT * FROM items");
      assertTrue(rs.next());
      assertEquals("Ann", rs.getString("NAME"));
      assertEquals(new BigDecimal("123.45"), rs.getBigDecimal("AMOUNT"));
      assertEquals(7, rs.getInt("QTY"));
      assertEquals(0.5, rs.getDouble("RATIO"), 0);
      assertTrue(rs.getBoolean("OK"));
      assertEquals(Timestamp.valueOf("2024-02-03 10:10:10"), rs.getTimestamp("STAMP"));
      assertEquals("hello", rs.getString("NOTE"));
      assertEquals(java.sql.Date.valueOf("1990-01-15"), rs.getDate("BORN"));
      assertEquals(new BigDecimal("12.5"), rs.getBigDecimal("SCORE"));
      assertTrue(rs.next());
      assertEquals("Bob|null|-1|2.25|false|null|null|null|null", rowOf(rs));
      assertFalse(rs.next());
    }
  }

  private static String rowOf(ResultSet rs) throws SQLException {
    StringBuilder row = new StringBuilder();
    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
      row.append(i > 1 ? "|" : "").append(rs.getObject(i));
    return row.toString();
  }

  @Test
  public void changesThroughSqlAreInTheFile() throws Exception {
    File dir = temp.newFolder();
    try (Connection c = connect(dir, "0")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE notes (id INTEGER, title VARCHAR(8), body LONGVARCHAR, done BOOLEAN, "
          + "at TIMESTAMP, big BIGINT, price NUMERIC(6,2), ratio DOUBLE)");
      s.executeUpdate("INSERT INTO notes VALUES (1, 'one', 'first body', 1, '2024-05-06 07:08:09', 12, 3.5, 0.25)");
      s.executeUpdate("INSERT INTO notes (id, title, body) VALUES (2, 'two', 'second body')");
      s.executeUpdate("INSERT INTO notes (id, title) VALUES (3, 'three')");
      assertEquals(1, s.executeUpdate("UPDATE notes SET body = 'changed body', price = 4 WHERE id = 2"));
      assertEquals(1, s.executeUpdate("DELETE FROM notes WHERE id = 1"));
    }
    try (Connection c = connect(dir, "0")) {
      assertEquals(List.of("2|two|changed body|null|null|null|4.00|0.0", "3|three|null|null|null|null|null|0.0"),
          rows(c.createStatement(), "SELECT * FROM notes"));
      c.createStatement().executeUpdate("DROP TABLE notes");
    }
    assertEquals(0, dir.list().length);
  }

  private void updateAndDeleteAfterADelete(String indexMode) throws Exception {
    File dir = temp.newFolder();
    try (Connection c = connect(dir, indexMode)) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE t (id INTEGER, name VARCHAR(5))");
      for (int i = 1; i <= 6; i++)
        s.executeUpdate("INSERT INTO t VALUES (" + i + ", 'n" + i + "')");
      s.executeUpdate("DELETE FROM t WHERE id = 2");
      s.executeUpdate("UPDATE t SET name = 'x' WHERE id = 3 OR id = 5");
    }
    try (Connection c = connect(dir, indexMode)) {
      Statement s = c.createStatement();
      s.executeUpdate("DELETE FROM t WHERE id = 4");
      s.executeUpdate("UPDATE t SET name = 'y' WHERE id = 5 OR id = 6");
      s.executeUpdate("DELETE FROM t WHERE id = 6");
      s.executeUpdate("UPDATE t SET name = 'z' WHERE id = 1");
    }
    try (Connection c = connect(dir, indexMode)) {
      assertEquals(indexMode, List.of("1|z", "3|x", "5|y"), rows(c.createStatement(), "SELECT * FROM t"));
    }
    DBFReader reader = new DBFReader(new File(dir, "t"));
    StringBuilder deleted = new StringBuilder();
    for (int n = 0; n < reader.getRecordCount(); n++)
      deleted.append(reader.gotoRecord(n) ? '*' : '-');
    reader.close();
    assertEquals(indexMode, "-*-*-*", deleted.toString());
  }

  @Test
  public void updatesAndDeletesAfterADeleteAddressDirectly() throws Exception {
    updateAndDeleteAfterADelete("0");
  }

  @Test
  public void updatesAndDeletesAfterADeleteWalkLiveRecords() throws Exception {
    updateAndDeleteAfterADelete("1");
    updateAndDeleteAfterADelete("2");
  }

  @Test
  public void createTableWithDateIsRefusedAndLeavesNoFile() throws Exception {
    File dir = temp.newFolder();
    try (Connection c = connect(dir, "0")) {
      Statement s = c.createStatement();
      try {
        s.executeUpdate("CREATE TABLE dated (id INTEGER, day DATE)");
        fail("DATE column accepted");
      } catch (SQLException expected) {
      }
      assertEquals(0, dir.list().length);
      s.executeUpdate("CREATE TABLE dated (id INTEGER)");
      assertEquals(List.of("0"), rows(s, "SELECT COUNT(*) FROM dated"));
    }
  }
}
