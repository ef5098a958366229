package com.syroZo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import velvinex.utils.DateFormatter;

/**
 * Class Record for storing rows in data tables.
 * It contains a list of row values and
 * columns for table metadata information
 */
public class Record
{
  //Object containing data type scheme of Record
  // (metadata information)
  private Columns columns = null;
  ArrayList values = new ArrayList();

  Record()
  {
  }

  public ArrayList getArrayListRow()
  {
    return values;
   }

  /**
   * Constructor. Initializes record data with empty values.
   * @param columns Columns that is metadata information about columns
   */
  public Record(Columns columns)
  {
    this(columns, new Object[columns.size()]);
  }


  public Record(Columns columns, ArrayList values)
  {
     this.columns = columns;
     this.values  = values;
  }

  /**
   * Constructor. Initializes record data.
   * @param columns Columns that is metadata information about columns
   * @param objects Object values, null elements are stored as NullValue
   */
  public Record(Columns columns, Object[] objects)
  {
    this.columns  = columns;
    for (int i = 0; i < objects.length; i++)
      values.add(objects[ i ] == null ? NullValue.getNullValue() : objects[ i ]);
  }

  public Object clone()
  {
    ArrayList newValues = (ArrayList) values.clone();

    // Clone columns also
    Columns newColumns = (Columns) columns.clone();

    return new Record(newColumns, newValues);
  }

  public Record cloneByValues()
  {
    ArrayList newValues = (ArrayList) values.clone();
    return new Record(this.columns, newValues);
  }

  public Column getColumn(int pos) throws SQLEngineException
  {
    if (pos < 0 || pos >= values.size())
      throw new SQLEngineException(messages[1] + pos);
    return columns.get(pos);
  }

  /**
   * Returns the metadata information
   * @return Metadata information (type of data)
   */
  public Columns getRecordColumns()
  {
    return columns;
  }

  /**
   * Returns the stored row values.
   * @return Values in Object array. No metadata information preserved
   */
  public Object[] getRecordObjects()
  {
    Object[] objValues = new Object[ values.size() ];
    for (int i = 0; i < objValues.length; i++)
      objValues[ i ] = values.get(i);
    return objValues;
  }

  /**
   * Returns Record values & metadata information (type of data)
   * @return Value[] values & types
   */
  public Value[] getRecordValues() throws SQLEngineException
  {
    Value[] val = new Value[ values.size() ];
    for (int i = 0; i < val.length; i++)
      val[ i ] = getValueAt(i);
    return val;
  }

  /**
   * Values equal check between rows, when structure of rows and types can be different
   * @param record Record to compare with
   * @return true if values are equal
   */
  boolean equalsValues(Record record) throws Exception
  {
    return values.equals(record.values);
  }

  /**
   * Returns value in position index
   * @param index index
   * @return Value in position index
   */
  Value getValueAt(int index) throws SQLEngineException
  {
    Object obj = getObject(index);
    Column column = columns.get(index);
    return new Value(obj, column.getKind(), column.getColumnClass());
  }

  /**
   * Returns value at index
   * @param index position of element
   * @return Object value or null
   */
  public Object getObject(int index) throws SQLEngineException
  {
    if (index < 0 || index >= values.size())
      throw new SQLEngineException(messages[1] + index);

   return values.get(index) instanceof NullValue ? null : values.get(index);
  }

  /**
   * Returns object defined by column name
   * @param columnName column name
   * @return Object value
   */
  public Object getObject(String columnName) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);
    if (index == -1)
      throw new SQLEngineException(messages[0] + columnName);
    return getObject(index);
  }

  /**
   * Returns value in integer format
   * @param index Position of value
   * @return int value
   */
  public int getInt(int index) throws SQLEngineException
  {
    Value value = getValueAt(index);
    value.convertToIntValue();
    return value.isNull() ? 0 : value.getInt();
  }

  /**
   * Returns value in integer type
   * @param columnName column name
   * @return int value
   */
  public int getInt(String columnName) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);
    if (index == -1)
      throw new SQLEngineException(messages[0] + columnName);

    return getInt(index);
  }

  /**
   * Returns value in long format
   * @param index Position of value
   * @return long value
   */
  public long getLong(int index) throws SQLEngineException
  {
    Value value = getValueAt(index);
    value.convertToLongValue();
    return value.isNull() ? 0 : value.getLong();
  }

  /**
   * Returns value in long type
   * @param columnName column name
   * @return long value
   */
  public long getLong(String columnName) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);

    if (index == -1)
      throw new SQLEngineException(messages[0] + columnName);

    return getLong(index);
  }

  /**
   * Returns value in float format
   * @param index Position of value
   * @return float value
   */
  public float getFloat(int index) throws SQLEngineException
  {
    Value value = getValueAt(index);
    value.convertToFloatValue();
    return value.isNull() ? 0.0f : value.getFloat();
  }

  /**
   * Returns value in float format
   * @param columnName column name
   * @return float value
   */
  public float getFloat(String columnName) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);
    if (index == -1)
      throw new SQLEngineException(messages[0] + columnName);

    return getFloat(index);
  }

  /**
   * Returns value in BigDecimal format
   * @param index position of column
   * @return BigDecimal value
   */
  public BigDecimal getBigDecimal(int index) throws SQLEngineException
  {
    Value value = getValueAt(index);
    value.convertToBigDecimalValue();
    return value.isNull() ? null : value.getBigDecimal();
  }

  /**
   * Returns value in BigDecimal format
   * @param columnName column name
   * @return BigDecimal value
   */
  public BigDecimal getBigDecimal(String columnName) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);
    if (index == -1)
        throw new SQLEngineException(messages[0] + columnName);
    return getBigDecimal(index);
  }

  /**
   * Returns value in double format
   * @param index position of column
   * @return double value
   */
  public double getDouble(int index) throws SQLEngineException
  {
    Value value = getValueAt(index);
    value.convertToDoubleValue();
    return value.isNull() ? 0 : value.getDouble();
  }

  /**
   * Returns value in double type
   * @param columnName column name
   * @return double value
   */
  public double getDouble(String columnName) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);
    if (index == -1)
      throw new SQLEngineException(messages[0] + columnName);
    return getDouble(index);
  }

  /**
   * Returns value in boolean format
   * @param index position of column
   * @return Boolean value
   */
  public Boolean getBoolean(int index) throws SQLEngineException
  {
    Value value = getValueAt(index);

    value.convertToBooleanValue();

    return value.isNull() ? null : value.getBoolean();
  }

  /**
   * Returns value in boolean type
   * @param columnName column name
   * @return boolean
   */
  public Boolean getBoolean(String columnName) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);
    if (index == -1)
      throw new SQLEngineException(messages[0] + columnName);
    return getBoolean(index);
  }

  /**
   * Returns value in String format
   * @param index Position of value
   * @return String value
   */
  public String getString(int index) throws SQLEngineException
  {
    return getObject(index) == null ? null : getObject(index).toString();
  }

  /**
   * Returns value in String type
   * @param columnName column name
   * @return String value
   */
  public String getString(String columnName) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);
    if (index == -1)
      throw new SQLEngineException(messages[0] + columnName);
    return getString(index);
  }

  /**
   * Returns value in Date format
   * @param index position of column
   * @return Date value
   */
  public Date getDate(int index) throws SQLEngineException
  {
    Value value = getValueAt(index);
    value.convertToDateValue();
    return value.isNull() ? null : value.getDateTime();
  }

  /**
   * Returns value in Date type
   * @param columnName column name
   * @return Date value
   */
  public Date getDate(String columnName) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);
    if (index == -1)
      throw new SQLEngineException(messages[0] + columnName);
    return getDate(index);
  }

  /**
   * Returns value in Date format with special parametric format string
   * @param index position of column
   * @param format Date parametric format string
   * @return Date value
   */
  public Date getDate(int index, String format) throws SQLEngineException
  {
    Value value = getValueAt(index);
    value.convertToDateValue(format);

    return value.isNull() ? null : value.getDateTime();
  }

  /**
   * Returns value in Date type with special parametric format string
   * @param columnName column name
   * @param format Date parametric format string
   * @return Date value
   */
  public Date getDate(String columnName, String format) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);
    if (index == -1)
      throw new SQLEngineException(messages[0] + columnName);
    return getDate(index, format);
  }

  /**
   * Returns value in Date format using the given formatter
   * @param index position of column
   * @param format date formatter
   * @return Date
   */
  public Date getDate(int index, DateFormatter format) throws SQLEngineException
  {
    Value value = getValueAt(index);
    value.convertToDateValue(format);

    return value.isNull() ? null : value.getDateTime();
  }

  /**
   * Returns value in Date type using the given formatter
   * @param columnName column name
   * @param format date formatter
   * @return Date value
   */
  public Date getDate(String columnName, DateFormatter format) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);

    if (index == -1)
        throw new SQLEngineException(messages[0] + columnName);
    return getDate(index, format);
  }

  /**
   * Checks if result set value is null at some index
   * @param index index to check for NULL value
   * @return True if value is null
   */
  public boolean isNull(int index) throws SQLEngineException
  {
    return getObject(index) == null;
  }

  /**
   * Check if result set value is null at some column name
   * @param columnName String column name for value
   * @return True if object is null
   */
  public boolean isNull(String columnName) throws SQLEngineException
  {
    int index = getRecordColumns().getColumnPos(columnName);
    if (index == -1)
      throw new SQLEngineException(messages[0] + columnName);
    return isNull(index);
  }


  /**
   * Returns value for specific column
   * @param column It contains column name to search for
   * @return Value or null if column not found
   */
  Value getValueByColumn(Column column) throws SQLEngineException
  {
    Value returnValue = null;

    int index = columns.getColumnPos(column);
    if (index != -1)
    {
      Column newColumn = columns.get(index);

      int kind  = newColumn.getKind();

      Object value = values.get(index);
      returnValue = new Value(value, kind, newColumn.getColumnClass());
    }
    return returnValue;
  }

  /**
   * Get value count in record. Can differ from column count.
   * @return Value count in record
   */
  public int getValueCount()
  {
    return values.size();
  }

  /**
   * Returns value for column name
   * @param name If contains column name for value
   * @return Value or null if column not found
   */
  Value getValueByName(String name) throws SQLEngineException
  {
    return getValueByColumn(new Column(name));
  }

  /**
   * Returns object value for column name
   * @param column If contains column name for value
   * @return Object
   */
  public Object getObject(Column column) throws SQLEngineException
  {
    return getValueByColumn(column).getObject();
  }

  /**
   * Sets the value of some object to Record.
   * @param column Column of the object
   * @param object Object value to set
   */
  public void setObject(Column column, Object object) throws Exception
  {
   setValue(column, new Value(object));
  }

  /**
   * Sets the value defined by column name
   * @param column Column to set
   * @param value New value
   * @throws Exception Column not found for set value
   */
  void setValue(Column column, Value value) throws Exception
  {
    // Get column index
    int index = columns.getColumnPos(column);
    if (index == -1)
      throw new SQLEngineException(messages[5] + column.getName() +
                                   messages[4]);

    Column newColumn = columns.get(index);
    // Convert value object to column's type
    Value newValue = (Value) value.clone();
    newValue.convertType(newColumn);
    // Store object to array
    values.set(index, newValue.getObject());
  }

  public String toString()
  {
    String retVal = messages[ 3 ] + getRecordColumns() + messages[ 2 ];
    for (int i = 0; i < getValueCount(); i++)
    {
      try
      {
        retVal += getValueAt(i).toString() + "\t";
      } catch (SQLEngineException exc)
      {
      }
    }
    return retVal;
  }

  // Decodes an embedded message string with a repeating XOR key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 111;
          break;
        case 1:
          key = 105;
          break;
        case 2:
          key = 122;
          break;
        case 3:
          key = 74;
          break;
        default:
          key = 96;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  private static String messages[] =
  {
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode("")
  };
}
