package com.syroZo;

import java.util.Vector;

class ColumnRef extends SQLFunction{

  String name = messages[2];
  String alias = messages[2];
  Column column = null;
  
  public ColumnRef(Column column){
    this.column = column;
    this.alias= column.getName();
  }

  public String getName(){
    return name;
  }

  public  String getAlias(){
    return alias;
  }
  
  public void setAlias(String alias){
    this.alias = alias;
  }
    
  String getColumnName(){
    return column.getName();
  }

  Vector collect(int usage){
    Vector aggregations = null;
    //throw the request down.
    if (next != null){
      aggregations = next.collect(usage);
    }
    else{
      aggregations = new Vector();
    }
    //decide whether to shout.
    switch(usage){
      case 11:
        aggregations.add(this);
        break;
      case 12:
        aggregations.add(this);
        break;
    }
    //return the collected stuff
    return aggregations;
  }
    
  public Value exec(SQLTable table,Record record) throws Exception{
    Value retvalue = record.getValueByColumn(column);
    //if the value does not exist, throw an exception
    if (retvalue == null)
      throw new SQLEngineException(
        messages[0]+column.getFullName()+messages[1]
      );
    //account for internal functions 
    if (next != null){
      retvalue = Value.execInstr(retvalue,next.exec(table,record),operator);
    }
    //return the column value.
    return retvalue;
  }
  
  private static String[] messages = new String[]{
    "".intern(),
    "".intern(),
    "".intern()
  };
  
}
