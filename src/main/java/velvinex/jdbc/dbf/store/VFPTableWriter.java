/*
 * Writes changes to a DBF table file through a DBFWriter, opened on the local file that the
 * table's store hands out for the table's file name. The constructor either opens the existing
 * file or creates a new one from field descriptions mapped by toDBFField. The insert, update and
 * delete methods then take records either as an array or as a StoreRecords cursor. Updates and
 * deletes find a record either directly by its ID or by counting records from the start, depending
 * on the table's index mode and index state. Deletes set that shared index state to 1, and close
 * pushes the table, memo and index files back to the store.
 */
package velvinex.jdbc.dbf.store;

import java.sql.Types;

import velvinex.database.StoreException;
import velvinex.database.StoreFieldIF;
import velvinex.database.StoreRecordIF;
import velvinex.database.StoreRecords;
import velvinex.database.StoreTableWriterIF;
import velvinex.database.dbf.DBFField;
import velvinex.database.dbf.DBFWriter;
import velvinex.database.io.FileManager;
import velvinex.database.io.LocalFileManager;

public class VFPTableWriter implements StoreTableWriterIF {
  private DBFTable table = null;
  private DBFWriter writer = null;
  /**
   * Local file for the main table; close sets it and table to null, and every other method uses
   * them, so nothing may be called after close.
   */
  private LocalFileManager fileManager = null;

  /**
   * Message fragments joined with file names, IDs or causes when exception text is built; index 1
   * goes with a negative ID and index 6 with an unsupported SQL type.
   */
  static private String[] messages = new String[] {
      /*0*/"",
      /*1*/"", 
      /*2*/"",     /*3*/"", 
      /*4*/"", /*5*/"", 
      /*6*/"", /*7*/"",
      /*8*/"", /*9*/"",
      /*10*/""};

  /**
   * With sfifs null, the existing file is opened with its own structure; otherwise a new file is
   * built from the given fields, using the table's charset name and writer flag.
   */
  VFPTableWriter(DBFTable table, StoreFieldIF[] sfifs) throws StoreException {
    this.table = table;
    
    try { 
      this.fileManager = (LocalFileManager) table.store.getFileManager(table.fileName);
    } catch (Exception ex) { 
      throw new StoreException(ex.getMessage()); 
    }
    
    // Memo and index managers are requested only for their effect on the store; the results are
    // dropped and failures ignored, so construction carries on without them.
    try {
      table.store.getFileManager(table.memoFileName);
    } catch (Exception ex) {}
    try {
      table.store.getFileManager(table.indexFileName);
    } catch (Exception ex) {}
    
    // Opening without field descriptions needs an existing file, and this is checked before any
    // writer is created.
    if ((sfifs == null) && !fileManager.exists())
      throw new StoreException(
        messages[9] + fileManager.getPath() + messages[10]);

    try {
      if (sfifs == null) {
        writer = new DBFWriter(fileManager.getFile());        
        writer.setCharactersetName(table.options.charsetName);
      } else  {
         // Fields are converted in order, so an unsupported SQL type stops construction; the
         // StoreException from toDBFField is caught below and wrapped again.
         DBFField[] fields = new DBFField[sfifs.length];
         for (int i = 0; i < sfifs.length; i++) 
           fields[i] = toDBFField(sfifs[i]);
        writer = new DBFWriter(fileManager.getFile(), fields, 
          (byte) 48, table.options.writerFlag);
        writer.setCharactersetName(table.options.charsetName);
      }
    } catch (Exception ex) {
      throw new StoreException(
        messages[7] + table.fileName + messages[8] + ex.getMessage());
    }
  }

  /**
   * Appends each record in array order; records before a failing one are not undone here.
   */
  public void insertRecords(StoreRecordIF[] sRecords) throws StoreException { 
    try {
      for (int i = 0; i < sRecords.length; i++) {
        StoreRecordIF record = sRecords[i];
        writer.insertRecord(record.getObjects());
      }
    } catch(Exception ex) {
      throw new StoreException(messages[4] + fileManager.getPath() + 
          messages[2] + ex.getMessage());
    }
  }

  public void updateRecords(StoreRecordIF[] sRecords) throws StoreException {
    // do not change table.indexState

    int n = 0;
    int prev = -1;
    // Direct positioning is used when indexMode is 0, or when indexMode is 2 and indexState is 2;
    // otherwise the ID is taken as a count of records to pass from the start.
    if ((table.options.indexMode == 0) ||
        ((table.options.indexMode == 2) && 
       (table.indexState == 2))) {
      updateRecordsDirect(sRecords);
    } else {
      try {
        for (int i = 0; i < sRecords.length; i++) {
          StoreRecordIF record = sRecords[i];
          // n is the next position to visit and prev is the ID of the last counted record; both
          // persist across records, so ascending IDs continue forward from where the last scan
          // stopped.
          int id = record.getID();
          if (id < 0)
            throw new StoreException(messages[1] + id);
          else if (id < prev) {
            n = 0;
            prev = -1;
          } else if (id == prev)
            writer.gotoRecord(n - 1);
    
          // Each position where gotoRecord returns false counts as one ID, so the loop stops on
          // the id-th counted record at position n-1. Example with positions 0 false, 1 true, 2
          // false and id 1: goto(0) sets prev to 0, goto(1) is passed over, goto(2) sets prev to
          // 1, leaving n at 3 and the writer on position 2.
          while (prev < id) {
            boolean r = writer.gotoRecord(n++); // Skip DELETED records
            if (!r) prev++;
          }
          // Writes the record's values at the position the scan left the writer on.
          writer.updateRecord(record.getObjects());
        }
      } catch (Exception ex) {
        throw new StoreException(messages[0] + fileManager.getPath() + 
            messages[2] + ex.getMessage());
      }

    }
  }

  /**
   * Each ID is passed straight to gotoRecord as the position, with no counting.
   */
  private void updateRecordsDirect(StoreRecordIF[] sRecords) throws StoreException {
    try {
      for (int i = 0; i < sRecords.length; i++) {
        StoreRecordIF record = sRecords[i];
        int id = record.getID();
        if (id < 0)
          throw new StoreException(messages[1] + id);
        else 
          writer.gotoRecord(id);
  
          writer.updateRecord(record.getObjects());
       }
    } catch (Exception ex) {
      throw new StoreException(messages[0] + fileManager.getPath() + 
          messages[5] + ex.getMessage());
    }
  }

  /**
   * Same choice of path and counting scan as updateRecords, but every delete sets table.indexState
   * to 1, so in indexMode 2 later updates and deletes switch to the counting path.
   */
  public void deleteRecords(StoreRecordIF[] sRecords) throws StoreException {
    boolean r;
    int n = 0;
    int prev = -1;
    if ((table.options.indexMode == 0) ||
        ((table.options.indexMode == 2) && (table.indexState == 2)))
      deleteRecordsDirect(sRecords);
    else {
     try {
      for (int i = 0; i < sRecords.length; i++) {
        StoreRecordIF record = sRecords[i];
        int id = record.getID();
        if (id < 0)
          throw new StoreException(messages[1] + id);
        else if (id < prev) {
          n = 0;
          prev = -1;
        } else if (id == prev)
          r = writer.gotoRecord(n - 1);

        // While IDs ascend, positions already counted are not visited again, so later IDs in one
        // call keep the numbering from before this call's deletions.
        while (prev < id) {
          r = writer.gotoRecord(n++); // Skip DELETED records
          if (!r) prev++;
        }
        writer.deleteRecord();
        table.indexState = 1;
      }
    } catch (Exception ex) {
      throw new StoreException(messages[3] + fileManager.getPath() + 
          messages[2] + ex.getMessage());
    }
   }
  }

  /**
   * Deletes at each ID taken as the position and marks the index state 1 after every delete.
   */
  private void deleteRecordsDirect(StoreRecordIF[] sRecords) throws StoreException {
    try {
      for (int i = 0; i < sRecords.length; i++) {
        StoreRecordIF record = sRecords[i];
        int id = record.getID();
        if (id < 0)
          throw new StoreException(messages[1] + id);
        else 
          writer.gotoRecord(id);
    
        writer.deleteRecord();
        table.indexState = 1;
      }
    } catch (Exception ex) {
      throw new StoreException(messages[3] + fileManager.getPath() + 
          messages[5] + ex.getMessage());
    }  
  }

  /**
   * beforeFirst rewinds the cursor, so the whole collection is inserted whatever was read from it
   * before.
   */
  public void insertRecords(StoreRecords sRecords) throws StoreException {
    try {
      sRecords.beforeFirst();
      while(sRecords.hasNext()) {
        StoreRecordIF record = sRecords.nextRecord();
        writer.insertRecord(record.getObjects());
      }
    } catch(Exception ex) {
      throw new StoreException(messages[4] + fileManager.getPath() + 
          messages[2] + ex.getMessage());
    }
  }

  /**
   * Cursor form of the array updateRecords, with the same choice of path and the same counting
   * scan.
   */
  public void updateRecords(StoreRecords sRecords) throws StoreException {
    // do not change table.indexState

    int n = 0;
    int prev = -1;
    if ((table.options.indexMode == 0) ||
        ((table.options.indexMode == 2) && 
       (table.indexState == 2))) {
      updateRecordsDirect(sRecords);
    } else {
      try {
        sRecords.beforeFirst();
        while(sRecords.hasNext()) {
          StoreRecordIF record = sRecords.nextRecord();
          int id = record.getID();
          if (id < 0)
            throw new StoreException(messages[1] + id);
          else if (id < prev) {
            n = 0;
            prev = -1;
          } else if (id == prev)
            writer.gotoRecord(n - 1);
      
          while (prev < id) {
            boolean r = writer.gotoRecord(n++); // Skip DELETED records
            if (!r) prev++;
          }
          writer.updateRecord(record.getObjects());
        }
      } catch (Exception ex) {
        throw new StoreException(messages[0] + fileManager.getPath() + 
            messages[2] + ex.getMessage());
      }
    }
  }

  /**
   * Cursor form of the direct update; each ID is used as the position.
   */
  private void updateRecordsDirect(StoreRecords sRecords) throws StoreException {
    try {
      sRecords.beforeFirst();
      while(sRecords.hasNext()) {
        StoreRecordIF record = sRecords.nextRecord();
        int id = record.getID();
        if (id < 0)
          throw new StoreException(messages[1] + id);
        else {
          writer.gotoRecord(id);
  
          writer.updateRecord(record.getObjects());
        }
      }
    } catch (Exception ex) {
      throw new StoreException(messages[0] + fileManager.getPath() + 
          messages[5] + ex.getMessage());
    }
  }

  /**
   * Cursor form of deleteRecords; each delete sets indexState to 1, as in the array form.
   */
  public void deleteRecords(StoreRecords sRecords) throws StoreException {
    boolean r;
    int n = 0;
    int prev = -1;
    if ((table.options.indexMode == 0) ||
        ((table.options.indexMode == 2) && (table.indexState == 2)))
      deleteRecordsDirect(sRecords);
    else {
     try {
      sRecords.beforeFirst();
      while(sRecords.hasNext()) {
        StoreRecordIF record = sRecords.nextRecord();
        int id = record.getID();
        if (id < 0)
          throw new StoreException(messages[1] + id);
        else if (id < prev) {
          n = 0;
          prev = -1;
        } else if (id == prev)
          r = writer.gotoRecord(n - 1);

        while (prev < id) {
          r = writer.gotoRecord(n++); // Skip DELETED records
          if (!r) prev++;
        }
        writer.deleteRecord();
        table.indexState = 1;
      }
    } catch (Exception ex) {
      throw new StoreException(messages[3] + fileManager.getPath() + 
          messages[2] + ex.getMessage());
    }
   }
  }

  /**
   * Cursor form of the direct delete, marking the index state 1 after each delete.
   */
  private void deleteRecordsDirect(StoreRecords sRecords) throws StoreException {
    try {
      sRecords.beforeFirst();
      while(sRecords.hasNext()) {
        StoreRecordIF record = sRecords.nextRecord();
        int id = record.getID();
        if (id < 0)
          throw new StoreException(messages[1] + id);
        else 
          writer.gotoRecord(id);
    
        writer.deleteRecord();
        table.indexState = 1;
      }
    } catch (Exception ex) {
      throw new StoreException(messages[3] + fileManager.getPath() + 
          messages[5] + ex.getMessage());
    }  
  }

  public void close() throws StoreException {
    try {
      // Memo and index managers come from the directory of the main file, looked up by the table's
      // names for them.
      FileManager mMemoFile = fileManager.getDir().getFileManager(table.memoFileName);
      FileManager mIndexFile = fileManager.getDir().getFileManager(table.indexFileName);        
      // The writer is closed before any upload; memo and index are uploaded only if their files
      // exist, and the main file is uploaded last.
      if (writer != null) writer.close();
      if (mMemoFile.exists())
        table.store.upload(table.memoFileName, mMemoFile);
      if (mIndexFile.exists())
        table.store.upload(table.indexFileName, mIndexFile);
      
      table.store.upload(table.fileName, fileManager);
      
      fileManager = null;
      table = null;
    } catch (Exception ex) {
      throw new StoreException(ex.getMessage());
    }
  }

  /**
   * Maps a SQL type to a DBF field; a length or decimal count of -1 means unset and gets a default
   * where the type is given a size.
   */
  static DBFField toDBFField(StoreFieldIF sfif) throws StoreException {
    DBFField field = new DBFField();
    field.setName(sfif.getName());
    int length = sfif.getLength();
    int decimal = sfif.getDecimalCount();
        
    switch (sfif.getSQLType()) {
      // BIGINT becomes type 'N' with no decimals; the width is 12 when unset or at most 10, else
      // the given length, so 8 gives 12 and 15 gives 15.
      case Types.BIGINT: {
        int width;
        if (length == -1)
          width = 12;
        else
          width = length <= 10 ? 12 : length;
        field.setDataType((byte) 'N');
        field.setFieldLength(width);
        field.setDecimalCount(0);
        break;
      }
      // Types 'M', 'I', 'B', 'L' and 'T' are set here without a length or decimal count.
      case Types.LONGVARCHAR:
        field.setDataType((byte) 'M');
        break;
      // NUMERIC defaults to length 10 and 2 decimals, each filled in separately, so a length of 8
      // with the decimal count unset gives 8 and 2.
      case Types.NUMERIC:
        if (length == -1) length = 10;
        if (decimal == -1) decimal = 2;
        field.setDataType((byte) 'N');
        field.setFieldLength(length);
        field.setDecimalCount(decimal);
        break;
      case Types.INTEGER:
        field.setDataType((byte) 'I');
        break;
      // FLOAT and DOUBLE both map to type 'B'.
      case Types.FLOAT:
      case Types.DOUBLE:
        field.setDataType((byte) 'B');
        break;
      case Types.VARCHAR: // STRING
        // An unset VARCHAR length becomes 20.
        if (length == -1) length = 20;
        field.setDataType((byte) 'C');
        field.setFieldLength(length);
        break;
      case Types.BOOLEAN:
        field.setDataType((byte) 'L');
        break;
      case Types.TIMESTAMP:
        field.setDataType((byte) 'T');
        break;
      // Any other SQL type is rejected, with the type number in the message.
      default: throw new StoreException(messages[6] + sfif.getSQLType());
    }
    return field;
  }

}
