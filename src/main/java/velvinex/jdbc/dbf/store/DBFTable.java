package velvinex.jdbc.dbf.store;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import com.syroZo.Record;
import com.syroZo.SQLTable;
import com.syroZo.SQLTableListener;

import velvinex.database.SQLTableAdapterIF;
import velvinex.database.StoreException;
import velvinex.database.StoreFieldIF;
import velvinex.database.StoreRecordIF;
import velvinex.database.dbf.DBFReader;
import velvinex.database.io.LocalFileManager;

/**
 * A table stored in a DBF file. It loads its records into a SQLTable, hears that table's changes
 * and, when the table's storage is flushed, writes them through a VFPTableWriter.
 */
public class DBFTable implements SQLTableListener, SQLTable.Storage {

  DBFStore store;
  String fileName;
  /** The .fpt memo file. */
  String memoFileName;
  /** The .cdx index file. */
  String indexFileName;
  DBFStore.Options options;
  /** 2 while no record was deleted since loading, 1 after. */
  int indexState = 2;

  private SQLTableAdapterIF adapter;
  private SQLTable table;
  /** Physical record number of each live record. */
  private IdentityHashMap<Record, Integer> physical = new IdentityHashMap<>();
  private int physicalCount = 0;
  private List<Record> inserted = new ArrayList<>();
  private List<Record> updated = new ArrayList<>();
  private List<Record> deleted = new ArrayList<>();

  public DBFTable(DBFStore store, String tableName, SQLTableAdapterIF adapter) {
    this.store = store;
    this.adapter = adapter;
    this.options = store.options;
    fileName = store.getFileName(tableName);
    memoFileName = DBFReader.besideFile(new File(fileName), "fpt").getName();
    indexFileName = DBFReader.besideFile(new File(fileName), "cdx").getName();
  }

  /**
   * Reads the table's file into a SQLTable whose changes go back to the file.
   */
  public SQLTable load() throws Exception {
    DBFReader reader = openReader();
    try {
      SQLTable table = adapter.toSQLTable(reader.getFields());
      for (int n = 0; n < reader.getRecordCount(); n++)
        if (!reader.gotoRecord(n)) {
          table.insertWithoutChecks(reader.getValues());
          Record record = table.getRecord(table.getRecordCount() - 1);
          physical.put(record, n);
        }
      physicalCount = reader.getRecordCount();
      attach(table);
      return table;
    } finally {
      reader.close();
    }
  }

  private DBFReader openReader() throws Exception {
    DBFReader reader = new DBFReader(((LocalFileManager) store.getFileManager(fileName)).getFile());
    reader.setCharactersetName(options.charsetName);
    return reader;
  }

  /**
   * Writes a new file for the table created in memory.
   */
  public void create(SQLTable table) throws StoreException {
    StoreFieldIF[] fields = adapter.toStoreFields(table.getColumns());
    new VFPTableWriter(this, fields).close();
    attach(table);
  }

  private void attach(SQLTable table) {
    this.table = table;
    table.addSQLTableListener(this);
    table.setStorage(this);
  }

  /**
   * Deletes the table's files.
   */
  public void drop() throws Exception {
    store.getFileManager(fileName).delete();
    store.getFileManager(memoFileName).delete();
    store.getFileManager(indexFileName).delete();
  }

  public void recordInserted(SQLTable table, Record record) {
    inserted.add(record);
  }

  public void recordUpdated(SQLTable table, Record oldRecord, Record newRecord) {
    if (!contains(inserted, newRecord) && !contains(updated, newRecord))
      updated.add(newRecord);
  }

  public void recordDeleted(SQLTable table, Record record) {
    if (!inserted.removeIf(r -> r == record)) {
      updated.removeIf(r -> r == record);
      deleted.add(record);
    }
  }

  private static boolean contains(List<Record> list, Record record) {
    return list.stream().anyMatch(r -> r == record);
  }

  /**
   * Writes the pending changes. Record IDs are those VFPTableWriter addresses: the physical
   * record number where it goes direct, the position among live records where it walks.
   */
  public void flush() throws Exception {
    if (inserted.isEmpty() && updated.isEmpty() && deleted.isEmpty())
      return;
    try {
      write();
    } catch (Exception e) {
      agreeWithFile();
      throw e;
    } finally {
      inserted.clear();
      updated.clear();
      deleted.clear();
    }
  }

  private void write() throws Exception {
    VFPTableWriter writer = new VFPTableWriter(this, null);
    try {
      if (!updated.isEmpty())
        writer.updateRecords(storeRecords(updated));
      if (!deleted.isEmpty())
        writer.deleteRecords(storeRecords(deleted));
      if (!inserted.isEmpty())
        writer.insertRecords(storeRecords(inserted));
    } finally {
      writer.close();
    }
    for (Record record : deleted)
      physical.remove(record);
    for (Record record : inserted)
      physical.put(record, physicalCount++);
  }

  /**
   * After a failed write: gives the pending records in memory what the file holds, so that a
   * query shows the file and later writes address the right records.
   */
  private void agreeWithFile() throws Exception {
    DBFReader reader = openReader();
    try {
      for (Record record : new ArrayList<>(inserted))
        if (physicalCount < reader.getRecordCount())
          physical.put(record, physicalCount++);
        else
          table.delete(record);
      for (Record record : updated) {
        reader.gotoRecord(physical.get(record));
        table.update(record, table.getColumns(), reader.getValues());
      }
      for (Record record : deleted) {
        int n = physical.remove(record);
        if (!reader.gotoRecord(n)) {
          table.insertWithoutChecks(reader.getValues());
          physical.put(table.getRecord(table.getRecordCount() - 1), n);
        }
      }
    } finally {
      reader.close();
    }
  }

  private StoreRecordIF[] storeRecords(List<Record> records) throws Exception {
    boolean direct = options.indexMode == 0 || (options.indexMode == 2 && indexState == 2);
    IdentityHashMap<Record, Integer> ids = physical;
    if (!direct) {
      // position among the live records, in physical order
      List<Record> live = new ArrayList<>(physical.keySet());
      live.sort((a, b) -> Integer.compare(physical.get(a), physical.get(b)));
      ids = new IdentityHashMap<>();
      for (int i = 0; i < live.size(); i++)
        ids.put(live.get(i), i);
    }
    List<Record> sorted = new ArrayList<>(records);
    IdentityHashMap<Record, Integer> order = ids;
    sorted.sort((a, b) -> Integer.compare(order.getOrDefault(a, -1), order.getOrDefault(b, -1)));
    StoreRecordIF[] result = new StoreRecordIF[sorted.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = adapter.toStoreRecord(ids.getOrDefault(sorted.get(i), -1), sorted.get(i));
    return result;
  }
}
