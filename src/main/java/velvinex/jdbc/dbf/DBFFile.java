/*
 * Opens a table file for random access and works out its proper length from the header. A caller
 * can compare getSize with calculateTrueSize and then cut any extra bytes with trimToSize. Header
 * fields are read as little-endian values, and close releases the file.
 */
package velvinex.jdbc.dbf;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DBFFile {
    private RandomAccessFile file = null;
    private static int intFieldSize;
    private static int headerPosition;
    private static int recordOffset;
    private static String accessMode;

    static {
        accessMode = decodeString2("".toCharArray());
        intFieldSize = 4;
        // headerPosition is 8, the offset of the 16-bit header length, which is followed directly
        // by the 16-bit record length.
        headerPosition = intFieldSize << 1;
        recordOffset = intFieldSize + 6;
    }

    public DBFFile(String fileName) throws Exception {
        file = new RandomAccessFile(fileName, accessMode);
    }

    public long getSize() throws Exception {
        return file.length();
    }

    public void trimToSize(long size) throws Exception {
        file.setLength(size);
    }

    public long calculateTrueSize(int recordCount) throws Exception {
        long size;

        /* header length + record length * record count + 1 */
        file.seek(headerPosition);
        // The & 0xFFFF undoes sign extension from the short, so lengths up to 65535 stay positive;
        // for example, a header of 97, a record length of 50 and 3 records give 97 + 150 + 1 =
        // 248.
        size = readShort(file) & 0xFFFF;
        size += (readShort(file) & 0xFFFF) * (long) recordCount;
        return size + 1;
    }

    private static int readInt(RandomAccessFile f) throws IOException {
        int acc = 0;
        for (int i = 0, shift = 0; i < 4; i++, shift += 8) {
            acc |= ((f.readUnsignedByte() & 255) << shift);
        }
        return acc;
    }

    private static short readShort(RandomAccessFile f) throws IOException {
        // Java evaluates the left operand first, so the first byte read becomes the low byte.
        return (short) ((f.readUnsignedByte() & 255) | (f.readUnsignedByte() << 8));
    }

    public void close() throws Exception {
        file.close();
    }

    private static String decodeString2(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ switch (i % 5) {
                case 0:
                    yield 'd';
                case 1:
                    yield (char) 14;
                case 2:
                    yield (char) 39;
                case 3:
                    yield 'W';
                default:
                    yield 'p';
            });
        }
        return new String(chars).intern();
    }
}
