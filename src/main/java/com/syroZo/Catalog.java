package com.syroZo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  This is a catalog class that lists all the tables in the memory, and
 *  provides SQL entry points to work with the tables.
 *
 */
public class Catalog
{

  /**
   *  Memory mode.
   */
  private final static int  MEMORY_MODE           = 0;
  /**
   *  Swap mode.
   */
  private final static int  SWAP_MODE             = 1;
  /**
   *  Memory type variable. By default, Memory mode is used.
   */
  private static int        mode                  = MEMORY_MODE;
  /**
   *  Flag to check whether Catalog is initialized.
   */
  static boolean            initialized           = false;

  /**
   *  Tables in the memory. This hashtable stores SQLTable objects.
   *  The table names act as the unique keys. The table names are converted
   *  to upper case. In other words, the table names are case-insensitive.
   */
  private Hashtable         tables                = new Hashtable<>();
  /**
   *  Hash indexes in the memory. This hashtable stores HashIndex objects.
   *  The hash index names act as the unique keys. The index names are
   *  converted to upper case. In other words, the index names are case-insensitive.
   */
  private Hashtable         hashIndexes           = new Hashtable<>();
  /**
   *  A list of attributes. This is reset when the catalog is cleared.
   */
  private Hashtable         attributes            = new Hashtable<>();
  /**
   *  A hash table for Java functions.
   */
  private static Hashtable  functions             = new Hashtable<>();
  /**
   *  Simple aggregate functions and other functions.
   */
  private SimpleFuncs       simpleFuncs           = null;
  /**
   *  Average aggregate function.
   */
  private AverageAggregate  averageAggregate      = null;
  /**
   *  Boolean value function.
   */
  private BooleanValue      booleanValue          = null;
  /**
   *  Non-null count function.
   */
  private NonNullCount      nonNullCount          = null;
  /**
   *  Max aggregate function.
   */
  private MaxAggregate      maxAggregate          = null;
  /**
   *  Transaction manager.
   */
  private Transaction       transaction           = null;
  /**
   *  Journal manager.
   */
  private Journal           journal               = null;
  /**
   *  Lock manager.
   */
  private Lock              lock                  = null;
  /**
   *  Instance of Catalog. This is used to access the catalog from anywhere.
   */
  static Catalog            instance              = new Catalog();
  private static String[]   messages              =
  { decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")) };

  static
  {
    // Built-in functions
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    functions.put(decodeString(toXorChars("")), decodeString(toXorChars("")));
    try
    {
      instance = new Catalog();
      Catalog.instance.executeUpdate(decodeString(toXorChars("")));

      SQLTable table = Catalog.instance.getTable(messages[2]);
      Columns columns = new Columns();
      columns.add(new Column(messages[23]));
      columns.add(new Column(messages[24]));
      columns.add(new Column(messages[25]));

      Object[] values = new Object[3];
      values[0] = "";
      values[1] = decodeString(toXorChars(""));
      values[2] = decodeString(toXorChars(""));
      table.insert(columns, values);
    }
    catch (Exception ignore)
    {
    }
  }

  /**
   *  Set an attribute value.
   */
  void setAttribute(String key, Object value)
  {
    attributes.put(key, value);
  }

  /**
   *  Get an attribute value.
   */
  Object getAttribute(String key)
  {
    return attributes.get(key);
  }

  /**
   *  Get the current state.
   */
  public Record getState() throws Exception
  {
    SQLTable state = Catalog.instance.getTable(messages[2]);
    return state.getRecord(0);
  }

  /**
   *  Clear catalog. This method destroys all the catalog information: the tables,
   *  the hash indexes and the attributes.
   */
  public void clear()
  {
    Enumeration enumeration = tables.elements();
    while (enumeration.hasMoreElements())
      ((SQLTable) enumeration.nextElement()).clear();
    tables.clear();
    enumeration = hashIndexes.elements();
    while (enumeration.hasMoreElements())
      ((HashIndex) enumeration.nextElement()).clear();
    hashIndexes.clear();
    attributes.clear();
  }

  /**
   *  This is used internally to track the number of rows processed by a
   *  SQL statement.
   */
  public void setRowProcessedCount(int count)
  {
    setAttribute(messages[8], new Integer(count));
  }

  /**
   *  This is used internally to get the number of rows processed by a
   *  SQL statement.
   *
   *  @return The number of rows processed or -1 if the information
   *  is not available.
   */
  public int getRowProcessedCount()
  {
    Object value = getAttribute(messages[8]);
    if (value == null)
      return -1;
    return ((Integer) value).intValue();
  }

  /**
   *  Get a SQLTable by name. If the table does not exist, null is returned.
   */
  public SQLTable getTable(String tableName)
  {
    return (SQLTable) tables.get(tableName.toUpperCase());
  }

  /**
   *  Get a list of tables. The element type is String and contains names of tables.
   */
  public Vector getTables()
  {
    Vector vector = new Vector<>();
    Enumeration enumeration = tables.keys();
    while (enumeration.hasMoreElements())
      vector.add(enumeration.nextElement());
    return vector;
  }

  /**
   *  Register a table. The table is associated with a name. An existing table is replaced
   *  with a newly registered one if the same name is used.
   */
  public void registerTable(SQLTable table, String name)
  {
    tables.put(name.toUpperCase(), table);
    table.setTableName(name);
    table.setTableSpace(this);
  }

  /**
   *  Register a hash index.
   */
  public void registerHashIndex(HashIndex hashIndex, String name) throws Exception
  {
    if (getHashIndex(name) != null)
      throw new Exception(messages[1] + name + messages[0]);
    hashIndexes.put(name.toUpperCase(), hashIndex);
  }

  /**
   *  Get a hash index. If the hash index does not exist, null is returned.
   */
  public HashIndex getHashIndex(String indexName)
  {
    return (HashIndex) hashIndexes.get(indexName.toUpperCase());
  }

  /**
   *  Register a Java function. Once a function is registered, it can be used by SQL statements.
   *
   *  @param functionName Name of the function.
   *  @param fullClassName Name of the class that has the function implementation,
   *  followed by the function part.
   */
  public static void registerFunction(String functionName, String fullClassName) throws Exception
  {
    if (functions.containsKey(functionName.toUpperCase()))
      throw new Exception(messages[20] + functionName + messages[21]);
    int lastIndex = fullClassName.lastIndexOf('.');
    if (lastIndex < 0)
      throw new Exception(messages[19] + fullClassName + "");
    String className = fullClassName.substring(0, lastIndex);
    try
    {
      Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new Exception(messages[16] + fullClassName + messages[18] + className + messages[17]);
    }
    functions.put(functionName.toUpperCase(), fullClassName);
  }

  /**
   *  Add a SQLTableListener to a table.
   *
   *  @param tableName Name of the table to add listener to.
   *  @param listener Listener instance to add.
   */
  public void addSQLTableListener(String tableName, SQLTableListener listener) throws Exception
  {
    SQLTable table = getTable(tableName);
    if (table == null)
      throw new Exception(messages[9] + tableName + messages[10]);
    table.addSQLTableListener(listener);
  }

  /**
   *  Remove a SQLTableListener from a table.
   *
   *  @param tableName Name of the table to remove listener from.
   *  @param listener Listener to remove.
   */
  public void removeSQLTableListener(String tableName, SQLTableListener listener) throws Exception
  {
    SQLTable table = getTable(tableName);
    if (table == null)
      throw new Exception(messages[9] + tableName + messages[10]);
    table.removeSQLTableListener(listener);
  }

  /**
   *  Drop a table.
   */
  public void dropTable(String tableName) throws Exception
  {
    try
    {
      SQLTable tableObj = (SQLTable) tables.get(tableName.toUpperCase());
      if (tableObj != null)
        tableObj.clear();
      tables.remove(tableName.toUpperCase());
    }
    catch (Exception x)
    {
      throw new SQLEngineException(messages[11] + tableName + "");
    }
  }

  /**
   *  Drop an index.
   */
  public void dropHashIndex(String indexName) throws Exception
  {
    try
    {
      hashIndexes.remove(indexName.toUpperCase());
    }
    catch (Exception x)
    {
      throw new SQLEngineException(messages[12] + indexName + "");
    }
  }

  /**
   *  Drop indexes by table name.
   */
  public void dropHashIndexesByTableName(String tableName) throws Exception
  {
    try
    {
      Vector vector = new Vector<>();
      Enumeration enumeration = hashIndexes.keys();
      while (enumeration.hasMoreElements())
      {
        String indexName = (String) enumeration.nextElement();
        HashIndex index = (HashIndex) hashIndexes.get(indexName);
        if (index.getTableName().equalsIgnoreCase(tableName))
          vector.add(indexName);
      }
      for (int counter = 0; counter < vector.size(); counter++)
        hashIndexes.remove(vector.get(counter));
    }
    catch (Exception x)
    {
      throw new SQLEngineException(messages[4] + tableName + "");
    }
  }

  /**
   *  Execute a query.
   *  @param query SQL query to execute. The SQL statement type must be Query.
   *  @return A table instance for the query result.
   */
  public SQLTable executeQuery(SQL query) throws Exception
  {
    return query.execute(this);
  }

  /**
   *  Execute a query by using a query string.
   *  @param query SQL query to execute. The SQL statement type must be Query.
   *  @return A table instance for the query result.
   */
  public SQLTable executeQuery(String query) throws Exception
  {
    return executeQuery(query, null);
  }

  /**
   *  Execute a query by using a query string and parameter list.
   *  @param query SQL query to execute. The SQL statement type must be Query.
   *  @param params Parameter list containing name-value pairs.
   *  @return A table instance for the query result.
   */
  public SQLTable executeQuery(String query, Hashtable params) throws Exception
  {
    SQL sql = prepareQuery(query, params);
    return sql.execute(this);
  }

  /**
   *  Execute a parsed update.
   *  @param update DML to execute. The SQL statement type is Update.
   *  @return Number of rows processed.
   */
  public int executeUpdate(DML update) throws Exception
  {
    update.execute(this);
    return getRowProcessedCount();
  }

  /**
   *  Execute an update string.
   *  @param update Update string to execute. The SQL statement type is Update.
   *  @return Number of rows processed.
   */
  public int executeUpdate(String update) throws Exception
  {
    return executeUpdate(update, null);
  }

  /**
   *  Execute an update string by using a parameter list.
   *  @param update Update string to execute. The SQL statement type is Update.
   *  @param params Parameter list containing name-value pairs.
   *  @return Number of rows processed.
   */
  public int executeUpdate(String update, Hashtable params) throws Exception
  {
    DML dml = prepareUpdate(update, params);
    dml.execute(this);
    return getRowProcessedCount();
  }

  /**
   *  Execute a script consisting of query and update statements.
   *  The statements in the script are executed in sequential order.
   *
   *  @param script SQL script to execute.
   *  @return A SQLTable instance for the last query executed in the script, or null
   *  if the script contains no query.
   */
  public SQLTable execute(String script) throws Exception
  {
    StringTokenizer tokenizer = new StringTokenizer(script, "");
    if (tokenizer.countTokens() == 0)
      throw new SQLEngineException(messages[14]);
    SQLTable table = null;
    while (tokenizer.hasMoreTokens())
    {
      String token = tokenizer.nextToken();
      // Skip blank statements and statements starting with the skip marker
      if (token.trim().length() == 0 || token.trim().startsWith(messages[15]))
        continue;
      DMLParser parser = new DMLParser(token);
      parser.parse();
      int type = parser.getStatementType();
      // 0 is a query, 1 is an update
      if (type == 0)
        table = executeQuery(parser.getQuery());
      else if (type == 1)
        executeUpdate(parser.getUpdate());
      else
        throw new SQLEngineException(messages[13]);
    }
    return table;
  }

  /**
   *  Prepare (parse) a query.
   *  @param queryString Query to parse.
   *  @return A SQL instance containing all the information.
   */
  public static SQL prepareQuery(String queryString) throws Exception
  {
    return prepareQuery(queryString, null);
  }

  /**
   *  Prepare (parse) a query by using a parameter list.
   *  @param queryString Query to parse.
   *  @param params Parameter list containing name-value pairs.
   *  @return A SQL instance containing all the information.
   */
  public static SQL prepareQuery(String queryString, Hashtable params) throws Exception
  {
    DMLParser parser = new DMLParser(queryString, params);
    parser.parse();
    if (parser.getStatementType() != 0)
      throw new SQLEngineException(messages[5]);
    return parser.getQuery();
  }

  /**
   *  Prepare (parse) an update.
   *  @param updateString Update string to execute.
   *  @return DML Instance with the update information.
   */
  public static DML prepareUpdate(String updateString) throws Exception
  {
    return prepareUpdate(updateString, null);
  }

  /**
   *  Prepare (parse) an update by using a parameter list.
   *  @param updateString Update string to execute.
   *  @param params Parameter list containing name-value pairs.
   *  @return DML Instance with the update information.
   */
  public static DML prepareUpdate(String updateString, Hashtable params) throws Exception
  {
    DMLParser parser = new DMLParser(updateString, params);
    parser.parse();
    if (parser.getStatementType() != 1)
      throw new SQLEngineException(messages[3]);
    return parser.getUpdate();
  }

  /**
   *  Load a function class given the function name.
   * 
   * @param functionName The function to load the class for.
   * 
   * @return The class registered for the function.
   * 
   * @throws Exception If the function is not registered or the class cannot be loaded.
   */
  static Class loadFunctionClass(String functionName) throws Exception
  {
    Object value = functions.get(functionName.toUpperCase());
    if (value == null)
      throw new Exception(messages[7] + functionName + messages[22]);
    return Class.forName((String) value);
  }

  /**
   *  Get a function given the function name.
   *
   * @param functionName The function to get the class for.
   * @return The function class if it can be loaded, otherwise the registered name as a String.
   * The caller needs to interpret the return type to figure out how to dispatch the function call.
   */
  static Object getFunction(String functionName) throws Exception
  {
    Object value = functions.get(functionName.toUpperCase());
    if (value == null)
      throw new Exception(messages[7] + functionName + messages[6]);
    Object retValue = null;
    try
    {
      retValue = Class.forName((String) value);
    }
    catch (Exception e)
    {
      retValue = value;
    }
    return retValue;
  }

  /**
   *  Get function names.
   */
  static String[] getFunctionNames()
  {
    String[] array = new String[functions.size()];
    Enumeration enumeration = functions.keys();
    int counter = 0;
    while (enumeration.hasMoreElements())
      array[counter++] = (String) enumeration.nextElement();
    return array;
  }

  /**
   *  Insert a record into a table by name.
   *
   * @param tableName Name of the table to insert the record into.
   * @param values Values to assign to the table columns. There is one element for
   * each column and in the same sequence as the table columns.
   */
  public void insertRecord(String tableName, Object[] values) throws Exception
  {
    SQLTable table = getTable(tableName);
    if (table == null)
      throw new Exception(messages[9] + tableName + messages[10]);
    insertRecord(table, values);
  }

  /**
   *  Insert a record into a table.
   *
   * @param table Table to insert the record into.
   * @param values Values to assign to the table columns. There is one element for
   * each column and in the same sequence as the table columns.
   */
  public void insertRecord(SQLTable table, Object[] values) throws Exception
  {
    table.insert(values);
  }

  /**
   *  Insert a record into a table by name, without performing constraint checks.
   *
   * @param tableName Name of the table to insert the record into.
   * @param values Values to assign to the table columns. There is one element for
   * each column and in the same sequence as the table columns.
   */
  public void insertRecordWithoutChecks(String tableName, Object[] values) throws Exception
  {
    SQLTable table = getTable(tableName);
    if (table == null)
      throw new Exception(messages[9] + tableName + messages[10]);
    insertRecordWithoutChecks(table, values);
  }

  /**
   *  Insert a record into a table without performing constraint checks, then flush
   * the table's storage.
   *
   * @param table Table to insert the record into.
   * @param values Values to assign to the table columns. There is one element for
   * each column and in the same sequence as the table columns.
   */
  public void insertRecordWithoutChecks(SQLTable table, Object[] values) throws Exception
  {
    table.insertWithoutChecks(values);
    table.getStorage().flush();
  }

  /**
   *  Check the SQL syntax. If the SQL has a syntax error, an exception is thrown.
   *
   *  @param sql SQL string to check.
   */
  public void checkSyntax(String sql) throws Exception
  {
    DMLParser parser = new DMLParser(sql);
    parser.syntaxOnly = true;
    parser.parse();
  }

  /**
   *  Return whether memory mode is set.
   * 
   * @return True if memory mode is set and false otherwise.
   */
  public static boolean isMemoryMode()
  {
    return mode == MEMORY_MODE;
  }

  /**
   *  Return whether swap mode is set.
   * 
   * @return True if swap mode is set and false otherwise.
   */
  public static boolean isSwapMode()
  {
    return mode == SWAP_MODE;
  }

  /**
   *  Set memory mode.
   */
  public static void setMemoryMode()
  {
    mode = MEMORY_MODE;
  }

  /**
   *  Set swap mode.
   */
  public static void setSwapMode()
  {
    mode = SWAP_MODE;
  }

  private static char[] toXorChars(String s)
  {
    char[] chars = s.toCharArray();
    if (chars.length == 1)
      chars[0] ^= '\u0063';
    return chars;
  }

  private static String decodeString(char[] chars)
  {
    final int len = chars.length;
    for (int i = 0; i < len; i++)
    {
      int mask;
      switch (i % 5)
      {
        case 0:
          mask = 0x0027;
          break;
        case 1:
          mask = 0x0073;
          break;
        case 2:
          mask = 0x006b;
          break;
        case 3:
          mask = 0x005c;
          break;
        default:
          mask = 0x0063;
          break;
      }
      chars[i] ^= mask;
    }
    return new String(chars).intern();
  }
}
