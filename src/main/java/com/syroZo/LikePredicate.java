package com.syroZo;

import java.util.Vector;

import velvinex.utils.StringUtils;

class LikePredicate extends Condition{
 
  private SQLFunction operand = null;
  private String pattern = null;
  //true: the predicate holds when the value matches; false: when it does not
  private boolean positive = false;
  
  LikePredicate(SQLFunction operand,String pattern,boolean positive){
    this.operand = operand;
    this.pattern = pattern.toUpperCase();
    this.positive = positive;
  }
  
  void prepare(){
  }
  
  Vector collect(int type){
    return operand.collect(type);
  }
   
  Boolean matches(SQLTable table,Record record) throws Exception{
    //compute the operand value and check for non-null values
    Value val = operand.exec(table,record);
    if (val.isNull()) return null;
    //only string values can be matched
    if (val.getType() != 0)
      throw new SQLEngineException(errorText);
    String stringVal = val.getString().toUpperCase();
    //matching testing.
    if (StringUtils.isLike(stringVal,pattern,'%','_')){
      return positive;
    }
    else{
      return !positive;
    }
  }
  
private static String errorText = "".intern();

}
