/*
 * Converts between store tables and the engine. Fields become columns with the same name, SQL
 * type, length and decimals; engine records become store records with an ID; engine columns become
 * store fields.
 */
package velvinex.database;

import com.syroZo.Column;
import com.syroZo.Columns;
import com.syroZo.Record;
import com.syroZo.SQLTable;

/**
 * Maps store fields to columns of the same SQL type, length and decimals, and records value for
 * value, SQL NULL being null.
 */
public class DefaultSQLTableAdapter implements SQLTableAdapterIF {

  public SQLTable toSQLTable(StoreFieldIF[] fields) throws Exception {
    Columns columns = new Columns();
    for (StoreFieldIF field : fields)
      columns.add(new Column(field.getName(), field.getSQLType(), field.getLength(), field.getDecimalCount()));
    return new SQLTable(columns);
  }

  public StoreRecordIF toStoreRecord(int id, Record record) throws Exception {
    // The array is filled now, so replacing a value in the engine record later does not change
    // this store record.
    Object[] objects = new Object[record.getValueCount()];
    for (int i = 0; i < objects.length; i++)
      objects[i] = record.getObject(i);
    return new StoreRecordIF() {
      public int getID() {
        return id;
      }

      public Object[] getObjects() {
        return objects;
      }
    };
  }

  public StoreFieldIF[] toStoreFields(Columns columns) {
    StoreFieldIF[] fields = new StoreFieldIF[columns.size()];
    for (int i = 0; i < fields.length; i++) {
      Column column = columns.get(i);
      // Each field reads its column on every call rather than holding copies of its values.
      fields[i] = new StoreFieldIF() {
        public String getName() {
          return column.getName();
        }

        public int getSQLType() {
          return column.getSQLType();
        }

        public int getLength() {
          return column.getLength();
        }

        public int getDecimalCount() {
          return column.getDecimals();
        }
      };
    }
    return fields;
  }
}
