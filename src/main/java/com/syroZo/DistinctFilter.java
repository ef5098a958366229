/*
 * Passes each inner value through the first time it appears and turns later repeats into a null of
 * the same type. The set of seen values lasts across exec calls until reset clears it. Equality is
 * decided by Value's equals and hashCode.
 */
package com.syroZo;

import java.util.HashSet;
import java.util.Vector;

class DistinctFilter extends SQLFunction{

  public DistinctFilter(SQLFunction internal) throws Exception{
    addInsideFunc(internal);
  }

  String name = defaultName;
  String alias = defaultName;
  HashSet seen = null;
    
  public String getName(){
    return name;
  }

  public  String getAlias(){
    return alias;
  }
  
  public void setAlias(String alias){
    this.alias = alias;
  }

  public void reset(){
    seen = null;
    super.reset();
  }

  Vector collect(int usage){
    // This asks only inner, not next.
    return inner.collect(usage);
  }
  
  public Value exec(SQLTable table,Record record) throws Exception{
    //compute the value
    Value val = inner.exec(table,record);
    //values already seen become null values
    Value retval = val;
    // The first value, null or not, is always passed through and remembered.
    if (seen == null){
      seen = new HashSet();
      seen.add(val);
    }
    else
      if (!seen.contains(val))
        seen.add(val);
      else
        retval = Value.createNullValue(val.getType());
    //return the filtered value
    return retval;
  }
 
  private static String defaultName = "".intern();
  
}
