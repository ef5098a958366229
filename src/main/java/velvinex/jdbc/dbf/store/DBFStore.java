package velvinex.jdbc.dbf.store;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import velvinex.database.io.FileManager;
import velvinex.database.io.LocalFileManager;
import velvinex.jdbc.dbf.DBFDriver;

/**
 * The folder of a connection's DBF tables, and the options read from the connection's
 * properties.
 */
public class DBFStore {

  /**
   * Options of the store's tables.
   */
  public static class Options {
    /** Property charset; blank is the JVM's default. */
    public String charsetName;
    /** Property indexMode: 0 records addressed directly, 1 by walking the live records, 2 direct until a delete. */
    public int indexMode;
    /** The header's table-flags byte of created tables. */
    public int writerFlag = 0;
    /** Property fileExtension; blank names a table's file after the table alone. */
    public String extension;
  }

  private File folder;
  Options options = new Options();
  /** The file of each table listed, by table name: its extension in any case. */
  private Map<String, String> fileNames = new HashMap<>();

  public DBFStore(File folder, Properties props) {
    this.folder = folder;
    options.charsetName = props.getProperty("charset", DBFDriver.DEFAULT_CHARSET);
    options.indexMode = Integer.parseInt(props.getProperty("indexMode", "0"));
    options.extension = props.getProperty("fileExtension", DBFDriver.DEFAULT_EXTENSION);
  }

  /**
   * @return the file of that name in the folder
   */
  public FileManager getFileManager(String name) {
    return new LocalFileManager(folder, name);
  }

  /**
   * Nothing to copy: the files of a local folder are written in place.
   */
  public void upload(String name, FileManager file) {
  }

  /**
   * @return the name of the table's file: the one listed, else the table's name with the extension
   */
  public String getFileName(String tableName) {
    return fileNames.getOrDefault(tableName,
        options.extension.length() == 0 ? tableName : tableName + "." + options.extension);
  }

  /**
   * @return the name of the table stored in that file, or null for another file
   */
  private String tableName(String fileName) {
    if (options.extension.length() == 0)
      return fileName.indexOf('.') < 0 ? fileName : null;
    String suffix = "." + options.extension;
    if (fileName.length() > suffix.length() && fileName.toLowerCase().endsWith(suffix.toLowerCase()))
      return fileName.substring(0, fileName.length() - suffix.length());
    return null;
  }

  /**
   * @return the names of the folder's tables
   */
  public List<String> getTableNames() {
    List<String> names = new ArrayList<>();
    for (File file : folder.listFiles()) {
      String name = tableName(file.getName());
      if (file.isFile() && name != null) {
        names.add(name);
        fileNames.put(name, file.getName());
      }
    }
    return names;
  }
}
