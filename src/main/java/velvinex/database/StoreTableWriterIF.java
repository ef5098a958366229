package velvinex.database;

/**
 * Writes the changes of a store table; close ends the writing.
 */
public interface StoreTableWriterIF {

  void insertRecords(StoreRecordIF[] sRecords) throws StoreException;

  void updateRecords(StoreRecordIF[] sRecords) throws StoreException;

  void deleteRecords(StoreRecordIF[] sRecords) throws StoreException;

  void insertRecords(StoreRecords sRecords) throws StoreException;

  void updateRecords(StoreRecords sRecords) throws StoreException;

  void deleteRecords(StoreRecords sRecords) throws StoreException;

  void close() throws StoreException;
}
