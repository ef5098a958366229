/*
 * Ties one local file, named within a folder, to the file-manager operations: path, name,
 * existence, parent folder and deletion.
 */
package velvinex.database.io;

import java.io.File;

/**
 * A file in a local folder.
 */
public class LocalFileManager extends FileManager {

  private File file;

  public LocalFileManager(File dir, String name) {
    file = new File(dir, name);
  }

  public File getFile() {
    return file;
  }

  public String getPath() {
    return file.getPath();
  }

  public String getName() {
    return file.getName();
  }

  public boolean exists() {
    return file.exists();
  }

  public DirectoryManager getDir() {
    return new LocalDirectoryManager(file.getAbsoluteFile().getParentFile());
  }

  public void delete() throws Exception {
    // A missing file counts as deleted; only an existing file that File.delete cannot remove
    // throws.
    if (file.exists() && !file.delete())
      throw new Exception("cannot delete " + file);
  }
}
