package velvinex.database;

/**
 * A record of a store table: its ID in the store and its field values.
 */
public interface StoreRecordIF {

  int getID();

  Object[] getObjects();
}
