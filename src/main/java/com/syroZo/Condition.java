/*
 * Models a WHERE clause as a tree of comparisons and NOT, AND and OR nodes, which DMLParser builds
 * and DML tests against each record. Every collect appends what the right branch yields to the
 * vector the left branch returns, so the functions beneath are gathered from left to right.
 */
package com.syroZo;

import java.util.Vector;

/**
 * A WHERE condition. matches answers TRUE, FALSE, or null when unknown (three-valued logic).
 */
abstract class Condition {

  void prepare() {
  }

  abstract Vector collect(int type);

  abstract Boolean matches(SQLTable table, Record record) throws Exception;

  /**
   * left op right, op being a Value.compareWithOperator code.
   */
  static class Comparison extends Condition {
    SQLFunction left;
    SQLFunction right;
    int op;

    Comparison(SQLFunction left, int op, SQLFunction right) {
      this.left = left;
      this.op = op;
      this.right = right;
    }

    Vector collect(int type) {
      Vector found = left.collect(type);
      found.addAll(right.collect(type));
      return found;
    }

    Boolean matches(SQLTable table, Record record) throws Exception {
      return Value.compareSupportNull(left.exec(table, record), right.exec(table, record), op);
    }
  }

  /**
   * AND (and true) or OR (and false) of two conditions.
   */
  static class Logical extends Condition {
    Condition left;
    Condition right;
    boolean and;

    Logical(Condition left, boolean and, Condition right) {
      this.left = left;
      this.and = and;
      this.right = right;
    }

    Vector collect(int type) {
      Vector found = left.collect(type);
      found.addAll(right.collect(type));
      return found;
    }

    Boolean matches(SQLTable table, Record record) throws Exception {
      Boolean a = left.matches(table, record);
      // The left result alone decides when it is false under AND or true under OR, and the right
      // side is then not evaluated.
      if (a != null && a.booleanValue() != and)
        return a;
      Boolean b = right.matches(table, record);
      if (b != null && b.booleanValue() != and)
        return b;
      // Neither side decided, so any unknown makes the whole result unknown. Example for AND: null
      // with true gives null, and true with true gives true.
      return a == null || b == null ? null : Boolean.valueOf(and);
    }
  }

  static class Not extends Condition {
    Condition inner;

    Not(Condition inner) {
      this.inner = inner;
    }

    Vector collect(int type) {
      return inner.collect(type);
    }

    Boolean matches(SQLTable table, Record record) throws Exception {
      Boolean value = inner.matches(table, record);
      return value == null ? null : Boolean.valueOf(!value.booleanValue());
    }
  }
}
