package velvinex.database;

/**
 * Error of a table store: reading, writing or creating a table's files.
 */
public class StoreException extends Exception {

  public StoreException(String message) {
    super(message);
  }
}
