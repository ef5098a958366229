package velvinex.database.io;

/**
 * A folder of some file system.
 */
public abstract class DirectoryManager {

  /**
   * @return the file of that name in the folder
   */
  public abstract FileManager getFileManager(String name) throws Exception;
}
