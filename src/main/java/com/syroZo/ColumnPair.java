/*
 * Describes a pair of columns that should be split across two tables. checkExists fails when
 * either column is in neither table. checkAmbiguous fails when one column is in both tables, or
 * when both columns are in the same table. Once both checks pass, each column lives in exactly one
 * table and the two are in different tables, so resolve(table) can pick out that table's single
 * column.
 */
package com.syroZo;

class ColumnPair {

  //attributes
  Column left = null;
  Column right = null;
  private static String[] messages = new String[]{
    "".intern(),
    "".intern(),
    "".intern(),
    "".intern()
  };
  
  //constructors.
  ColumnPair(Column left,Column right){
    this.left = left;
    this.right = right;
  }
  //overrides
  public String toString(){
    // Builds the pair's text from both full names; every exception thrown below appends it.
    return left.getFullName()+""+right.getFullName();
  }
  //package methods
  void checkExists(SQLTable first,SQLTable second) throws Exception{
    //check existance of all columns.
    if ((first.getColumns().get(left) == null) && (second.getColumns().get(left) == null))
      throw new SQLEngineException(
        messages[3]+left.getFullName()+messages[2]+this.toString()
      );
    // This runs only when the left column was found in at least one table.
    if ((first.getColumns().get(right) == null) && (second.getColumns().get(right) == null))
      throw new SQLEngineException(
        messages[3]+right.getFullName()+messages[2]+this.toString()
      );
  }
  
  void checkAmbiguous(SQLTable first,SQLTable second) throws Exception{
    //check ambiguity
    // -- case 1 (one column in each table)
    if (first.getColumns().get(left) != null)
      if (second.getColumns().get(left) != null)
        throw new SQLEngineException(
          messages[1]+left.getFullName()+messages[2]+this.toString()
        );
    // Each column is tested on its own here, so a column shared by both tables is caught before
    // the same-table checks below run.
    if (first.getColumns().get(right) != null)
      if (second.getColumns().get(right) != null)
        throw new SQLEngineException(
          messages[1]+right.getFullName()+messages[2]+this.toString()
        );
    // -- case 2 (both in one table)
    if (first.getColumns().get(left) != null)
      if (first.getColumns().get(right) != null)
        throw new SQLEngineException(
          messages[0]+this.toString()
        );
    // Both columns in the second table is rejected just as it is for the first.
    if (second.getColumns().get(left) != null)
      if (second.getColumns().get(right) != null)
      throw new SQLEngineException(
        messages[0]+this.toString()
      );
  }

  /**
   * Both columns are looked up even though only one is returned.
   */
  Column resolve(SQLTable table) throws Exception{
    Columns cols = table.getColumns();
    Column col1  = cols.get(left);
    Column col2  = cols.get(right);
    // When the table holds both columns, left wins; when it holds neither, col2 is null and null
    // is returned.
    if (col1 != null) return col1;
    else return col2;
  }
  
}
