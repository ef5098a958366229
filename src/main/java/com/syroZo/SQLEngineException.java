package com.syroZo;

/**
 * Error raised by the SQL engine: unknown table or column, bad syntax, wrong types.
 */
public class SQLEngineException extends Exception {

  public SQLEngineException(String message) {
    super(message);
  }
}
