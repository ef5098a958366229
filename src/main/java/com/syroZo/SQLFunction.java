package com.syroZo;

import java.util.Vector;

/**
 * Base of the expression nodes. A node's value is combined with the rest of its chain:
 * value operator (next).
 */
public abstract class SQLFunction {

  /** Rest of the chain. */
  SQLFunction next = null;
  /** 2 add, 3 sub, 4 mul, 5 div, as Value.execInstr. */
  int operator = 0;
  /** Argument of an aggregate, filter or sub-expression. */
  SQLFunction inner = null;

  void addInsideFunc(SQLFunction func) throws Exception {
    inner = func;
  }

  /**
   * Forget what aggregates gathered.
   */
  public void reset() {
    if (inner != null)
      inner.reset();
    if (next != null)
      next.reset();
  }

  /**
   * @param usage 10 aggregates, 11 column references, 12 column references and constants
   */
  Vector collect(int usage) {
    Vector found = inner != null ? inner.collect(usage) : new Vector();
    if (next != null)
      found.addAll(next.collect(usage));
    return found;
  }

  public abstract Value exec(SQLTable table, Record record) throws Exception;

  /**
   * The value over no rows, where an aggregate gives one row all the same: a count is 0 and an
   * expression around it is computed; anything else is NULL.
   */
  Value initialValue(SQLTable table, Record record) throws Exception {
    return Value.createNullValue(11);
  }

  public abstract String getName();

  public abstract String getAlias();

  public abstract void setAlias(String alias);
}
