/*
 * Tests the DBF JDBC driver against table files in a temporary folder, both tables it creates
 * through SQL and a Visual FoxPro table built byte by byte by writeVfpTable. Most tests write
 * through one connection, close it, and read through a fresh connection, so the assertions see
 * what reached the file. Rows are compared as strings built by rows or rowOf. Several tests check
 * that a refused write changes neither the file nor the rows read back later, and that DROP TABLE
 * leaves the folder empty.
 */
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
import java.sql.PreparedStatement;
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

import velvinex.database.StoreRecordIF;
import velvinex.database.StoreRecords;
import velvinex.database.dbf.DBFReader;

public class DBFTableTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private Connection connect(File folder, String indexMode) throws Exception {
    return connect(folder, indexMode, "");
  }

  /**
   * The connection URL is the folder path; indexMode and fileExtension go to the driver as
   * properties, and the two-argument overload passes an empty extension.
   */
  private Connection connect(File folder, String indexMode, String extension) throws Exception {
    Class.forName("velvinex.jdbc.dbf.DBFDriver");
    Properties props = new Properties();
    props.setProperty("indexMode", indexMode);
    props.setProperty("fileExtension", extension);
    return DriverManager.getConnection(folder.getPath(), props);
  }

  /**
   * Each row becomes one string, its columns joined by "|" in order through getObject, so SQL NULL
   * appears as "null" and a decimal keeps its scale, as in "1|1.50".
   */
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
      { "BORN", 'D', 8, 0 }, { "SCORE", 'F', 6, 1 }, { "_NullFlags", '0', 1, 0 } };

  /**
   * Writes a Visual FoxPro table ITEMS.DBF of three records, the second one deleted, with its memo
   * file ITEMS.FPT; its last field is the system field _NullFlags, 0x02 in the first record.
   */
  private static void writeVfpTable(File dir) throws Exception {
    // A 32-byte table header, one 32-byte descriptor per field, the 0x0D terminator and the
    // 263-byte backlink area: 32 + 320 + 1 + 263 = 616. The record length is the deletion flag
    // plus the field lengths in FIELDS order: 1 + 58 = 59.
    int headerLength = 32 + 32 * FIELDS.length + 1 + 263;
    int recordLength = 1 + 10 + 8 + 4 + 8 + 1 + 8 + 4 + 8 + 6 + 1;
    // Little-endian because the header counts and the binary I, B, T and M fields are stored low
    // byte first; the extra final byte holds the 0x1A end-of-file mark.
    ByteBuffer b = ByteBuffer.allocate(headerLength + 3 * recordLength + 1).order(ByteOrder.LITTLE_ENDIAN);
    // Byte 0 is the Visual FoxPro version byte, bytes 1 to 3 the last-update date, and bytes 4 to
    // 7 the record count of 3, deleted record included.
    b.put(0, (byte) 0x30).put(1, (byte) 124).put(2, (byte) 1).put(3, (byte) 1).putInt(4, 3);
    // Byte 28 holds the table flags; 0x02 declares that the table has a memo file.
    b.putShort(8, (short) headerLength).putShort(10, (short) recordLength).put(28, (byte) 2);
    // Offsets start at 1 because byte 0 of each record is the deletion flag.
    int offset = 1;
    for (int i = 0; i < FIELDS.length; i++) {
      int at = 32 + 32 * i;
      b.put(at, ((String) FIELDS[i][0]).getBytes(StandardCharsets.US_ASCII));
      // A descriptor holds the name in bytes 0 to 10, the type at 11, the field's offset within
      // the record at 12, the length at 16 and the decimal count at 17.
      b.put(at + 11, (byte) (char) FIELDS[i][1]).putInt(at + 12, offset);
      b.put(at + 16, (byte) (int) FIELDS[i][2]).put(at + 17, (byte) (int) FIELDS[i][3]);
      // Flag byte 18 is 0x05 only for _NullFlags, marking it as a system field;
      // readsEachFieldTypeOfAVfpTable expects it missing from the result columns.
      b.put(at + 18, (byte) (FIELDS[i][1].equals('0') ? 0x05 : 0));
      offset += (int) FIELDS[i][2];
    }
    b.put(32 + 32 * FIELDS.length, (byte) 0x0D);
    // 2440588 is the Julian day number of epoch day 0, so the sum is the day number stored in the
    // first four bytes of the T field.
    long julian = LocalDate.of(2024, 2, 3).toEpochDay() + 2440588;
    for (int r = 0; r < 3; r++) {
      b.position(headerLength + r * recordLength);
      boolean first = r == 0;
      // Record 1 carries the '*' deletion flag, so the second visible row is record 2.
      b.put((byte) (r == 1 ? '*' : ' '));
      b.put(String.format("%-10s", first ? "Ann" : "Bob").getBytes(StandardCharsets.US_ASCII));
      // Numeric fields are right-aligned text; the later records leave them blank, and the reads
      // expect blanks to come back as null.
      b.put((first ? "  123.45" : "        ").getBytes(StandardCharsets.US_ASCII));
      b.putInt(first ? 7 : -1).putDouble(first ? 0.5 : 2.25).put((byte) (first ? 'T' : 'F'));
      // The timestamp is the Julian day followed by milliseconds since midnight: 36610000 ms is 10
      // h 10 min 10 s, read back as 10:10:10. The memo pointer 8 names the block at byte 8 * 64 of
      // ITEMS.FPT. A zero day and a zero block read as null.
      b.putInt(first ? (int) julian : 0).putInt(first ? 36610000 : 0).putInt(first ? 8 : 0);
      b.put((first ? "19900115" : "        ").getBytes(StandardCharsets.US_ASCII));
      // The last byte is the _NullFlags value, 2 in the first record and 0 in the others.
      b.put((first ? "  12.5" : "      ").getBytes(StandardCharsets.US_ASCII)).put((byte) (first ? 2 : 0));
    }
    b.put(headerLength + 3 * recordLength, (byte) 0x1A);
    try (FileOutputStream out = new FileOutputStream(new File(dir, "ITEMS.DBF"))) {
      out.write(b.array());
    }
    // The memo buffer keeps ByteBuffer's default big-endian order, unlike the table, because FPT
    // headers are big-endian.
    ByteBuffer memo = ByteBuffer.allocate(9 * 64);
    // Header: next free block 9 at byte 0 and block size 64 at byte 6; block 8 starts with type 1
    // and length 5, followed by the five bytes of "hello".
    memo.putInt(0, 9).putShort(6, (short) 64).putInt(8 * 64, 1).putInt(8 * 64 + 4, 5);
    memo.position(8 * 64 + 8);
    memo.put("hello".getBytes(StandardCharsets.US_ASCII));
    try (FileOutputStream out = new FileOutputStream(new File(dir, "ITEMS.FPT"))) {
      out.write(memo.array());
    }
  }

  @Test
  public void readsEachFieldTypeOfAVfpTable() throws Exception {
    File dir = temp.newFolder();
    writeVfpTable(dir);
    // The extension is "DBF" here and "dbf" in the next test; both must open the upper-case
    // ITEMS.DBF.
    try (Connection c = connect(dir, "0", "DBF")) {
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

  @Test
  public void vfpFilesKeepTheirNamesAndNullFlags() throws Exception {
    File dir = temp.newFolder();
    writeVfpTable(dir);
    try (Connection c = connect(dir, "0", "dbf")) {
      Statement s = c.createStatement();
      assertEquals(1, s.executeUpdate("UPDATE items SET note = 'bye', qty = 8 WHERE name = 'Ann'"));
      s.executeUpdate("INSERT INTO items (name, note) VALUES ('Cy', 'new')");
    }
    // After the writes the folder must hold only the two original upper-case files.
    assertEquals(List.of("ITEMS.DBF", "ITEMS.FPT"), List.of(dir.list()).stream().sorted().toList());
    byte[] bytes = java.nio.file.Files.readAllBytes(new File(dir, "ITEMS.DBF").toPath());
    int headerLength = 32 + 32 * FIELDS.length + 1 + 263;
    // The low byte of the record length is enough, as 59 fits in it. The asserts read the last
    // byte of records 0 and 3: Ann's _NullFlags kept at 2 after the update, and the inserted Cy's
    // written as 0.
    int recordLength = bytes[10] & 0xff;
    assertEquals(2, bytes[headerLength + recordLength - 1]);
    assertEquals(0, bytes[headerLength + 4 * recordLength - 1]);
    try (Connection c = connect(dir, "0", "DBF")) {
      // Cy's unset integer reads 0, while Bob's memo, block 0 in the file, stays null.
      assertEquals(List.of("Ann|8|bye", "Bob|-1|null", "Cy|0|new"), rows(c.createStatement(), "SELECT name, qty, note FROM items"));
      c.createStatement().executeUpdate("DROP TABLE items");
    }
    // DROP TABLE removes the memo file as well as the table.
    assertEquals(0, dir.list().length);
  }

  @Test
  public void aFailedWriteLeavesMemoryAsTheFile() throws Exception {
    File dir = temp.newFolder();
    try (Connection c = connect(dir, "0")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE t (id INTEGER, amt NUMERIC(5,2))");
      PreparedStatement p = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
      // 123.456 cannot be stored in N(5,2), so only the second insert (i == 1) throws and three
      // rows remain.
      String[] amounts = { "1.5", "123.456", "3.5", "4.5" };
      for (int i = 0; i < amounts.length; i++) {
        p.setInt(1, i + 1);
        p.setBigDecimal(2, new BigDecimal(amounts[i]));
        try {
          p.executeUpdate();
          assertTrue(i != 1);
        } catch (SQLException e) {
          assertEquals(1, i);
        }
      }
      assertEquals(List.of("3"), rows(s, "SELECT COUNT(*) FROM t"));
      s.executeUpdate("UPDATE t SET amt = 9.99 WHERE id = 3");
      try {
        // 1000 needs "1000.00", seven characters, more than the field width of 5.
        s.executeUpdate("UPDATE t SET amt = 1000 WHERE id = 1");
        fail("1000.00 written into N(5,2)");
      } catch (SQLException expected) {
      }
      // The refused value must not linger in memory: the next update of this row goes to the file,
      // and the reopened table still shows 1.50 beside id 10.
      assertEquals(List.of("1|1.50"), rows(s, "SELECT * FROM t WHERE id = 1"));
      s.executeUpdate("UPDATE t SET id = 10 WHERE id = 1");
    }
    try (Connection c = connect(dir, "0")) {
      assertEquals(List.of("10|1.50", "3|9.99", "4|4.50"), rows(c.createStatement(), "SELECT * FROM t"));
    }
  }

  @Test
  public void aRefusedUpdateLeavesMemoryAsTheFile() throws Exception {
    File dir = temp.newFolder();
    try (Connection c = connect(dir, "0")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE t (id INTEGER, name VARCHAR(5), qty INTEGER, txt VARCHAR(5))");
      s.executeUpdate("INSERT INTO t VALUES (1, 'ann', 5, '7')");
      s.executeUpdate("INSERT INTO t VALUES (2, 'bob', 6, 'x')");
      // The first statement is refused on qty = 'abc' and must not keep name = 'xx'. The second
      // copies txt into qty: row 1's '7' converts, row 2's 'x' does not.
      for (String refused : new String[] { "UPDATE t SET name = 'xx', qty = 'abc' WHERE id = 1", "UPDATE t SET qty = txt" })
        try {
          s.executeUpdate(refused);
          fail(refused);
        } catch (SQLException expected) {
        }
      // Row 1 shows qty 7: the second statement is refused because of row 2, yet its change to row
      // 1 stays, in memory and, as the reopened check shows, in the file.
      assertEquals(List.of("1|ann|7|7", "2|bob|6|x"), rows(s, "SELECT * FROM t"));
    }
    try (Connection c = connect(dir, "0")) {
      assertEquals(List.of("1|ann|7|7", "2|bob|6|x"), rows(c.createStatement(), "SELECT * FROM t"));
    }
  }

  /**
   * Like rows, but formats only the row under the cursor, so a test can check one row in the
   * middle of a walk.
   */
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
          + "at TIMESTAMP, big BIGINT, price NUMERIC(6,2), ratio DOUBLE, q NUMERIC(3))");
      s.executeUpdate("INSERT INTO notes VALUES (1, 'one', 'first body', 1, '2024-05-06 07:08:09', 12, 3.5, 0.25, 1)");
      s.executeUpdate("INSERT INTO notes (id, title, body) VALUES (2, 'two', 'second body')");
      s.executeUpdate("INSERT INTO notes (id, title, q) VALUES (3, 'three', 123)");
      // A Date written into a TIMESTAMP column reads back at midnight, "2020-01-01 00:00:00.0".
      PreparedStatement p = c.prepareStatement("UPDATE notes SET at = ? WHERE id = 3");
      p.setDate(1, java.sql.Date.valueOf("2020-01-01"));
      assertEquals(1, p.executeUpdate());
      // The parameters are Shorts 3 to 6, so id stays 3 and big, price and ratio become 4, 5.00
      // and 6.0; the sums below check that they are stored as numbers.
      p = c.prepareStatement("UPDATE notes SET id = ?, big = ?, price = ?, ratio = ? WHERE id = 3");
      for (int i = 1; i <= 4; i++)
        p.setObject(i, (short) (i + 2));
      assertEquals(1, p.executeUpdate());
      assertEquals(List.of("5|6|7.0"), rows(s, "SELECT big + 1, price + 1, ratio + 1 FROM notes WHERE id = 3"));
      assertEquals(1, s.executeUpdate("UPDATE notes SET body = 'changed body', price = 4 WHERE id = 2"));
      assertEquals(1, s.executeUpdate("DELETE FROM notes WHERE id = 1"));
    }
    try (Connection c = connect(dir, "0")) {
      // Row 1 is gone. Row 2 was inserted without done, at, big, price, ratio or q; all read null
      // except the DOUBLE ratio, which reads 0.0.
      assertEquals(List.of("2|two|changed body|null|null|null|4.00|0.0|null",
          "3|three|null|null|2020-01-01 00:00:00.0|4|5.00|6.0|123"),
          rows(c.createStatement(), "SELECT * FROM notes"));
      c.createStatement().executeUpdate("DROP TABLE notes");
    }
    assertEquals(0, dir.list().length);
  }

  @Test
  public void deletesAWalkedRecordSetDirectly() throws Exception {
    File dir = temp.newFolder();
    try (Connection c = connect(dir, "0")) {
      Statement s = c.createStatement();
      s.executeUpdate("CREATE TABLE t (id INTEGER)");
      s.executeUpdate("INSERT INTO t VALUES (1)");
      s.executeUpdate("INSERT INTO t VALUES (2)");
    }
    Properties props = new Properties();
    props.setProperty("fileExtension", "");
    // The store classes are used directly, without a connection, on table t with an empty
    // extension like connect's default.
    VFPTableWriter writer = new VFPTableWriter(new DBFTable(new DBFStore(dir, props), "t", null), null);
    // One record with ID 1 and no values; afterwards only the row with id 1 remains, so ID 1
    // addresses the second record by its zero-based position.
    StoreRecords records = new StoreRecords(new StoreRecordIF[] { new StoreRecordIF() {
      public int getID() {
        return 1;
      }

      public Object[] getObjects() {
        return null;
      }
    } });
    // The set is walked to its end before deleteRecords, so the delete is checked on a set whose
    // cursor is exhausted.
    while (records.hasNext())
      records.nextRecord();
    writer.deleteRecords(records);
    writer.close();
    try (Connection c = connect(dir, "0")) {
      assertEquals(List.of("1"), rows(c.createStatement(), "SELECT * FROM t"));
    }
  }

  /**
   * Deletes and updates across three connections with the given indexMode, touching rows on both
   * sides of deleted ones, including a row updated and then deleted in the same connection.
   */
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
    // DBFReader reads the file without the driver: all six records must still be there, with
    // gotoRecord true, shown as '*', only for the deleted records of ids 2, 4 and 6.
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
  public void createTableRefusesDateAndLongNamesAndLeavesNoFile() throws Exception {
    File dir = temp.newFolder();
    try (Connection c = connect(dir, "0")) {
      Statement s = c.createStatement();
      try {
        // A DATE column is refused, and the folder must stay empty.
        s.executeUpdate("CREATE TABLE dated (id INTEGER, day DATE)");
        fail("DATE column accepted");
      } catch (SQLException expected) {
      }
      assertEquals(0, dir.list().length);
      try {
        // customer_name has 13 characters, more than the 10 a DBF field name holds; the message
        // must name the column, and again no file may remain.
        s.executeUpdate("CREATE TABLE dated (id INTEGER, customer_name VARCHAR(10))");
        fail("name of 13 characters accepted");
      } catch (SQLException expected) {
        assertTrue(expected.getMessage(), expected.getMessage().contains("customer_name"));
      }
      assertEquals(0, dir.list().length);
      // The name is still free after both refusals.
      s.executeUpdate("CREATE TABLE dated (id INTEGER)");
      assertEquals(List.of("0"), rows(s, "SELECT COUNT(*) FROM dated"));
    }
  }
}
