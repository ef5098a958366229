package velvinex.database;

import com.syroZo.Columns;
import com.syroZo.Record;
import com.syroZo.SQLTable;

/**
 * Turns a store table's fields and records into the engine's SQLTable, and the engine's
 * records and columns back into store records and fields.
 */
public interface SQLTableAdapterIF {

  /**
   * @return an empty table with a column for each field
   */
  SQLTable toSQLTable(StoreFieldIF[] fields) throws Exception;

  StoreRecordIF toStoreRecord(int id, Record record) throws Exception;

  StoreFieldIF[] toStoreFields(Columns columns);
}
