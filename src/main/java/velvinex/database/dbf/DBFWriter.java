/*
 * Writes a DBF table through the buffer and header state it inherits from DBFReader. Opening an
 * existing table reads its header. Creating one lays out the fields from offset 1, writes a header
 * with a record count of zero and, when a field is a memo, starts an empty .fpt. insertRecord,
 * updateRecord and deleteRecord each rewrite the whole buffer at the current position, so an
 * update or delete acts on the record last loaded by gotoRecord or last inserted. The record count
 * reaches the header only in close.
 */
package velvinex.database.dbf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;

/**
 * Writes a DBF table: creates one in the Visual FoxPro layout, or opens one to insert, update and
 * delete records. Memo text goes to the .fpt beside it.
 */
public class DBFWriter extends DBFReader {

  private static final int MEMO_BLOCK_SIZE = 64;
  private static final int MEMO_HEADER_SIZE = 512;
  /** Visual FoxPro's database container link, after the field descriptors. */
  private static final int BACKLINK_SIZE = 263;

  /**
   * Opens an existing table.
   */
  public DBFWriter(File path) throws IOException {
    super(path, "rw");
    // An existing memo file is opened for writing, since new memo text is appended to it.
    if (memoPath.exists())
      memo = new RandomAccessFile(memoPath, "rw");
  }

  /**
   * Creates a table.
   *
   * @param version the header's version byte (48: Visual FoxPro)
   * @param flag the header's table-flags byte
   */
  public DBFWriter(File path, DBFField[] fields, byte version, int flag) throws IOException {
    this.fields = fields;
    memoPath = besideFile(path, "fpt");
    recordLength = 1;
    boolean hasMemo = false;
    for (DBFField field : fields) {
      field.offset = recordLength;
      recordLength += field.getFieldLength();
      hasMemo |= field.getDataType() == 'M';
    }
    // Fixed header, one 32-byte descriptor per field, the 0x0D terminator and, for version 48, the
    // container link. Example: three fields with version 48 give 32 + 96 + 1 + 263 = 392 bytes.
    headerLength = 32 + 32 * fields.length + 1 + (version == 48 ? BACKLINK_SIZE : 0);
    record = new byte[recordLength];
    ByteBuffer header = ByteBuffer.allocate(headerLength).order(ByteOrder.LITTLE_ENDIAN);
    header.put(0, version);
    header.putShort(8, (short) headerLength);
    header.putShort(10, (short) recordLength);
    header.put(28, (byte) flag);
    for (int i = 0; i < fields.length; i++) {
      int at = 32 + 32 * i;
      // Names are upper-cased; at most 10 bytes leaves the 11th byte zero to end the name.
      byte[] name = fields[i].getName().toUpperCase().getBytes("US-ASCII");
      if (name.length > 10)
        throw new IOException("column " + fields[i].getName() + ": a field name holds 10 characters at most");
      header.put(at, name);
      header.put(at + 11, fields[i].getDataType());
      header.putInt(at + 12, fields[i].offset);
      header.put(at + 16, (byte) fields[i].getFieldLength());
      header.put(at + 17, (byte) fields[i].getDecimalCount());
    }
    header.put(32 + 32 * fields.length, (byte) 0x0D);
    file = new RandomAccessFile(path, "rw");
    file.setLength(0);
    file.write(header.array());
    if (hasMemo) {
      memo = new RandomAccessFile(memoPath, "rw");
      memo.setLength(0);
      byte[] memoHeader = new byte[MEMO_HEADER_SIZE];
      // The memo header holds the next free block, 512 / 64 = 8, at offset 0 and the block size at
      // offset 6, big-endian as readMemo and writeMemo read them.
      ByteBuffer.wrap(memoHeader).putInt(0, MEMO_HEADER_SIZE / MEMO_BLOCK_SIZE).putShort(6, (short) MEMO_BLOCK_SIZE);
      memo.write(memoHeader);
    }
  }

  /**
   * Appends a record; the values follow the fields, and system fields are zero bytes.
   */
  public void insertRecord(Object[] values) throws IOException {
    // Zeroing first leaves the system fields, which encode does not write, as zero bytes; a space
    // flag marks the record live.
    Arrays.fill(record, (byte) 0);
    record[0] = ' ';
    encode(values);
    current = recordCount++;
    write();
  }

  /**
   * Replaces the values of the current record.
   */
  public void updateRecord(Object[] values) throws IOException {
    if (current < 0)
      throw new IOException("no current record");
    // Encodes over the bytes already in the buffer, so the deletion flag and system fields keep
    // their loaded values.
    encode(values);
    write();
  }

  /**
   * Marks the current record deleted.
   */
  public void deleteRecord() throws IOException {
    if (current < 0)
      throw new IOException("no current record");
    record[0] = '*';
    write();
  }

  private void write() throws IOException {
    file.seek(headerLength + (long) current * recordLength);
    file.write(record);
  }

  private void encode(Object[] values) throws IOException {
    if (values.length != fields.length)
      throw new IOException(values.length + " values for " + fields.length + " fields");
    for (int i = 0; i < fields.length; i++)
      encode(fields[i], values[i]);
  }

  private void encode(DBFField field, Object value) throws IOException {
    int at = field.offset;
    int length = field.getFieldLength();
    ByteBuffer buffer = ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN);
    switch (field.getDataType()) {
      case 'C':
        put(at, length, value == null ? "" : value.toString(), false);
        break;
      case 'I':
        buffer.putInt(at, value == null ? 0 : ((Number) value).intValue());
        break;
      case 'B':
        buffer.putDouble(at, value == null ? 0 : ((Number) value).doubleValue());
        break;
      case 'L':
        record[at] = (byte) (value == null ? ' ' : ((Boolean) value).booleanValue() ? 'T' : 'F');
        break;
      case 'T': {
        // Stored as a Julian day and the milliseconds of the day, the form DBFReader decodes; null
        // writes zeros, which read back as null.
        LocalDateTime time = value == null ? null : new Timestamp(((Date) value).getTime()).toLocalDateTime();
        buffer.putInt(at, time == null ? 0 : (int) (time.toLocalDate().toEpochDay() + EPOCH_JULIAN_DAY));
        buffer.putInt(at + 4, time == null ? 0 : (int) (time.toLocalTime().toNanoOfDay() / 1000000));
        break;
      }
      case 'D':
        // Year, month and day digits; null leaves blanks, which read back as null.
        put(at, length, value == null ? "" : String.format("%tY%<tm%<td", value), false);
        break;
      case 'M': {
        int block = value == null ? 0 : writeMemo(value.toString());
        if (length == 4)
          buffer.putInt(at, block);
        else
          put(at, length, block == 0 ? "" : Integer.toString(block), true);
        break;
      }
      default:
        String text = "";
        if (value != null) {
          BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
          // Rounds half up to the field's decimals. Example: 2.345 with 2 decimals gives 2.35,
          // which goes into a 5-byte field as a space and then 2.35; text longer than the field is
          // refused.
          text = number.setScale(field.getDecimalCount(), RoundingMode.HALF_UP).toPlainString();
          if (text.length() > length)
            throw new IOException(text + " does not fit field " + field.getName());
        }
        put(at, length, text, true);
    }
  }

  private void put(int at, int length, String text, boolean right) {
    byte[] bytes = text.getBytes(charset());
    // Blanks the field, then copies at most length bytes, either from its start or, when right is
    // set, so that they end at its end; text that is too long keeps its first bytes.
    int size = Math.min(bytes.length, length);
    Arrays.fill(record, at, at + length, (byte) ' ');
    System.arraycopy(bytes, 0, record, right ? at + length - size : at, size);
  }

  /**
   * Appends a text block to the memo file.
   *
   * @return its block number
   */
  private int writeMemo(String text) throws IOException {
    if (memo == null)
      throw new IOException("no memo file " + memoPath);
    memo.seek(0);
    int block = memo.readInt();
    memo.seek(6);
    int blockSize = memo.readUnsignedShort();
    byte[] data = text.getBytes(charset());
    memo.seek((long) block * blockSize);
    memo.writeInt(1);
    memo.writeInt(data.length);
    memo.write(data);
    // Counts the blocks used, rounding up and including the 8 bytes of type and length. Example:
    // 100 bytes in 64-byte blocks use (8 + 100 + 63) / 64 = 2 blocks; the file is padded to their
    // end and the next free block moves on by 2.
    int used = (8 + data.length + blockSize - 1) / blockSize;
    memo.setLength((long) (block + used) * blockSize);
    memo.seek(0);
    memo.writeInt(block + used);
    return block;
  }

  /**
   * Writes the record count, the date and the end-of-file byte, and closes the files.
   */
  public void close() throws IOException {
    LocalDateTime now = LocalDateTime.now();
    file.seek(1);
    // The update date as years since 1900, month and day, then the record count, little-endian, at
    // offset 4.
    file.write(new byte[] { (byte) (now.getYear() - 1900), (byte) now.getMonthValue(), (byte) now.getDayOfMonth() });
    ByteBuffer count = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, recordCount);
    file.write(count.array());
    // A 0x1A byte follows the last record, and the file is cut right after it.
    long end = headerLength + (long) recordCount * recordLength;
    file.seek(end);
    file.write(0x1A);
    file.setLength(end + 1);
    super.close();
  }
}
