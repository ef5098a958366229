/*
 * Counts the non-null inner values across exec calls, until reset sets the count back to zero.
 * Each call returns the count so far, combined with next when next is set. For example, the values
 * 4, null, 9 return 1, 1, 2. initialValue returns zero without calling inner.
 */
package com.syroZo;

import java.util.Vector;

class NonNullCount extends SQLFunction{

  public NonNullCount(SQLFunction internal) throws Exception{
    addInsideFunc(internal);
  }

  String name = defaultName;
  String alias = defaultName;
  /**
   * This is a plain int, so the count wraps to a negative number past Integer.MAX_VALUE.
   */
  int count = 0;
  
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
    count = 0;
    super.reset();
  }

  Vector collect(int usage){
    Vector aggregations = null;
    //throw the request down.
    if (next != null)
      aggregations = next.collect(usage);
    else
      aggregations = new Vector();
    //decide whether to shout.
    switch(usage){
      // As in MaxAggregate, usage 10 marks this as an aggregate.
      case 10:
        aggregations.add(this);
        break;
    }
    //return the collected stuff
    return aggregations;
  }
  
  public Value exec(SQLTable table,Record record) throws Exception{
    //compute the value
    Value val = inner.exec(table,record);
    //check for non-null value
    if (!val.isNull())
      count++;
    //return the count value
    if (next != null)
      return Value.execInstr(new Value(count),next.exec(table,record),operator);
    else
      return new Value(count);
  }
  
  /**
   * This gives the zero count, combined with next when next is set, without reading any value from
   * inner.
   */
  Value initialValue(SQLTable table,Record record) throws Exception{
    //return the count value
    if (next != null)
      return Value.execInstr(new Value(0),next.exec(table,record),operator);
    else
      return new Value(0);
  }
  
  private static String defaultName = "".intern();
  
}
