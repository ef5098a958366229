/*
 * Wraps a call to a static Java method as an SQL function. The constructor finds the method by
 * name and argument count. exec evaluates each argument per row, converts it to the parameter's
 * type and invokes the method by reflection. reset and collect pass through to the argument
 * functions.
 */
package com.syroZo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

/**
 * Call of a registered function "pkg.Class.method": a public static method called by
 * reflection, its arguments converted to the parameter types.
 */
class JavaFunction extends SQLFunction {

  String name;
  String alias;
  private Method method;
  private List<SQLFunction> args;

  JavaFunction(String name, String fullName, List<SQLFunction> args) throws Exception {
    this.name = name;
    this.alias = name;
    this.args = args;
    // The text after the last dot names the method, and the text before it names the class:
    // pkg.Util.twice looks up twice in pkg.Util.
    int dot = fullName.lastIndexOf('.');
    String methodName = fullName.substring(dot + 1);
    // Among several public static overloads with the same name and count, the last one that
    // getMethods lists is kept.
    for (Method candidate : Class.forName(fullName.substring(0, dot)).getMethods())
      if (candidate.getName().equals(methodName) && Modifier.isStatic(candidate.getModifiers())
          && candidate.getParameterCount() == args.size())
        method = candidate;
    if (method == null)
      throw new SQLEngineException("no public static method " + fullName + " with " + args.size() + " arguments");
  }

  public String getName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public void reset() {
    for (SQLFunction arg : args)
      arg.reset();
  }

  Vector collect(int usage) {
    Vector found = new Vector();
    for (SQLFunction arg : args)
      found.addAll(arg.collect(usage));
    return found;
  }

  public Value exec(SQLTable table, Record record) throws Exception {
    Class[] types = method.getParameterTypes();
    Object[] values = new Object[types.length];
    for (int i = 0; i < types.length; i++) {
      // The result is cloned so the conversions below do not alter the Value the argument
      // returned.
      Value value = (Value) args.get(i).exec(table, record).clone();
      Class type = types[i];
      if (type == int.class || type == Integer.class)
        value.convertToIntValue();
      else if (type == long.class || type == Long.class)
        value.convertToLongValue();
      else if (type == double.class || type == Double.class)
        value.convertToDoubleValue();
      else if (type == float.class || type == Float.class)
        value.convertToFloatValue();
      else if (type == BigDecimal.class)
        value.convertToBigDecimalValue();
      else if (type == String.class)
        value.convertToStringValue();
      else if (type == boolean.class || type == Boolean.class)
        value.convertToBooleanValue();
      else if (java.util.Date.class.isAssignableFrom(type))
        value.convertToDateValue();
      // A null cannot be passed as a primitive, so the call is skipped and a null value of type
      // code 11 is returned.
      if (value.isNull() && type.isPrimitive())
        return Value.createNullValue(11);
      values[i] = value.isNull() ? null : value.getObject();
    }
    // A null receiver is used because the method is static, and its result becomes a new Value.
    return new Value(method.invoke(null, values));
  }
}
