/*
 * Computes a running average over the rows handed to exec, one row per call. Each call evaluates
 * the inner function, adds a non-null result to a sum, and counts that result. It returns the sum
 * divided by the count, combined with any next function through its operator. Sum and count carry
 * over between calls until reset clears them.
 */
package com.syroZo;

import java.util.Vector;

class AverageAggregate extends SQLFunction{

  String name  = messages[0];
  String alias = messages[0];
  int count = 0;
  Value running = null;
  
  public AverageAggregate(SQLFunction internal) throws Exception{
    addInsideFunc(internal);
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

  public void reset(){
    running = null;
    count = 0;
    super.reset();
  }

  /**
   * Appends itself to what the next chain collects only when usage is 10.
   */
  Vector collect(int usage){
    Vector aggregations = null;
    //throw the request down.
    if (next != null)
      aggregations = next.collect(usage);
    else
      aggregations = new Vector();
    //decide whether to shout.
    switch(usage){
      case 10:
        aggregations.add(this);
        break;
    }
    //return the collected stuff
    return aggregations;
  }
  
  /**
   * Rejects type codes 0 and 11, which Column gives to character data and to boolean or untyped
   * data. Example: inner results 10, null, 20 return 10, 10, then 15.
   */
  public Value exec(SQLTable table,Record record) throws Exception{
    //compute the value
    Value val = inner.exec(table,record);
    //type check
    if ((val.getType() == 0) || (val.getType() == 11))
      throw new SQLEngineException(
        messages[1]
      );
    //compute new running total
    if (running == null){
      running = val;
      if (!running.isNull())
        count++;
    }
    else
      if (!val.isNull()){
        count++;
        if (running.isNull())
          running = val;
        else
          running = Value.execInstr(running,val,2);
      }
    //return the running total divided by the count
    Value average = Value.execInstr(running,new Value(count),5);
    if (next != null)
      return Value.execInstr(average,next.exec(table,record),operator);
    else
      return average;
  }
  
  private static String[] messages = new String[]{
    "".intern(),
    "".intern()
  };
  
}
