package velvinex.database.io;

import java.io.File;

/**
 * A folder of the local file system.
 */
public class LocalDirectoryManager extends DirectoryManager {

  private File dir;

  public LocalDirectoryManager(File dir) {
    this.dir = dir;
  }

  public FileManager getFileManager(String name) {
    return new LocalFileManager(dir, name);
  }
}
