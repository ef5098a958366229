/*
 * Reads a DBF table. The constructor opens the file, finds the memo file beside it and parses the
 * header into fields. gotoRecord then loads one record's bytes into a shared buffer, which
 * getValues decodes field by field. Memo text is read from the .fpt only when a memo field needs
 * it. The buffer, header values and fields are protected so that DBFWriter can fill and write the
 * same state.
 */
package velvinex.database.dbf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a DBF table: its header, fields and records, memo text from the .fpt beside it.
 * Types: C, N, F, I, B, L, T, D, M.
 */
public class DBFReader {

  /** Julian day number of 1970-01-01. */
  static final long EPOCH_JULIAN_DAY = 2440588;

  protected RandomAccessFile file;
  protected File memoPath;
  protected RandomAccessFile memo = null;
  protected DBFField[] fields;
  protected int recordCount;
  protected int headerLength;
  protected int recordLength;
  /** The current record, the deletion flag first. */
  protected byte[] record;
  protected int current = -1;
  protected String charsetName = "";

  public DBFReader(File path) throws IOException {
    this(path, "r");
  }

  protected DBFReader(File path, String mode) throws IOException {
    file = new RandomAccessFile(path, mode);
    memoPath = besideFile(path, "fpt");
    readHeader();
  }

  protected DBFReader() {
  }

  /**
   * The file beside a table file with another extension, such as the .fpt memo: the table's
   * extension replaced, or added when it has none; in upper case where the table's has capitals.
   */
  public static File besideFile(File table, String extension) {
    // Example: DATA.DBF gives DATA.FPT, data.dbf gives data.fpt, and a name with no dot has .fpt
    // appended.
    String name = table.getName();
    int dot = name.lastIndexOf('.');
    if (dot >= 0 && !name.substring(dot).equals(name.substring(dot).toLowerCase()))
      extension = extension.toUpperCase();
    return new File(table.getAbsoluteFile().getParentFile(), (dot < 0 ? name : name.substring(0, dot)) + "." + extension);
  }

  private void readHeader() throws IOException {
    byte[] header = new byte[32];
    file.seek(0);
    file.readFully(header);
    ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
    recordCount = buffer.getInt(4);
    // The header is little-endian; the two-byte lengths are masked so they read as unsigned.
    headerLength = buffer.getShort(8) & 0xffff;
    recordLength = buffer.getShort(10) & 0xffff;
    List<DBFField> list = new ArrayList<>();
    // Offsets start at 1, after the deletion flag, and grow with every field, system fields
    // included, so later fields keep their places.
    int offset = 1;
    byte[] descriptor = new byte[32];
    for (int position = 32; position + 32 <= headerLength; position += 32) {
      file.seek(position);
      file.readFully(descriptor, 0, 1);
      // A single 0x0D byte ends the descriptors, so only that byte is read before the other 31.
      if (descriptor[0] == 0x0D)
        break;
      file.readFully(descriptor, 1, 31);
      int end = 0;
      while (end < 11 && descriptor[end] != 0)
        end++;
      DBFField field = new DBFField();
      field.setName(new String(descriptor, 0, end, "US-ASCII").trim());
      field.setDataType(descriptor[11]);
      // Set after the type, so the descriptor's length overrides the fixed length that setDataType
      // gives.
      field.setFieldLength(descriptor[16] & 0xff);
      field.setDecimalCount(descriptor[17] & 0xff);
      field.offset = offset;
      offset += field.getFieldLength();
      if ((descriptor[18] & 0x01) == 0) // a system field, such as _NullFlags, is no column
        list.add(field);
    }
    fields = list.toArray(new DBFField[0]);
    record = new byte[recordLength];
  }

  public DBFField[] getFields() {
    return fields;
  }

  public int getRecordCount() {
    return recordCount;
  }

  public void setCharactersetName(String charsetName) {
    this.charsetName = charsetName;
  }

  protected Charset charset() {
    return charsetName == null || charsetName.length() == 0 ? Charset.defaultCharset() : Charset.forName(charsetName);
  }

  /**
   * Positions on physical record n.
   *
   * @return whether the record is marked deleted
   */
  public boolean gotoRecord(int n) throws IOException {
    if (n < 0 || n >= recordCount)
      throw new IOException("no record " + n + " of " + recordCount);
    // The long product keeps large tables from overflowing int. Example: a 296-byte header and
    // 20-byte records put record 3 at 356.
    file.seek(headerLength + (long) n * recordLength);
    file.readFully(record);
    current = n;
    return record[0] == '*';
  }

  /**
   * @return the values of the current record, null for blank ones
   */
  public Object[] getValues() throws IOException {
    Object[] values = new Object[fields.length];
    for (int i = 0; i < fields.length; i++)
      values[i] = decode(fields[i]);
    return values;
  }

  private Object decode(DBFField field) throws IOException {
    int at = field.offset;
    int length = field.getFieldLength();
    // The buffer is not sliced, so its absolute indexes count from the start of the record, and at
    // is passed to each get.
    ByteBuffer buffer = ByteBuffer.wrap(record, at, length).order(ByteOrder.LITTLE_ENDIAN);
    String text = new String(record, at, length, charset());
    switch (field.getDataType()) {
      case 'C':
        return text.replaceAll(" +$", "");
      case 'I':
        return buffer.getInt(at);
      case 'B':
        return buffer.getDouble(at);
      case 'L':
        char c = Character.toUpperCase(text.charAt(0));
        // T or Y is true and F or N is false; anything else, such as a blank, is null.
        return c == 'T' || c == 'Y' ? Boolean.TRUE : c == 'F' || c == 'N' ? Boolean.FALSE : null;
      case 'T': {
        // A Julian day and the milliseconds since midnight; both zero mean no value. Example: day
        // 2440589 is one day after the epoch.
        int day = buffer.getInt(at);
        int millis = buffer.getInt(at + 4);
        if (day == 0 && millis == 0)
          return null;
        return Timestamp.valueOf(LocalDate.ofEpochDay(day - EPOCH_JULIAN_DAY).atStartOfDay().plusNanos(millis * 1000000L));
      }
      case 'D':
        if (text.trim().length() == 0)
          return null;
        return java.sql.Date.valueOf(LocalDate.of(Integer.parseInt(text.substring(0, 4)),
            Integer.parseInt(text.substring(4, 6)), Integer.parseInt(text.substring(6, 8))));
      case 'M': {
        // A four-byte field holds the memo block number in binary, a longer one holds it as text;
        // zero or blank means no memo.
        int block = length == 4 ? buffer.getInt(at) : text.trim().length() == 0 ? 0 : Integer.parseInt(text.trim());
        return block == 0 ? null : readMemo(block);
      }
      default:
        // Any other type, N and F among them, is decimal text; blank is null.
        return text.trim().length() == 0 ? null : new BigDecimal(text.trim());
    }
  }

  private String readMemo(int block) throws IOException {
    if (memo == null)
      memo = new RandomAccessFile(memoPath, "r");
    // The memo header keeps the block size as a big-endian unsigned short at offset 6. Each block
    // starts with a 4-byte type and then the 4-byte length read here. Example: block 8 of 64 bytes
    // gives the length at 516 and the text from 520.
    memo.seek(6);
    int blockSize = memo.readUnsignedShort();
    memo.seek((long) block * blockSize + 4);
    byte[] data = new byte[memo.readInt()];
    memo.readFully(data);
    return new String(data, charset());
  }

  public void close() throws IOException {
    if (memo != null)
      memo.close();
    file.close();
  }
}
