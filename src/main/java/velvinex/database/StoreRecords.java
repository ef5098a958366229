package velvinex.database;

/**
 * A sequence of store records, walked with beforeFirst, hasNext and nextRecord.
 */
public class StoreRecords {

  private StoreRecordIF[] records;
  private int position = 0;

  public StoreRecords(StoreRecordIF[] records) {
    this.records = records;
  }

  public void beforeFirst() {
    position = 0;
  }

  public boolean hasNext() {
    return position < records.length;
  }

  public StoreRecordIF nextRecord() {
    return records[position++];
  }
}
