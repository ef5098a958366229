package com.syroZo;

/**
 * Hears every insert, update and delete of a SQLTable.
 */
public interface SQLTableListener {

  void recordInserted(SQLTable table, Record record) throws Exception;

  /**
   * @param oldRecord a copy of the record's values before the change
   * @param newRecord the changed record itself
   */
  void recordUpdated(SQLTable table, Record oldRecord, Record newRecord) throws Exception;

  void recordDeleted(SQLTable table, Record record) throws Exception;
}
