/*
 * Wraps a fixed literal in a Value and sets its alias to the literal's text. exec returns that
 * same Value on every call. If a next function is chained, it combines the Value with next's
 * result using operator. collect reports a constant only for usage 12. initialValue just returns
 * exec's result, so a constant gives the same value whether or not any rows were seen.
 */
package com.syroZo;

import java.util.Date;
import java.util.Vector;

class Constant extends SQLFunction{

  String name = defaultName;
  String alias = defaultName;
  Value value = null;
  
  Constant(int val){
    this.value = new Value(val);
    // String concatenation gives the decimal text, so Constant(5) gets the alias "5".
    this.setAlias(""+val);
  }

  Constant(float val){
    this.value = new Value(val);
    this.setAlias(""+val);
  }

  Constant(long val){
    this.value = new Value(val);
    this.setAlias(""+val);
  }

  Constant(double val){
    this.value = new Value(val);
    this.setAlias(""+val);
  }
  
  Constant(Integer val){
    this.value = new Value(val);
    this.setAlias(""+val);
  }

  Constant(Long val){
    this.value = new Value(val);
    this.setAlias(""+val);
  }

  Constant(Float val){
    this.value = new Value(val);
    this.setAlias(""+val);
  }

  Constant(Double val){
    this.value = new Value(val);
    this.setAlias(""+val);
  }

  Constant(String val){
    this.value = new Value(val);
    this.setAlias(""+val+"");
  }
  
  Constant(Date val){
    this.value = new Value(val);
    // The alias uses Date.toString, so a null date throws NullPointerException here.
    this.setAlias(val.toString());
  }

  Constant(Value val){
    this.value = val;
    // If getObject() returns null, concatenation makes the alias "null" instead of failing.
    this.setAlias(""+val.getObject()+"");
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
  
  Vector collect(int usage){
    Vector aggregations = null;
    //throw the request down.
    if (next != null)
      aggregations = next.collect(usage);
    else
      aggregations = new Vector();
    //decide whether to shout.
    switch(usage){
      // ColumnRef also adds itself for usage 12, but only ColumnRef adds itself for 11.
      case 12:
        aggregations.add(this);
        break;
    }
    //return the collected stuff
    return aggregations;
  }

  public Value exec(SQLTable table,Record record) throws Exception{
    Value retvalue = value;
    //account for internal functions 
    if (next != null){
      // This reads the field value rather than retvalue; both hold the same reference at this
      // point.
      retvalue = Value.execInstr(value,next.exec(table,record),operator);
    }
    //return the constant value.
    return retvalue;
  }  

  Value initialValue(SQLTable table,Record record) throws Exception{
    return exec(table,record);
  }
  
  private static String defaultName = "".intern();
  
}
