/*
 * Keeps a running maximum of the inner values across exec calls, until reset clears it. Each call
 * returns the maximum so far, combined with next when next is set. For example, the values 3,
 * null, 7, 5 return 3, 3, 7, 7.
 */
package com.syroZo;

import java.util.Vector;

class MaxAggregate extends SQLFunction{

  public MaxAggregate(SQLFunction internal) throws Exception{
    addInsideFunc(internal);
  }

  String name = defaultName;
  String alias = defaultName;
  Value best = null;
    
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
    best = null;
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
      // Usage 10 is how aggregates report themselves.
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
    //compute new maximum
    if (best == null)
      best = val;
    else
      if (!val.isNull())
        if (best.isNull())
          best = val;
        else{
          // Only a strictly greater value replaces best, so on a tie the earlier value is kept.
          if (val.compareTo(best) > 0)
            best = val;
         }
    //return the max value
    if (next != null)
      return Value.execInstr(best,next.exec(table,record),operator);
    else
      return best;
  }
  
  private static String defaultName = "".intern();
  
}
