package velvinex.database.dbf;

import java.sql.Types;

import velvinex.database.StoreFieldIF;

/**
 * A field of a DBF table: name, type letter, length, decimal count and place in the record.
 */
public class DBFField implements StoreFieldIF {

  private String name;
  private byte dataType;
  private int fieldLength;
  private int decimalCount;
  /** Offset of the field in the record, the deletion flag being byte 0. */
  int offset;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public byte getDataType() {
    return dataType;
  }

  /**
   * Sets the type letter; the fixed-size types get their length with it.
   */
  public void setDataType(byte dataType) {
    this.dataType = dataType;
    switch (dataType) {
      case 'I':
      case 'M': fieldLength = 4; break;
      case 'B':
      case 'T':
      case 'D': fieldLength = 8; break;
      case 'L': fieldLength = 1; break;
    }
  }

  public int getFieldLength() {
    return fieldLength;
  }

  public void setFieldLength(int fieldLength) {
    this.fieldLength = fieldLength;
  }

  public int getDecimalCount() {
    return decimalCount;
  }

  public void setDecimalCount(int decimalCount) {
    this.decimalCount = decimalCount;
  }

  public int getLength() {
    return fieldLength;
  }

  public int getSQLType() {
    switch (dataType) {
      case 'C': return Types.VARCHAR;
      case 'I': return Types.INTEGER;
      case 'B': return Types.DOUBLE;
      case 'L': return Types.BOOLEAN;
      case 'T': return Types.TIMESTAMP;
      case 'D': return Types.DATE;
      case 'M': return Types.LONGVARCHAR;
      default: return Types.NUMERIC;
    }
  }
}
