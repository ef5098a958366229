/*
 * Evaluates a parenthesised or already reduced part of an expression as (inner) operator (next),
 * both for a row and for the no-row case.
 */
package com.syroZo;

/**
 * Wraps an already reduced sub-expression or a parenthesis, so that a chain evaluates as
 * (inner) operator (next).
 */
class SubExpression extends SQLFunction {

  String alias = "";

  SubExpression(SQLFunction left, int operator, SQLFunction right) throws Exception {
    addInsideFunc(left);
    this.operator = operator;
    this.next = right;
  }

  public String getName() {
    return "";
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public Value exec(SQLTable table, Record record) throws Exception {
    Value value = inner.exec(table, record);
    // Without a rest of the chain the inner value stands alone; with one, Value.execInstr combines
    // the two by the operator.
    if (next != null)
      return Value.execInstr(value, next.exec(table, record), operator);
    return value;
  }

  /**
   * Mirrors exec for zero rows, so an expression around an aggregate is still computed.
   */
  Value initialValue(SQLTable table, Record record) throws Exception {
    Value value = inner.initialValue(table, record);
    if (next != null)
      return Value.execInstr(value, next.initialValue(table, record), operator);
    return value;
  }
}
