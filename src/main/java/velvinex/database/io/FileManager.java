package velvinex.database.io;

/**
 * A file in a folder of some file system.
 */
public abstract class FileManager {

  public abstract String getPath();

  public abstract String getName();

  public abstract boolean exists() throws Exception;

  /**
   * @return the folder of the file
   */
  public abstract DirectoryManager getDir();

  public abstract void delete() throws Exception;
}
