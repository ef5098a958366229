package com.syroZo;

import java.sql.Types;

/**
 * A column: name, optional table qualifier, Value type code and class, and the SQL type,
 * length and decimals given by CREATE TABLE (-1 when not given).
 */
public class Column {

  private String name;
  private String tableName = null;
  private int kind = 11;
  private Class columnClass = Object.class;
  private int sqlType = Types.JAVA_OBJECT;
  private int length = -1;
  private int decimals = -1;

  /**
   * @param name column name, optionally qualified as table.column
   */
  public Column(String name) {
    int dot = name.lastIndexOf('.');
    this.name = dot < 0 ? name : name.substring(dot + 1);
    if (dot >= 0)
      tableName = name.substring(0, dot);
  }

  public Column(String name, int sqlType, int length, int decimals) throws SQLEngineException {
    this(name);
    this.sqlType = sqlType;
    this.length = length;
    this.decimals = decimals;
    switch (sqlType) {
      case Types.VARCHAR:
      case Types.LONGVARCHAR: kind = 0; break;
      case Types.NUMERIC: kind = 7; break;
      case Types.INTEGER: kind = 2; break;
      case Types.BIGINT: kind = 4; break;
      case Types.FLOAT:
      case Types.DOUBLE: kind = 5; break;
      case Types.DATE:
      case Types.TIMESTAMP: kind = 3; break;
      case Types.BOOLEAN: kind = 11; columnClass = Boolean.class; break;
      default: throw new SQLEngineException("unsupported column type " + sqlType);
    }
    if (kind != 11)
      columnClass = Value.classForType(kind);
  }

  /**
   * A copy of the source column under another name and table qualifier.
   */
  Column(Column source, String name, String tableName) {
    this.name = name;
    this.tableName = tableName;
    kind = source.kind;
    columnClass = source.columnClass;
    sqlType = source.sqlType;
    length = source.length;
    decimals = source.decimals;
  }

  /**
   * A result column typed after a computed value.
   */
  Column(String name, Value value) {
    this.name = name;
    kind = value.getType();
    columnClass = value.getValueClass();
    switch (kind) {
      case 0: sqlType = Types.VARCHAR; break;
      case 1: sqlType = Types.FLOAT; break;
      case 2: sqlType = Types.INTEGER; break;
      case 3: sqlType = Types.TIMESTAMP; break;
      case 4: sqlType = Types.BIGINT; break;
      case 5: sqlType = Types.DOUBLE; break;
      case 7: sqlType = Types.NUMERIC; break;
      default: sqlType = columnClass == Boolean.class ? Types.BOOLEAN : Types.JAVA_OBJECT;
    }
  }

  public String getName() {
    return name;
  }

  public String getFullName() {
    return tableName == null ? name : tableName + "." + name;
  }

  /**
   * @return the Value type code
   */
  public int getKind() {
    return kind;
  }

  public Class getColumnClass() {
    return columnClass;
  }

  /**
   * @return the java.sql.Types code
   */
  public int getSQLType() {
    return sqlType;
  }

  public int getLength() {
    return length;
  }

  public int getDecimals() {
    return decimals;
  }

  /**
   * Same name, ignoring case, and same table where both name one.
   */
  boolean matches(Column other) {
    return name.equalsIgnoreCase(other.name)
        && (tableName == null || other.tableName == null || tableName.equalsIgnoreCase(other.tableName));
  }

  public String toString() {
    return getFullName();
  }
}
