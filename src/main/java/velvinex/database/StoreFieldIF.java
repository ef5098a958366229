package velvinex.database;

/**
 * A field of a store table.
 */
public interface StoreFieldIF {

  String getName();

  /**
   * @return the java.sql.Types code
   */
  int getSQLType();

  /**
   * @return the length, or -1 when not given
   */
  int getLength();

  /**
   * @return the decimal count, or -1 when not given
   */
  int getDecimalCount();
}
